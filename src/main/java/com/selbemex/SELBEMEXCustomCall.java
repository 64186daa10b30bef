/*
 * Drives one WebRTC call for a SELBEMEX session over a single peer connection. makeCall sets up
 * the connection and captures local media. It then builds an SDP offer, rewrites it through
 * SDPTransform and posts it to the "calls" endpoint, and the SDP from the answer is applied and
 * acknowledged. The inner pcListener feeds ICE and stream events back into that path, and the
 * state field decides when an offer is actually sent. Local tracks, stream keys and both SDPs are
 * shared between these callbacks, and disconnect tears them down. A listener must be set before
 * makeCall, because the media callbacks report through it.
 */
package com.selbemex;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.entities.ErrorCode;
import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.listeners.SELBEMEXCallListener;
import com.selbemex.webrtc.RTCManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//内部类
class SELBEMEXCustomCall {

    private static final String TAG = SELBEMEX.TAG;
    private SELBEMEXCallListener listener;
    private SELBEMEX selbemex;
    private SELBEMEX.State state;
    /**
     * Identifies this call's peer connection in RTCManager; every RTCManager call here passes it,
     * and it stays 0.
     */
    private int pcID = 0;
    /**
     * Filled by getUserMedia with track ids keyed by kind; only the "audio" and "video" keys are
     * read. It is null before media arrives and after disconnect, so the enable methods do nothing
     * then.
     */
    private Map<String, String> tracks;
    private String localStream = null;
    private String smallStream = null;
    /**
     * Key of the first remote stream reported by onAddStream; later streams do not replace it, and
     * setRemoteAudioEnable acts only on this one.
     */
    private String audioStream = null;
    /**
     * Capture flags for getMedia and receive flags for the offer; all start true and nothing here
     * changes them.
     */
    private boolean audioSource = true;
    private boolean videoSource = true;
    private boolean recvAudio = true;
    private boolean recvVideo = true;
    /**
     * Set from the call_uuid in the answer; the clayout, disconnect and ack requests need it, and
     * disconnect does not clear it.
     */
    String callUUID = null;
    String remoteSdp = "";
    String localSdp = "";

    String iceConnectionState = "";

    //主动调用音视频接通消息
    void makeCall(SELBEMEX selbemex) {
        // ACTIVE means no offer has been posted yet; pcOfferCreated posts only after ICE gathering
        // has moved state to CONNECTING.
        this.state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    /**
     * params[0] is the enable flag and an optional params[1] is passed as the small-stream
     * argument, so at least one value is required. For example, setVideoEnable(false, true)
     * disables the video track with the small-stream argument set to true.
     */
    void setVideoEnable(boolean... params) {
        if(tracks != null) {
            Set<String> sKeys = tracks.keySet();
            for (String key : sKeys) {
                if ("video".equals(key)) {
                    boolean isSmallStream = (params.length > 1) && params[1];
                    RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), params[0], isSmallStream);
                }
            }
        }
    }

    void setAudioEnable(boolean enable) {
        if(tracks != null) {
            Set<String> sKeys = tracks.keySet();
            for (String key : sKeys) {
                if ("audio".equals(key)) {
                    RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), enable, false);
                }
            }
        }
    }

    void setRemoteAudioEnable(boolean enable) {
        if(audioStream!=null){
            RTCManager.getInstance().remoteMediaStreamTrackSetEnabled(audioStream, enable);
        }
    }

    /**
     * Does nothing until an answer has supplied callUUID; the response is ignored.
     */
    void updateClayout(String clayout) {
        if (TextUtils.isEmpty(callUUID)) return;

        String path = "calls/" + callUUID + "/clayout";

        JSONObject params = new JSONObject();
        try{
            params.put("clayout", clayout);
        }catch (JSONException e){
            e.printStackTrace();
        }

        selbemex.sendCallRequest(path, "POST",null, params.toString(),(params1) -> {
        });
    }

    /**
     * ICE servers are passed only when selbemex has stuns; the peer connection must exist before
     * getMedia, because its callback adds streams to that connection.
     */
    void connect() {
        Map<String, Object> configuration = new HashMap<>();
        if (selbemex.stuns != null) {
            configuration.put("iceServers", selbemex.stuns);
        }

        RTCManager.getInstance().peerConnectionInit(configuration, pcID, pcListener);

        getMedia();

    }

    void disconnect(boolean reconnect) {
        // This returns at once when reconnect is true, and repeated calls after the first do nothing.
        if (reconnect || SELBEMEX.State.DISCONNECTED.equals(this.state)) return;

        this.state = SELBEMEX.State.DISCONNECTED;

        // The server is told only when a token and a call id exist; the local peer connection is
        // closed either way.
        if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
            String path = "calls/" + callUUID + "/disconnect";
            selbemex.sendCallRequest(path, "POST",null,null,(params) -> {
            });
        }

        // localStream and tracks are cleared so enable calls after hangup do nothing; smallStream
        // and audioStream keep their values.
        RTCManager.getInstance().peerConnectionClose(pcID);
        this.localStream = null;
        this.tracks = null;
        this.localSdp = "";
        this.remoteSdp = "";
    }


    PCListener pcListener = new PCListenerImpl() {

        @Override
        public void onICEGatheringState(String gatheringState) {
            Log.d(TAG, "onICEGatheringState: " + gatheringState);
            // Gathering completion is what moves the call to CONNECTING and starts a fresh offer,
            // and that offer is the one posted to the server.
            if (gatheringState.equals("COMPLETE")) {
                state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

        @Override
        public void onIceConnectionChange(String iceConnectionState) {
            Log.d(TAG, "onIceConnectionChange: " + iceConnectionState);
            // Only FAILED is reported to the session listener; every state is stored in
            // iceConnectionState.
            if (iceConnectionState.equals("FAILED")) {
                selbemex.listener.onMediaDisconnect();
            }
            SELBEMEXCustomCall.this.iceConnectionState = iceConnectionState;
        }

        @Override
        public void onAddStream(String streamId, String streamKey) {
            // In simulcast mode both the stream id and the key go to onAddStream; otherwise only
            // the key goes to onRemoteStream.
            if (selbemex.prefs.isSimulcast()) {
                listener.onAddStream(streamId, streamKey);
            } else {
                listener.onRemoteStream(streamKey);
            }

            if (audioStream == null) audioStream = streamKey;
        }

        @Override
        public void onRemoveStream(String streamId, String streamKey) {
            if (selbemex.prefs.isSimulcast()) {
                listener.onRemoveStream(streamId, streamKey);
            }
        }
    };

    void getMedia() {
        Map<String, Object> constraints = new HashMap<>();

        constraints.put("audio", audioSource);
        constraints.put("video", videoSource);

        // With video on, the boolean is replaced by a constraint map holding the capture width,
        // height and fps from prefs and a custom media source.
        if (((boolean) constraints.get("video"))) {
            Map<String, Object> mandatory = new HashMap<>();
            Map<String, Object> constraintsvideo = new HashMap<>();
            mandatory.put("width", selbemex.prefs.getVideoWidthCapture());
            mandatory.put("height", selbemex.prefs.getVideoHeightCapture());
            mandatory.put("fps", selbemex.prefs.getFpsCapture());
            mandatory.put("mediaSource", "custom");
            constraintsvideo.put("mandatory", mandatory);
            constraints.put("video", constraintsvideo);
        }

        RTCManager.getInstance().getUserMedia(constraints, (params) -> {
            // The success result holds the local stream key, the track map and, if present, a
            // small stream key. Each stream is reported to the listener and added to the peer
            // connection before the offer is made.
            localStream = params[0].toString();
            tracks = (Map<String, String>) params[1];
            listener.onLocalStream(localStream, "localStream");
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);

            if (params.length > 2) {
                smallStream = params[2].toString();
                listener.onLocalStream(smallStream, "smallStream");
                RTCManager.getInstance().peerConnectionAddStream(smallStream, pcID);
            }

            // While state is still ACTIVE, this offer only sets the local description and nothing
            // is posted.
            pcCreateOffer();

        }, (params) -> {
            Log.i(TAG, "getUserMedia error" + params.toString());
            selbemex.listener.onError(ErrorCode.joinConferenceFailed, "getUserMedia error " + Arrays.toString(params));
        });

    }

    private void pcCreateOffer() {
        Map<String, Object> constraints = new HashMap<>();
        constraints.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        constraints.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, constraints, (params) -> {

            // An offer that is not delivered as a map is dropped without any report.
            if (params[0] instanceof Map) {
                pcOfferCreated((String) ((HashMap<String, Object>) params[0]).get("sdp"));
            }
        });
    }

    private void pcOfferCreated(String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);
        // Each transform works on the output of the one before, so their order matters. localSdp
        // keeps the result before the audio ssrc group is inserted for sending.
        sdp = SDPTransform.modifySdpVideoSsrcLines(sdp);
        sdp = mutateOfferSDP(sdp);
        sdp = SDPTransform.changeDownTotalBandwidth(sdp,selbemex.bandwidthOut);
        sdp = SDPTransform.insertAudioRTX(sdp);
        localSdp = sdp;
        Log.i(TAG, "mutateOfferSDP:" + sdp);
        HashMap<String, Object> description = new HashMap<>();
        description.put("type", "offer");
        description.put("sdp", sdp);

        RTCManager.getInstance().peerConnectionSetLocalDescription(description, pcID, (params) -> {
            Log.i(TAG, "set Local Description " + params[0]);
        });

        if (state.equals(SELBEMEX.State.CONNECTING)) {
            sdp = SDPTransform.insertOfferAudioSsreGroup(sdp);
            Log.i(TAG, "sendOfferSDP:" + sdp);
            JSONObject params1 = new JSONObject();

            try {
                params1.put("call_type", "WEBRTC");
                params1.put("sdp", sdp);

                if (selbemex.prefs.isSimulcast()) {
                    params1.put("multistream", true);
                    params1.put("clayout", selbemex.clayout);
                }

                if (selbemex.prefs.isMultistream()) {
                    params1.put("simulcast", true);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            String path = "calls";
            // During a session reconnect on that platform, the offer goes to the call's update
            // path instead of creating a new call.
            if (selbemex.state.equals(SELBEMEX.State.RECONNECTING)&&RTCManager.isIsShitongPlatform()) {
                path = "calls/" + this.callUUID + "/update";
            }
            selbemex.sendCallRequest(path, "POST",null, params1.toString(),(params2) -> {
                // The callback gives the HTTP status first and the response body second.
                processAnswer((int) params2[0], params2[1].toString());
            });
        }
    }

    private void processAnswer(int code, String message) {
        // On failure, a JSON body whose status is "failed" has its result text reported; otherwise
        // the raw body is passed to onError.
        if (code != 200) {
            Log.i(TAG, "calls failed,code:" + code + " response:" + message);
            try {
                JSONObject response= new JSONObject(message);
                if (response.optString("status").equals("failed")) {
                    message=response.optString("result");
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
            selbemex.listener.onError(ErrorCode.joinConferenceFailed,message);
            return;
        }

        try {
            Log.i(TAG, "processAnswer:" + message);
            JSONObject response = new JSONObject(message);
            String result = response.optString("result");
            // The result field is itself a JSON string and is parsed again. A parse failure is
            // only printed, so no error reaches the listener.
            JSONObject resultJson = new JSONObject(result);
            callUUID = resultJson.optString("call_uuid");
            String sdp = resultJson.optString("sdp");

            // On that platform the answer SDP is used as received; otherwise its payload order is
            // rearranged by the codec priority list.
            if(RTCManager.isIsShitongPlatform()){
                remoteSdp = sdp;
            }else {
                remoteSdp = mutateAnswerSDP(sdp);
                Log.i(TAG, "mutateAnswerSDP:" + remoteSdp);
            }

            HashMap<String, Object> description = new HashMap<>();
            description.put("type", "answer");
            description.put("sdp", remoteSdp);

            RTCManager.getInstance().peerConnectionSetRemoteDescription(description, pcID, (params) -> {
                Log.i(TAG, "set remote Description " + params[0]);
                // Only a successful remote description triggers the ack, the CONNECTED state and
                // onConnected. Sender parameters are then set, and a second sender is configured
                // from the small-stream prefs when multistream is on.
                if ((boolean) params[0]) {
                    selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST",null, null,(params3) -> {
                    });

                    state = SELBEMEX.State.CONNECTED;
                    listener.onConnected();
                    RTCManager.getInstance().setRtpSenderParameters(pcID,1000L,selbemex.bandwidthOut,selbemex.prefs.getFpsMax());
                    if(selbemex.prefs.isMultistream()) {
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 1001L, selbemex.prefs.getBandwidthSmall(), selbemex.prefs.getFpsSmall());
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String mutateOfferSDP(String sdp) {
        // Codec names are listed in the priority order handed to SDPTransform, which rewrites the
        // offer payloads; mutateAnswerSDP uses the same list.
        List<String> videoCodecsPriority = new ArrayList<String>();
        videoCodecsPriority.add("H264_BASE");
        videoCodecsPriority.add("VP8");
        videoCodecsPriority.add("VP9");
        videoCodecsPriority.add("H264_PROFILE");

        sdp = SDPTransform.uniformOfferSDPCodecsPayload(sdp, videoCodecsPriority);

        return sdp;
    }

    private String mutateAnswerSDP(String sdp) {
        List<String> videoCodecsPriority = new ArrayList<String>();
        videoCodecsPriority.add("H264_BASE");
        videoCodecsPriority.add("VP8");
        videoCodecsPriority.add("VP9");
        videoCodecsPriority.add("H264_PROFILE");
        sdp = SDPTransform.rearrangeAnswerPayloadOrder(sdp, videoCodecsPriority);

        return sdp;
    }

    /**
     * Must be called before makeCall, because the media, stream and connection callbacks use this
     * listener without a null check.
     */
    public void setSELBEMEXCallListener(SELBEMEXCallListener listener) {
        this.listener = listener;
    }
}
