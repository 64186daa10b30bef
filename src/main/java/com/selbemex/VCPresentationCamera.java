/*
 * Sends one chosen camera as a send-only WebRTC presentation. makeCall only initializes peer
 * connection pcID, and sendPresentationCamera must follow to open the camera by id. That call
 * hands the stream id to the CameraListener, attaches the stream and creates an offer. The state
 * goes from ACTIVE to CONNECTING when ICE gathering reports COMPLETE, and the rebuilt offer is
 * then posted to the calls endpoint. After the answer is applied and acked the state becomes
 * CONNECTED, and the call_uuid from the reply keys the ack and disconnect requests. Outcomes reach
 * selbemex.listener.onPresentationShareState.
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

/**
 * This is used for sending camera presentation java part. This does not show any media by itself
 */
class VCPresentationCamera {
    private static final String TAG = SELBEMEX.TAG;
    /**
     * This is id of specific peer connection.
     * peer connections will be in sendonly mode when used with this class
     */
    private int pcID = 1;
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
     * Set by makeCall and read by most methods, so makeCall must run before
     * sendPresentationCamera.
     */
    private SELBEMEX selbemex;
    /**
     * Null until makeCall. Async callbacks compare it with DISCONNECTED to stop work arriving
     * after disconnect.
     */
    private SELBEMEX.State state;
    /**
     * Stream id from getUserMedia. It stays null until media succeeds and is released by
     * disconnect whatever its value.
     */
    String localStream = null;

    /**
     * Answer SDP as applied. It is rearranged unless RTCManager.isIsShitongPlatform() is true.
     */
    String remoteSdp = "";

    /**
     * Offer as posted, without the content line. It is set only in CONNECTING.
     */
    String localSdp = "";


    public void makeCall(SELBEMEX selbemex) {
        // ACTIVE keeps the first offer local. Only the offer rebuilt after gathering completes is
        // posted.
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    /**
     * This is the step that starts media. It needs makeCall first and setCameraListener before
     * media succeeds.
     */
    public void sendPresentationCamera(String cameraID) {
        getMedia(cameraID);
    }

    void connect() {
        Map<String, Object> configuration = new HashMap<String, Object>();
        // Unlike a full call setup, this only creates the connection with pcListener. No media is
        // requested here.
        if (selbemex.stuns != null) configuration.put("iceServers", selbemex.stuns);
        RTCManager.getInstance().peerConnectionInit(configuration, pcID, pcListener);
    }

    void disconnect() {
        // The server disconnect is sent at most once, on the first call. With no call id yet,
        // processAnswer sends it once the answer arrives.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;

            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, (jsonResponse) -> {
                });
            }

        }



        // Release and close run on every call, including repeated calls made after DISCONNECTED.
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }


//Private methods:

    private void getMedia(String cameraID) {
        final Map<String, Object> userMediaParams = new HashMap<>();
        userMediaParams.put("audio", audioSource);

        // This boolean is removed and replaced by the constraints map below, and audio stays
        // false.
        userMediaParams.put("video", videoSource);
        Map<String, Object> videoMandatory = new HashMap<>();
        videoMandatory.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        videoMandatory.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        // Capture size comes from preferences, but the frame rate is fixed at 30, the same value
        // later given to setRtpSenderParameters.
        videoMandatory.put("fps", 30);
        videoMandatory.put("mediaSource", "cameraPresentation");
        Map<String, Object> videoConstrains = new HashMap<>();
        videoConstrains.put("mandatory", videoMandatory);
        // sourceId sits beside mandatory, not inside it, and carries the camera id passed to
        // sendPresentationCamera.
        videoConstrains.put("sourceId", cameraID);
        userMediaParams.remove("video");
        userMediaParams.put("video", videoConstrains);

        RTCManager.getInstance().getUserMedia(userMediaParams, (callback) -> {

            // Index 0 is the stream id. The listener is told before the stream is added to pcID
            // and before the offer is created, and it is called without a null check.
            localStream = callback[0].toString();
            listener.onLocalStream(localStream);
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);
            pcCreateOffer();

        }, (errors) -> {
            // The first error entry goes to the listener. Nothing is logged and no offer follows.
            selbemex.listener.onPresentationShareState(false, errors[0].toString());
        });
    }

    private void pcCreateOffer() {
        HashMap<String, String> offerOptions = new HashMap<>();
        // Both receive flags are false, so the offer asks for no incoming media.
        offerOptions.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        offerOptions.put("OfferToReceiveVideo", recvVideo ? "true" : "false");
        RTCManager.getInstance().peerConnectionCreateOffer(pcID, offerOptions, (Object[] callback) -> {
            // callback[0] is taken as a map holding the sdp entry.
            HashMap<String, String> sessionDescription = (HashMap) callback[0];
            pcOfferCreated(sessionDescription.get("sdp"));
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

        // True only after COMPLETE was seen. The offer made right after media arrives ends here.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = sdp;
            //initiate call
            JSONObject localDescription = new JSONObject();
            try {
                localDescription.put("call_type", "WEBRTC");

                // The content line is added only to the posted copy, so localSdp and the local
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
            Log.i(TAG, "video presentation calls failed,code:" + httpsResponseCode + " response:" + response);
            selbemex.listener.onPresentationShareState(false, response);
            return;
        }

        try {
            Log.i(TAG, "processAnswer:" + response);
            JSONObject result = new JSONObject(response);
            // The result field is read as text and parsed again, so a nested object or a JSON
            // string both work. A missing result becomes "", which throws a JSONException that is
            // only printed.
            String res = result.optString("result");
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

            // When the check is true the answer is used as received. Otherwise it is reordered by
            // the shared codec list.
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
                // When the remote description fails, no ack is sent and no share state is
                // reported.
                if ((Boolean) callback[0]) {
                    // The ack reply is ignored: any reply sets CONNECTED and reports success,
                    // unless disconnect came first.
                    selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, (jsonResponse) -> {
                        if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                            return;
                        }
                        state = SELBEMEX.State.CONNECTED;
                        selbemex.listener.onPresentationShareState(true, "success");
                        // The fps argument is fixed at 30, matching the capture rate, and the
                        // bandwidth comes from preferences.
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 10 * 1000, selbemex.prefs.getBandwidthPresentation(), 30);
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
     * Used for the answer only when RTCManager.isIsShitongPlatform() is false, with the same list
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
     * Passed to peerConnectionInit in connect. Only COMPLETE is acted on: it sets CONNECTING and
     * builds a fresh offer, which is the one posted.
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

    /**
     * This interface should give access to media stream we have created locally.
     */
    public interface CameraListener {
        /**
         * Called once for each successful getUserMedia, with the same id later added to the peer
         * connection.
         */
        void onLocalStream(String stream);
    }

    /**
     * Used without a null check in getMedia, so it must be set before media succeeds.
     */
    private CameraListener listener;

    /**
     * Sets the listener that receives the locally created media stream.
     *
     * @param listener This is listener that should be implemented by class that will use this class and want to show local media
     */
    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }
}
