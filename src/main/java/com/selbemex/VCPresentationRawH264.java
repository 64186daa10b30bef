/*
 * Sends a raw H264 source, described by the image file path from prefs, as a send-only WebRTC
 * presentation through the server's calls API. makeCall marks the call ACTIVE and runs connect,
 * which opens the generic peer connection and calls getMedia; the media callback adds the stream
 * to send and sets a first offer locally. Only after pcListener sees ICE gathering COMPLETE does
 * state become CONNECTING, and the offer built then is posted to "calls". processAnswer applies
 * the answer, sends the ack and only then reports success; disconnect can cut in at any step,
 * checked through the shared state field.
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

class VCPresentationRawH264 {
    private static final String TAG = SELBEMEX.TAG;


    /**
     * All RTCManager calls here use this ID, the same one the HDMI-in sender uses.
     */
    private int pcID = 1;

    private boolean audioSource = false;
    private boolean videoSource = false;

    /**
     * localStream is shown through rawH264Listener and sendStream is the one added to the peer
     * connection; disconnect passes both to mediaStreamRelease whether or not they were set.
     */
    private String localStream;
    private String sendStream;

    private boolean recvAudio = false;
    private boolean recvVideo = false;

    private SELBEMEX selbemex;

    /**
     * ACTIVE after makeCall, CONNECTING once ICE gathering completes, CONNECTED after the ack
     * reply, DISCONNECTED after disconnect; offers are posted only in CONNECTING.
     */
    private SELBEMEX.State state;


    String callUUID = null;
    String remoteSdp = "";
    String localSdp = "";

    private RawH264Listener rawH264Listener;

    /**
     * ACTIVE is set first so the offer made straight after getMedia is only set locally.
     */
    public void makeCall(SELBEMEX selbemex) {
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    /**
     * Set up the peer connection for the raw H264 presentation
     */
    void connect() {
        Map<String, Object> config = new HashMap<>();
        if (selbemex.stuns != null) {
            config.put("iceServers", selbemex.stuns);
        }
        // Unlike the HDMI-in sender, the generic init is always used here, whatever the prefs
        // hold.
        RTCManager.getInstance().peerConnectionInit(config, pcID, pcListener);

        getMedia();
    }

    /**
     * Disconnect call
     */
    void disconnect() {
        // The server request goes out only on the first call, and only with a token and a known
        // call UUID; release and close run on every call.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;

            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                String url = "calls/" + callUUID + "/disconnect";
                selbemex.sendCallRequest(url, "POST", null, null, args -> {
                });
            }
        }

        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().mediaStreamRelease(sendStream);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }


    private void getMedia() {

        Map<String, Object> mediaConstraints = new HashMap<>();
        //audio
        mediaConstraints.put("audio", audioSource);
        // Replaced below by the capture map, so the video constraint is always that map.
        mediaConstraints.put("video", videoSource);

        //video
        Map<String, Object> mandatory = new HashMap<>();
        mandatory.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatory.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        // Frame rate is fixed at 60 here rather than read from prefs; width and height still come
        // from the presentation capture prefs.
        mandatory.put("fps", 60);
        mandatory.put("mediaSource", "rawH264");
        mandatory.put("filePath", selbemex.prefs.getImageFilePath());

        Map<String, Object> videoMap = new HashMap<>();
        videoMap.put("mandatory", mandatory);

        mediaConstraints.put("video", videoMap);


        RTCManager.getInstance().getUserMedia(mediaConstraints, args -> {
            localStream = args[0].toString();
            // The success callback needs two stream IDs: the first for local display, the second
            // for sending.
            sendStream = args[1].toString();
            rawH264Listener.onLocalStream(localStream);

            RTCManager.getInstance().peerConnectionAddStream(sendStream, pcID);

            // State is ACTIVE at this point, so this offer is only set locally and is not posted.
            pcCreateOffer();

        }, args -> {
            Log.i(TAG, "RawH264 getUserMedia error" + args.toString());
            selbemex.listener.onPresentationShareState(false, args[0].toString());
        });

    }

    private void pcCreateOffer() {
        HashMap<String, String> offerConstraint = new HashMap<>();

        offerConstraint.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        offerConstraint.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, offerConstraint, args -> {
            // If the result is not a HashMap the offer is dropped and nothing is set or sent.
            if (args[0] instanceof HashMap) {
                HashMap dict = (HashMap) args[0];
                String offer = (String) dict.get("sdp");
                pcOfferCreated(offer);
            }
        });
    }

    private void pcOfferCreated(String offer) {

        Log.i(TAG, "pcOfferCreated:" + offer);
        // SDPTransform changes the SSRC lines before the codec payloads are made uniform; this
        // text is both set locally and posted.
        String mutated = SDPTransform.modifySdpScreenSendSsrcLines(offer);

        mutated = mutateOfferSDP(mutated);
        Log.i(TAG, "mutateOfferSDP:" + mutated);


        Map<String, Object> localDescription = new HashMap<>();
        localDescription.put("type", "offer");
        localDescription.put("sdp", mutated);

        RTCManager.getInstance().peerConnectionSetLocalDescription(localDescription, pcID, args -> Log.i(TAG, "set Local Description " + args[0]));


        // Only CONNECTING posts, so the ICE-complete offer is the one the server receives.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = mutated;
            JSONObject callObj = new JSONObject();
            try {
                callObj.put("call_type", "WEBRTC");
                // The slides line is added to the posted copy only; localSdp keeps the offer
                // without it.
                callObj.put("sdp", mutated + "a=content:slides\r\n");
                callObj.put("present", "send");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selbemex.sendCallRequest("calls", "POST", null, callObj.toString(), args -> processAnswer((int) args[0], args[1].toString()));
        }
    }

    private void processAnswer(int code, String data) {

        // Any code other than 200 reports failure with the raw body; state is not changed.
        if (code != 200) {//failed
            Log.i(TAG, "rawH264 presentation calls failed,code:" + code + " response:" + data);
            selbemex.listener.onPresentationShareState(false, data);
            return;
        }

        try {
            Log.i(TAG, "processAnswer:" + data);
            JSONObject answer = new JSONObject(data);
            // result holds JSON as a string, so it is parsed again; a missing or malformed result
            // throws and is caught below with no callback.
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


            // The Shitong platform takes the answer unchanged; on others its payload order is
            // rearranged with the offer's codec list.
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
                    // CONNECTED and the success callback wait for the ack reply, and are skipped
                    // if disconnect came first. If the remote description fails, state stays
                    // CONNECTING with no callback.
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


    /**
     * Keep this list and the one in mutateAnswerSDP in the same order.
     */
    private String mutateOfferSDP(String sdp) {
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


    public void setRawH264Listener(RawH264Listener listener) {
        this.rawH264Listener = listener;
    }


    /**
     * Given the first stream ID from getUserMedia; setRawH264Listener must be called before
     * makeCall, or the null listener throws.
     */
    public interface RawH264Listener {
        void onLocalStream(String stream);
    }

    /**
     * Only ICE gathering is handled: COMPLETE sets CONNECTING and builds the offer that is posted.
     */
    PCListener pcListener = new PCListenerImpl() {

        @Override
        public void onICEGatheringState(String state) {
            Log.i(TAG, "gathering state:" + state);
            if (state.equals("COMPLETE")) {
                VCPresentationRawH264.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

    };
}
