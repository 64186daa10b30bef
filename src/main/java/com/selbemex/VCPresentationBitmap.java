/*
 * Sends a still image as a send-only WebRTC presentation. makeCall initializes peer connection
 * pcID, builds an image-sourced stream that starts from selbemex.firstSendBitmap, attaches it and
 * creates an offer. The state goes from ACTIVE to CONNECTING when ICE gathering reports COMPLETE,
 * and only the offer rebuilt in CONNECTING is posted to the calls endpoint. The reply's call_uuid
 * keys the ack and disconnect requests, and the state becomes CONNECTED after the answer is
 * applied and acked, or DISCONNECTED after disconnect. Later frames go through
 * sendPresentationBitmap onto the track saved from getUserMedia, and outcomes reach
 * selbemex.listener.onPresentationShareState.
 */
package com.selbemex;

import android.graphics.Bitmap;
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
 * This is used for sending presentation as bitmap java part. This does not show any media by itself
 */
class VCPresentationBitmap {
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
     * Set by makeCall and read by most methods for ICE servers, preferences, the token, the
     * request sender and the share-state listener, so makeCall must run before any of them.
     */
    private SELBEMEX selbemex;
    /**
     * Null until makeCall. Async callbacks compare it with DISCONNECTED so that work arriving
     * after disconnect stops.
     */
    private SELBEMEX.State state;
    /**
     * Stream and track ids from the getUserMedia success callback. Both stay null until media
     * succeeds, and disconnect releases localStream whatever its value.
     */
    private String localStream;
    private String track;

    /**
     * Answer SDP as applied to the peer connection. It is rearranged by mutateAnswerSDP unless
     * RTCManager.isIsShitongPlatform() is true.
     */
    String remoteSdp = "";


    /**
     * Offer as posted, without the appended content line. It is set only when the offer is sent in
     * CONNECTING.
     */
    String localSdp = "";

    public void makeCall(SELBEMEX selbemex) {
        // ACTIVE, not CONNECTING, so the first offer, made as soon as media arrives, is applied
        // locally but not posted.
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    void connect() {
        Map<String, Object> configuration = new HashMap<String, Object>();
        // Without stuns the configuration map is empty. The owner's flag picks the
        // software-encoder init or the default one, and both receive pcListener.
        if (selbemex.stuns != null) configuration.put("iceServers", selbemex.stuns);
        if (selbemex.useSoftwareEncoderSendPresentation)
            RTCManager.getInstance().peerConnectionInitSoftware(configuration, pcID, pcListener);
        else
            RTCManager.getInstance().peerConnectionInit(configuration, pcID, pcListener);

        // Media is requested only after the connection exists, because its success callback adds
        // the stream to pcID.
        getMedia();
    }

    void disconnect() {
        // The server disconnect is sent at most once, on the first call. With no call id yet,
        // processAnswer sends it when the answer arrives, because it then sees DISCONNECTED.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;

            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, (jsonResponse) -> {
                });
            }

        }


        // Release and close run on every call, including repeated calls made after the state is
        // already DISCONNECTED.
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }


    void sendPresentationBitmap(Bitmap bitmap) {
        // Frames sent before getUserMedia succeeds are dropped, because track is still null.
        if (track != null) {
            RTCManager.getInstance().mediaStreamTrackUpdateImage(track, bitmap, true);
        }

    }


//Private methods:

    private void getMedia() {
        final Map<String, Object> userMediaParams = new HashMap<>();
        userMediaParams.put("audio", audioSource);

        // This boolean is replaced by the constraints map below, so the request always carries a
        // map under video while audio stays false.
        userMediaParams.put("video", videoSource);
        Map<String, Object> videoMandatory = new HashMap<>();
        // Capture width, height and fps come from preferences, and the image source starts from
        // selbemex.firstSendBitmap.
        videoMandatory.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        videoMandatory.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        videoMandatory.put("fps", selbemex.prefs.getFpsPresentationCapture());
        videoMandatory.put("mediaSource", "image");
        videoMandatory.put("bitmap",selbemex.firstSendBitmap);
        Map<String, Object> videoConstrains = new HashMap<>();
        videoConstrains.put("mandatory", videoMandatory);
        userMediaParams.put("video", videoConstrains);

        RTCManager.getInstance().getUserMedia(userMediaParams, (callback) -> {

            // Index 0 holds the stream id and index 1 the track id. The stream is added to pcID
            // before the first offer is created.
            localStream = callback[0].toString();
            track = callback[1].toString();
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);



            pcCreateOffer();

        }, (errors) -> {
            Log.i(TAG, "Bitmap getUserMedia error" + errors.toString());
            // Only the first error entry reaches the listener, and no offer or call request
            // follows.
            selbemex.listener.onPresentationShareState(false, errors[0].toString());
        });
    }

    private void pcCreateOffer() {
        HashMap<String, String> offerOptions = new HashMap<>();
        // Both receive flags are false, so the offer asks for no incoming audio or video.
        offerOptions.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        offerOptions.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, offerOptions, (Object[] callback) -> {
            // Callbacks whose first element is not a HashMap are ignored. Otherwise its sdp entry
            // is passed to pcOfferCreated.
            if (callback[0] instanceof HashMap) {
                HashMap<String, String> sessionDescription = (HashMap) callback[0];
                pcOfferCreated(sessionDescription.get("sdp"));
            }
        });
    }

    private void pcOfferCreated(String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);

        // SSRC lines are rewritten first, then video payloads are unified by codec priority. The
        // same text is set locally and posted.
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

        // True only after onICEGatheringState saw COMPLETE. The earlier offer from getMedia ends
        // here after being set locally.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = sdp;
            //initiate call
            JSONObject localDescription = new JSONObject();
            try {
                localDescription.put("call_type", "WEBRTC");

                // The content line goes only into the posted copy. For example, an offer ending
                // "...\r\n" is sent as "...\r\na=content:slides\r\n", while localSdp and the local
                // description keep it without that line.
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
        // Any status other than 200 reports failure with the raw body and stops.
        if (httpsResponseCode != 200) {
            Log.i(TAG, "bitmap presentation calls failed,code:" + httpsResponseCode + " response:" + response);
            selbemex.listener.onPresentationShareState(false, response);
            return;
        }

        try {
            Log.i(TAG, "processAnswer:" + response);
            JSONObject responseJson = new JSONObject(response);
            // The result field is read as text and parsed again, so it may be a nested object or a
            // JSON string. A missing result gives "", and parsing "" throws a JSONException, which
            // is only printed.
            String res = responseJson.optString("result");
            JSONObject resJSON = new JSONObject(res);
            // optString gives "" when call_uuid is absent, and disconnect then skips its request.
            callUUID = resJSON.optString("call_uuid");
            // A disconnect made before this answer had no call to end, so the call is ended here.
            if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, (jsonResponse) -> {
                });
                return;
            }
            String sdpStr = resJSON.optString("sdp");

            // When the check is true the answer is applied as received. Otherwise its payload
            // order follows the same codec list used for the offer.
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
                    // The ack reply is not checked: any reply marks the call CONNECTED, unless
                    // disconnect came first. Sender parameters are applied only from here.
                    selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, (jsonResponse) -> {
                        if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                            return;
                        }
                        state = SELBEMEX.State.CONNECTED;
                        selbemex.listener.onPresentationShareState(true, "success");
                        // Sender parameters are applied with the maximum presentation fps, not the
                        // capture fps used in getMedia.
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 10 * 1000, selbemex.prefs.getBandwidthPresentation(), selbemex.prefs.getFpsPresentationMax());
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The codec priority list is H264_BASE, VP8, VP9, H264_PROFILE. A new list is built on each
     * call.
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
     * Used for the answer only when RTCManager.isIsShitongPlatform() is false, with the same
     * priority list as the offer.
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
     * Created with the object and given to the peer connection init in connect. COMPLETE is the
     * only gathering state acted on: it switches to CONNECTING and builds a fresh offer, which
     * pcOfferCreated then posts.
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
