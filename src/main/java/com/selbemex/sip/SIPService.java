/*
 * Runs the app's SIP layer as an Android service that keeps three SIPRegister instances, one per
 * transport (TCP, UDP, TLS). Callers start it with actions through the static helpers, which land
 * in onStartCommand, or bind to it for call control through an AIDL binder. init must run first:
 * it loads preferences, starts network watching and restarts all three registers. Only the active
 * protocol's register may register with a server, while the others run unregistered. Register
 * events come back through registerListener, which turns status changes into broadcasts and relays
 * SDP and call events to bound clients under one lock.
 */
package com.selbemex.sip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.selbemex.ISIPAidlCallback;
import com.selbemex.ISIPAidlInterface;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.utils.VCNetworkListener;
import com.selbemex.utils.VCUtil;

import java.io.File;
import java.util.HashMap;

public class SIPService extends Service{
    private final String TAG = SIPService.class.getSimpleName();

    /**
     * Each action is handled in onStartCommand, except ACTION_PROTOCOL and ACTION_REGISTER_STATUS,
     * which are the broadcasts sent back in reply.
     */
    public static final String ACTION_INIT_SIP = "action_init_sip";
    public static final String ACTION_HANGUP = "action_hangup";
    public static final String ACTION_SET_DISPLAYNAME = "action_set_displayname";
    public static final String ACTION_SET_PROTOCOL = "action_set_protocol";
    public static final String ACTION_GET_PROTOCOL = "action_get_protocol";
    public static final String ACTION_PROTOCOL = "action_protocol";

    public static final String ACTION_SET_SIP_REGISTER_ENABLE = "action_set_sip_register_enable";
    public static final String ACTION_CHECK_SIP_REGISTER = "action_check_sip_register";
    public static final String ACTION_GET_REGISTER_STATUS = "action_get_register_status";
    public static final String ACTION_REGISTER_STATUS = "action_register_status";
    /**
     * These values travel as the int extra "register_status" of every ACTION_REGISTER_STATUS
     * broadcast.
     */
    public static final int STATUS_REGISTER_SUCCESS = 1;
    public static final int STATUS_REGISTER_FAILED = 2;
    public static final int STATUS_UNREGISTERED = 3;
    public static final int STATUS_REGISTERING = 4;
    /**
     * ACTION_INCOMING_CALL is sent only to this app's package; ACTION_EXIT_CONFERENCE is sent when
     * a call disconnects while no client is bound.
     */
    public static final String ACTION_INCOMING_CALL = "action_incoming_call";
    public static final String ACTION_EXIT_CONFERENCE = "action_exit_conference";

    /**
     * Stays null until the first ACTION_INIT_SIP, so the request handlers test it to tell whether
     * init has run.
     */
    private SELBEMEXPreferences vcPrefs;
    /**
     * server, domain, username and password are written only by getParams when it builds
     * registering params, so they hold the account last used to register, which checkSipRegister
     * compares with the stored one.
     */
    private String server;
    private String domain;
    private String username;
    private String password;
    private String displayName;
    /**
     * The active transport, read from preferences on init and saved back by setProtocol; it must
     * equal one of the UDP, TCP or TLS constants.
     */
    private String protocol;
    /** The transport of the current call: the active protocol, or the one an incoming call came on. */
    private String callProtocol;
    /**
     * Whether the active protocol's register should register with the server; it mirrors the
     * stored flag.
     */
    private boolean isRegister;



    /**
     * The switches compare protocol strings against these exact values, so a protocol such as
     * "tcp" matches no case: initSIP and resetSIP(String, boolean) then do nothing, and
     * getSIPRegister returns null.
     */
    public static final String UDP = "UDP";
    public static final String TCP = "TCP";
    public static final String TLS = "TLS";

    /**
     * Created together on the first init and reused afterwards, so later inits and resets only
     * close and restart them.
     */
    private SIPRegister sipTcp;
    private SIPRegister sipUdp;
    private SIPRegister sipTls;

    /**
     * Holds the AIDL callbacks of bound clients; registerListener walks it to relay SDP requests
     * and call events.
     */
    private RemoteCallbackList<ISIPAidlCallback> remoteCallbackList = new RemoteCallbackList<>();

    /**
     * Serializes every beginBroadcast/finishBroadcast pair, because RemoteCallbackList allows only
     * one broadcast in progress at a time.
     */
    private Object broadcastLock = new Object();

    private VCNetworkListener networkListener;

    /**
     * Last known registration state, returned on ACTION_GET_REGISTER_STATUS; it starts as
     * unregistered.
     */
    private int registerStatus = STATUS_UNREGISTERED;

    // Maps SIP disconnect reasons to user-facing tips
    public static HashMap<String, String> tipsMap = new HashMap<String, String>(){
        {
            put("disconnected by peer!", "远端挂断！");
            put("remote is busy", "远端繁忙，呼叫失败！");
            put("call failed: IO Error sending request", "呼叫失败，请求发送失败");
            put("call failed, error address", "呼叫失败，地址无效");
            put("answer failed, error local sdp" , "应答失败");
            put("network disconnect" , "网络异常，通话断开");
        }
    };

    /**
     * registerListener is declared further down, but this anonymous class reads that field only
     * when a callback fires, after construction, so the order of the field initializers does not
     * matter.
     */
    private VCNetworkListener.NetworkListener netlistener = new VCNetworkListener.NetworkListener() {
        @Override
        public void onNetworkChange(int networkCnn) {
            Log.d(TAG, "network change cause reset sip");
            resetSIP();
        }

        @Override
        public void onNetworkDisconnect() {
            // Reuses the disconnect path with a cause that tipsMap knows, so clients get the
            // mapped tip.
            registerListener.onCallDisconnect("network disconnect");
        }
    };


    @Nullable
    @Override

    public IBinder onBind(Intent intent) {
        // Every binding client receives the same binder instance.
        return binder;
    }

    public static String keystoreFileName="server.pfx";

    /**
     * Filled in onCreate from the app's files directory; it is public static, so it can be read
     * without a service instance.
     */
    public static String keystoreFilePath;

    public static String keystorePassword="<KEYSTORE_PASSWORD>";

    @Override
    public void onCreate() {
        super.onCreate();
        // The path is computed first, then the keystore asset is copied into the files directory
        // under the same name.
        keystoreFilePath = getFilesDir()+File.separator+keystoreFileName;
        VCUtil. copyAssetsFileToFilesDir(this,keystoreFileName );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent when it restarts the service, and an intent without an
        // action is ignored.
        if(intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_INIT_SIP:
                    init(intent.getStringExtra("displayName"));
                    break;
                case ACTION_HANGUP:
                    hangup();
                    break;
                case ACTION_SET_DISPLAYNAME:
                    setDisplayName(intent.getStringExtra("displayName"));
                    break;
                case ACTION_SET_PROTOCOL:
                    setProtocol(intent.getStringExtra("protocol"));
                    break;
                case ACTION_SET_SIP_REGISTER_ENABLE:
                    // After the enable flag changes, checkSipRegister also runs; when disabling,
                    // it broadcasts STATUS_UNREGISTERED once more.
                    setSipRegisterEnable(intent.getBooleanExtra("enable", false));
                    checkSipRegister();
                    break;
                case ACTION_CHECK_SIP_REGISTER:
                    checkSipRegister();
                    break;
                case ACTION_GET_REGISTER_STATUS:
                    // Replies by broadcast instead of a return value, since started-service
                    // requests have no result channel.
                    sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
                    break;
                case ACTION_GET_PROTOCOL:
                    sendBroadcast(new Intent(ACTION_PROTOCOL).putExtra("protocol", protocol));
                    break;
            }
        }
        // The return value of the base class decides the restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Without an ACTION_INIT_SIP there is no listener.
        if (networkListener != null)
            networkListener.stopListen();
        // Closes all three registers; closeSIP skips any that are still null.
        closeSIP();
        super.onDestroy();
    }

    /**
     * Each static helper wraps one action and its extras in an intent and calls startService,
     * which creates the service first if it is not running; the work then runs in onStartCommand.
     */
    public static void init(Context context, String displayName){
        Intent intent = new Intent(context, SIPService.class).setAction(ACTION_INIT_SIP);
        intent.putExtra("displayName", displayName);
        context.startService(intent);
    }

    /**
     * Stopping the service leads to onDestroy, which stops the network listener and closes the
     * registers.
     */
    public static void close(Context context){
        context.stopService(new Intent(context, SIPService.class));
    }

    public static void hangup(Context context){
        context.startService(new Intent(context, SIPService.class).setAction(ACTION_HANGUP));
    }

    public static void setDisplayName(Context context, String displayName){
        Intent intent = new Intent(context, SIPService.class).setAction(ACTION_SET_DISPLAYNAME);
        intent.putExtra("displayName", displayName);
        context.startService(intent);
    }

    public static void setProtocol(Context context, String protocol){
        Intent intent = new Intent(context, SIPService.class).setAction(ACTION_SET_PROTOCOL);
        intent.putExtra("protocol", protocol);
        context.startService(intent);
    }

    public static void setSIPRegisterEnable(Context context, boolean isRegister){
        Intent intent = new Intent(context, SIPService.class).setAction(ACTION_SET_SIP_REGISTER_ENABLE);
        intent.putExtra("enable", isRegister);
        context.startService(intent);
    }

    public static void checkSIPRegister(Context context){
        context.startService(new Intent(context, SIPService.class).setAction(ACTION_CHECK_SIP_REGISTER));
    }

    public static void getRegisterStatus(Context context){
        context.startService(new Intent(context, SIPService.class).setAction(ACTION_GET_REGISTER_STATUS));
    }
    public static void getProtocol(Context context){
        context.startService(new Intent(context, SIPService.class).setAction(ACTION_GET_PROTOCOL));
    }
    /**
     * Creates fresh listener and preferences on every ACTION_INIT_SIP, the registers on the first,
     * then (re)starts them with the stored protocol and registration flag. A listener and
     * registers of an earlier init are stopped and closed first.
     */
    private void init(String displayName){
        // A repeated init would otherwise leave the earlier listener running beside the new one.
        if (networkListener != null)
            networkListener.stopListen();
        networkListener = new VCNetworkListener(this);

        vcPrefs = new SELBEMEXPreferences(this);
        // All three registers share registerListener, so events from any transport go through the
        // same callbacks.
        if (sipTcp == null) {
            sipTcp = new SIPRegister(registerListener);
            sipUdp = new SIPRegister(registerListener);
            sipTls = new SIPRegister(registerListener);
        }
        // Protocol and the registration flag come from preferences and overwrite values set by
        // earlier requests.
        protocol = vcPrefs.getSipProtocol();
        this.displayName = displayName;

        isRegister = vcPrefs.isSipRegisterEnable();

        networkListener.setmNetworkListener(netlistener);
        networkListener.startListen();

        // The initial start uses the same close-then-init path as every later reset.
        resetSIP();
    }

    /**
     * Restarts all three registers. It is used on init, after network changes, display name
     * changes and an "init sip failed" error.
     */
    private void resetSIP(){
        // Closing first means each register is restarted and not initialised twice on top of
        // itself.
        closeSIP();
        initSIP();
    }

    // Only the active protocol may register; the others run unregistered
    private void initSIP(){
        // For example, protocol "UDP" with isRegister true starts TCP unregistered, UDP
        // registering and TLS unregistered.
        switch (protocol){
            case TCP:
                initSIP(sipTcp, TCP, isRegister);
                initSIP(sipUdp, UDP, false);
                initSIP(sipTls, TLS, false);
                break;
            case UDP:
                initSIP(sipTcp, TCP, false);
                initSIP(sipUdp, UDP, isRegister);
                initSIP(sipTls, TLS, false);
                break;
            case TLS:
                initSIP(sipTcp, TCP, false);
                initSIP(sipUdp, UDP, false);
                initSIP(sipTls, TLS, isRegister);
                break;
        }
    }

    /**
     * Closes every transport, whichever is active.
     */
    private void closeSIP(){
        closeSIP(sipTcp);
        closeSIP(sipUdp);
        closeSIP(sipTls);
    }

    /**
     * Builds the params for one register; unregistered transports get only the display name, the
     * placeholder user "user" and the local address probe.
     */
    private HashMap<String, String> getParams(boolean isRegister){
        HashMap<String, String> params = new HashMap<>();
        params.put("displayname", displayName);
        // A placeholder that the real username replaces when registering.
        params.put("username", "user");
        params.put("localAddressProbe", vcPrefs.getLocalAddressProbe());
        // Reading the account here also refreshes the fields that checkSipRegister compares
        // against.
        if(isRegister) {
            server = vcPrefs.getSipServer();
            domain = vcPrefs.getSipDomain();
            username = vcPrefs.getSipUsername();
            password = vcPrefs.getSipPassword();
            params.put("server", server);
            params.put("domain", domain);
            params.put("username", username);
            params.put("password", password);
        }
        return params;
    }

    private void initSIP(SIPRegister sipRegister, String protocol, boolean isRegister){
        HashMap<String,String> map = getParams(isRegister);
        // A copy is masked for the log line so the real password still goes to the register.
        HashMap<String,String> logParams = new HashMap<>(map);
        if(logParams.containsKey("password"))
            logParams.put("password", "***");
        Log.d(TAG, "initSIP " + protocol + " autoRegister:" + isRegister + " params:" + logParams.toString());
        // Starts asynchronously with the full params; the outcome comes back through
        // registerListener.
        sipRegister.initSIPAsync(map, protocol, isRegister);
    }

    private void closeSIP(SIPRegister sipRegister){
        if(sipRegister != null)
            sipRegister.closeSIPAsync();
    }

    /**
     * Restarts one register alone, leaving the other transports running.
     */
    private void resetSIP(SIPRegister sipRegister, String protocol, boolean isRegister){
        Log.d(TAG, "closeSIP " + protocol);
        closeSIP(sipRegister);
        initSIP(sipRegister, protocol, isRegister);
    }

    /**
     * Maps a protocol name to its register; an unknown name resets nothing.
     */
    private void resetSIP(String protocol, boolean isRegister){
        switch (protocol){
            case TCP:
                resetSIP(sipTcp, TCP, isRegister);
                break;
            case UDP:
                resetSIP(sipUdp, UDP, isRegister);
                break;
            case TLS:
                resetSIP(sipTls, TLS, isRegister);
                break;
        }
    }

    /**
     * Every call operation goes through this, so it follows the transport of the current call,
     * and the active protocol before any call.
     */
    private SIPRegister getSIPRegister(){
        // For example, with callProtocol null and protocol "TLS", sipTls is returned.
        switch (callProtocol != null ? callProtocol : protocol){
            case TCP:
                return sipTcp;
            case UDP:
                return sipUdp;
            case TLS:
                return sipTls;
            default:
                return null;
        }
    }

    // Before ACTION_INIT_SIP there are no preferences or registers: a request that acts on them
    // does nothing then, and init reads the stored protocol and registration flag.
    private void hangup(){
        // It goes through getSIPRegister, so it ends the call on the transport that carries it.
        if (vcPrefs != null)
            getSIPRegister().endCallAsync();
    }

    private void setDisplayName(String displayName){
        this.displayName = displayName;
        // A full reset is needed because the display name is only passed to registers through the
        // init params.
        if (vcPrefs != null)
            resetSIP();
    }

    private void setProtocol(String protocol){
        // An unchanged protocol does nothing. For example, switching from TCP to TLS while
        // registering restarts TCP unregistered and TLS registering; with registration off, only
        // the stored value changes.
        if(vcPrefs != null && !protocol.equals(this.protocol)){
            if(isRegister){
                // The old transport is reset before this.protocol changes, while it still names
                // the old one.
                resetSIP(this.protocol, false);
                resetSIP(protocol, true);
            }
            // Not registering: the registers already run unregistered, so only the value changes
            // and nothing is reset.
            this.protocol = protocol;
            vcPrefs.setSipProtocol(protocol);
        }
    }

    private void setSipRegisterEnable(boolean isRegister){
        if (vcPrefs == null)
            return;
        // Only a real change of the flag resets the active register; repeating the current value
        // just saves it again.
        if(isRegister && !this.isRegister){
            resetSIP(protocol, true);
        }else if(!isRegister && this.isRegister){
            resetSIP(protocol, false);
            // Set here and not left to onUnRegistered, so clients see the change at once.
            registerStatus = STATUS_UNREGISTERED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }
        this.isRegister = isRegister;
        vcPrefs.setSipRegisterEnable(isRegister);
    }

    // Re-registers when the stored account settings differ from the ones in use
    private void checkSipRegister(){
        if(isRegister){
            // Any difference in server, domain, username or password sets STATUS_REGISTERING,
            // broadcasts it and re-registers the active protocol; equal values leave the status
            // unchanged and send nothing.
            if(!server.equals(vcPrefs.getSipServer()) ||
                !domain.equals(vcPrefs.getSipDomain()) ||
                !username.equals(vcPrefs.getSipUsername()) ||
                !password.equals(vcPrefs.getSipPassword())){
                registerStatus = STATUS_REGISTERING;
                sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
                resetSIP(protocol, true);
            }
        }else{
            registerStatus = STATUS_UNREGISTERED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }
    }

    /**
     * Binder methods run on binder threads and only forward to the chosen register's async calls.
     */
    ISIPAidlInterface.Stub binder = new ISIPAidlInterface.Stub() {
        @Override
        public void makeCall(String callee, String sdp) throws RemoteException {
            Log.d(TAG, protocol + " makeCall:" + callee);
            // Pins the outgoing call to the active transport, so a later protocol change does not
            // move the call.
            callProtocol = protocol;
            getSIPRegister().makeCallAsync(callee, sdp);
        }

        @Override
        public void answerCall(String sdp) throws RemoteException {
            Log.d(TAG, protocol + " answerCall");
            // Relies on callProtocol set by onIncomingCall to reach the register that received the
            // call.
            getSIPRegister().answerCallAsync(sdp);
        }

        @Override
        public void endCall() throws RemoteException {
            Log.d(TAG, protocol + " endCall");
            getSIPRegister().endCallAsync();
        }

        @Override
        public void sendFurRequest(String sdp) throws RemoteException {
            getSIPRegister().sendFurRequestAsync(sdp);
        }

        @Override
        public void sendReinvite(String sdp) throws RemoteException {
            Log.d(TAG, "sendReinvite");
            getSIPRegister().sendReinviteAsync(sdp);
        }

        @Override
        public void registerCallback(ISIPAidlCallback callback) throws RemoteException {
            Log.d(TAG, "registerCallback");
            // RemoteCallbackList also drops a callback whose client process dies.
            remoteCallbackList.register(callback);
        }

        @Override
        public void unregisterCallback(ISIPAidlCallback callback) throws RemoteException {
            Log.d(TAG, "unregisterCallback");
            remoteCallbackList.unregister(callback);

        }
    };

    /**
     * Receives events from all three registers; status callbacks update registerStatus and
     * broadcast it, and the call callbacks are relayed to bound clients.
     */
    private SIPRegister.RegisterListener registerListener = new SIPRegister.RegisterListener() {
        @Override
        public void onRegistered() {
            Log.d(TAG, "onRegistered");
            registerStatus = STATUS_REGISTER_SUCCESS;
            // The broadcast has no package set, unlike the incoming-call one.
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }

        @Override
        public void onRegisterFailed(String cause) {
            Log.d(TAG, "onRegisterFailed:" + cause);
            registerStatus = STATUS_REGISTER_FAILED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }

        @Override
        public void onUnRegistered() {
            Log.d(TAG, "onUnRegistered");
            registerStatus = STATUS_UNREGISTERED;
            sendBroadcast(new Intent(ACTION_REGISTER_STATUS).putExtra("register_status", registerStatus));
        }

        @Override
        public void onIncomingCall(String protocol, String remoteName, String remoteAddress, String remoteOffer) {
            Log.d(TAG, "onIncomingCall transport:" + protocol + " displayName:" + remoteName + " address:" + remoteAddress);
            // The transport of an incoming call becomes the call's, so answerCall, endCall and
            // hangup go to the register that received the call, while the active protocol stays.
            // It is upper-cased to match the UDP/TCP/TLS constants used by the switches.
            callProtocol = protocol.toUpperCase();
            Intent intent = new Intent(ACTION_INCOMING_CALL);
            intent.setPackage(getPackageName());
            // The extra keeps the transport as the register reported it, while callProtocol holds
            // the upper-cased form.
            intent.putExtra("transport", protocol);
            intent.putExtra("displayName", remoteName);
            intent.putExtra("address", remoteAddress);
            intent.putExtra("remoteOfferSDP", remoteOffer);
            sendBroadcast(intent);
        }

        @Override
        public String getLocalSDP() {
            synchronized (broadcastLock){
                // Every bound client is asked in list order and the last successful answer wins; a
                // client that throws RemoteException is skipped, and with no clients the result is
                // null.
                int N = remoteCallbackList.beginBroadcast();
                String sdp = null;
                for (int i = 0; i < N; i++) {
                    try {
                        sdp = remoteCallbackList.getBroadcastItem(i).getLocalSDP();
                    } catch (RemoteException e) {
                       e.printStackTrace();
                    }
                }
                // Must pair with beginBroadcast even after exceptions, or the next broadcast under
                // the lock would fail.
                remoteCallbackList.finishBroadcast();
                return sdp;
            }
        }

        @Override
        public String onReInvite(String sdp) {
            synchronized (broadcastLock){
                int N = remoteCallbackList.beginBroadcast();
                String retSdp = null;
                for (int i = 0; i < N; i++) {
                    try {
                        // As with getLocalSDP, the answer of the last client that replied is
                        // returned as the reply SDP.
                        retSdp = remoteCallbackList.getBroadcastItem(i).onReInvite(sdp);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
                return retSdp;
            }
        }

        @Override
        public void setRemoteSDP(String sdp, boolean ack) {
            synchronized (broadcastLock){
                // One-way relay: every client gets the same SDP and ack flag and nothing is
                // collected.
                int N = remoteCallbackList.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        remoteCallbackList.getBroadcastItem(i).setRemoteSDP(sdp, ack);
                    } catch (RemoteException e) {
                       e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
            }
        }

        @Override
        public void requestKeyFrame(boolean presentation) {
            synchronized (broadcastLock){
                int N = remoteCallbackList.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        remoteCallbackList.getBroadcastItem(i).requestKeyFrame(presentation);
                    } catch (RemoteException e) {
                       e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
            }
        }

        @Override
        public void onCallDisconnect(String cause) {
            synchronized (broadcastLock){
                // Causes missing from tipsMap, or mapped to an empty string, are passed on
                // unchanged.
                String tips = tipsMap.get(cause);
                if(TextUtils.isEmpty(tips))
                    tips = cause;
                int N = remoteCallbackList.beginBroadcast();
                Log.d(TAG, "onCallDisconnect remoteCallbackList.len:" + N + " reason:" + cause);
                for (int i = 0; i < N; i++) {
                    try {
                        remoteCallbackList.getBroadcastItem(i).onCallDisconnect(tips);
                    } catch (RemoteException e) {
                       e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();

                // No client is bound, so notify via broadcast instead
                if(N == 0){
                    Intent intent = new Intent(ACTION_EXIT_CONFERENCE);
                    sendBroadcast(intent);
                }
            }

        }

        @Override
        public void onDecline(String cause) {
            synchronized (broadcastLock){
                String tips = tipsMap.get(cause);
                if(TextUtils.isEmpty(tips))
                    tips = cause;
                // The same tip lookup as onCallDisconnect, but when no client is bound, no
                // ACTION_EXIT_CONFERENCE broadcast follows.
                int N = remoteCallbackList.beginBroadcast();
                Log.d(TAG, "onDecline remoteCallbackList.len:" + N + " reason:" + cause);
                for (int i = 0; i < N; i++) {
                    try {
                        remoteCallbackList.getBroadcastItem(i).onDecline(tips);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                remoteCallbackList.finishBroadcast();
            }
        }

        @Override
        public void onError(String err) {
            Log.d(TAG, "onError:" + err);
            // Only this exact message triggers a full reset of all three registers; any other
            // error is just logged.
            if(err.equals("init sip failed")){
                resetSIP();
            }
        }
    };
}
