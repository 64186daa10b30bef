/*
 * Keeps one nanomsg PAIR connection over TCP for a signal channel and one for a media channel,
 * each reached through getInstance. init starts a HandlerThread whose handler runs connect
 * attempts, sends and all callback dispatch in order, while a RevMsgThread blocks on receive and
 * posts each message back to that handler. Failed connects report onDisconnect and schedule a
 * retry 2000 ms later. Each live socket is wrapped in a fresh ZjSockOnly, and events tagged with
 * an older one are dropped. init must run before connect or sendMsg, since both use mHandler and
 * mNanoSdk, which init creates.
 */
package com.alrizo.hdmi;

import MtxxxApi.Mtxxx;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.nanomsg.NanoLibrary;

public class ZJConnection {
    private static final String TAG = "HDMIConnection";
    /**
     * Separate singletons for the two channels; getInstance picks one by isSignal.
     */
    private @Nullable static ZJConnection signal_instance;
    private @Nullable static ZJConnection media_instance;
    private final static int CODE_CONNECT = 10;
    private final static int CODE_CONNECTED = 11;
    private final static int CODE_REV_MSG = 12;
    private final static int CODE_SEND_MSG = 13;
    private final static int CODE_SEND_MSG_FAIL = 101;
    private static final int CODE_CONNECT_FAIL = 100;
    private static final int CODE_RECV_MSG_FAIL = 102;

    /**
     * Listeners told of connect, disconnect and received bytes; setNotifyCallBack rejects
     * duplicates.
     */
    private List<IConnectionCallBack> mCallBacks = new ArrayList<>();
    private boolean mInit;
    private HandlerThread mThread;
    Handler mHandler;
    private RevMsgThread mRevMsgThread;
    private String serverIP;
    private int serverPort;
    private boolean isSignal;
    /**
     * Raw nanomsg socket handle, -1 when none is held; close and disconnect check it before
     * nn_close.
     */
    private int mysock;
    /**
     * Incremented on each getInstance call for the media channel; the signal path does not touch
     * it.
     */
    public int refCount;
    static final int STATUS_NO_CONNECT = 0;
    static final int STATUS_CONNECTED = 1;
    /**
     * Becomes STATUS_CONNECTED only when the handler processes CODE_CONNECTED, not inside connect
     * itself.
     */
    volatile int mStatus = STATUS_NO_CONNECT;
    /**
     * Current socket token; the handler compares it by reference to discard messages tied to
     * earlier sockets.
     */
    ZjSockOnly mSock;
    /**
     * Time of the last received message or connect attempt, from the monotonic elapsedRealtime
     * clock.
     */
    volatile long mRevMsgTime = SystemClock.elapsedRealtime();

    public ZJConnection(String serverIP,int serverPort,boolean isSignal) {
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.isSignal = isSignal;
        this.mysock = -1;
    }

    /**
     * The instance is built only on the first call per channel, so later serverIP and serverPort
     * arguments are ignored. The signal path also calls init, which returns at once after the
     * first time; the media path only increments refCount and leaves init to the caller.
     */
    public static @Nullable ZJConnection getInstance(String serverIP, int serverPort, boolean isSignal) {
        if (isSignal){
            if (signal_instance==null)
                signal_instance = new ZJConnection(serverIP,serverPort,isSignal);
            signal_instance.init();
            return signal_instance;
        }else {
            if (media_instance==null)
                media_instance = new ZJConnection(serverIP,serverPort,isSignal);
            media_instance.refCount++;
            return media_instance;
        }
    }

    public boolean ready(){
        return mStatus == STATUS_CONNECTED;
    }

    public void init(){
        // Repeated calls do nothing until close resets mInit.
        if (mInit) return;
        mInit = true;
        mThread = new HandlerThread("HDMIConnection:handler");
        mThread.start();
        mHandler = new ZJConnectionHandler(mThread.getLooper(),serverIP,serverPort,isSignal);
        mNanoSdk = new NanoLibrary();
        Log.w(TAG,"ZJConnection  init  connction" );
    }

    /**
     * Removes the callback even when not initialised. Otherwise it flags the receive thread to
     * stop, which it sees only after its current nn_recvbyte returns, and posts the looper quit so
     * messages already queued still run first.
     */
    public void close(IConnectionCallBack callBack) {
        removeNotifyCallBack(callBack);
        if (!mInit) return;
        if (mHandler!=null){
            try {
                if (mRevMsgThread != null) {
                    mRevMsgThread.releaseRevMsgThread();
                }
                Looper looper = mHandler.getLooper();
                mHandler.post(() -> looper.quit());
                // With the handler null, the receive thread skips posting and loops back to its
                // isRun check.
                mHandler = null;
                if (mysock >= 0) {
                    mNanoSdk.nn_close(mysock);
                }
                mysock = -1;
                mStatus = STATUS_NO_CONNECT;
                mInit=false;
            }catch (Exception e){
                Log.w(TAG, "Something is wrong with close :%s"+e.getMessage());
                mInit=false;
            }
        }
    }

    public void setNotifyCallBack(IConnectionCallBack callBack) {
        if (!mCallBacks.contains(callBack))
            mCallBacks.add(callBack);
    }

    public void removeNotifyCallBack(IConnectionCallBack callBack){
        if (mCallBacks.contains(callBack))
            mCallBacks.remove(callBack);
    }

    /**
     * Only queues the bytes for the handler thread, where _sendMsg does the real send, so the
     * return is always 0 and says nothing about delivery. If mHandler is null the exception is
     * caught and nothing is queued.
     */
    public int sendMsg(byte[] body) {
        try {
            Message message = mHandler.obtainMessage();
            message.what = CODE_SEND_MSG;
            message.obj = body;
            mHandler.sendMessage(message);
        }catch (Exception e){

        }
        return 0;
    }
    NanoLibrary mNanoSdk;

    public void disconnect(){
        // Callbacks hear onDisconnect only when a socket was held.
        if (mysock>=0) {
            mNanoSdk.nn_close(mysock);
            int len = mCallBacks.size();
            for (int i = 0; i < len; i++) {
                mCallBacks.get(i).onDisconnect(isSignal);
            }
        }
        // Status and handle are reset even when no socket was held.
        mStatus = STATUS_NO_CONNECT;
        mysock = -1;
    }

    public int connect(){
        return connect(serverIP,serverPort);
    }
    int connect(String serverIP,int serverPort){
        // Already connected: no new socket is made and 0 is returned.
        if (mStatus ==STATUS_CONNECTED) return 0;
        //建立TCP客户端，创建客户端套接。
        int sock = mNanoSdk.nn_socket(mNanoSdk.AF_SP, mNanoSdk.NN_PAIR);
        // On failure a CONNECT_FAIL goes out at once and a CODE_CONNECT retry is set for 2000 ms,
        // so attempts repeat every 2 s until one succeeds.
        if (sock < 0) {
            printNanomsgError("nn_socket");
            sendMsg2Handler(CODE_CONNECT_FAIL, 0);
            sendMsg2Handler(CODE_CONNECT,2000);
            return sock;
        }
        // Stored before nn_connect so a later close or disconnect can release it even if
        // connecting fails.
        mysock = sock;
        StringBuilder builder = new StringBuilder();
        builder.append("tcp://").append(serverIP).append(":").append(serverPort);
        int code = mNanoSdk.nn_connect(sock, builder.toString());
        if (code < 0) {
            sendMsg2Handler(CODE_CONNECT_FAIL, 0);
            sendMsg2Handler(CODE_CONNECT,2000);
            printNanomsgError("nn_connect");
            return code;
        }
        //连接成功  初始化  启动接收消息线程
        mSock = new ZjSockOnly(sock, UUID.randomUUID().toString());
        mRevMsgThread = new RevMsgThread(mSock);
        mRevMsgThread.start();
        // Status flips on the handler thread, which then notifies callbacks.
        sendMsg2Handler(CODE_CONNECTED, 0);
        Log.w(TAG, "connect   CODE_CONNECTED  errorCode:" + code);
        return code;
    }

    /**
     * Runs on the handler thread for CODE_SEND_MSG. A negative nn_sendbyte result logs the message
     * ids and, 2000 ms later, posts CODE_SEND_MSG_FAIL carrying the socket token used, which the
     * handler ignores if a newer socket has replaced it.
     */
    private int _sendMsg(byte[] body) {

        int code=0;
        try {
            //nn_recvbyte  nn_sendbyte  需要用到byte[]
            code = mNanoSdk.nn_sendbyte(mSock.sock, body, 0);
            if (code < 0) {
                printNanomsgError("nn_sendbyte", body);
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage(CODE_SEND_MSG_FAIL, mSock);
                    mHandler.sendMessageDelayed(message, 2000);//发送失败 2000ms 后通知
                }
            }
        }catch (Exception e){

        }
        return code;
    }

    /**
     * Pairs a socket handle with a random string so each connection gets its own object even if a
     * handle number repeats; Parcelable lets it ride in a Bundle.
     */
    static class ZjSockOnly implements Parcelable {
        final int sock;
        final String UUID;

        ZjSockOnly(int sock, String UUID) {
            this.sock = sock;
            this.UUID = UUID;
        }


        /**
         * Reads fields in the same order writeToParcel writes them; the two must stay in step.
         */
        protected ZjSockOnly(Parcel in) {
            sock = in.readInt();
            UUID = in.readString();
        }

        public static final Creator<ZjSockOnly> CREATOR = new Creator<ZjSockOnly>() {
            @Override
            public ZjSockOnly createFromParcel(Parcel in) {
                return new ZjSockOnly(in);
            }

            @Override
            public ZjSockOnly[] newArray(int size) {
                return new ZjSockOnly[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(sock);
            dest.writeString(UUID);
        }

        @Override
        public String toString() {
            return "ZjSockOnly{" +
                    "sock=" + sock +
                    ", UUID='" + UUID + '\'' +
                    '}';
        }
    }
    /**
     * Holds its own copies of serverIP, serverPort and isSignal taken at init, used for every
     * reconnect.
     */
    class ZJConnectionHandler extends Handler  {

        private String serverIP;
        private int serverPort;
        private boolean isSignal;
        ZJConnectionHandler(Looper looper,String serverIP,int serverPort,boolean isSignal) {
            super(looper);
            this.serverIP = serverIP;
            this.serverPort = serverPort;
            this.isSignal = isSignal;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case CODE_CONNECT:
                    Log.w(TAG,"CODE_CONNECT  ");
                    // Reset before connecting so the timestamp reflects the attempt.
                    mRevMsgTime = SystemClock.elapsedRealtime();
                    connect(serverIP,serverPort);
                    break;
                case CODE_CONNECTED:
                    mStatus = STATUS_CONNECTED;
                    for (int i = 0; i < mCallBacks.size(); i++) {
                        mCallBacks.get(i).onConnected(isSignal);
                    }
                    break;
                case CODE_REV_MSG:
                    //if msg comes from old port drop it
                    if (message.getData().get("data") != mSock)
                        return;
                    // Reached only when the bundle's token is the current mSock; bytes from older
                    // sockets were dropped above.
                    for (int i = 0; i < mCallBacks.size(); i++) {
                        mCallBacks.get(i).onRevMsg((byte[]) message.obj,isSignal);
                    }
                    mRevMsgTime = SystemClock.elapsedRealtime();
                    break;
                case CODE_SEND_MSG:
                    _sendMsg((byte[]) message.obj);
                    break;
                // Only reports; the retry was already scheduled by connect.
                case CODE_CONNECT_FAIL:
                    mStatus = STATUS_NO_CONNECT;
                    for (int i = 0; i < mCallBacks.size(); i++) {
                        mCallBacks.get(i).onDisconnect(isSignal);
                    }
                    super.handleMessage(message);
                    return;
                case CODE_SEND_MSG_FAIL:
                    Log.w(TAG,"发送消息失败 msg.arg1："+message.obj+"   mSock:"+mSock);
                    // A failure from an earlier socket is ignored; for the current one it is only
                    // logged.
                    if (mSock != message.obj) return;
                    super.handleMessage(message);
                    return;
                case CODE_RECV_MSG_FAIL:
                    Log.w(TAG,"接收消息失败 msg.arg1："+message.obj+"   mSock:"+mSock);
                    // Same stale check as for received bytes; only a failure on the current socket
                    // tears it down through disconnect, which notifies callbacks.
                    if (message.obj != mSock) {
                        return;
                    }
                    disconnect();
                    super.handleMessage(message);
                    return;
            }
            super.handleMessage(message);
        }

    }
    /**
     * One per successful connect, bound to that connect's token so everything it posts can be
     * matched against mSock.
     */
    class RevMsgThread extends Thread {
        private boolean isRun = true;
        private final ZjSockOnly mRevSock;
        RevMsgThread(ZjSockOnly mRevSock) {
            super("RevMsgThread:" + mRevSock);
            this.mRevSock = mRevSock;
        }
        void releaseRevMsgThread(){
            isRun = false;
        }
        @Override
        public void run() {
            byte[] rev;
            // isRun is read once per loop pass, so releaseRevMsgThread takes effect between
            // receives.
            while (isRun) {
                try {
                    rev = mNanoSdk.nn_recvbyte(mRevSock.sock, 0);
                    // A null receive is treated as a dead socket: it posts CODE_RECV_MSG_FAIL and
                    // ends the thread; if the handler is gone it loops back to the isRun check
                    // instead.
                    if (rev == null) {
                        printNanomsgError("nn_recvbyte");
                        if (mHandler == null) continue;
                        Message message = mHandler.obtainMessage(CODE_RECV_MSG_FAIL, mRevSock);
                        mHandler.sendMessage(message);
                        break;
                    } else {
                        if (mHandler == null) continue;
                        Message message = mHandler.obtainMessage();
                        message.what = CODE_REV_MSG;
                        Bundle bundle = new Bundle();
                        // The token goes in the bundle so the handler can drop bytes from a
                        // superseded socket.
                        bundle.putParcelable("data", mRevSock);
                        message.setData(bundle);
                        message.obj = rev;
                        mHandler.sendMessage(message);
                    }
                }catch (Exception e){
                    // An exception is logged and the loop keeps receiving.
                    Log.w(TAG, "Something is wrong with RevMsgThread:"+e.getMessage());
                }
            }


        }
    }

    /**
     * Decodes the unsent body as Mtxxx.msg_base to add its cid and cmdid to the log line; if it
     * does not parse, only the parse exception is logged.
     */
    private void printNanomsgError(String s, byte[] body) {
        try {
            Mtxxx.msg_base msgBase = Mtxxx.msg_base.parseFrom(body);
            printNanomsgError(s + "  " + msgBase.getCid() + "   " + msgBase.getCmdid());
        } catch (InvalidProtocolBufferException e) {
            Log.e(TAG, "InvalidProtocolBufferException!", e);
        }
    }

    private void printNanomsgError(String s) {
        // nn_errno gives the last nanomsg error and nn_strerror its text.
        Log.w(TAG, s + "   :" + mNanoSdk.nn_strerror(mNanoSdk.nn_errno()));
    }

    /**
     * Removing pending messages with the same code first keeps at most one queued per code, so
     * repeated failures do not stack retries; the exception from a null handler is swallowed.
     */
    private void sendMsg2Handler(int what, long delayMillis) {
        Log.w(TAG, "sendMsg2Handler:" + what + "  " + delayMillis);
        try {
            mHandler.removeMessages(what);
            mHandler.sendEmptyMessageDelayed(what, delayMillis);
        }catch (Exception e){

        }

    }
}
