/*
 * Wraps a WebRTCSipCall behind a single-thread executor. The public Async methods only queue work,
 * and the private methods they queue run one at a time in submission order, so initSIPAsync must
 * be queued before anything that uses the session. Setup finds the local IP, builds a SipProfile
 * from a parameter map, creates the WebRTCSipCall and can register right away. Events come back
 * through siplistener (call and SDP events) and remoteListener (SDP and registration events), and
 * both forward them to the RegisterListener given to the constructor. With autoregister on, each
 * registration failure schedules one new register attempt five seconds later on a Timer.
 */
package com.selbemex.sip;

import android.text.TextUtils;
import android.util.Log;

import com.alrizo.listener.RemoteListener;
import com.alrizo.sip.SipProfile;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.SipException;

/**
 * can be accessed by UI thread or other non-worker thread,
 * but internally runs on worker thread (single thread).
 */
public class SIPRegister {
    private final String TAG = SIPRegister.class.getSimpleName();
    /**
     * Null until initSIP creates it and again after closeSIP clears it. initSIP refuses to run
     * while it is set.
     */
    private WebRTCSipCall sipCall;
    private SipProfile localProfile;
    /**
     * Set by initSIP. When true, registration starts immediately and each failed registration
     * schedules a retry.
     */
    private boolean autoregister;

    /**
     * The pending retry. A new failure replaces it, and closeSIP cancels it.
     */
    private TimerTask registerTask;
    /**
     * One thread runs every queued operation, so no operation starts before the previous one has
     * finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private RegisterListener registerListener;
    /**
     * Found by getLocalIp during initSIP. It is also used as the SIP domain when none is given.
     */
    private String localIp;

    /**
     * schedules the register retry after a registration failure
     */
    private Timer timer = new Timer();

    /**
     * Callbacks to the owner, reached through siplistener and remoteListener. getLocalSDP and
     * onReInvite return SDP strings that are handed back to the SIP call as its reply.
     */
    public interface RegisterListener {
        String getLocalSDP(); //Caution: must support sync-call
        void setRemoteSDP(String sdp, boolean ack);
        void onIncomingCall(String protocol, String remoteName, String remoteAddress, String remoteOffer);
        void onDecline(String cause);
        void onRegisterFailed(String cause);
        void onRegistered();
        void onUnRegistered();
        void onCallDisconnect(String cause);
        void onError(String err);
        void requestKeyFrame(boolean presentation);  //Caution: must support sync-call
        String onReInvite(String remoteOffer);
    }

    public SIPRegister(RegisterListener registerListener){
        this.registerListener = registerListener;
    }

    /**
     * initSIP's boolean result is dropped. A failure shows up only through onError or, for a
     * missing username or a second init, only in the log.
     */
    public void initSIPAsync(HashMap<String, String> params, String protocol, boolean autoregister) {
        executor.execute(()-> initSIP(params, protocol, autoregister));
    }

    /**
     * The close is queued behind any pending work, so a close issued after an init runs after that
     * init has finished.
     */
    public void closeSIPAsync() {
        executor.execute(()-> closeSIP());
    }

    public void makeCallAsync(String calleeUri, String sdpOffer) {
        executor.execute(()-> makeCall(calleeUri, sdpOffer));
    }

    public void answerCallAsync(String answer) {
        executor.execute(()-> answerCall(answer));
    }

    public void endCallAsync() {
        executor.execute(()-> endCall());
    }

    public void sendFurRequestAsync(String label) {
        executor.execute(()-> sendFurRequest(label));
    }

    public void sendReinviteAsync(String offer) {
        executor.execute(()-> sendReinvite(offer));
    }

    /**
     * Reads the keys username, password, server, domain, displayname and localAddressProbe. Only
     * username is required. Example: username 1001, no domain, protocol tls gives the URI
     * sips:1001@ followed by the local IP, with port 5061.
     */
    private boolean initSIP(HashMap<String, String> params, String protocol, boolean autoregister) {
        Log.d(TAG , "initSIP:" + protocol);
        if (sipCall != null) {
            Log.w(TAG, "SIP was already initialized, please close it first!");
            return false;
        }
        String sip_prefix = "sip:";
        boolean isTls = protocol.equalsIgnoreCase("tls");
        try {
            if (isTls)
                sip_prefix = "sips:";

            //1. local ip
            localIp = getLocalIp(params.get("localAddressProbe"));

            //2. init localProfile
            String account = params.get("username");
            if (TextUtils.isEmpty(account)) {
                Log.w(TAG, "missing username param!");
                return false;
            }
            String proxy = params.get("server");
            String domain = params.get("domain");
            if (TextUtils.isEmpty(domain)) {
                domain = localIp;
                Log.w(TAG, "missing domain param, will use localip:" + domain);
            }
            String displayName = params.get("displayname");
            if (TextUtils.isEmpty(displayName)) {
                displayName = account;
                Log.w(TAG, "missing displayname param, will use username alternatively:" + displayName);
            }
            try {
                SipProfile.Builder builder = new SipProfile.Builder(sip_prefix + account + "@" + domain)
                        .setDisplayName(displayName)
                        .setProtocol(protocol);
                // Proxy and password are set only when the key maps to a non-null value. An empty
                // string still counts as present.
                if (proxy != null) {
                    builder.setOutboundProxy(proxy);
                }
                Log.d(TAG, "SipProfile: "+proxy);
                String password = params.get("password");
                if (password != null) {
                    builder.setPassword(password);
                }
                // Any protocol other than udp or tcp, not only tls, gets port 5061.
                int port = (protocol.equalsIgnoreCase("udp") || protocol.equalsIgnoreCase("tcp"))?5060:5061; //udp,tcp => 5060; tls => 5061;
                builder.setPort(port);

                localProfile = builder.build();
            } catch (Exception e) {
                Log.e(TAG, "Something is wrong with sip profile!", e);
                registerListener.onError("init sip failed:"+e);
                return false;
            }

            //3.create a sipCall instance
            String keystorePath = null;
            String keystorePassword = null;
            // Keystore settings are static fields of SIPService and are passed only for TLS. For
            // other protocols both stay null.
            if (protocol.equalsIgnoreCase("tls")) {
                keystorePath = SIPService.keystoreFilePath;
                keystorePassword = SIPService.keystorePassword;
            }
            sipCall = new WebRTCSipCall(localProfile, siplistener, localIp, remoteListener, protocol, keystorePath, keystorePassword);

            //4. do sip register
            this.autoregister = autoregister;
            if (autoregister)
                sipCall.register();

        } catch (SipException e) {
            Log.e(TAG, protocol + " init sip failed:" + e);
            registerListener.onError("init sip failed");
            return false;
        }
        return true;
    }

    /**
     * Closes the call and cancels any pending retry. Does nothing when nothing was initialized.
     * Exceptions are swallowed: if close throws, sipCall stays set and the retry task is not
     * cancelled.
     */
    private void closeSIP() {
        try {
            if (sipCall != null) {
                sipCall.close();
                sipCall = null;
            }
            if (registerTask != null){
                registerTask.cancel();
                registerTask = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the callee profile from the URI, marking it tls when the local protocol is TLS. Any
     * failure, including a malformed URI or a call before init, is reported as onCallDisconnect.
     */
    private void makeCall(String calleeUri, String sdpOffer) {
        try {
            Log.d(TAG, localProfile.getProtocol() + " makeCall:" + calleeUri);
            //for tls, the uri should be sips;
            //for udp/tcp, the uri should be sip
            SipProfile callee = null;
            if ("TLS".equals(localProfile.getProtocol())) {
                callee = (new SipProfile.Builder(calleeUri)).setProtocol("tls").build();
            } else {
                callee = (new SipProfile.Builder(calleeUri)).build();
            }
            sipCall.makeCall(callee, sdpOffer);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "makeCall failed:" + e);
            registerListener.onCallDisconnect("call failed, error address");
        }
    }

    /**
     * Any exception is reported as onCallDisconnect, so the owner sees a failed answer as an ended
     * call.
     */
    private void answerCall(String localSdp) {
        try {
            sipCall.answerCall(localSdp);
        } catch (Exception e) {
            Log.d(TAG, "answerCall failed:" + e);
            registerListener.onCallDisconnect("answer failed, error local sdp");
        }
    }

    /**
     * Failures here and in the two methods below are only logged. The owner gets no callback.
     */
    private void endCall() {
        try {
            sipCall.endCall();
        } catch (Exception e) {
            Log.d(TAG, "endCall failed:" + e);
        }
    }

    private void sendFurRequest(String label) {
        try {
            sipCall.sendFurRequest(label);
        } catch (Exception e) {
            Log.d(TAG, "sendFurRequest failed:" + e);
        }
    }

    private void sendReinvite(String offer) {
        try {
            sipCall.sendReinvite(offer);
        } catch (Exception e) {
            Log.d(TAG, "sendReinvite failed:" + e);
        }
    }

    /**
     * Adapts WebRTCSipCall events to RegisterListener. The call argument is never read, since each
     * SIPRegister holds a single call.
     */
    WebRTCSipCall.Listener siplistener = new WebRTCSipCall.Listener() {

        /**
         * caution: called by worker thread
         * @return    local sdp
         */
        @Override
        public String getLocalSDP(WebRTCSipCall call) {
            return registerListener.getLocalSDP();
        }

        /**
         * get the keyframe request
         * target： called by worker thread
         *
         * @param label
         */
        @Override
        public void onFur(WebRTCSipCall call, String label) {
            Log.i(TAG, "got the keyframe(fur) request, label=" + label);
            // Only the label "3" maps to presentation. Any other label, or null, requests a key
            // frame with presentation false.
            boolean presentation = (label != null && label.equals("3"));
            registerListener.requestKeyFrame(presentation);
        }

        @Override
        public void onRinging(WebRTCSipCall call, SipProfile caller, String offer_sdp) {
            Log.i(TAG, "incoming call, caller=" + caller + " offersdp.length()=" + offer_sdp.length() + " offer=" + offer_sdp);

            String remote_displayname = caller.getDisplayName();
            try {
                // Over TCP or TLS, the display name is re-decoded: its characters are turned back
                // into ISO-8859-1 bytes and read as UTF-8. On any failure the name is kept as it
                // was.
                if ("TCP".equals(localProfile.getProtocol()) || "TLS".equals(localProfile.getProtocol()))
                    remote_displayname = new String(remote_displayname.getBytes("ISO-8859-1"), "UTF-8");
            } catch (Exception e) {
            }
            // The remote address is sent as user@domain, with no scheme.
            registerListener.onIncomingCall(localProfile.getProtocol(), remote_displayname, caller.getUserName() + "@" + caller.getSipDomain(), offer_sdp);
        }

        /**
         * caution: called by worker thread
         *
         * @param remote_offer, remote offer sdp
         * @return local answer sdp
         */
        @Override
        public String onReInvite(WebRTCSipCall call, String remote_offer) {
            Log.i(TAG, "reinvite,remote_offer=" + remote_offer);
            return registerListener.onReInvite(remote_offer);
        }

        @Override
        public void onCalling(WebRTCSipCall call) {

        }

        @Override
        public void onReadyForCall(WebRTCSipCall call) {

        }

        @Override
        public void onRingingBack(WebRTCSipCall call) {

        }

        @Override
        public void onCallHeld(WebRTCSipCall call) {

        }

        @Override
        public void onCallEnded(WebRTCSipCall call) {
            Log.i(TAG, "got the bye...");
            registerListener.onCallDisconnect("disconnected by peer!"); //todo: 这里bye复用。 实际需要区分正常bye和sip error，具体错误信息只目前只能是msg字符串表示。
        }

        @Override
        public void onCallBusy(WebRTCSipCall call) {
            registerListener.onDecline("remote is busy");
        }

        // Every 4xx status, not only busy, is reported with the same text as onCallBusy.
        @Override
        public void onCall4xx(WebRTCSipCall call, int statusCode) {
            registerListener.onDecline("remote is busy");
        }

        @Override
        public void onError(WebRTCSipCall call, Throwable error) {
            registerListener.onError("sip listener error: " + error);
        }
    };

    /**
     * Receives SDP and registration events from the call created in initSIP and passes them to the
     * owner.
     */
    private RemoteListener remoteListener = new RemoteListener() {
        @Override
        public void setRemoteSdp(String sdp, boolean answer) {
            registerListener.setRemoteSDP(sdp, answer);
        }
        @Override
        public void registed() {
            registerListener.onRegistered();
        }
        @Override
        public void registrationFailed(String s) {
            Log.d(TAG, "registrationFailed:" + s);
            // Reports the failure to the owner first. With autoregister on, it then schedules one
            // register attempt 5000 ms later. If that attempt fails through this callback, another
            // one is scheduled, so retries continue at five-second intervals.
            try {
                registerListener.onRegisterFailed(s);
                if (autoregister) { //need register when sip account network is reachable.
                    // a TimerTask can only be scheduled once, so a new one is made for each retry
                    if (registerTask != null) {
                        registerTask.cancel();
                    }
                    registerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread, not the executor. It is skipped once
                            // closeSIP has cleared sipCall.
                            if (sipCall != null) {
                                try {
                                    Log.d(TAG, "registrationFailed retry register");
                                    sipCall.register();
                                } catch (SipException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    timer.schedule(registerTask,5000);//5s后自动重新注册
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void unRegisterDown() {
            registerListener.onUnRegistered();
        }
    };

    /**
     * Connecting a UDP socket sends no packet; it only makes the OS choose a route.
     * getLocalAddress then returns the address of the interface on that route. Port 80 only serves
     * as a destination for that lookup.
     */
    private String getLocalIp(String probeHost){
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(InetAddress.getByName(probeHost), 80);
            return s.getLocalAddress().getHostAddress();
        } catch (IOException e) {
            Log.w(TAG, "getLocalIp(): " + e);
        }
        // Fallback when resolving or connecting throws.
        return "127.0.0.1";
    }
}
