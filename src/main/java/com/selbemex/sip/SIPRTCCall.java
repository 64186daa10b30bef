/*
 * Bridges a WebRTC peer connection to a SIP call run by a bound SIP service, rewriting SDP in both
 * directions and using BFCP to control the second, presentation, video. makeCall or answerCall
 * leads to connect, which opens the peer connection, captures camera and presentation media, adds
 * both streams and creates offers. Once ICE gathering completes, the mutated offer goes to SIP
 * with an initial BFCP m-line (outgoing) or is negotiated against the remote offer (incoming).
 * Remote answers come back through the AIDL callback into processAnswer. BFCP callbacks move
 * floor_status, and changePresentationStatus reapplies both SDPs with the matching presentation
 * direction.
 */
package com.selbemex.sip;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.selbemex.ISIPAidlCallback;
import com.selbemex.ISIPAidlInterface;
import com.selbemex.SDPTransform;
import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.SELBEMEXStatistics;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.ErrorCode;
import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.LogcatUtil;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.webrtc.BFCPCallback;
import org.webrtc.BFCPConnection;
import org.webrtc.BFCPServerCallback;
import org.webrtc.DtmfSender;
import org.webrtc.Logging;

/**
 * Serves as both the client-side and the server-side BFCP callback, and passes itself in both
 * roles to each BFCPConnection it creates. The client callbacks and their Server-suffixed twins
 * react to floor events by notifying the listener and moving floor_status between 1 (none), 2
 * (sending) and 3 (receiving).
 */
public class SIPRTCCall implements BFCPCallback, BFCPServerCallback {
    private static final String TAG = "SIPRTCCALL";
    /**
     * Transport codes handed to createBFCPConnection; both connections created here use
     * BFCP_OVER_UDP, matching the UDP/BFCP m-lines this class reads and writes.
     */
    private static final int BFCP_OVER_TCP = 0;
    private static final int BFCP_OVER_UDP = 2;
    /**
     * Internal codec names rather than SDP encoding names. getLocalCapabilities and
     * negotiateCapabilites rename H.264 payloads from their fmtp line: profile prefix 42 with
     * packetization-mode=1 becomes H264_BASE, and without it H264_BASE0, so both sides can be
     * compared by name. adjustLocalVideoCodecs hands all three constants to SDPTransform as the
     * preferred codec order.
     */
    public static final String CODEC_H264_BASE = "H264_BASE";
    public static final String CODEC_H264_BASE0 = "H264_BASE0";
    public static final String CODEC_H264_PROFILE = "H264_PROFILE";
    /**
     * Id of the one peer connection this call drives in RTCManager; every engine call passes it,
     * and nothing in this class changes it from 0.
     */
    private int pcID = 0;
    /**
     * Call progress: connect sets ACTIVE, completed ICE gathering sets CONNECTING (the state in
     * which pcOfferCreated talks to SIP), an applied remote answer sets CONNECTED, and
     * internal_disconnect sets DISCONNECTED.
     */
    private SELBEMEX.State state = SELBEMEX.State.IDLE;
    /**
     * Labels of local streams from getUserMedia. localStream is reported to the listener as the
     * camera stream, while bigStream and presentationStream are the two streams actually added to
     * the peer connection; localStream2 is set only when the engine returns five results.
     */
    private String localStream = null;
    private String presentationStream = null;
    private String presentationPreviewStream = null;
    private String localStream2 = null;
    private String bigStream = null;
    /**
     * Id of the first remote video stream; every later remote video track is reported as
     * presentation. It is cleared on disconnect so the next call starts counting again.
     */
    private String remoteMainVideo = null;
    /**
     * Id of the remote audio stream, needed by setRemoteAudioEnable.
     */
    private String audioStream = null;
    /**
     * Media flags: audioSource and videoSource become getUserMedia constraints, and recvAudio and
     * recvVideo become OfferToReceive constraints in pcCreateOffer. Nothing in this class changes
     * them from true.
     */
    private boolean audioSource = true;
    private boolean videoSource = true;
    private boolean recvAudio = true;
    private boolean recvVideo = true;
    /**
     * Selects the imageCamera media source in getMedia instead of the camera; reset to false on
     * disconnect.
     */
    private boolean imageCamera = false;
    private SELBEMEXStatistics statistics;
    /**
     * Stats task currently on the timer; null when no call is running, and it is the one task
     * stopUpdateStats cancels.
     */
    private TimerTask updateStatsTask;
    /**
     * Local main-stream track ids keyed by kind (audio or video), filled by getUserMedia; the
     * camera and enable methods do nothing while it is null.
     */
    private Map<String, String> tracks;
    /**
     * remoteSdp holds the SIP answer after modifySIPSDP4RTC; localSdp holds the mutated WebRTC
     * offer and is what getLocalSDP returns when no BFCP SDP exists. Both are emptied on
     * disconnect.
     */
    String remoteSdp = "";
    String localSdp = "";
    /**
     * Last ICE connection state reported by the engine; it is only stored.
     */
    String iceConnectionState = "";

    private Context context;
    private SELBEMEXListener rtclistener;
    /**
     * AIDL proxy to the SIP service, null until onServiceConnected and again after onBindingDied.
     * Every call through it here sits inside a try block, so a missing service ends up as a logged
     * or reported failure.
     */
    private ISIPAidlInterface sipAidlInterface;
    /**
     * BFCP connection, created only by checkAndInitialBFCPConnection when it picks server or
     * client mode; released and nulled when creation fails or on disconnect.
     */
    private BFCPConnection bfcp_conn;
    /**
     * SIP destination from makeCall, with user@ prefixed when only an IP was given; getPeerUri
     * adds a host part when it has no @.
     */
    private String remote_sipurl;
    /**
     * SIP SDP carrying the local BFCP m-line: set by appendInitialBFCP for the INVITE and by
     * processAnswer for the BFCP re-INVITE. getLocalSDP prefers it, and onReInvite returns it for
     * outgoing calls once bfcp_state is 2.
     */
    private String bfcp_localsdp = null;
    /**
     * SDP last given to the SIP stack without BFCP: the converted offer for outgoing calls or the
     * negotiated answer for incoming ones; it is the fallback body for re-INVITEs.
     */
    private String localsdp_forremote;
    private String localIp = "";
    /**
     * IPv4 address written into local c= lines, taken from the local WebRTC SDP by
     * getDefaultRemoteIP in alternateLocal4SIP or negotiateCapabilites.
     */
    private String bfcp_ip;
    /**
     * Local BFCP UDP port; the constructor replaces this value with the first port getBFCPPort can
     * bind, and every local BFCP m-line advertises it.
     */
    private int bfcp_port = 10040;
    private String transport;
    private String remote_offer;
    /**
     * Call direction: false from makeCall, true from answerCall. pcOfferCreated uses it to choose
     * between sending an offer and negotiating an answer, and onReInvite to choose how to answer.
     */
    private boolean is_incoming;
    private String mOutboundProxy;
    /**
     * Descriptions last applied to the engine. changePresentationStatus rewrites their
     * presentation direction and applies them again, and returns early while either is null.
     */
    private String local_sdp_rtc;
    private String remote_sdp_rtc;
    /**
     * When true, a=crypto lines are dropped in each SDP rewrite; nothing in this class sets it to
     * false.
     */
    private boolean disable_encryption = true;
    /**
     * BFCP phase: 1 not settled yet, 2 BFCP connection up so presentation may be requested, 3 BFCP
     * not used so the presentation section is rejected, dropped or made inactive. The constructor
     * and internal_disconnect set 1.
     */
    private int bfcp_state = 0;
    /**
     * Nothing in this class sets it to true, so getPeerUri appends the SIP server rather than the
     * domain.
     */
    private boolean registered;

    /**
     * Bandwidths in the units of b=AS. bandwidthIn is written as b=AS in SDP sent to SIP;
     * bandwidthOut caps outgoing video and is lowered to any smaller b=AS found in the remote SDP.
     */
    int bandwidthIn = 1024;
    int bandwidthOut = 1024;
    /**
     * Set by the callback of pcOfferCreated's setLocalDescription. When processAnswer finds it
     * false it applies localSdp itself before the answer, and it clears it afterwards for the next
     * round.
     */
    private boolean localsdp_set = false;
    /**
     * RTX setting given to SDPTransform before codecs are reordered; it stays false here.
     */
    private boolean enable_rtx = false;

    private SELBEMEXPreferences prefs;

    /**
     * Builds one call: reads preferences, picks a free BFCP port and starts binding the SIP
     * service. The service proxy arrives later in onServiceConnected, so SIP requests made before
     * that fail inside their try blocks.
     */
    public SIPRTCCall(Context context, SELBEMEXListener rtclistener) {
        this.rtclistener = rtclistener;
        this.context = context;
        prefs = new SELBEMEXPreferences(context);
        mOutboundProxy = prefs.getSipOutboundProxy();
        statistics = new SELBEMEXStatistics();
        // Starting at 1 lets the first non-ack remote answer in processAnswer try to set up BFCP.
        this.bfcp_state = 1;
        this.registered = false;

        // The context is handed to the instance returned by getInstance, which every other
        // RTCManager call here also uses.
        RTCManager.getInstance().setActivityContext(context);

        getBFCPPort();

        bindService();

        // start capturing logcat output if enabled
        if (prefs.isPrintLogs()) {
            LogcatUtil.getInstance().start();
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; exceptions are swallowed, leaving
     * sipAidlInterface null.
     */
    private void bindService() {
        try {
            Intent intent = new Intent(context, SIPService.class);
            context.bindService(intent, sipClientConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * The callback is unregistered before unbinding so the service stops calling into this object;
     * all errors, including unbinding a connection that never bound, are ignored.
     */
    private void unbindService() {
        try {
            if(sipAidlInterface != null) {
                try {
                    sipAidlInterface.unregisterCallback(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            context.unbindService(sipClientConn);
        } catch (Exception e) {

        }
    }

    // find the first free UDP port, starting at 10038, for the local BFCP endpoint
    private void getBFCPPort() {
        // Probes upward until a bind succeeds. Example: if 10038 is in use the constructor throws
        // and 10039 is tried next. The probe socket is closed at once, so the port is only
        // recorded, not held.
        int port = 10038;
        while (true) {
            try {
                new DatagramSocket(port).close();
                bfcp_port = port;
                return;
            } catch (Exception e) {
                port++;
            }
        }
    }

    /**
     * Main-looper handler; processAnswer uses it to rerun changePresentationStatus 500 ms after
     * the remote description is applied.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Registers the AIDL callback as soon as the service connects; before that the service has no
     * way to reach this call.
     */
    private ServiceConnection sipClientConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sipAidlInterface = ISIPAidlInterface.Stub.asInterface(service);
            try {
                sipAidlInterface.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A dead binding leaves no usable proxy, so it is dropped; onServiceDisconnected keeps
            // the old one.
            sipAidlInterface = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Entry points through which the SIP service reaches this call: SDP requests, remote answers,
     * key frame requests and end-of-call notices, the last two passed straight to the engine or
     * the listener.
     */
    private ISIPAidlCallback callback = new ISIPAidlCallback.Stub() {

        @Override
        public String getLocalSDP() {
            // The BFCP-bearing SDP wins once it exists; otherwise the mutated WebRTC offer is
            // returned.
            return bfcp_localsdp != null ? bfcp_localsdp : localSdp;
        }

        @Override
        public String onReInvite(String remoteOffer)  {
            // For incoming calls the new offer is renegotiated only while bfcp_state is 1,
            // otherwise the previous answer is reused. For outgoing calls the BFCP SDP is returned
            // when BFCP is up, else the last answer. A failure during negotiation also falls back
            // to the last answer.
            remote_offer = remoteOffer;
            Log.i(TAG, "reinvite,remote_offer="+remote_offer+" incoming="+is_incoming+" bfcp_state="+bfcp_state);
            try {
                if (is_incoming) {
                    if(bfcp_state == 1)
                        localsdp_forremote = negotiateCapabilites(remote_offer, localSdp);
                    return localsdp_forremote;
                }
                if(bfcp_state == 2)
                    return bfcp_localsdp;
                return localsdp_forremote;
            } catch (Exception e) {
                Log.e(TAG, "answer failed:",e);
                return localsdp_forremote;
            }
        }

        @Override
        public void setRemoteSDP(String remoteSdp, boolean ack) {
            // ack is passed on; processAnswer tries BFCP setup and a re-INVITE only when it is
            // false.
            processAnswer(remoteSdp, ack);
        }

        @Override
        public void requestKeyFrame(boolean isSip) {
            RTCManager.getInstance().requestSipKeyFrame(isSip);
        }

        @Override
        public void onCallDisconnect(String reason) {
            Log.d(TAG, "onCallDisconnect:" + reason);
            rtclistener.onCallDisconnect(reason);
        }

        @Override
        public void onDecline(String reason) {
            Log.d(TAG, "onDecline:" + reason);
            rtclistener.onDecline(reason);
        }
    };

    /**
     * Engine callbacks for the peer connection; gathering, ICE state, remote tracks and key frame
     * requests are acted on, stream add and remove are not.
     */
    PCListener pcListener = new PCListenerImpl() {
        @Override
        public void onICEGatheringState(String gatheringState) {
            Log.d(TAG, "onICEGatheringState: " + gatheringState);

            // After ICE gathering completes a second offer is created; setting CONNECTING first is
            // what lets pcOfferCreated send that offer to SIP. The earlier offer created from
            // addStream is made while the state is ACTIVE and is only applied locally.
            if(gatheringState.equals("COMPLETE")) {
                state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

        @Override
        public void onIceConnectionChange(String iceConnectionState) {
            Log.d(TAG, "onIceConnectionChange: " + iceConnectionState);

            // ICE failure is reported as a media disconnect only on an established call; during
            // setup it is just recorded.
            if ((iceConnectionState.equals("FAILED")) &&
                    state.equals(SELBEMEX.State.CONNECTED)) {
                rtclistener.onMediaDisconnect();
            }

            SIPRTCCall.this.iceConnectionState = iceConnectionState;
        }


        @Override
        public void onAddRemoteTrack(String streamId, String type) {
            // Example: the first remote video track becomes the main video and is reported as
            // video; a second one is reported as presentation. The audio id is kept for muting.
            if(type.equals("video")) {
                if(remoteMainVideo == null) {
                    remoteMainVideo = streamId;
                } else {
                    type = "presentation";
                }
            }
            Log.d(TAG, "Onremote streamid=" + streamId + " type=" + type);

            rtclistener.onRemoteStream(null, streamId, type);
            if(type.equals("audio")) {
                audioStream = streamId;
            }
        }

        @Override
        public void onAddStream(String streamId, String type) {


        }

        @Override
        public void onRemoveStream(String streamId, String type) {


        }

        @Override
        public void onKeyFrameRequsting(String streamId) {
            // send keyframe request to remote endpoint
            Log.i(TAG, "need to send keyframe request");
            // Builds a picture_fast_update XML request and sends it through SIP for the remote
            // main label. A second request for the presentation label follows only while
            // floor_status is 3, that is while presentation is being received; both labels come
            // from the remote SDP.
            String streamID = remote_main_label;
            for (int k = 0; k < 2; k++) {
                String keyframe_fur = "<?xml version = \"1.0\" encoding=\"utf-8\" ?>" +
                        "<media_control><vc_primitive><to_encoder><picture_fast_update>" +
                        "</picture_fast_update></to_encoder><stream_id>";
                keyframe_fur += streamID + "</stream_id></vc_primitive></media_control>";
                try {
                    sipAidlInterface.sendFurRequest(keyframe_fur);
                } catch (Exception e) {
                    Log.w(TAG, "got exception when send keyframe fur request" + e.getMessage());
                }
                if (floor_status != 3)
                    break;
                streamID = remote_presentation_label;
            }
        }
    };

    // --------interface for BFCPCallback & BFCPServerCallback-----------------------------

    @Override
    public void localFloorReleased() {
        // The remote presentation ends: the listener is told first, then a receiving status (3)
        // drops back to none (1).
        Log.i(TAG, "onbfcp jiang local floor released, stop receiving presentation!");

        rtclistener.onPresentation(false, "remote");
        if (this.floor_status == 3)
            changePresentationStatus(1, false);
    }

    @Override
    public void localFloorRequested(boolean pending_exists) {
        // Moves to receiving before notifying, unless already receiving, so the SDP direction is
        // switched by the time the listener shows the remote presentation.
        Log.i(TAG, "onbfcp jiang local floor requested, start receiving prensentation!");

        if (floor_status != 3)
            changePresentationStatus(3, false);
        rtclistener.onPresentation(true, "remote");
    }


    @Override
    public void localFloorTaken() {
        // Sets status 3 without force, so nothing is reapplied when it is already 3.
        Log.i(TAG, "onbfcp jiang local floor taken, start receiving presentation!");
        rtclistener.onPresentation(true, "remote");

        changePresentationStatus(3, false);
    }

    @Override
    public void remoteFloorTaken() {
        // The floor request was granted: the listener learns sharing started and the presentation
        // section becomes sendonly locally.
        Log.i(TAG, "onbfcp jiang remote floor taken, presentation can be sent!");
        rtclistener.onPresentationShareState(true, "");
        changePresentationStatus(2, false);
    }

    @Override
    public void remoteFloorReleased(boolean removed) {
        Log.i(TAG, "onbfcp jiang remote floor released!");

        // Only a call that was sending (2) stops the presentation; the share-state notice goes out
        // in every case, with removed choosing the reason text.
        if (floor_status == 2) {
            Log.i(TAG, "onbfcp jiang remote floor released,stop send presentation...");
            rtclistener.onPresentation(false, "remote");
            changePresentationStatus(1, false);
        }
        // show "Stop Sending" status
        String reason = "stop successfully!";
        if (removed)
            reason = "disconnect by peer";

        rtclistener.onPresentationShareState(false, reason);
    }

    @Override
    public void remoteRefuseFloorRequest() {
        Log.i(TAG, "onbfcp jiang floor request was refused, current floor_status="+this.floor_status);
        // A refusal undoes a sending status if one was set; the listener always gets the refusal
        // notice.
        if (floor_status == 2)
            changePresentationStatus(1, false);
        // show "Stop Sending" status
        rtclistener.onPresentationShareState(false, "refused by peer!");
    }

    // --------------------------------------------------------------------------------------------------
    @Override
    public void localFloorReleasedServer() {
        // The Server-suffixed callbacks mirror the client ones above, except that a floor request
        // from the peer is granted here.
        Log.i(TAG, "onbfcp jiang(server) local floor released, stop receiving presentation!");

        rtclistener.onPresentation(false, "remote");
        if (this.floor_status == 3)
            changePresentationStatus(1, false);
    }

    @Override
    public void localFloorRequestedServer(boolean pending_exists) {
        Log.i(TAG, "onbfcp jiang(server) local floor requested, grant it!");
        // Acting as floor control server, the peer's request is granted at once, then reception
        // starts unless already active.
        if (bfcp_conn != null)
            bfcp_conn.grantFloor();
        if (floor_status != 3) {
            rtclistener.onPresentation(true, "remote");
            changePresentationStatus(3, false);
        }

    }

    @Override
    public void localFloorTakenServer() {
        // start receiving presentation over RTP
        Log.i(TAG, "onbfcp jiang(server) local floor taken, start receiving presentation!");
        rtclistener.onPresentation(true, "remote");
        changePresentationStatus(3, false);
    }

    @Override
    public void remoteFloorTakenServer() {
        // start sending presentation over RTP
        Log.i(TAG, "onbfcp jiang(jiang) remote floor taken, presentation can be sent!");
        rtclistener.onPresentationShareState(true, "");
        changePresentationStatus(2, false);
    }

    @Override
    public void remoteFloorReleasedServer(boolean removed) {
        Log.i(TAG, "onbfcp jiang remote floor released,stop send presentation...");
        if (floor_status == 2) {
            changePresentationStatus(1, false);
            rtclistener.onPresentation(false, "remote");
        }
        // show "Stop Sending" status
        String reason = "stop successfully!";
        if (removed)
            reason = "disconnect by peer";

        rtclistener.onPresentationShareState(false, reason);
    }

    @Override
    public void remoteRefuseFloorRequestServer() {
        Log.i(TAG, "onbfcp jiang floor request was refused, current floor_status="+this.floor_status);
        if (floor_status == 2)
            changePresentationStatus(1, false);

        rtclistener.onPresentationShareState(false, "refused by peer!");
    }

    //-----------------------------End BFCP CallBack----------------------------------------------------

    private int main_video_bandwidth;
    /**
     * Main and presentation send bitrates in bandwidthOut's units; computed in
     * changePresentationStatus and applied in its local-description callback.
     */
    private int presentation_video_bandwidth;

    /**
     * Order matters: SSRCs, SAVPF and crypto lines are rewritten first, then H.264 profiles and
     * codec order on that result.
     */
    private String mutateOfferSDP(String offerSdp) {
        String tmp = modifySdpVideoSsrcLines(offerSdp);
        return adjustLocalVideoCodecs(tmp);
    }

    /********************************************************************************************
     * Adjust the H.264 profile-level-ids of the offer SDP and put the preferred H.264 codecs first.
     *
     * @param offerSdp the original local offer SDP generated by WebRTC engine
     * @return the adjusted SDP
     *******************************************************************************************/
    private String adjustLocalVideoCodecs(String offerSdp) {
        // Two fixed profile-level-id rewrites; the second matches any id that starts with 64.
        offerSdp = offerSdp.replaceAll("profile-level-id=42e01f", "profile-level-id=42e020");
        offerSdp = offerSdp.replaceAll("profile-level-id=64[0-9,a-f]+", "profile-level-id=640029");

        List preferred_codecs = new ArrayList();
        SDPTransform.setRTXStatus(enable_rtx);
        preferred_codecs.add(CODEC_H264_PROFILE);// for high profile
        preferred_codecs.add(CODEC_H264_BASE);// default
        preferred_codecs.add(CODEC_H264_BASE0);

        // The +2 keeps the CRLF with the head so videoSdp starts at m=video. If no CRLF-preceded
        // video m-line exists, only the profile rewrites apply.
        int videof = offerSdp.indexOf("\r\nm=video");
        if (videof > 0) {
            String otherSdp = "";
            videof += 2;
            String headerSdp = offerSdp.substring(0, videof);
            String videoSdp = offerSdp.substring(videof);

            // A second video m-line splits off the presentation part so each part is reordered on
            // its own. Everything after the first video m-line, including non-video sections, goes
            // through SDPTransform.
            int videof2 = videoSdp.indexOf("\r\nm=video", "m=video".length());
            if (videof2 > 0) {
                videof2 += 2;
                otherSdp = videoSdp.substring(videof2);
                videoSdp = videoSdp.substring(0, videof2);
            }

            videoSdp = SDPTransform.uniformOfferSDPCodecsPayload(videoSdp, preferred_codecs);
            if (otherSdp.length() > 0)
                videoSdp += SDPTransform.uniformOfferSDPCodecsPayload(otherSdp, preferred_codecs);
            offerSdp = headerSdp + videoSdp;
            return offerSdp;
        }
        return offerSdp;
    }

    /********************************************************************************************
     * Modify the offer SDP to adjust the SSRC values of the video sections
     *
     * @param sdpString offerSDP generated by WebRTC engine
     *
     * @return the adjusted SDP
     *******************************************************************************************/
    public String modifySdpVideoSsrcLines(String sdpString) {

        // Tracks whether the current line lies in a video section and, in each video section,
        // rewrites only the lines of the first ssrc-group.
        String lines[] = sdpString.split("\r\n");
        String line;
        List<String> newLindList = new ArrayList<String>();
        boolean inVideoSection = false;
        int i = 0, linNumWriting = 0, groupCount = 0;
        String ssrcStart = "1000";
        boolean first_video = true;


        for (i = 0; i < lines.length; i++) {
            line = lines[i];


            // Audio and video m-lines change SAVPF to AVPF; crypto lines are dropped below when
            // disable_encryption is set.
            if (line.contains("m=audio")) {
                inVideoSection = false;
                groupCount = 0;
                line = line.replace("SAVPF", "AVPF");
            }
            // The first video section gets SSRC 1000 and every later one 10000;
            // changePresentationStatus passes these same two values to setRtpSenderParameters for
            // the main and presentation bitrates.
            if (line.contains("m=video")) {
                if (!first_video)
                    ssrcStart = "10000";
                line = line.replace("SAVPF", "AVPF");

                inVideoSection = true;
                groupCount = 0;
                linNumWriting = 0;
                first_video = false;
            }


            if(disable_encryption && line.startsWith("a=crypto:")) {
                continue; //ignore the crypto data
            }

            if (inVideoSection) {

                if(line.contains("a=ssrc-group:"))
                    ++groupCount;

                // The group line keeps its semantics and last SSRC while its first SSRC becomes
                // ssrcStart. Example: a=ssrc-group:FID 11 22 in the first video section becomes
                // a=ssrc-group:FID 1000 22.
                if (groupCount == 1 && linNumWriting == 0) {
                    int index1 = line.indexOf(" ");
                    int index2 = line.lastIndexOf(" ");
                    StringBuilder sb = new StringBuilder();
                    sb.append(line.substring(0, index1 + 1));
                    sb.append(ssrcStart);
                    sb.append(line.substring(index2));
                    //a=ssrc-group:FID 145791344 871921355
                    newLindList.add(sb.toString());
                    linNumWriting++;
                } else if (groupCount == 1 && linNumWriting <= 4) {
                    int index1 = line.indexOf(" ");
                    StringBuilder sb = new StringBuilder();
                    sb.append(line.substring(0, "a=ssrc".length() + 1));
                    sb.append(ssrcStart);
                    sb.append(line.substring(index1));

                    newLindList.add(sb.toString());
                    linNumWriting++;
                } else {
                    newLindList.add(line);
                }
            } else {
                newLindList.add(line);
            }

        }

        Object objs[] = newLindList.toArray();
        // Lines are rejoined with CRLF plus a final CRLF, since split dropped the last one.
        return join(objs, "\r\n") + "\r\n";
    }

    private void pcOfferCreated(String offerSdp) {
        // Runs for every created offer. It mutates the SDP, applies it locally and, only once the
        // call is CONNECTING, hands SIP either a negotiated answer (incoming) or the converted
        // offer plus an initial BFCP m-line via makeCall (outgoing).
        Log.i(TAG, "pcOfferCreated:" + offerSdp);
        offerSdp = mutateOfferSDP(offerSdp);
        Log.i(TAG, "mutateOfferSDP:" + offerSdp);

        // mark offerSdp for local capabilities
        localSdp = offerSdp;

        HashMap params = new HashMap();
        params.put("type", "offer");
        params.put("sdp", offerSdp);

        // The callback records local_sdp_rtc only on success but marks localsdp_set and rebuilds
        // the local codec tables either way; negotiateCapabilites below reads those tables.
        RTCManager.getInstance().peerConnectionSetLocalDescription(params, pcID, results -> {
            Log.i(TAG, "set Local Description " + results[0]);

            if ((boolean)results[0]) {
                local_sdp_rtc = localSdp;/*save a local_sdp_rtc */
            }

            localsdp_set = true;
            getLocalCapabilities(localSdp);
        });

        if (state.equals(SELBEMEX.State.CONNECTING)) {
            try {
                if(is_incoming) {
                    localsdp_forremote = negotiateCapabilites(remote_offer, localSdp);
                    sipAidlInterface.answerCall(localsdp_forremote);
                } else {
                    localsdp_forremote = alternateLocal4SIP(localSdp);/*Convert WebRTC SDP to SIP stack SDP*/
                    Log.i(TAG, "sendOfferSDP:" + localsdp_forremote);
                    sipAidlInterface.makeCall(getPeerUri(), appendInitialBFCP(localsdp_forremote));
                }
            } catch (Exception e) {
                Log.e(TAG, "call failed:",e);
                // Any failure reaching the SIP service, including a service not yet bound, ends
                // the call through the listener.
                rtclistener.onCallDisconnect("call failed: IO Error sending request");
            }
        }
    }

    /**
     * Local payload type to upper-cased codec name per section, rebuilt from each applied offer;
     * H.264 entries get the internal profile names.
     */
    private HashMap<String, String> local_audio_codecs = new HashMap<>();
    private HashMap<String, String> local_video_codecs = new HashMap<>();
    private HashMap<String, String> local_presentation_codecs = new HashMap<>();

    /**
     * Payload types in SDP order, so negotiation keeps the local preference order.
     */
    private Vector local_audio_seq = new Vector();
    private Vector local_video_seq = new Vector();
    private Vector local_presentation_seq = new Vector();

    /**
     * Labels for fast-update requests: the remote ones are replaced by a=label values from the
     * remote SDP, the local ones match the labels alternateLocal4SIP writes.
     */
    private String remote_main_label = "1";
    private String remote_presentation_label = "3";
    private String local_main_label = "1";
    private String local_presentation_label = "3";

    /* collect the local codec payloads of the audio, main video and presentation sections */
    private void getLocalCapabilities(String localsdp) {
        // All maps and sequences are cleared first so each applied offer replaces the tables;
        // lines before the first m-line have category 0 and add nothing.
        String[] alllines = localsdp.split("\r\n");

        local_audio_codecs.clear();
        local_audio_seq.clear();
        local_video_codecs.clear();
        local_video_seq.clear();
        local_presentation_codecs.clear();
        local_presentation_seq.clear();

        int video_count = 0;
        int category = 0;/*current line is in which category: 1:audio 2:main video 3:presentation video*/
        for (int j = 0; j < alllines.length; j++) {
            if (alllines[j].startsWith("m=audio"))
                category = 1;

            if (alllines[j].startsWith("m=video")) {
                category = video_count == 0? 2:3;/*the first m=video line is main, the following ones are presentation*/
                ++video_count;
            }

            // Example: a=rtpmap:111 opus/48000/2 maps 111 to OPUS/48000/2 in the current section;
            // values containing a space fail the length check and are skipped.
            if(alllines[j].startsWith("a=rtpmap:")) {
                String[] kv = alllines[j].substring("a=rtpmap:".length()).split("\\s+");
                if(kv.length == 2) {
                    switch (category) {
                        case 1: { /*audio*/
                            local_audio_codecs.put(kv[0], kv[1].toUpperCase());
                            local_audio_seq.add(kv[0]);
                            break;
                        }
                        case 2: { /*video*/
                            local_video_codecs.put(kv[0], kv[1].toUpperCase());
                            local_video_seq.add(kv[0]);
                            break;
                        }
                        case 3: { /*presentation*/
                            local_presentation_codecs.put(kv[0], kv[1].toUpperCase());
                            local_presentation_seq.add(kv[0]);
                            break;
                        }
                        default:
                            break;
                    }
                }

            }

            // get h264 profile from fmtp if exists
            int pos = alllines[j].indexOf( "profile-level-id=");
            // An H.264 fmtp line renames its payload by the two characters after profile-level-id,
            // overwriting the rtpmap name. Example: a=fmtp:102
            // packetization-mode=1;profile-level-id=42e01f maps 102 to H264_BASE; without
            // packetization-mode=1 it is H264_BASE0, and a 64 prefix gives H264_HIGH. Only video
            // sections are affected.
            if ( pos > 0 ) {
                pos += "profile-level-id=".length();
                String hexprofile = alllines[j].substring(pos, pos + 2);
                pos = alllines[j].indexOf("a=fmtp:");
                String payload = null;
                if ( pos >= 0 ) {
                    // The payload is the text between a=fmtp: and the first space, so a line with
                    // no space there keeps its rtpmap name.
                    int spos = alllines[j].indexOf(' ');
                    if (spos > pos)
                        payload = alllines[j].substring(pos + "a=fmtp:".length(), spos);
                }
                if (hexprofile.equals("42") && payload != null) {
                    String profileName = CODEC_H264_BASE;
                    if ( !alllines[j].contains("packetization-mode=1"))
                        profileName = CODEC_H264_BASE0;
                    if (category == 2)
                        local_video_codecs.put(payload, profileName);
                    if (category == 3)
                        local_presentation_codecs.put(payload, profileName);
                }
                if (hexprofile.equals("64") && payload != null) {
                    if (category == 2)
                        local_video_codecs.put(payload, "H264_HIGH");
                    if (category == 3)
                        local_presentation_codecs.put(payload, "H264_HIGH");
                }
            }
        }
    }

    /********************************************************************************************
     * Convert the WebRTC SDP to SIP stack standard SDP
     *
     * @param localsdp_orig the original local SDP
     * @return the adjusted SDP
     *******************************************************************************************/
    private String alternateLocal4SIP(String localsdp_orig) {
        String[] alllines = localsdp_orig.split("\r\n");
        List newlines = new ArrayList();

        // bfcp_ip is taken from the local SDP here, so appendInitialBFCP, called next in
        // pcOfferCreated, writes the same address.
        bfcp_ip = getDefaultRemoteIP(localsdp_orig);
        int category = 0;/*current line is in which category: 1:audio 2:main video 3:presentation video*/
        boolean first_video = true;
        for (int j = 0; j < alllines.length; j++) {

            // m-lines keep their port and payloads and only change AVPF to AVP; every video
            // section after the first is treated as presentation.
            if (alllines[j].startsWith("m=audio")) {
                newlines.add(alllines[j].replace("AVPF", "AVP"));
                category = 1;
                continue;
            }
            if (alllines[j].startsWith("m=video")) {
                if(first_video) {
                    category = 2;
                    first_video = false;
                }
                else
                    category = 3;

                newlines.add(alllines[j].replace("AVPF", "AVP"));
                continue;
            }

            // Session part: BUNDLE is removed, and a session c= line and b=AS with bandwidthIn are
            // inserted just before t=.
            if(category == 0) { /*head part*/
                if(alllines[j].startsWith("a=group:BUNDLE"))
                    continue;/*ignore the BUNDLE media group lines for SIP client!*/
                if(alllines[j].startsWith("t=")) {
                    newlines.add("c=IN IP4 "+this.bfcp_ip);
                    newlines.add("b=AS:"+this.bandwidthIn);
                }
                newlines.add(alllines[j]);
                continue;
            }
            // category > 0, the position is in m=xxxx section
            if (alllines[j].startsWith("a=mid:")) {
                if (category == 2) {
                    newlines.add("a=content:main");
                    newlines.add("a=label:1");
                }
                if (category == 3) {
                    newlines.add("a=content:slides");
                    newlines.add("a=label:3");
                }
            } else {
                // a=rtcp-mux is kept here, unlike in negotiateCapabilites.
                if (alllines[j].startsWith("a=candidate:") ||
                        alllines[j].startsWith("a=extmap:") ||
                        alllines[j].startsWith("a=ice-") ||
                        alllines[j].startsWith("a=ssrc-group:") ||
                        alllines[j].startsWith("a=ssrc:") ||
                        alllines[j].startsWith("a=rtcp-fb:") ||
                        (disable_encryption && alllines[j].startsWith("a=crypto:"))) {
                    // drop the lines not supported at SIP side !
                } else {/*RETAIN/ALTERNATE THE LINES*/
                    // Local audio variant names fall back to their plain names for SIP, for
                    // example G7221c/16000 to G7221/16000; at most one variant is replaced per
                    // line. modifySIPSDP4RTC maps them back using the fmtp bitrate.
                    if (category == 1) {
                        if (alllines[j].contains("G7221c"))
                            alllines[j] = alllines[j].replace("G7221c", "G7221");
                        else if (alllines[j].contains("G7221b"))
                            alllines[j] = alllines[j].replace("G7221b", "G7221");
                        else if (alllines[j].contains("G719b"))
                            alllines[j] = alllines[j].replace("G719b", "G719");
                        else if (alllines[j].contains("G719c"))
                            alllines[j] = alllines[j].replace("G719c", "G719");
                    }
                    newlines.add(alllines[j]);
                }
            }
        }
        Object nlines[] = newlines.toArray();
        return join(nlines, "\r\n") + "\r\n";
    }


    /**
     * send DTMF tones
     * @param tones
     * @return false if no DTMF sender is available or it is not ready
     */
    public boolean sendDtmf(String tones) {
        // Default timing: 40 ms per tone and 30 ms between tones.
        return sendDtmf(tones, 40, 30);
    }
    /**
     * Cached DTMF sender, cleared on disconnect so the next call fetches its own.
     */
    private DtmfSender current_dtmpsender = null;

    public boolean sendDtmf(String tones, int dur, int interval) {
        Log.d(TAG, "sendDtmf:" + tones);

        // Looked up lazily and retried on each call until the engine returns one; each failure is
        // reported to the listener as a SIP error.
        if (current_dtmpsender == null)
            current_dtmpsender = RTCManager.getInstance().getCurrentDTMFSender(pcID);

        if (current_dtmpsender == null) {
            rtclistener.onError(ErrorCode.siperror, "no DTMF sender");
            return false;
        }

        if (current_dtmpsender.canInsertDtmf() == false) {
            rtclistener.onError(ErrorCode.siperror, "DTMF sender is not ready?");
            return false;
        }

        current_dtmpsender.insertDtmf(tones, dur, interval);
        return true;
    }

    /********************************************************************************************
     * entrance for SIP call (make a call)
     *
     * @param destination_uri
     * @param bandWidth in kbps
     *******************************************************************************************/
    public void makeCall(String destination_uri, int bandWidth) {
        // A bare IP becomes user@IP so getPeerUri uses it unchanged.
        if (VCUtil.isIPAddress(destination_uri))
            destination_uri = "user@"+destination_uri;

        Log.d(TAG, "makeCall destination_uri:" + destination_uri + " bandwidth:" + bandWidth);

        is_incoming = false;
        remote_sipurl = destination_uri;
        // connect only starts capture; the INVITE is sent later from pcOfferCreated once ICE
        // gathering completes.
        connect(bandWidth);
    }

    /********************************************************************************************
     * Switch the capture source of the secondary local stream
     *
     * @param is_presentation capture switch flag passed to the media engine
     *******************************************************************************************/
    public void switchCapture(boolean is_presentation) {
        if(localStream2 != null) {
            RTCManager.getInstance().mediaStreamTrackSwitchCapture(localStream2, is_presentation);
        }
    }

    public void switchCamera() {
        // Acts on the video entry of tracks; before getUserMedia returns or after disconnect
        // tracks is null and nothing happens.
        if(tracks != null) {
            for(String type: tracks.keySet()) {
                if("video".equals(type)) {
                    RTCManager.getInstance().mediaStreamTrackSwitchCamera(tracks.get(type));
                }
            }
        }
    }

    public void switchCamera(String camera) {
        if(tracks != null) {
            for(String type: tracks.keySet()) {
                if("video".equals(type)) {
                    RTCManager.getInstance().mediaStreamTrackSwitchCamera(tracks.get(type), camera);
                }
            }
        }
    }

    public void updateVideoImage(Bitmap bitmap) {
        if(tracks != null) {
            for(String type: tracks.keySet()) {
                if("video".equals(type)) {
                    RTCManager.getInstance().mediaStreamTrackUpdateImage(tracks.get(type), bitmap,false);
                }
            }
        }
    }

    /**
     * The first argument is required; an optional second one is passed on to the engine as its
     * third parameter.
     */
    public void setVideoEnable(boolean... videoEnable) {
        if(tracks != null) {
            for(String type: tracks.keySet()) {
                if("video".equals(type)) {
                    RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(type), videoEnable[0], videoEnable.length > 1 && videoEnable[1]);
                }
            }
        }
    }

    public void setAudioEnable(boolean audioEnable) {
        if(tracks != null) {
            for(String type: tracks.keySet()) {
                if("audio".equals(type)) {
                    RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(type), audioEnable, false);
                }
            }
        }
    }

    public void setRemoteAudioEnable(boolean remoteAudioEnable){
        if(audioStream != null) {
            RTCManager.getInstance().remoteMediaStreamTrackSetEnabled(audioStream, remoteAudioEnable);
        }
    }


    /*************************************************************************************************
     * Answer the incoming SIP call
     * @param offerSdp the remote offer SDP
     ***********************************************************************************************/
    public void answerCall(String offerSdp) {
        // Stores the offer and chooses bandwidths; the answer is built later in pcOfferCreated
        // once the local offer exists.
        is_incoming = true;
        remote_offer = offerSdp;
        bandwidthIn = prefs.getSipBandwidth();

        Log.w(TAG, "Incoming call offersdp="+remote_offer.length());
        //try to parse AS values from remote sdp
        try {
            // Only the first b=AS line counts, capped by the preference. Example: preference 1024
            // and b=AS:768 give bandwidthOut 768, while b=AS:2048 gives 1024. A malformed value is
            // ignored and bandwidthOut keeps its earlier value.
            String lines[] = remote_offer.split("\r\n");
            for (String line : lines) {
                if (line.startsWith("b=AS") && line.length() > 5) {
                    String bandwidth = line.substring(5, line.length());
                    Log.i(TAG, "incoming call, bandwidth:" + bandwidth);
                    int as = Integer.parseInt(bandwidth);
                    if(as <= prefs.getSipBandwidth()) {
                        bandwidthOut = as;
                        break;
                    }
                    bandwidthOut = prefs.getSipBandwidth();
                    break;
                }
            }
        } catch (Exception ex) {
        }

        // 0 is ignored, because connect uses the bandwidth only for outgoing calls.
        connect(0);
    }


    private String getPeerUri() {
        // Example: 1234 becomes 1234@ followed by the configured server; a URI that already has an
        // @ is used as is.
        if(remote_sipurl.indexOf('@')>0) {
            return remote_sipurl;
        }

        if(registered) {
            return remote_sipurl + "@" + prefs.getSipDomain();
        }

        return  remote_sipurl + "@" + prefs.getSipServer();
    }

    /**
     * Connecting a UDP socket sends nothing but makes the OS choose the local address for that
     * route, which is returned; any I/O failure gives 127.0.0.1.
     */
    public String getLocalIp() {
        try {
            final DatagramSocket socket = new DatagramSocket();
            // doesn't need to be valid
            final String probeHost = prefs.getLocalAddressProbe();
            socket.connect(InetAddress.getByName(probeHost), 80);
            return socket.getLocalAddress().getHostAddress();
        } catch (final IOException e) {
            Log.w(TAG, "getLocalIp(): " + e);
        }
        return "127.0.0.1";
    }

    /**
     * Starts a call in a fixed order: state, stats timer, bandwidths, peer connection, then media
     * capture, whose callbacks lead on to the first offer.
     */
    private void connect(int bandwidth) {
        Log.i(TAG, "User-Agent:" + VCUtil.getUserAgent());

        state = SELBEMEX.State.ACTIVE;

        startUpdateStats();

        if(!is_incoming) {
            // For outgoing calls a nonzero argument sets both directions, otherwise the preference
            // does; incoming calls keep the values answerCall chose.
            if(bandwidth != 0) {
                bandwidthOut = bandwidth;
                bandwidthIn = bandwidth;
            } else {
                bandwidthOut = prefs.getSipBandwidth();
                bandwidthIn = prefs.getSipBandwidth();
            }
        }

        HashMap rtcConfig = new HashMap();
        RTCManager.getInstance().peerConnectionInit(rtcConfig, pcID, pcListener);

        getMedia(true);
    }

    public void disconnect() {
        internal_disconnect(true);
    }

    /**
     * Ends the call: closes the peer connection and media, tells SIP to end only when local,
     * releases BFCP, unbinds the service, stops stats and resets per-call fields.
     */
    void internal_disconnect(boolean islocal) {
        Log.d(TAG, "internal_disconnect islocal:" + islocal + " state:" +state);

        // Set first, so ICE failures raised during teardown are no longer reported as media
        // disconnects.
        state = SELBEMEX.State.DISCONNECTED;

        RTCManager.getInstance().peerConnectionClose(pcID);
        RTCManager.getInstance().mediaStreamReleaseAll();

        // Only a local hang-up asks the SIP service to end the call.
        if (islocal) {
            try{
                sipAidlInterface.endCall();
            }catch(Exception e){
                Log.e(TAG, "end call exception:", e);
            }
        }

        Log.d(TAG, "internal_disconnect sipCall.endCall()");
        if (bfcp_conn != null)
            bfcp_conn.Release();
        Log.d(TAG, "internal_disconnect bfcp_conn.Release()");

        unbindService();

        stopUpdateStats();

        // BFCP returns to phase 1 and floor_status to no presentation, ready for the next
        // negotiation.
        bfcp_conn = null;
        bfcp_state = 1;
        floor_status = 1;
        localsdp_forremote = null;
        bfcp_localsdp = null;

        localStream = null;
        bigStream = null;
        remoteMainVideo = null;
        localStream2 = null;
        tracks = null;

        localSdp = "";
        remoteSdp = "";

        imageCamera = false;

        this.current_dtmpsender = null;

        if(prefs.isPrintLogs()) {
            LogcatUtil.getInstance().stop();
        }
        Log.d(TAG, "internal_disconnect end");
    }

    private void startUpdateStats() {
        // A new task is created on each call of this method, and its reference is what
        // stopUpdateStats cancels.
        updateStatsTask = new TimerTask() {
            @Override
            public void run() {
                statistics.updateStats();
            }
        };

        // First refresh after 2000 ms, then every 2000 ms, on the timer's own thread rather than
        // the main thread.
        timer.schedule(updateStatsTask, 2000, 2000);
    }

    private void stopUpdateStats() {
        if (updateStatsTask != null) {
            updateStatsTask.cancel();
            updateStatsTask = null;
        }

        statistics.clearStreamStats();
    }

    /**
     * One Timer, and so one background thread, per call object.
     */
    private final Timer timer = new Timer();


    public Map<String, SELBEMEXStatistics.VCStreamStats> getMediaStatistics() {
        return statistics.getStats();
    }

    public void getAudioStatistics(VCCallback callback) {
        // statistics is created in the constructor; the else branch still answers the callback,
        // with no arguments.
        if(statistics != null) {
            statistics.getAudioStats(callback);
        } else {
            callback.invoke();
        }
    }

    void getMedia(boolean uselocal) {

        // First capture stage: list cameras, ask the engine for video sources to pick a facing
        // mode, then request the main streams; the success callback moves on to presentation
        // capture.
        final Map constraints = new HashMap();
        constraints.put("audio", audioSource);
        constraints.put("video", videoSource);

        String[] cameraDevices = RTCManager.getInstance().getCameraDevices();
        // A missing camera is reported to the listener, but capture still goes ahead.
        if (cameraDevices == null || cameraDevices.length == 0) {
            rtclistener.onError(ErrorCode.noCameraFound, "no camera device found.");
            Log.e(TAG, "Not found video camera.");
        }

        String sourceId = "";
        String cameras = "";
        if (cameraDevices != null) {
            for (String name : cameraDevices) {
                cameras += name + ";";
                // The last device name containing Camera 0 becomes the sourceId of the later
                // presentation capture; with no such name it stays empty.
                if (name.contains("Camera 0")) {
                    sourceId = name;
                }
            }
        }
        Log.i(TAG, "cameras:" + cameras);

        String finalSourceId = sourceId;

        RTCManager.getInstance().mediaStreamTrackGetSources(res -> {
            boolean hasFrontCamera = false;
            for(int i = 0; i < res.length; i++){
                List list = (List)res[i];
                for(int j = 0; j < list.size(); j++){
                    Map map = (Map)list.get(j);
                    // facingMode user is asked for only if some video source reports front facing,
                    // otherwise environment.
                    if(map.get("kind").equals("video") && map.get("facing").equals("front")){
                        hasFrontCamera = true;
                        break;
                    }
                }
            }

            if(!hasFrontCamera){
                Log.e(TAG, "Not found front camera.");
            }

            // When video is wanted, the boolean video constraint is replaced by a map holding
            // size, fps, media source and image path.
            if((Boolean)constraints.get("video")) {
                Map videoConstraints = new HashMap();
                Map mandatory = new HashMap();
                mandatory.put("width", prefs.getVideoWidthCapture());
                mandatory.put("height", prefs.getVideoHeightCapture());
                mandatory.put("fps", prefs.getFpsCapture());
                if(imageCamera) {
                    mandatory.put("mediaSource", "imageCamera");
                } else {
                    mandatory.put("mediaSource", "camera");
                }
                mandatory.put("filePath", prefs.getImageFilePath());
                videoConstraints.put("mandatory", mandatory);
                videoConstraints.put("facingMode", hasFrontCamera? "user" : "environment");
                constraints.put("video", videoConstraints);
            }

            // Result layout: [0] main stream label, [1] track-id map, [2] bigStream when present,
            // and [4] a second local stream only when exactly five results come back.
            RTCManager.getInstance().getUserMedia(constraints, results -> {
                localStream = results[0].toString(); /*label of main streams*/
                tracks = (Map)results[1];
                if (results.length > 2)
                    bigStream = results[2].toString();
                if (results.length == 5)
                    localStream2 = results[4].toString();

                rtclistener.onLocalStream(null, localStream, "camera");

                getPresentationMedia(finalSourceId);

            }, errors -> Log.i(TAG, "getUserMedia error" + errors.toString()));
        });
    }

    private void getPresentationMedia(String focusWindow) {

        // Second capture stage: video only, at the presentation size and fps, from the
        // sipPresentation source.
        final Map constraints = new HashMap();
        constraints.put("audio", false);
        constraints.put("video", true);

        Map videoConstraints = new HashMap();
        Map mandatory = new HashMap();
        mandatory.put("width",prefs.getVideoPresentationWidthCapture());
        mandatory.put("height",prefs.getVideoPresentationHeightCapture());
        mandatory.put("fps", prefs.getFpsPresentationCapture());
        mandatory.put("mediaSource", "sipPresentation");
        videoConstraints.put("mandatory", mandatory);
        videoConstraints.put("sourceId", focusWindow);
        constraints.put("video", videoConstraints);

        RTCManager.getInstance().getUserMedia(constraints, results -> {
            presentationStream = results[0].toString();
            rtclistener.onLocalStream(null, presentationStream, "presentation");
            if (results.length > 1 && results[1] != null) {
                presentationPreviewStream = results[1].toString();
                rtclistener.onLocalStream(null, presentationPreviewStream, "HDMI_IN");
            }
            // addStream waits for this callback so both bigStream and presentationStream exist.
            addStream();

        }, errors -> Log.i(TAG, "Bitmap getUserMedia error" + errors.toString()));
    }

    private void addStream() {
        // bigStream, not localStream, is the main stream added. The SDP code downstream treats the
        // first video section as main and the second as presentation.
        RTCManager.getInstance().peerConnectionAddStream(bigStream, pcID);
        RTCManager.getInstance().peerConnectionAddStream(presentationStream, pcID);

        pcCreateOffer();
    }

    private void pcCreateOffer() {

        // create Offer
        HashMap constraints = new HashMap();
        // Receive constraints are passed as the strings true and false.
        constraints.put("OfferToReceiveAudio", recvAudio?"true":"false");
        constraints.put("OfferToReceiveVideo", recvVideo?"true":"false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, constraints, results -> {
            // Only a Map result carries an SDP; any other result is ignored and no offer follows.
            if (results[0] instanceof Map) {
                String offerSdp = (String) ((HashMap) results[0]).get("sdp");
                pcOfferCreated(offerSdp);
            }
        });
    }

    /**
     * Example: with audio, main video and presentation sections and direction sendonly, a=recvonly
     * in the presentation section becomes a=sendonly while the main video keeps its own direction.
     * If no direction line is found there, a=sendonly is appended at the end of the SDP.
     */
    public String changePresentationDirection(String sdp, String direction){
        if(sdp == null) {
            Logging.e(TAG, "sdp should not be null");
            return null;
        }

        String lines[] = sdp.split("\r\n");
        List newlines = new ArrayList();
        boolean is_audio = false;
        boolean is_video = false;
        boolean first_video_line = true;
        boolean found = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("m=audio")) {
                is_audio = true;
                is_video = false;
            }

            if (lines[i].contains("m=video")) {
                is_audio = false;
                if(first_video_line) {
                    first_video_line = false;
                    is_video = false;
                } else {
                    is_video = true;
                }
            }

            if(is_audio) {
                newlines.add(lines[i]);
            } else if(is_video) {
                if(lines[i].startsWith("a=sendrecv") || lines[i].startsWith("a=sendonly") || lines[i].startsWith("a=recvonly") || lines[i].startsWith("a=inactive")){
                    newlines.add("a="+direction);
                    found = true;
                } else {
                    newlines.add(lines[i]);
                }
            } else {
                newlines.add(lines[i]);
            }
        }
        if(!found) {
            newlines.add("a="+direction);
        }
        Object nlines[] = newlines.toArray();
        return join(nlines, "\r\n") + "\r\n";
    }

    /*
     * only applicable for 'incoming' calls
     *
     * @param offersdp the offer sdp
     * @param localsdp the local sdp
     */
    private String negotiateCapabilites(String offersdp, String localsdp) {
        // Builds the SIP answer for an incoming call in three passes: list the codecs the offer
        // names per section, intersect them with the local tables in local order, then rewrite the
        // local SDP keeping only common codecs. adjustMlineSequence finally puts the m-lines in
        // the offer's order.
        String localslines[] = localsdp.split("\r\n");
        String offerlines[] = offersdp.split("\r\n");
        List remote_audio_codecs = new ArrayList();
        List remote_video_codecs = new ArrayList();
        List remote_presentation_codecs = new ArrayList();
        List common_audio_codecs = new ArrayList();
        List common_video_codecs = new ArrayList();
        List common_presentation_codecs = new ArrayList();
        List uncommon_audio_codecs = new ArrayList();
        List uncommon_video_codecs = new ArrayList();
        List uncommon_presentation_codecs = new ArrayList();

        List newlines = new ArrayList();

        HashMap remote_audio_g7221 = new HashMap();
        HashMap remote_audio_g719 = new HashMap();

        Log.w(TAG, "nego incoming call remote_offfer="+offersdp.length());
        int j = 0;

        int video_count = 0;
        int category = 0;/*current line is in which category: 1:audio 2:main video 3:presentation video*/
        boolean has_presentation = false;
        bfcp_ip = getDefaultRemoteIP(localsdp);
        // order records the offer's m-lines in sequence (audio, video, presentation, bfcp, or i1,
        // i2 and so on for others) so the answer lists them in the same order, as offer/answer
        // requires.
        List<String> order = new ArrayList<>();
        HashMap<String, String> other_mlines = new HashMap<>();
        int others = 1;
        for (j = 0; j < offerlines.length; j++) {

            if (offerlines[j].startsWith("m=audio")) {
                category = 1;
                order.add("audio");
            } else if (offerlines[j].startsWith("m=video")) {
                if(video_count == 0) {
                    category = 2;
                    order.add("video");
                }
                else {
                    category = 3;/* slides video on offer */
                    order.add("presentation");
                    has_presentation = true;
                }
                ++video_count;
            } else if (offerlines[j].startsWith("m=") && offerlines[j].indexOf("UDP/BFCP") < 0) {
                String mxxx[] = offerlines[j].split("\\s+");
                if (mxxx.length >= 2) {
                    mxxx[1] = "0";//port==0
                }
                other_mlines.put("i"+others, join(mxxx, " ") + "\r\n");
                order.add("i"+others);
                others++;

            } else if (offerlines[j].startsWith("m=") && offerlines[j].indexOf("UDP/BFCP") > 0) {
                order.add("bfcp");
            }

            if(offerlines[j].startsWith("a=rtpmap:")) {
                String[] kv = offerlines[j].substring("a=rtpmap:".length()).split("\\s+");
                if (kv.length == 2) {
                    switch (category) {
                        case 1: { /*audio*/
                            Log.w(TAG, "nego audio codec="+kv[0]+" "+kv[1]);
                            // G.722.1 and G.719 rtpmaps are held by payload type, because their
                            // variant name depends on the fmtp line that follows.
                            if(offerlines[j].contains("G7221")) {
                                remote_audio_g7221.put(kv[0], kv[1].toUpperCase());
                            } else if(offerlines[j].contains("G719")) {/* resolved by the bitrate in the fmtp line */
                                remote_audio_g719.put(kv[0], kv[1].toUpperCase());
                            } else {
                                remote_audio_codecs.add(kv[1].toUpperCase());
                            }
                            break;
                        }
                        case 2: { /*video*/
                            remote_video_codecs.add(kv[1].toUpperCase());
                            break;
                        }
                        case 3: { /*presentation*/
                            remote_presentation_codecs.add(kv[1].toUpperCase());
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            // The fmtp bitrate picks the variant for a held codec. Example: a=rtpmap:98
            // G7221/16000 with a=fmtp:98 bitrate=24000 adds G7221C/16000, matching the upper-cased
            // local name. The continue keeps these lines out of the H.264 check below.
            if(category == 1 && offerlines[j].startsWith("a=fmtp:") && (offerlines[j].contains("bitrate=") || offerlines[j].contains("CBR="))) {/* a=fmtp:98 bitrate=24000(G722.1) a=fmtp:98 bitrate=32000(G722.1) a=fmtp:98 CBR=0(G719) a=fmtp:98 CBR=1(G719) */
                String vals[] = offerlines[j].split("\\s+")[0].split(":");
                if (vals.length == 2 && remote_audio_g7221.containsKey(vals[1])) {
                    String codec = "G7221";
                    String name = (String)remote_audio_g7221.get(vals[1]);
                    if (offerlines[j].contains("bitrate=32000")) codec = "G7221B";
                    if (offerlines[j].contains("bitrate=24000")) codec = "G7221C";
                    remote_audio_codecs.add(name.replace("G7221", codec));
                } else if (vals.length == 2 && remote_audio_g719.containsKey(vals[1])) {
                    String codec = "G719";
                    String name = (String)remote_audio_g719.get(vals[1]);
                    if (offerlines[j].contains("=48000")) codec = "G719B";
                    if (offerlines[j].contains("=32000")) codec = "G719C";
                    remote_audio_codecs.add(name.replace("G719", codec));
                }
                continue;
            }

            // get h264 profile from fmtp if exists
            int pos = offerlines[j].indexOf( "profile-level-id=");
            // Same profile mapping as getLocalCapabilities, plus H264_HIGH0 for a 64 profile
            // without packetization-mode=1; these names are added next to the rtpmap's H264/90000.
            if ( pos > 0 ) {
                pos += "profile-level-id=".length();
                String hexprofile = offerlines[j].substring(pos, pos+2);
                if (hexprofile.equals("42")) {
                    String profileName = CODEC_H264_BASE;
                    if ( !offerlines[j].contains("packetization-mode=1"))
                        profileName = CODEC_H264_BASE0;
                    if (category == 2)
                        remote_video_codecs.add(profileName);
                    if (category == 3)
                        remote_presentation_codecs.add(profileName);
                }
                if (hexprofile.equals("64")) {
                    String profileName = "H264_HIGH";
                    if ( !offerlines[j].contains("packetization-mode=1"))
                        profileName = "H264_HIGH0";
                    if (category == 2)
                        remote_video_codecs.add(profileName);
                    if (category == 3)
                        remote_presentation_codecs.add(profileName);
                }
            }
        }/* completed remote-side capabilities matching*/

        // store common capabilities in local side of order!
        for (j = 0; j < local_audio_seq.size(); j++) {
            // Audio matches by name, and a local name without a channel count also matches its /1
            // form. Example: local PCMU/8000 matches PCMU/8000 or PCMU/8000/1, while OPUS/48000/2
            // must match exactly. Payloads that do not match go to the uncommon list to be
            // stripped later.
            String audio_codec_num = (String) local_audio_seq.get(j);
            String audio_codec_name = local_audio_codecs.get(audio_codec_num);
            Log.w(TAG, "nego local audio codec="+audio_codec_name);
            String audio_codec_name1 = audio_codec_name.endsWith("/1") || audio_codec_name.endsWith("/2")?
                    audio_codec_name : audio_codec_name +"/1";
            if (remote_audio_codecs.contains(audio_codec_name) ||
                    remote_audio_codecs.contains(audio_codec_name1)) {
                Log.w(TAG, "nego got the common audio codecname="+audio_codec_name);
                common_audio_codecs.add(audio_codec_num);
            } else {
                uncommon_audio_codecs.add(audio_codec_num);/*get the remote invalid codec name*/
            }
        }

        for (j = 0; j < local_video_seq.size(); j++) {
            String codec_num = (String) local_video_seq.get(j);
            String codec_name = local_video_codecs.get(codec_num);
            // Video matches by full name, so an H.264 payload is common only when both sides map
            // it to the same profile name.
            if (remote_video_codecs.contains(codec_name)) {
                Log.w(TAG, "nego the common video codecname="+codec_name);
                common_video_codecs.add(codec_num);
            } else {
                uncommon_video_codecs.add(codec_num);
            }
        }

        for (j = 0; j < local_presentation_seq.size(); j++) {
            String codec_num = (String) local_presentation_seq.get(j);
            String codec_name = local_presentation_codecs.get(codec_num);
            Log.w(TAG, "local presentation codec="+codec_name);
            if ( remote_presentation_codecs.contains(codec_name)) {
                Log.w(TAG, "nego got the common presentation codecname="+codec_name);
                common_presentation_codecs.add(codec_num);
            } else {
                uncommon_presentation_codecs.add(codec_num);
            }
        }

        // A section with no common codec is rejected.
        boolean is_main_reject = ( common_audio_codecs.size() == 0 ) ? true:false;
        boolean is_mvideo_reject = ( common_video_codecs.size() == 0 ) ? true:false;
        boolean is_pvideo_reject = ( common_presentation_codecs.size() == 0 ) ? true:false;
        boolean has_mbfcp = offersdp.contains("UDP/BFCP ");

        Log.w(TAG, "nego has_mbfcp="+has_mbfcp);
        String bfcpline;
        // BFCP is negotiated here only while bfcp_state is below 2 and the offer has a UDP/BFCP
        // m-line, with has_presentation passed as is_active. Otherwise bfcp_state becomes 3 and no
        // BFCP line is produced.
        if (bfcp_state < 2 && has_mbfcp) {
            bfcpline = checkAndInitialBFCPConnection(offersdp, has_presentation);
        } else {
            bfcp_state = 3;
            bfcpline = null;
        }

        int category4reject[] = new int[4];/*which m-lines are to be rejected*/
        category4reject[0] = 0;
        category = 0;
        List lcodecs = null;
        boolean is_firstvideo = true;

        // Third pass over the local SDP; lcodecs names the payload types to drop from the current
        // section.
        for (j = 0; j < localslines.length; j++) {
            String line = localslines[j];
            if (line.startsWith("m=audio")) {

                // An accepted audio m-line keeps the local port, switches RTP/AVPF to RTP/AVP and
                // lists the common payloads in local order. Example: m=audio 9 RTP/AVPF 111 0 8
                // with 0 and 8 common becomes m=audio 9 RTP/AVP 0 8. Without common audio an
                // inactive port-0 PCMU/PCMA section is written instead and the local audio lines
                // after it are skipped.
                if (common_audio_codecs.size() > 0) {
                    int pos = localslines[j].indexOf("RTP/AVPF");
                    String line_head = localslines[j].substring(0, pos + "RTP/AVPF ".length());
                    line_head = line_head.replace("AVPF", "AVP");
                    newlines.add(line_head + join(common_audio_codecs.toArray(), " "));
                    lcodecs = uncommon_audio_codecs;
                    category = 1;
                } else {
                     /*add the reject audio line for SIP client only*/
                    newlines.add("m=audio 0 RTP/AVPF 0 8");
                    newlines.add("c=IN IP4 "+this.bfcp_ip);
                    newlines.add("a=inactive");
                    newlines.add("a=rtpmap:0 PCMU/8000");
                    newlines.add("a=rtpmap:8 PCMA/8000");

                    lcodecs = uncommon_audio_codecs;
                    category = 1;
                    is_main_reject = true;
                }

            } else if (localslines[j].startsWith("m=video")) {
                // The first video section follows the audio pattern, with an inactive port-0 H.264
                // section when no video codec is common.
                if (is_firstvideo) {
                    if (common_video_codecs.size() > 0) {
                        int pos = localslines[j].indexOf("RTP/AVPF");
                        String line_head = localslines[j].substring(0, pos + "RTP/AVPF ".length());
                        line_head = line_head.replace("AVPF", "AVP");
                        newlines.add(line_head + join(common_video_codecs.toArray(), " "));
                        lcodecs = uncommon_video_codecs;
                        category = 2;
                    } else {
                        newlines.add("m=video 0 RTP/AVPF 100");
                        newlines.add("c=IN IP4 "+this.bfcp_ip);
                        newlines.add("a=inactive");
                        newlines.add("a=rtpmap:100 H264/90000");
                        lcodecs = uncommon_video_codecs;
                        category = 2;
                        is_mvideo_reject = true;
                    }
                    is_firstvideo = false;
                }
                else {
                    // Later video sections: with BFCP off but offered, a bare port-0 m-line
                    // rejects the presentation. With BFCP not off, and presentation offered with
                    // common codecs, the m-line lists those codecs. In the remaining cases no
                    // m-line is written here.
                    if (bfcp_state == 3 ) {
                        if (has_mbfcp ) {
                            newlines.add("m=video 0 RTP/AVPF 100");/* BFCP offered but not established, reject the presentation video */
                            lcodecs = uncommon_presentation_codecs;
                            category = 3;
                            is_pvideo_reject = true;
                            continue;
                        }
                    } else if (has_presentation && is_pvideo_reject == false) {
                        int pos = localslines[j].indexOf("RTP/AVPF");
                        String line_head = localslines[j].substring(0, pos + "RTP/AVPF ".length());
                        line_head = line_head.replace("AVPF", "AVP");
                        newlines.add(line_head + join(common_presentation_codecs.toArray(), " "));
                    }
                    lcodecs = uncommon_presentation_codecs;
                    category = 3;
                }

            } else {

                // Lines of a rejected audio or main video section are left out; presentation lines
                // also go when BFCP was not offered or is off.
                if (category == 1 && is_main_reject) {
                    continue; /* ditch uncommon audio lines*/
                }
                if (category == 2 && is_mvideo_reject) {
                    continue;
                }

                if (category == 3 && ((is_pvideo_reject == true) || has_mbfcp == false || bfcp_state == 3)) {
                    continue;
                }

                // Session part handled as in alternateLocal4SIP.
                if (category == 0) { /*for head part*/
                    if(localslines[j].startsWith("a=group:BUNDLE"))
                        continue;/*ignore the BUNDLE media group lines for SIP client!*/
                    if(localslines[j].startsWith("t=")) {
                        newlines.add("c=IN IP4 "+this.bfcp_ip);
                        newlines.add("b=AS:"+this.bandwidthIn);
                    }
                    newlines.add(localslines[j]);
                } else { /* in m= section */
                    if (localslines[j].startsWith("a=mid:")) {
                        if (category == 2) {
                            newlines.add("a=content:main");
                            newlines.add("a=label:1");
                        }
                        if (category == 3) {
                            newlines.add("a=content:slides");
                            newlines.add("a=label:3");
                        }

                    } else {
                        // rtpmap, fmtp and rtcp-fb lines for dropped payloads are skipped.
                        // Example: with lcodecs holding 111, a=rtpmap:111 opus/48000/2 is skipped.
                        if (localslines[j].startsWith("a=rtcp-fb:") ||
                                localslines[j].startsWith("a=rtpmap:") ||
                                localslines[j].startsWith("a=fmtp:")) {
                            String strf[] = localslines[j].split("\\s+")[0].split(":");
                            if (strf.length == 2 && lcodecs.indexOf(strf[1]) >= 0) {
                                continue; /* ditch unmatched/uncommon codec lines */
                            }
                        }
                        // Lines whose apt= points to a dropped payload go too. Example: a=fmtp:97
                        // apt=96 is skipped when 96 is not common.
                        int apt = localslines[j].indexOf(" apt=");
                        if (apt > 0) {
                            String strf[] = localslines[j].substring(apt+1).split("=");
                            if ( strf.length == 2 && lcodecs.indexOf(strf[1]) >= 0) {
                                continue; /* ditch unmatched/uncommon codec lines */
                            }
                        }

                        // Same filtering as alternateLocal4SIP, except that a=rtcp-mux is also
                        // dropped here and crypto lines are not filtered.
                        if (localslines[j].startsWith("a=candidate:") ||
                                localslines[j].startsWith("a=extmap:") ||
                                localslines[j].startsWith("a=ice-") ||
                                localslines[j].startsWith("a=rtcp-mux") ||
                                localslines[j].startsWith("a=ssrc-group:") ||
                                localslines[j].startsWith("a=ssrc:") ||
                                localslines[j].startsWith("a=rtcp-fb:")) {
                            // ditch ice/rtcp-mux/rtcp-fb/ssrc/ssrc-group lines

                        } else {

                            if (category == 1) {
                                if (localslines[j].contains("G7221c"))
                                    localslines[j] = localslines[j].replace("G7221c", "G7221");
                                else if (localslines[j].contains("G7221b"))
                                    localslines[j] = localslines[j].replace("G7221b", "G7221");
                                else if (localslines[j].contains("G719c"))
                                    localslines[j] = localslines[j].replace("G719c", "G719");
                                else if (localslines[j].contains("G719b"))
                                    localslines[j] = localslines[j].replace("G719b", "G719");
                            }
                            newlines.add(localslines[j]);

                        }
                    }
                }
            }
        }

        String result = join(newlines.toArray(), "\r\n") + "\r\n";
        return adjustMlineSequence(result, order, bfcpline, other_mlines);
    }

    private String adjustMlineSequence(String answersdp, List<String> order, String bfcpline, HashMap<String, String> others) {
        // Splits the answer into session head, audio, main video and everything from the second
        // video m-line, then appends them in the offer's order. It relies on m=audio appearing
        // before m=video in the answer.
        int audio_pos = answersdp.indexOf("m=audio");
        String head = answersdp.substring(0, audio_pos);
        int video_pos = answersdp.indexOf("m=video");
        String m_audio = answersdp.substring(audio_pos, video_pos);
        String m_video = "";
        String m_vslide = "";
        // m_vslide runs to the end of the answer, so anything written after the second video
        // section goes along with it.
        int vslide_pos = answersdp.indexOf("m=video", video_pos + "m=video".length());
        if(vslide_pos > 0) {
            m_video = answersdp.substring(video_pos, vslide_pos);
            m_vslide=answersdp.substring(vslide_pos);
        } else {
            m_video = answersdp.substring(video_pos);
            m_vslide = "";
        }
        Object[] mlines = order.toArray();
        Log.w(TAG, " nego bfcp_state="+this.bfcp_state+" mlines="+mlines.length+" result len="+answersdp.length());
        for(int i=0; i<mlines.length; i++) {
            String key = (String)mlines[i];
            if(key.equals("audio")) {
                head += m_audio;
            }
            if(key.equals("video")) {
                head += m_video;
            }
            if (key.equals("presentation")) {
                head += m_vslide;
            }
            // BFCP gets the line from checkAndInitialBFCPConnection unless BFCP is off, otherwise
            // a port-0 rejection.
            if(key.equals("bfcp")) {
                if(bfcpline != null && this.bfcp_state != 3) {
                    head += bfcpline;
                } else {
                    head += "m=application 0 UDP/BFCP *\r\nc=IN IP4 "+this.bfcp_ip+"\r\n";
                }
            }
            // Rejected foreign m-lines are put back at their offered positions.
            if(key.startsWith("i") && others.get(key) != null) {
                head += others.get(key);
            }
        }
        Log.w(TAG, "nego After negotiate:"+head+" bfcp_state="+bfcp_state);
        return head;
    }

    private String removeSecondVideo4SIP(String localsdp_org) {
        // Keeps lines only up to the second video m-line, so the presentation section and
        // everything after it leave the SIP SDP.
        String[] alllines = localsdp_org.split("\r\n");
        List newlines = new ArrayList();

        int videoCount = 0;/*number of m=video lines seen so far*/
        for (int j = 0; j < alllines.length; j++) {

            if (alllines[j].startsWith("m=video")) {
                ++videoCount;
            }
            if (videoCount < 2) {
                newlines.add(alllines[j]);
                continue;
            }

        }
        Object nlines[] = newlines.toArray();

        return join(nlines, "\r\n") + "\r\n";
    }

    private void processAnswer(String answerSdp, boolean ack) {

        // Handles SDP from SIP. On the first non-ack answer (bfcp_state 1) it settles BFCP and
        // sends a re-INVITE: without BFCP the presentation section is removed, with BFCP the local
        // BFCP m-line is appended. Otherwise the SDP is converted and applied as the remote
        // answer.
        Log.i(TAG, " bfcp_state="+bfcp_state+" isack="+ack+" Got RemoteSdp:" +answerSdp);
        if (ack == false && this.bfcp_state == 1) {
            String reinvite_sdp = checkAndInitialBFCPConnection(answerSdp);

            try {
                // A result still at 1, where BFCP was answered without a connection, is treated
                // like 3: BFCP off.
                switch (this.bfcp_state) {
                    case 1:
                    case 3:
                        bfcp_state = 3;
                        localsdp_forremote = removeSecondVideo4SIP(localsdp_forremote);
                        sipAidlInterface.sendReinvite(localsdp_forremote);
                        return;
                    case 2:
                        // bfcp_localsdp becomes the answer plus the local BFCP m-line; getLocalSDP
                        // and onReInvite then return it.
                        bfcp_localsdp = localsdp_forremote + reinvite_sdp;
                        sipAidlInterface.sendReinvite(bfcp_localsdp);
                        return;
                    default:
                        break;
                }
            }catch(Exception e){
                Log.e(TAG, "Something is wrong with %s!" + e);
            }
        }

        // Serialises the conversion and the start of the description calls when answers arrive
        // together.
        synchronized (setSdpLock) {
            remoteSdp = modifySIPSDP4RTC(answerSdp);
            if(remoteSdp == null) {
                rtclistener.onError(ErrorCode.siperror, "Illegal remote sdp!");
                return;
            }
            Log.i(TAG, "remote mutated sdp (4RTC):" + remoteSdp);

            HashMap descData = new HashMap();

            // If the offer has not been applied yet, it is set first and the answer only in its
            // success callback, because an answer can only follow its offer.
            if (!localsdp_set) {
                descData.put("type", "offer");
                descData.put("sdp", localSdp);
                Log.i(TAG, "setlocal first :" + localSdp);
                RTCManager.getInstance().peerConnectionSetLocalDescription(descData, pcID, results -> {
                    Log.i(TAG, "set Local Description " + results[0]);
                    if ((boolean) results[0]) {
                        local_sdp_rtc = localSdp;/*save a local_sdp_rtc */

                        HashMap remoteDescData = new HashMap();
                        remoteDescData.put("type", "answer");
                        remoteDescData.put("sdp", remoteSdp);
                        remote_sdp_rtc = remoteSdp;
                        RTCManager.getInstance().peerConnectionSetRemoteDescription(remoteDescData, pcID, results2 -> {
                            Log.i(TAG, "set remote Description " + results2[0]);
                            if ((boolean) results2[0]) {
                                state = SELBEMEX.State.CONNECTED;
                                rtclistener.onCallConnected();

                                // Half a second after connecting, floor_status is reapplied with
                                // force so the presentation direction matches BFCP.
                                mHandler.postDelayed(() ->{
                                        changePresentationStatus(floor_status, true);
                                }, 500);
                            } else {
                                Log.i(TAG, "set remote Description Failure:" + results2[1].toString());
                            }
                        });
                    }
                });
            } else {
                descData.clear();
                descData.put("type", "answer");
                descData.put("sdp", remoteSdp);
                remote_sdp_rtc = remoteSdp;

                RTCManager.getInstance().peerConnectionSetRemoteDescription(descData, pcID, results -> {
                    Log.i(TAG, "set remote Description " + results[0]);
                    if ((boolean) results[0]) {
                        state = SELBEMEX.State.CONNECTED;
                        rtclistener.onCallConnected();
                        mHandler.postDelayed(() -> changePresentationStatus(floor_status, true), 500);
                    }
                });

            }
            // Cleared so a later answer applies localSdp first unless a new offer has been set in
            // the meantime.
            localsdp_set = false;
        }
    }

    /********************************************************************************************
     * Convert the remote SIP SDP into an SDP usable by the WebRTC engine
     *
     * @param sdpString [in] SDP from remote endpoint
     *
     * @return the converted SDP, or null if it has no usable media
     *******************************************************************************************/
    private String modifySIPSDP4RTC(String sdpString) {

        // A first pass filters and rewrites lines section by section; a second pass, run only when
        // no candidates are present, adds host candidates built from the SIP ports.
        String lines[] = sdpString.split("\r\n");
        String line;
        List<String> newLindList = new ArrayList<>();
        boolean findAudio = false, findVideo = false;
        int i = 0, rtcp_port[] = {0, 0, 0}, m_count = 0;
        int category = 0;
        String remote_ip;
        String remote_port[] = {"0", "0", "0"};
        HashMap remote_audio_g7221 = new HashMap();
        HashMap remote_audio_g719 = new HashMap();

        boolean state_open = true;
        boolean addMid = false;
        int midIndex = -1;

        remote_ip = getDefaultRemoteIP(sdpString);

        for (i = 0; i < lines.length; i++) {
            line = lines[i];

            // Audio gets mid 0 and category 1, the nth video mid n and category n+1. The second
            // video is dropped when BFCP is off, and any third video and all other m-lines are
            // always dropped.
            if (line.startsWith("m=audio")) {
                state_open = true;
                findAudio = true;
                addMid = true;
                category = 1;
                midIndex = 0;
            } else if (line.startsWith("m=video")) {
                m_count += 1;
                findVideo = true;
                midIndex = m_count;
                category = m_count + 1;
                state_open = true;
                if (m_count == 2 && bfcp_state == 3) // presentation is not enabled
                    state_open = false;
                if (m_count > 2)
                    state_open = false;
                addMid = true;
            } else if (line.startsWith("m=")) {
                state_open = false;
            }

            if (!state_open)
                continue;


            // ICE, mid, fingerprint, rtcp-mux, SSRC and feedback lines from SIP are dropped; mids
            // are rebuilt below.
            if(line.startsWith("a=extmap:") ||
                    line.startsWith("a=ice-") ||
                    line.startsWith("a=mid:") ||
                    line.startsWith("a=fingerprint") ||
                    line.startsWith("a=rtcp-mux") ||
                    line.startsWith("a=ssrc-group:") ||
                    line.startsWith("a=ssrc:") ||
                    line.startsWith("a=rtcp-fb:") ||
                    (disable_encryption && line.startsWith("a=crypto:"))) {
                continue;// remove these lines
            }

            // m-lines lose /TLS, and the port of each of the first three sections is recorded for
            // the candidates.
            if (line.startsWith("m=")) {
                newLindList.add(line.replace("/TLS", ""));
                if (category >= 1 && category <= 3) {
                    String line_kv[] = line.split("\\s+");
                    if (line_kv.length > 2)
                        remote_port[category-1] = line_kv[1];
                }
            } else if (line.startsWith("c=IN IP4 ")) {
                // Each section's own c= line is followed by its generated a=mid.
                newLindList.add(line);
                if(addMid && midIndex >=0) {
                    newLindList.add("a=mid:"+midIndex);
                }
                addMid = false;
            } else {
                // A section without its own c= line gets one with the session address, plus its
                // a=mid, before its first other line.
                if(addMid) {
                    newLindList.add("c=IN IP4 " + remote_ip);
                    newLindList.add("a=mid:"+midIndex);
                    addMid = false;
                }
                // An a=rtcp port is recorded for the RTCP candidate; a bad value leaves 0, which
                // later means media port + 1.
                if(line.startsWith("a=rtcp:") && category>=1 && category <= 3) {
                    String str[] = line.split("\\s+");
                    String kv[] = str[0].split(":");
                    if(kv.length == 2) {
                        try {
                            rtcp_port[category-1] = Integer.parseInt(kv[1]);
                        } catch (Exception ex) {
                            rtcp_port[category-1] = 0;
                        }
                    }
                }

                // Example: a=label:11 in the main video section sets remote_main_label to 11 for
                // later fast-update requests.
                if (line.startsWith("a=label:") && (category == 2 || category == 3)) {
                    String str[] = line.split("\\s+");
                    String kv[] = str[0].split(":");
                    if(kv.length == 2) {
                        if(category == 2)
                            remote_main_label = kv[1];/* remote side main label */
                        else
                            remote_presentation_label = kv[1];
                    }
                }

                // b=AS only ever lowers bandwidthOut. Example: 1024 with b=AS:512 gives 512, while
                // b=AS:2048 leaves 1024.
                if (line.startsWith("b=AS:")) {
                    String str[] = line.split("\\s+");

                    String kv[] = str[0].split(":");
                    try{
                        int as = Integer.parseInt(kv[1]);
                        if(as < this.bandwidthOut)
                            this.bandwidthOut = as;
                    } catch (Exception ex) {
                        Log.w(TAG, "nego exception:" + ex.getMessage());
                    }
                    newLindList.add(line);

                } else {
                    // G.722.1 and G.719 rtpmaps are held until their fmtp line names the variant;
                    // one without such an fmtp is not written.
                    if (line.startsWith("a=rtpmap:") && line.contains("G7221")) {
                        String str[] = line.split("\\s+");
                        String kv[] = str[0].split(":");
                        Log.w(TAG, "G7221(G719):"+kv.length+" "+kv[1]+" lines[i]="+lines[i]);
                        if (kv.length == 2) {
                            remote_audio_g7221.put(kv[1], line);
                            continue;
                        }
                    } else if (line.startsWith("a=rtpmap:") && line.contains("G719")) {
                        String str[] = line.split("\\s+");
                        String kv[] = str[0].split(":");
                        Log.w(TAG, "G719:"+kv.length+" "+kv[1]+" lines[i]="+lines[i]);
                        if (kv.length == 2) {
                            remote_audio_g719.put(kv[1], line);
                            continue;
                        }
                    }
                    // Example: a=rtpmap:98 G7221/16000 followed by a=fmtp:98 bitrate=24000 is
                    // written back as a=rtpmap:98 G7221c/16000 plus the fmtp line, matching the
                    // local variant name.
                    if (line.startsWith("a=fmtp:") && (line.contains("bitrate=") || line.contains("CBR="))) {
                        String str[] = line.split("\\s+");
                        String kv[] = str[0].split(":");
                        Log.w(TAG,"(may) G719:"+kv.length+" "+kv[1]+" line="+lines[i]);
                        if (kv.length == 2 && remote_audio_g7221.containsKey(kv[1])) {
                            String codec = "G7221";
                            String rtpmap = (String)remote_audio_g7221.get(kv[1]);
                            if (line.contains("bitrate=32000")) codec = "G7221b";
                            if (line.contains("bitrate=24000")) codec = "G7221c";
                            newLindList.add(rtpmap.replace("G7221", codec));
                            newLindList.add(line);
                            continue;
                        }
                        if (kv.length == 2 && remote_audio_g719.containsKey(kv[1])) {
                            String codec = "G719";
                            String rtpmap = (String)remote_audio_g719.get(kv[1]);
                            if (line.contains("=48000")) codec = "G719b";
                            if (line.contains("=32000")) codec = "G719c";
                            newLindList.add(rtpmap.replace("G719", codec));
                            newLindList.add(line);
                            continue;
                        }
                    }
                    newLindList.add(line);
                }
            }

        }

        // Null when neither audio nor video remains; processAnswer reports it as an illegal remote
        // SDP.
        if(!findAudio && !findVideo) {
            return null;
        }

        Log.w(TAG, "Adjust mline findAudio = "+findAudio+" videos="+m_count+ " rtcp_ports" + rtcp_port[0] + " label="+remote_main_label+" plabel="+remote_presentation_label);

        // Missing video sections are filled with inactive H.264 ones: two with mids 1 and 2 when
        // there was no video, or one with mid 2 when only main video is present or BFCP is off.
        if (m_count == 0) {
            int next_mid = 1;
            for (int v = 0; v < 2; v++) {/* add dummy inactive video lines */
                newLindList.add("m=video 10000 RTP/AVPF 100");
                newLindList.add("c=IN IP4 " + remote_ip);
                newLindList.add("a=inactive");
                newLindList.add("a=rtpmap:100 H264/90000");
                newLindList.add("a=mid:"+next_mid);
                newLindList.add("a=fmtp:100 profile-level-id=42c014;max-br=3732;max-mbps=245760;max-fs=8192;max-smbps=245760;max-fps=3000;packetization-mode=1;level-asymmetry-allowed=1");
                next_mid++;
            }
        } else if (m_count < 2 || bfcp_state == 3 ) {
            newLindList.add("m=video 10000 RTP/AVPF 100");
            newLindList.add("c=IN IP4 "+remote_ip);
            newLindList.add("a=inactive");
            newLindList.add("a=mid:2");
            newLindList.add( "a=rtpmap:100 H264/90000" );
            newLindList.add("a=fmtp:100 profile-level-id=42c014;max-br=3732;max-mbps=245760;max-fs=8192;max-smbps=245760;max-fps=3000;packetization-mode=1;level-asymmetry-allowed=1");
        }

        // Without audio, an inactive PCMU/PCMA section with mid 0 is inserted before the first
        // video m-line. This path returns the SDP only if it already holds candidates, otherwise
        // null.
        if (!findAudio) {/*add an inactive audio line*/
            int audioport = 0;

            sdpString = join(newLindList.toArray(), "\r\n");
            sdpString += "\r\n";
            int videopos = sdpString.indexOf("m=video ");

            if (videopos >= 0) {
                String head = sdpString.substring(0, videopos);
                String body = sdpString.substring(videopos);
                head += "m=audio "+audioport+" RTP/AVPF 0 8\r\n";
                head += "c=IN IP4 " + remote_ip+"\r\n";
                head += "a=inactive\r\n";
                head += "a=mid:0\r\n";
                head += "a=rtpmap:0 PCMU/8000\r\n";
                head += "a=rtpmap:8 PCMA/8000\r\n";

                sdpString = head + body;
                if(sdpString.contains("a=candidate:"))
                    return sdpString;
                sdpString.split("\r\n");
            }
            return null;
        }

        Object objs[] = newLindList.toArray();
        sdpString = join(objs, "\r\n") + "\r\n";
        // SDP that already carries candidates is returned unchanged.
        if(sdpString.contains("a=candidate:"))
            return sdpString;
        String lines1[] = sdpString.split("\r\n");

        newLindList.clear();
        m_count = 0;
        category = 0;
        // Second pass adds a host candidate pair after each section's a=mid: component 1 on the
        // media port, component 2 on the a=rtcp port or, lacking one, media port + 1. Example:
        // m=video 20000 without a=rtcp gives 20000 and 20001. Sections whose recorded port is 0,
        // including the added inactive ones, get none.
        for (i = 0; i < lines1.length; i++) {
            line = lines1[i];

            if (line.startsWith("m=audio")) {
                category = 1;
            }
            if (line.startsWith("m=video")) {
                ++m_count;
                category = m_count + 1;
            }

            newLindList.add(line);

            if (line.startsWith("a=mid:") &&
                    category >= 1 && category <= 3 && !remote_port[category - 1].equals("0")) {
                        /* candidate:sn 1/2 UDP priority ipaddr port typ host generation generation */
                newLindList.add("a=candidate:" + category + " 1 UDP " + "678678 " + remote_ip + " " + remote_port[category - 1] + " typ host generation 9876");
                int candidate_port = rtcp_port[category - 1];
                if (candidate_port == 0) {// normal endpoints
                    try {
                        candidate_port = Integer.parseInt(remote_port[category - 1]) + 1;
                    } catch (Exception ex) {

                    }
                }
                newLindList.add("a=candidate:" + category + " 2 UDP " + "678678 " + remote_ip + " " + candidate_port + " typ host generation 9876");
            }
        }

        objs = newLindList.toArray();
        sdpString = join(objs, "\r\n") + "\r\n";
        return sdpString;

    }

    private String getDefaultRemoteIP(String sdpString) {
        String remote_ip = null;
        int cpos = 0, ipos=0;
        while ((ipos = sdpString.indexOf("IN IP4 ", cpos)) > 0) {
            cpos = sdpString.indexOf("\r\n", ipos + "IN IP4 ".length());
            if (cpos < 0)
                break;
            remote_ip = sdpString.substring(ipos + "IN IP4 ".length(), cpos);
            if (!remote_ip.equals("127.0.0.1"))
                break;
            cpos += 2;
        }
        return remote_ip;
    }

    /**
     * True when the offer's floorctrl is c-only or empty, making this side the floor control
     * server.
     */
    private boolean bfcp_server_mode = false;

    /**
     * Presentation can be requested only while the BFCP connection is up.
     */
    public boolean isPrensetationEnabled() {
        return bfcp_state == 2;
    }

    /**
     * With is_active true the incoming s-only branch below is never taken; processAnswer uses this
     * form.
     */
    private String checkAndInitialBFCPConnection(String offersdp) {
        return checkAndInitialBFCPConnection(offersdp, true);
    }
    /********************************************************************************************
     * Parse the BFCP m-line of the remote SDP, set up the BFCP connection if needed
     *
     * @param
     *    offersdp [in] remote sdp
     * @return
     *   the local BFCP m-line, or null if BFCP is not used
     *******************************************************************************************/
    private String checkAndInitialBFCPConnection(String offersdp, boolean is_active) {
        // Begins at 3 (BFCP off), so every early or failed return leaves BFCP off; only the
        // branches below set 1 or 2.
        bfcp_state = 3;
        String remote_ip = getDefaultRemoteIP(offersdp);

        bfcp_server_mode = false;
        if (offersdp != null && offersdp.indexOf(" UDP/BFCP ") >= 0) {
            // stream_id defaults to 3, the presentation label; the ids stay -1 when their
            // attribute is missing.
            int bfcp_port = 0, floor_id = -1, conference_id = -1, user_id = -1, stream_id = 3;
            // Without a=floorctrl the offerer is the floor control server (RFC 4583), which the
            // client mode below takes.
            String floor_ctl = "";
            boolean foundbfcp = false;
            String [] offerlines = offersdp.split("\r\n");
            try {
                // Attributes count only after a UDP/BFCP m-line has been seen; a later c= line
                // replaces remote_ip.
                for (int i = 0; i < offerlines.length; i++) {

                    if (offerlines[i].startsWith("m=application")) {
                        String str = offerlines[i].substring("m=application".length() + 1);
                        int pos = str.indexOf(" UDP/BFCP ");

                        if (pos > 0) {
                            // Example: m=application 5070 UDP/BFCP * gives remote port 5070; port
                            // 0 disables BFCP.
                            bfcp_port = Integer.parseInt(str.substring(0, pos));
                            if (bfcp_port == 0) {
                                Log.w(TAG, "BFCP port is zero, BFCP will be disabled!");
                                return null;
                            }
                            Log.i(TAG, "foundbfcp, bfcp port=" + bfcp_port);
                            foundbfcp = true;
                        }

                    }
                    if (foundbfcp == false)
                        continue;

                    if (offerlines[i].startsWith("c=IN IP4 "))
                        remote_ip = offerlines[i].substring("c=IN IP4 ".length());

                    // An explicit empty floorctrl value is treated like c-only.
                    if (offerlines[i].startsWith("a=floorctrl:")) { /* floor control mode determines our role */
                        floor_ctl = offerlines[i].substring("a=floorctrl:".length());
                        if (floor_ctl.equals("c-only") || floor_ctl.equals("")) {
                            Log.w(TAG, "floorctl="+floor_ctl+"try to use BFCP s-only!");
                            bfcp_server_mode=true;
                        }
                    }
                    // Accepts a=floorid:N, optionally followed by mstrm:S or m-stream:S. Example:
                    // a=floorid:2 mstrm:3 gives floor 2 and stream 3; a non-numeric stream keeps
                    // the default.
                    if (offerlines[i].startsWith("a=floorid:")) {
                        Log.i(TAG, "foundbfcp,floorid=" + offerlines[i]);
                        String tstr = offerlines[i].substring("a=floorid:".length());
                        /* add support for non-standard a=floorid:1 m-stream:2 */
                        int pos = tstr.indexOf(' ');
                        if (pos > 0)
                            tstr = tstr.substring(0, pos);
                        floor_id = Integer.parseInt(tstr);
                        pos = offerlines[i].indexOf("mstrm:");
                        if (pos > 0) {
                            tstr = offerlines[i].substring(pos + "mstrm:".length());
                            try {
                                stream_id = Integer.parseInt(tstr);
                            } catch (Exception e) {

                            }
                        } else {
                            pos = offerlines[i].indexOf("m-stream:");
                            if (pos > 0) {
                                tstr = offerlines[i].substring(pos + "m-stream:".length());
                                try {
                                    stream_id = Integer.parseInt(tstr);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }


                    if (offerlines[i].startsWith("a=confid:")) {
                        Log.i(TAG, "foundbfcp,confid=" + offerlines[i]);
                        String tstr = offerlines[i].substring("a=confid:".length());
                        int pos = tstr.indexOf(' ');
                        if (pos > 0)
                            tstr = tstr.substring(0, pos);
                        conference_id = Integer.parseInt(tstr);
                    }
                    if (offerlines[i].startsWith("a=userid:")) {
                        String tstr = offerlines[i].substring("a=userid:".length());
                        Log.i(TAG, "foundbfcp,userid=" + tstr);
                        int pos = tstr.indexOf(' ');
                        if (pos > 0)
                            tstr = tstr.substring(0, pos);
                        user_id = Integer.parseInt(tstr);
                    }

                } /*end for*/
            } catch (Exception ex) {
                // A parse error stops the scan but keeps what was read; the role choice below
                // still runs.
                ex.printStackTrace();
            }


            if(foundbfcp) {
                // Server role: missing ids default to 1, the connection gets the server flag, and
                // the answer announces s-only with passive setup. bfcp_state 2 with floor_status 1
                // means BFCP up and no presentation.
                if(bfcp_server_mode) {// bfcp server mode!
                    Log.w(TAG, "jiang bfcp use server mode!");
                    if (floor_id < 0)
                        floor_id = 1;
                    if (user_id < 0)
                        user_id = 1;
                    if (conference_id < 0)
                        conference_id = 1;

                    bfcp_conn = new BFCPConnection(user_id, conference_id, floor_id, 3, true, this, this);
                    if (bfcp_conn.createBFCPConnection(this.bfcp_ip, this.bfcp_port, remote_ip, bfcp_port, BFCP_OVER_UDP)) {
                        bfcp_state =2;/* enabled as server */
                        floor_status = 1;
                        return "m=application " + this.bfcp_port + " UDP/BFCP *\r\n" +
                                "c=IN IP4 " + this.bfcp_ip + "\r\n" +
                                "a=sendrecv\r\n" +
                                "a=floorctrl:s-only\r\n"+
                                "a=floorid:" + floor_id +" m-stream:3\r\n"+
                                "a=setup:passive\r\n" +
                                "a=confid:"+conference_id+"\r\n"+
                                "a=userid:"+user_id+"\r\n";
                    } else{
                        Log.e(TAG, "failed to create bfcp connection in server mode!");
                        bfcp_conn.Release();
                        bfcp_conn=null;
                        return null;
                    }
                }

                // Incoming call from an s-only peer when not active: answer as a c-only client
                // without opening a connection, leaving bfcp_state 1.
                if (floor_ctl.equals("s-only") && is_incoming && (!is_active)) {
                    bfcp_state = 1;
                    return "m=application "+this.bfcp_port+" UDP/BFCP *\r\n" +
                            "c=IN IP4 "+this.bfcp_ip+ "\r\n" +
                            "a=sendrecv\r\n" +
                            "a=setup:active\r\n" +
                            "a=connection:new\r\n" +
                            "a=floorctrl:c-only\r\n";
                } else if (floor_ctl.equals("c-s") && is_incoming) {
                    // Incoming c-s offer: answer as an s-only server with missing ids set to 1,
                    // again without a connection.
                    bfcp_state = 1;
                    floor_id = floor_id < 0 ? 1:floor_id;
                    user_id = user_id<0? 1:user_id;
                    conference_id = conference_id<0?1:conference_id;

                    return "m=application " + this.bfcp_port + " UDP/BFCP *\r\n" +
                            "c=IN IP4 " + this.bfcp_ip + "\r\n" +
                            "a=sendrecv\r\n" +
                            "a=floorctrl:s-only\r\n"+
                            "a=floorid:" + floor_id +" m-stream:3\r\n"+
                            "a=setup:passive\r\n" +
                            "a=confid:"+conference_id+"\r\n"+
                            "a=userid:"+user_id+"\r\n";
                } else if ((floor_ctl.contains("c-s")||floor_ctl.contains("s-only")) && user_id < 0 && conference_id < 0 && floor_id < 0) {
                    // c-s or s-only offer without any ids: answer as a client without a
                    // connection.
                    bfcp_state = 1;
                    return "m=application "+this.bfcp_port+" UDP/BFCP *\r\n" +
                            "c=IN IP4 "+this.bfcp_ip+ "\r\n" +
                            "a=sendrecv\r\n" +
                            "a=setup:active\r\n" +
                            "a=connection:new\r\n" +
                            "a=floorctrl:c-only\r\n";
                } else {/*bfcp client mode */

                     /* no BFCP attribute userid, use a local one, will be replaced by helloack */
                    boolean local_usrid = false;
                    // Client role: missing user and conference ids get the local values 2 and 1
                    // and are echoed in the answer; without a floor id BFCP stays off.
                    if (user_id < 0) {
                        Log.w(TAG, "no BFCP attribute userid found, force to 0, will be replaced by helloack!");
                        user_id = 2;
                        local_usrid = true;
                    }

                   /* no BFCP attribute confid, use a local one, will be replaced by helloack */
                    boolean local_confid = false;
                    if (conference_id < 0) {
                        Log.w(TAG, "no BFCP attribute confid found,force to 0, will be replaced by helloack!");
                        conference_id = 1;
                        local_confid = true;
                    }

                    if (floor_id < 0) {
                        Log.w(TAG, "no BFCP attribute floorid found!");
                        return null;
                    }

                    // The connection uses the offered floor and stream ids, while the answer
                    // announces m-stream:3.
                    bfcp_conn = new BFCPConnection(user_id, conference_id, floor_id, stream_id, false, this, this);
                    if(bfcp_conn.createBFCPConnection(this.bfcp_ip, this.bfcp_port, remote_ip, bfcp_port, BFCP_OVER_UDP)) {
                        bfcp_server_mode = false;
                        Log.w(TAG, "jiang bfcp use client mode!");
                        bfcp_state = 2;
                        floor_status = 1;
                        String reply = "m=application " + this.bfcp_port + " UDP/BFCP *\r\n" +
                                "c=IN IP4 " + this.bfcp_ip + "\r\n" +
                                "a=sendrecv\r\n" +
                                "a=setup:active\r\n" +
                                "a=connection:new\r\n" +
                                "a=floorctrl:c-only\r\n" +
                                "a=floorid:" + floor_id + " m-stream:3\r\n";
                        if (local_confid)
                            reply += "a=confid:" + conference_id + "\r\n";
                        if (local_usrid)
                            reply += "a=usrid:" + user_id + "\r\n";

                        return reply;
                    } else {
                        Log.e(TAG, "failed to create bfcp connection in client mode!");
                        bfcp_conn.Release();
                        bfcp_conn=null;
                        return null;
                    }
                }
            }/*end if(foundbfcp)*/
            else {
                Log.w(TAG, "no supported BFCP found!");
            }
        } else {
            Log.w(TAG, "No UDP BFCP, bfcp disabled!");
        }

        return null;

    }
    /**********************************************************************************************
     * append BFCP line (as active/bfcp client role) into the sipMsgBody of INVITE
     *
     * @param sipMsgBody [IN] already assembled SDP message body
     *
     * return [OUT] sipMsgBody with the bfcp description appended
     ***********************************************************************************************/
    private String appendInitialBFCP(String sipMsgBody) {
        // Offers BFCP with floorctrl c-s and floor 1, leaving the role to the answer, which
        // processAnswer hands to checkAndInitialBFCPConnection.
        String moreinfo = "m=application " + this.bfcp_port + " UDP/BFCP *\r\n" +
                "c=IN IP4 " + this.bfcp_ip + "\r\n" +
                "a=sendrecv\r\n" +
                "a=setup:active\r\n" +
                "a=connection:new\r\n" +
                "a=floorctrl:c-s\r\n"+
                "a=floorid:1\r\n";
        bfcp_localsdp = sipMsgBody + moreinfo; /* for call and reinvite further on */
        return bfcp_localsdp;
    }

     /*
       * stop sending presentation: release the floor and stop the presentation capture
       * return false if bfcp is not initialized
       */
    public boolean stopPresentation() {

        // floor_status is not changed here; the floor-released callbacks change it.
        if(bfcp_conn == null || bfcp_state != 2) {
            Log.w(TAG, "bfcp not initilized!");
            return false;
        }

        Log.d(TAG, "bfcp releaseFloor:" +bfcp_conn.releaseFloor());

        RTCManager.getInstance().stopSipPresentationCapture();

        return true;
    }

    public void sendPresentationCamera() {

        // Each sendPresentation method requests the floor first and starts the named capture
        // source only when BFCP is up.
        if(startPresentation()) {
            RTCManager.getInstance().startSipPresentationCapture("cameraPresentation");
        }
    }

    public void sendPresentationImage(Bitmap bitmap) {
        if(startPresentation()) {
            RTCManager.getInstance().startSipPresentationCapture("image", bitmap);
        }
    }

    public void sendPresentationSrceen() {

        if(startPresentation()) {
            RTCManager.getInstance().startSipPresentationCapture("screen");
        }
    }

    public void sendPresentationCast() {
        if(startPresentation()) {
            RTCManager.getInstance().startSipPresentationCapture("cast");
        }
    }

    public void sendPresentationHDMIIN() {

        if(startPresentation()) {
            RTCManager.getInstance().startSipPresentationCapture("hdmiin");
        }
    }

    public boolean startPresentation() {
        // Only asks for the floor; the presentation section becomes sendonly when the grant
        // arrives through remoteFloorTaken.
        if (bfcp_conn == null || bfcp_state != 2) {
            Log.w(TAG, "bfcp not initilized, bfcp_state=" + bfcp_state);
            rtclistener.onError(ErrorCode.siperror, "bfcp not initilized!");
            return false;
        } else {
            // request the floor
            Log.d(TAG, "bfcp requestFloor:" + bfcp_conn.requestFloor());
            return true;
        }

    }


    /**
     * Presentation status: 1 none, 2 sending, 3 receiving. A value of 0 makes
     * changePresentationStatus return at once; nothing in this class sets 0.
     */
    private int floor_status = 1;

    /**
     * Joins the elements' string forms with the separator between them and none at the end;
     * callers add the final CRLF. An empty array gives an empty string.
     */
    private <T> String join(T[] ts, T s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ts.length; ++i) {
            sb.append(ts[i]);
            if (i != ts.length - 1) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * Serialises changePresentationStatus between BFCP callbacks and the delayed call from
     * processAnswer.
     */
    private Object presentationLock = new Object();

    /*
    * changePresentationStatus
    * status:
    *    1  - no presentation (presentation video inactive)
    *    2  - sending local presentation
    *    3  - receiving remote presentation
    * force:
    *    true   -  apply the status even if it is unchanged.
    * */
    private void changePresentationStatus(int status, boolean force) {
        synchronized (presentationLock) {
            if(floor_status == 0) {
                return;
            }
            // Default split: main video gets all of bandwidthOut and presentation a tenth.
            // Example: bandwidthOut 1000 gives 1000 and 100.
            main_video_bandwidth = bandwidthOut;
            presentation_video_bandwidth = bandwidthOut / 10;
            Logging.w(TAG, "change presentation status, new_status=" + status);
            // An unchanged status is skipped unless forced. floor_status is stored before the SDP
            // checks, so a status set before the call connects is remembered and applied by the
            // forced call after connecting.
            if (status != floor_status || force) {
                floor_status = status;

                if (local_sdp_rtc == null){
                    Logging.w(TAG, "change presentation status, local_sdp_rtc should not be null here!");
                    return;
                }
                if (remote_sdp_rtc == null){
                    Logging.w(TAG, "change presentation status, remote_sdp_rtc should not be null here!");
                    return;
                }

                switch (floor_status) {
                    case 1:
                        // Local and remote directions mirror each other: sending is sendonly
                        // locally and recvonly in the stored answer, receiving is the reverse.
                        local_sdp_rtc = changePresentationDirection(local_sdp_rtc, "inactive");
                        remote_sdp_rtc = changePresentationDirection(remote_sdp_rtc, "inactive");
                        break;
                    case 2:
                        local_sdp_rtc = changePresentationDirection(local_sdp_rtc, "sendonly");
                        remote_sdp_rtc = changePresentationDirection(remote_sdp_rtc, "recvonly");
                        // While sending, presentation gets 60% and main the rest. Example:
                        // bandwidthOut 1000 gives 600 and 400; with 1024, integer division gives
                        // 614 and 410.
                        presentation_video_bandwidth = main_video_bandwidth * 6 / 10;
                        main_video_bandwidth = bandwidthOut - presentation_video_bandwidth;
                        break;
                    case 3:
                        local_sdp_rtc = changePresentationDirection(local_sdp_rtc, "recvonly");
                        remote_sdp_rtc = changePresentationDirection(remote_sdp_rtc, "sendonly");
                        break;
                }

                if(local_sdp_rtc == null || remote_sdp_rtc == null) {
                    Logging.e(TAG, "local/remote sdp should not be null here!!!!");
                    return;
                }

                // The rewritten offer and answer are applied again in that order. Bitrates are set
                // in the local-description callback whatever its result, passing the SSRCs 1000
                // and 10000 that modifySdpVideoSsrcLines gave the main and presentation video.
                HashMap descData = new HashMap();
                descData.put("type", "offer");
                descData.put("sdp", local_sdp_rtc);

                RTCManager.getInstance().peerConnectionSetLocalDescription(descData, pcID, results -> {
                    Log.i(TAG, "set Local Description " + results[0] + " main bandwidth=" + main_video_bandwidth);
                    RTCManager.getInstance().changeCameraEncoderBitrate(main_video_bandwidth);
                    RTCManager.getInstance().setRtpSenderParameters(pcID, 1000L, main_video_bandwidth, prefs.getFpsMax());
                    RTCManager.getInstance().setRtpSenderParameters(pcID, 10000L, presentation_video_bandwidth, prefs.getFpsPresentationMax());

                    if ((boolean) results[0]){
                        HashMap descData1 = new HashMap();
                        descData1.put("type", "answer");
                        descData1.put("sdp", remote_sdp_rtc);
                        RTCManager.getInstance().peerConnectionSetRemoteDescription(descData1, pcID, results1 -> {
                            Log.i(TAG, "set remote Description " + results1[0]);
                        });
                    }
                });
            }
        }
    }

    /**
     * Guards the remote-answer handling in processAnswer.
     */
    private Object setSdpLock = new Object();
    private Object disconnectLock = new Object();
}
