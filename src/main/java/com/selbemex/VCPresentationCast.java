/*
 * Sends a cast video source as a send-only WebRTC presentation, and keeps asking for key frames
 * while connected. makeCall sets up peer connection pcID through the cast init, requests cast
 * media, attaches it and creates an offer. The state goes from ACTIVE to CONNECTING when ICE
 * gathering reports COMPLETE, and the offer rebuilt then is posted to the calls endpoint. After
 * the answer is applied and acked the state becomes CONNECTED, sender parameters are applied and
 * keyframeTimer starts its repeating task. disconnect ends the server call, cancels the timer and
 * releases the stream and connection.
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is used for sending presentation as cast java part. This does not show any media by itself
 */
class VCPresentationCast {
    static final String TAG = SELBEMEX.TAG;
    /**
     * This is id of specific peer connection.
     * peer connections will be in sendonly mode when used with this class
     *
     */
    private int pcID = 1;
    /**
     * One timer for the object's lifetime. A cancelled java.util.Timer rejects new tasks, so after
     * disconnect this object cannot schedule key frames again.
     */
    private Timer keyframeTimer = new Timer();
    /**
     * We do not use audio here. This is just for reference
     */
    private boolean audioSource = false;
    /**
     * this is used to generate getUserMediaParams object
     */
    private boolean videoSource = false;
    /**
     * We never should receive audio
     */
    private boolean recvAudio = false;
    /**
     * We never should receive video
     */
    private boolean recvVideo = false;
    /**
     * Id of the presentation call, used by the ack and disconnect requests
     */
    String callUUID = null;

    /**
     * Set by makeCall and read by most methods, so makeCall must run first.
     */
    private SELBEMEX selbemex;
    /**
     * Null until makeCall. Callbacks check it for DISCONNECTED before acting.
     */
    private SELBEMEX.State state;
    /**
     * Stream id from getUserMedia. It stays null until media succeeds and is released by
     * disconnect regardless.
     */
    private String localStream;

    /**
     * Answer as applied. It is reordered unless RTCManager.isIsShitongPlatform() is true.
     */
    String remoteSdp = "";


    /**
     * Offer as posted, without the content line. It is set only in CONNECTING.
     */
    String localSdp = "";


    public void makeCall(SELBEMEX selbemex) {
        // ACTIVE keeps the first offer local. Only the offer made after gathering completes is
        // sent.
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }


    void connect() {
        Map<String, Object> configuration = new HashMap<String, Object>();
        if (selbemex.stuns != null) configuration.put("iceServers", selbemex.stuns);

        // The first argument is the negation of the platform check, so the cast init receives true
        // on every platform except the one that check reports.
        RTCManager.getInstance().peerConnectionInitCast(!RTCManager.isIsShitongPlatform(), configuration, pcID, pcListener);

        // Media is requested only after the connection exists, because success adds the stream to
        // pcID.
        getMedia();
    }

    void disconnect() {
        // The server disconnect is sent at most once, on the first call. With no call id yet,
        // processAnswer ends the call when the answer arrives.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;

            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, (jsonResponse) -> {
                });
            }

        }

        try {
            // Cancelling before the release stops the repeating key frame requests, and cancelling
            // an idle or already cancelled timer has no effect.
            keyframeTimer.cancel();
        } catch (Exception e) {
        }

        // Release and close run on every call, including repeated ones.
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }

//Private methods:

    private void getMedia() {
        final Map<String, Object> userMediaParams = new HashMap<>();
        userMediaParams.put("audio", audioSource);

        // This boolean is replaced by the constraints map below, and audio stays false.
        userMediaParams.put("video", videoSource);
        Map<String, Object> videoMandatory = new HashMap<>();
        videoMandatory.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        videoMandatory.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        // Capture size comes from preferences and the rate is fixed at 30. The sender later gets
        // the maximum presentation fps instead.
        videoMandatory.put("fps", 30);
        videoMandatory.put("mediaSource", "cast");
        Map<String, Object> videoConstrains = new HashMap<>();
        videoConstrains.put("mandatory", videoMandatory);
        userMediaParams.put("video", videoConstrains);

        RTCManager.getInstance().getUserMedia(userMediaParams, (callback) -> {

            // Index 0 is the stream id. It is added to pcID before the first offer is created.
            localStream = callback[0].toString();
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);
            pcCreateOffer();
        }, (errors) -> {
            Log.i(TAG, "Cast getUserMedia error" + errors.toString());
            // Only the first error entry reaches the listener, and no offer follows.
            selbemex.listener.onPresentationShareState(false, errors[0].toString());
        });
    }

    private void pcCreateOffer() {
        HashMap<String, String> offerOptions = new HashMap<>();
        // Both receive flags are false, so the offer requests no incoming media.
        offerOptions.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        offerOptions.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, offerOptions, (Object[] callback) -> {
            // Callbacks whose first element is not a HashMap are ignored.
            if (callback[0] instanceof HashMap) {
                HashMap<String, String> sessionDescription = (HashMap) callback[0];
                pcOfferCreated(sessionDescription.get("sdp"));
            }
        });
    }

    private void pcOfferCreated(String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);

        // SSRC lines are rewritten, then video payloads are unified. The same text is set locally
        // and posted.
        sdp = SDPTransform.modifySdpScreenSendSsrcLines(sdp);

        sdp = mutateOfferSDP(sdp);

        Log.i(TAG, "mutateOfferSDP:" + sdp);

        HashMap<String, String> sessionDescription = new HashMap<>();
        sessionDescription.put("type", "offer");
        sessionDescription.put("sdp", sdp);
        // The result is only logged. The call request below does not wait for it.
        RTCManager.getInstance().peerConnectionSetLocalDescription(sessionDescription, pcID, (Object[] callback) -> {
            Boolean result = (Boolean) callback[0];
            Log.i(TAG, "set Local Description " + result);

        });

        // True only after COMPLETE. The offer made right after media arrives stops here.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = sdp;
            //initiate call
            JSONObject localDescription = new JSONObject();
            try {
                localDescription.put("call_type", "WEBRTC");

                // The content line is added only to the posted copy. localSdp and the local
                // description lack it.
                localDescription.put("sdp", sdp+"a=content:slides\r\n");

                localDescription.put("present", "send");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Index 0 of the reply is the HTTP status and index 1 is the body.
            selbemex.sendCallRequest("calls", "POST", null, localDescription.toString(), (callback) -> processAnswer((Integer) callback[0], callback[1].toString()));
        }
    }

    private void processAnswer(int httpsResponseCode, String response) {
        // Any status other than 200 reports failure with the raw body.
        if (httpsResponseCode != 200) {
            Log.i(TAG, "cast presentation calls failed,code:" + httpsResponseCode + " response:" + response);
            selbemex.listener.onPresentationShareState(false, response);
            return;
        }

        try {
            Log.i(TAG, "processAnswer:" + response);
            JSONObject responseJson = new JSONObject(response);
            // The result field is read as text and parsed again, so it may be a nested object or a
            // JSON string. When it is missing, "" throws a JSONException that is only printed.
            String res = responseJson.optString("result");
            JSONObject resJSON = new JSONObject(res);
            // optString gives "" when the id is absent, and disconnect then skips its request.
            callUUID = resJSON.optString("call_uuid");
            // A disconnect made before this answer had no call to end, so the call is ended here.
            if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, (jsonResponse) -> {
                });
                return;
            }
            String sdpStr = resJSON.optString("sdp");

            // When the check is true the answer is applied as received. Otherwise its payloads are
            // reordered by the shared codec list.
            if(RTCManager.isIsShitongPlatform()){
                remoteSdp = sdpStr;
            }else {
                remoteSdp = mutateAnswerSDP(sdpStr);
            }


            HashMap<String, String> sessionDescription = new HashMap<>();
            sessionDescription.put("type", "answer");
            sessionDescription.put("sdp", remoteSdp);

            RTCManager.getInstance().peerConnectionSetRemoteDescription(sessionDescription, pcID, (Object[] callback) -> {
                Log.i(TAG, "set remote Description " + callback[0]);
                // When the remote description fails, no ack is sent, no share state is reported
                // and no timer is started.
                if ((Boolean) callback[0]) {
                    // The ack reply is not checked. Any reply sets CONNECTED, applies sender
                    // parameters and starts the keyframe timer, unless disconnect came first and
                    // cancelled that timer.
                    selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, (jsonResponse) -> {
                        if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                            return;
                        }
                        state = SELBEMEX.State.CONNECTED;
                        selbemex.listener.onPresentationShareState(true, "success");
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 10 * 1000, selbemex.prefs.getBandwidthPresentation(), selbemex.prefs.getFpsPresentationMax());

                        // periodically ask for a key frame while casting
                        keyframeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.i(TAG, "cast presentation request keyframe");
                                RTCManager.getInstance().requestCastKeyFrame();
                            }
                        }, 5 * 1000, 5 * 1000);
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The codec priority list is H264_BASE, VP8, VP9, H264_PROFILE, rebuilt on each call.
     */
    private String mutateOfferSDP(String sdp) {
        List<String> videoCodecPriority = new ArrayList<>();
        videoCodecPriority.add("H264_BASE");
        videoCodecPriority.add("VP8");
        videoCodecPriority.add("VP9");
        videoCodecPriority.add("H264_PROFILE");
        sdp = SDPTransform.uniformOfferSDPCodecsPayload(sdp, videoCodecPriority);

        return sdp;
    }

    /**
     * Used for the answer only when RTCManager.isIsShitongPlatform() is false, with the same order
     * as the offer.
     */
    private String mutateAnswerSDP(String sdp) {
        List<String> videoCodecPriority = new ArrayList<>();
        videoCodecPriority.add("H264_BASE");
        videoCodecPriority.add("VP8");
        videoCodecPriority.add("VP9");
        videoCodecPriority.add("H264_PROFILE");
        sdp = SDPTransform.rearrangeAnswerPayloadOrder(sdp, videoCodecPriority);
        return sdp;
    }

    /**
     * Passed to peerConnectionInitCast in connect. COMPLETE is the only state acted on: it sets
     * CONNECTING and builds the offer that gets posted.
     */
    PCListener pcListener = new PCListenerImpl() {
        @Override
        public void onICEGatheringState(String iceGatheringState) {
            Log.i(TAG, "gathering state:" + iceGatheringState);
            if (iceGatheringState.equals("COMPLETE")) {
                state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

    };
}
