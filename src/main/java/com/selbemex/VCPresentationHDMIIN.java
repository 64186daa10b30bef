/*
 * Shares an HDMI-in capture as a send-only WebRTC presentation through the server's calls API.
 * makeCall stores the SELBEMEX instance and runs connect, which opens peer connection pcID with a
 * device-specific init picked from prefs, and then getMedia adds the captured stream and builds a
 * first offer. That offer is only set locally; when pcListener sees ICE gathering reach COMPLETE
 * it sets state to CONNECTING and builds the offer again, and that offer is posted to "calls".
 * processAnswer applies the server's answer, sends the ack and reports the outcome through
 * selbemex.listener. The state field is shared by these callbacks and by disconnect, which may run
 * at any step.
 */
package com.selbemex;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.webrtc.RTCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VCPresentationHDMIIN {
    private static final String TAG = SELBEMEX.TAG;


    /**
     * Every RTCManager call in this class is addressed by this ID; the raw H264 sender also uses
     * 1, while receiving uses 2.
     */
    private int pcID = 1;

    /**
     * Neither is set to true anywhere in this class, so no audio is requested.
     */
    private boolean audioSource = false;
    private boolean videoSource = false;

    /**
     * localStream is the first stream ID from getUserMedia and goes to the listener; localStream2
     * is set only when a second ID comes back, and that one is sent instead. disconnect passes
     * both to mediaStreamRelease whether or not they were set.
     */
    private String localStream;
    private String localStream2;

    /**
     * Both stay false here, so every offer asks to receive neither audio nor video.
     */
    private boolean recvAudio = false;
    private boolean recvVideo = false;

    private SELBEMEX selbemex;

    /**
     * Goes ACTIVE in makeCall, CONNECTING when ICE gathering completes, CONNECTED after the ack
     * reply and DISCONNECTED in disconnect; it decides whether an offer is posted and whether late
     * replies still act.
     */
    private SELBEMEX.State state;


    String callUUID = null;
    String remoteSdp = "";
    /**
     * localSdp holds the offer as posted, without the appended slides line; remoteSdp holds the
     * answer after any reordering.
     */
    String localSdp = "";

    private HDMIINListener listener;

    /**
     * State is set to ACTIVE before connecting, so the offer built right after getMedia is not
     * posted.
     */
    public void makeCall(SELBEMEX selbemex) {
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    /**
     * Set up the peer connection for the HDMI-in presentation
     */
    void connect() {
        // STUN servers are passed only when SELBEMEX has them; otherwise the config map stays
        // empty.
        Map<String, Object> config = new HashMap<>();
        if (selbemex.stuns != null) {
            config.put("iceServers", selbemex.stuns);
        }

        // The first matching pref wins, checked in this order; the generic init is used only when
        // none is set.
        if (selbemex.prefs.isUT12CameraEncoder()) {
            RTCManager.getInstance().peerConnectionInitUT12(config, pcID, pcListener);
        } else if (selbemex.prefs.isMT130VideoDecoder()) {
            RTCManager.getInstance().peerConnectionInitMT130HDMI(config, pcID, pcListener);
        } else if (selbemex.prefs.isNSTHdmiIn()) {
            RTCManager.getInstance().peerConnectionInitNST(config, pcID, pcListener);
        } else {
            RTCManager.getInstance().peerConnectionInit(config, pcID, pcListener);
        }

        getMedia();
    }

    /**
     * Disconnect call
     */
    void disconnect() {
        // Only the first disconnect sends the server request; later calls skip it but still
        // release the streams and close the peer connection.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;

            // Without a token, or before processAnswer has set callUUID, no request goes out;
            // processAnswer then ends the call itself when it sees DISCONNECTED.
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                String url = "calls/" + callUUID + "/disconnect";
                selbemex.sendCallRequest(url, "POST", null, null, args -> {
                });
            }
        }

        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().mediaStreamRelease(localStream2);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }


    private void getMedia() {

        Map<String, Object> mediaConstraints = new HashMap<>();
        //audio
        mediaConstraints.put("audio", audioSource);
        // This boolean is replaced below by the capture map, so the video constraint sent is
        // always the map.
        mediaConstraints.put("video", videoSource);

        //video
        Map<String, Object> mandatory = new HashMap<>();
        mandatory.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatory.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        mandatory.put("fps", selbemex.prefs.getFpsPresentationCapture());
        mandatory.put("mediaSource", "HDMI_IN");

        Map<String, Object> videoMap = new HashMap<>();
        videoMap.put("mandatory", mandatory);

        mediaConstraints.put("video", videoMap);

        // The success callback expects at least one stream ID; the failure callback reports the
        // share as failed with its first argument as the reason.
        RTCManager.getInstance().getUserMedia(mediaConstraints, args -> {
            localStream = args[0].toString();
            listener.onLocalStream(localStream);

            // With two IDs, the first is only for local display and the second is the one added to
            // the peer connection; with one, that stream is both shown and sent.
            if (args.length == 2) {
                localStream2 = args[1].toString();
                RTCManager.getInstance().peerConnectionAddStream(localStream2, pcID);
            } else {
                RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);
            }


            // State is still ACTIVE here, so this offer is only set as the local description,
            // which lets ICE gathering begin.
            pcCreateOffer();

        }, args -> {
            Log.i(TAG, "HDMIIN getUserMedia error" + args.toString());
            selbemex.listener.onPresentationShareState(false, args[0].toString());
        });

    }

    private void pcCreateOffer() {
        HashMap<String, String> offerConstraint = new HashMap<>();

        offerConstraint.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        offerConstraint.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, offerConstraint, args -> {
            // A result that is not a HashMap is dropped without a log, so no description is set
            // and nothing is posted.
            if (args[0] instanceof HashMap) {
                HashMap dict = (HashMap) args[0];
                String offer = (String) dict.get("sdp");
                pcOfferCreated(offer);
            }
        });
    }

    private void pcOfferCreated(String offer) {

        Log.i(TAG, "pcOfferCreated:" + offer);
        // SSRC lines are changed first, then the codec payloads; the same text is set locally and
        // posted.
        String mutated = SDPTransform.modifySdpScreenSendSsrcLines(offer);

        mutated = mutateOfferSDP(mutated);
        Log.i(TAG, "mutateOfferSDP:" + mutated);


        Map<String, Object> localDescription = new HashMap<>();
        localDescription.put("type", "offer");
        localDescription.put("sdp", mutated);

        RTCManager.getInstance().peerConnectionSetLocalDescription(localDescription, pcID, args -> Log.i(TAG, "set Local Description " + args[0]));


        // Only an offer built in CONNECTING is posted; one built in ACTIVE or CONNECTED is only
        // set locally.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = mutated;
            JSONObject callObj = new JSONObject();
            try {
                callObj.put("call_type", "WEBRTC");
                // The slides attribute is appended to the posted copy only, not to the local
                // description or to localSdp.
                callObj.put("sdp", mutated + "a=content:slides\r\n");
                callObj.put("present", "send");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selbemex.sendCallRequest("calls", "POST", null, callObj.toString(), args -> processAnswer((int) args[0], args[1].toString()));
        }
    }

    private void processAnswer(int code, String data) {

        // Any code other than 200 fails the share with the raw body as the reason and leaves state
        // unchanged.
        if (code != 200) {//failed
            Log.i(TAG, "hdmi in presentation calls failed,code:" + code + " response:" + data);
            selbemex.listener.onPresentationShareState(false, data);
            return;
        }

        try {
            Log.i(TAG, "processAnswer:" + data);
            JSONObject answer = new JSONObject(data);
            // The reply is nested: result is a JSON string parsed a second time. If result is
            // missing, optString gives "", that parse throws, and the catch below ends processing
            // with no callback.
            String result = answer.optString("result");
            answer = new JSONObject(result);

            callUUID = answer.optString("call_uuid");
            // A disconnect made before this answer had no call to end, so the call is ended here.
            if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, args -> {
                });
                return;
            }

            String tsdp = answer.optString("sdp");


            // On the Shitong platform the answer is used as sent; elsewhere its payloads are
            // reordered with the same codec list the offer used.
            if (RTCManager.isIsShitongPlatform()) {
                this.remoteSdp = tsdp;
            } else {
                this.remoteSdp = mutateAnswerSDP(tsdp);
            }

            Map<String, Object> remoteDescription = new HashMap<>();
            remoteDescription.put("type", "answer");
            remoteDescription.put("sdp", remoteSdp);

            RTCManager.getInstance().peerConnectionSetRemoteDescription(remoteDescription, pcID, args -> {
                Log.i(TAG, "set remote Description " + args[0]);
                if ((boolean) args[0]) {

                    String url = "calls/" + callUUID + "/ack";
                    // CONNECTED and the success callback wait for the ack reply, whatever it
                    // holds, and are skipped if disconnect came first. If the remote description
                    // fails, state stays CONNECTING and no callback fires.
                    selbemex.sendCallRequest(url, "POST", null, null, args1 -> {
                        if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                            return;
                        }
                        state = SELBEMEX.State.CONNECTED;
                        selbemex.listener.onPresentationShareState(true, "success");
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 10000L, selbemex.prefs.getBandwidthPresentation(), selbemex.prefs.getFpsPresentationMax());
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private String mutateOfferSDP(String sdp) {
        // The list goes to SDPTransform in this order; mutateAnswerSDP passes the same four names
        // in the same order, so change both together.
        List<String> types = new ArrayList<>();
        types.add("H264_BASE");
        types.add("VP8");
        types.add("VP9");//vp9
        types.add("H264_PROFILE");
        return SDPTransform.uniformOfferSDPCodecsPayload(sdp, types);
    }

    private String mutateAnswerSDP(String sdp) {
        List<String> types = new ArrayList<>();
        types.add("H264_BASE");
        types.add("VP8");
        types.add("VP9");//vp9
        types.add("H264_PROFILE");
        return SDPTransform.rearrangeAnswerPayloadOrder(sdp, types);
    }

    public void setHDMIINListener(HDMIINListener listener) {
        this.listener = listener;
    }


    /**
     * Called with the first stream ID after each successful getUserMedia; setHDMIINListener must
     * be called before makeCall, or the null listener throws.
     */
    public interface HDMIINListener {
        void onLocalStream(String stream);
    }

    /**
     * Only ICE gathering is handled: reaching COMPLETE moves state to CONNECTING and builds a
     * fresh offer, and that offer is the one posted to the server.
     */
    PCListener pcListener = new PCListenerImpl() {

        @Override
        public void onICEGatheringState(String state) {
            Log.i(TAG, "gathering state:" + state);
            if (state.equals("COMPLETE")) {
                VCPresentationHDMIIN.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

    };
}
