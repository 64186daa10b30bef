/*
 * Runs as an Android service whose AIDL binder forwards each request to static HDMIClient methods.
 * onCreate installs an HDMIInfoListener. Each message it receives is broadcast to every callback
 * that clients have registered through the binder. createHdmiContext starts the client on its own
 * thread, while the other binder methods call HDMIClient directly on the binder thread.
 */
package com.selbemex.nsthdmi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.potevio.decodercapatest.IHdmiAidlCallback;
import com.potevio.decodercapatest.IHdmiAidlInterface;
import com.potevio.decodercapatest.hdmi.HDMIClient;
import com.potevio.decodercapatest.hdmi.HDMIInfoListener;

public class HdmiService extends Service {

    private final String TAG = HdmiService.class.getSimpleName();

    private HdmiServiceBinder hdBinder;

    /**
     * RemoteCallbackList keys callbacks by their binder and removes those whose process has died.
     */
    private RemoteCallbackList<IHdmiAidlCallback> mRemoteCallbackList = new RemoteCallbackList<>();

    class HdmiServiceBinder extends IHdmiAidlInterface.Stub {

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {


        }

        @Override
        public void registerCallback(IHdmiAidlCallback callBack) throws RemoteException {
            Log.i(TAG, "callBack:" + callBack);
            Log.i(TAG, "mRemoteCallbackList:" + mRemoteCallbackList);
            if (null == mRemoteCallbackList) {
                Toast.makeText(getApplicationContext(), "mRemoteCallbackList==null", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "mRemoteCallbackList==null");
                return;
            }
            // A null callback is ignored rather than registered.
            if (callBack != null) {
                mRemoteCallbackList.register(callBack);
            }

        }

        @Override
        public void unregisterCallback(IHdmiAidlCallback callBack) {
            if (callBack != null) {
                mRemoteCallbackList.unregister(callBack);
            }

        }

        @Override
        public void createHdmiContext(final String url) {
            Log.e(TAG, "HdmiService   initRtspClient start..");
            // The init runs on a new thread so the binder call returns at once; each call starts
            // another thread.
            new Thread(() -> {
                HDMIClient.initHdmiClient(url);
            }).start();
        }

        @Override
        public void destoryHdmiContext() {
            Log.e(TAG, "HdmiService  destoryHdmiContext start..");
            HDMIClient.hdmiClientNstDetory();
        }

        @Override
        public void changeCodecParam(String strCfg) {
            HDMIClient.changeCodecParamsJNI(strCfg);
        }

        @Override
        public void changeCodec(String codecInfo) {
            // changeCodec and sendMessage both end in nstStreamInfo.
            HDMIClient.nstStreamInfo(codecInfo);
        }

        @Override
        public void sendMessage(String message) {

            HDMIClient.nstStreamInfo(message);
        }
    }

    private HDMIInfoListener mHdmiMsgLister = (msg) -> {
        Log.e(TAG, "infoCallBack msg is:" + msg);
        // 开始循环调用回调方法
        int N = mRemoteCallbackList.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mRemoteCallbackList.getBroadcastItem(i).onResponMessage(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // 结束广播
        mRemoteCallbackList.finishBroadcast();

    };

    public HdmiService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every onBind creates a fresh binder, replacing the stored one.
        hdBinder = new HdmiServiceBinder();
        return hdBinder;
    }

    @Override
    public void onCreate() {
        // The listener is set on creation, so messages are relayed to callbacks for as long as the
        // service lives.
        HDMIClient.setHDMIInfoListener(mHdmiMsgLister);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, when it was
        // started rather than only bound.
        return START_STICKY;
    }


}
