/*
 * Sends a video file as a WebRTC presentation over peer connection pcID, using the same offer,
 * answer and ack sequence as screen sharing but with media read from a file. makeCall marks the
 * session ACTIVE and only opens the peer connection, so sendPresentationVideo must follow it,
 * since getMedia reads selbemex.prefs and adds the stream to that connection. After the stream is
 * added, a first offer is applied locally. When ICE gathering reports COMPLETE, the state becomes
 * CONNECTING and the next offer is posted to "calls". The answer yields callUUID and the remote
 * SDP, and after the ack the state becomes CONNECTED unless disconnect ran first.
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

class VCPresentationVideo {
    private static final String TAG = SELBEMEX.TAG;
    /**
     * The same id as VCPresentationScreen, so RTCManager sees both under peer connection 1.
     */
    private int pcID = 1;

    private SELBEMEX selbemex;
    private SELBEMEX.State state;
    /**
     * Null until capture succeeds; disconnect passes it to mediaStreamRelease either way.
     */
    String localStream = null;

    /**
     * Never reassigned here, so there is no audio track and offers ask to receive nothing.
     */
    private boolean audioSource = false;
    private boolean videoSource = false;

    private boolean recvAudio = false;
    private boolean recvVideo = false;
    String callUUID = null;


    String remoteSdp = "";
    String localSdp = "";

    PCListener pcListener = new PCListenerImpl() {
        @Override
        public void onICEGatheringState(String state) {
            Log.i(TAG, "gathering state:" + state);
            // CONNECTING is set before re-offering so pcOfferCreated will post this offer.
            if (state.equals("COMPLETE")) {
                VCPresentationVideo.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

    };

    public void makeCall(SELBEMEX selbemex) {
        // ACTIVE keeps the first offer, made after the file stream is added, from being posted.
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }

    public void sendPresentationVideo(String filePath)
    {
        // The only step that starts media; without it no offer is ever made.
        getMedia(filePath);
    }

    void connect() {
        // A null config is passed, so no ICE servers from selbemex.stuns are set, unlike screen
        // sharing.
        RTCManager.getInstance().peerConnectionInit(null, pcID, pcListener);
    }


    void disconnect() {
        // The server request runs once, but release and close run on every call.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;
            // With callUUID still empty, processAnswer sends the disconnect when the answer
            // arrives.
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID))
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, c -> {
                });
        }
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }


    private void getMedia(String filePath) {
        Map<String, Object> mediaConstraints = new HashMap<>();
        mediaConstraints.put("audio", this.audioSource);
        mediaConstraints.put("video", this.videoSource);
        //设置视频分辨率
        Map<String, Object> videoConstraints = new HashMap<>();
        Map<String, Object> mandatoryConstraints = new HashMap<>();
        mandatoryConstraints.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatoryConstraints.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        mandatoryConstraints.put("fps", selbemex.prefs.getFpsPresentationCapture());
        // "videoFile" together with filePath makes the file the source instead of screen capture.
        mandatoryConstraints.put("mediaSource", "videoFile");
        mandatoryConstraints.put("filePath",filePath);
        videoConstraints.put("mandatory", mandatoryConstraints);
        // Removing the boolean entry first gives the same map as overwriting it.
        mediaConstraints.remove("video");
        mediaConstraints.put("video", videoConstraints);

        RTCManager.getInstance().getUserMedia(mediaConstraints, c -> {
            localStream = c[0].toString();
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);
            // Runs while ACTIVE, so this offer only becomes the local description.
            pcCreateOffer();
        }, c -> {
            // A failure only reports the error text to the listener; the peer connection is not
            // closed, unlike in screen sharing.
            selbemex.listener.onPresentationShareState(false, c[0].toString());
        });
    }

    private void pcCreateOffer() {
        HashMap<String, Object> mediaConstraints = new HashMap<>();
        mediaConstraints.put("OfferToReceiveAudio", this.recvAudio ? "true" : "false");
        mediaConstraints.put("OfferToReceiveVideo", this.recvVideo ? "true" : "false");

        // There is no instanceof check here, so c[0] must be a HashMap holding "sdp".
        RTCManager.getInstance().peerConnectionCreateOffer(pcID, mediaConstraints, c -> pcOfferCreated((String) ((HashMap) c[0]).get("sdp")));
    }

    private void pcOfferCreated(final String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);
        // The same SSRC rewrite used for screen sharing is applied to the file video.
        String originSDP = SDPTransform.modifySdpScreenSendSsrcLines(sdp);
        String mutateOfferSDP = mutateOfferSDP(originSDP);
        Log.i(TAG, "mutateOfferSDP:" + mutateOfferSDP);
        HashMap<String, Object> paramsOffer = new HashMap<>();
        paramsOffer.put("type", "offer");
        paramsOffer.put("sdp", mutateOfferSDP);
        RTCManager.getInstance().peerConnectionSetLocalDescription(paramsOffer, pcID, c -> Log.i(TAG, "set Local Description " + c[0]));
        // Only an offer made after gathering reported COMPLETE is posted.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = mutateOfferSDP;

            JSONObject para = new JSONObject();
            try {
                para.put("call_type", "WEBRTC");
                // The slides line goes only into the posted copy; localSdp and the local
                // description lack it.
                para.put("sdp", mutateOfferSDP + "a=content:slides\r\n");
                para.put("present", "send");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            selbemex.sendCallRequest("calls", "POST", null, para.toString(), c -> processAnswer((int) c[0], c[1].toString()));
        }
    }


    private void processAnswer(int code, String response) {
        // Any status but 200 reports the body as the failure reason.
        if (code != 200) {
            Log.i(TAG, "video presentation calls failed,code:"+code+" response:"+response);
            selbemex.listener.onPresentationShareState(false, response);
            return;
        }
        try {
            Log.i(TAG, "processAnswer:"+response);

            JSONObject json = new JSONObject(response);
            String connected_call = json.optString("result");
            JSONObject _json = new JSONObject(connected_call);
            // A missing call_uuid gives "", which then becomes part of the disconnect and ack
            // paths.
            callUUID = _json.optString("call_uuid");
            // A disconnect made before this answer had no call to end, so the call is ended here.
            if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, c -> {
                });
                return;
            }
            String sdp = _json.optString("sdp");

            // On that platform the answer SDP is used unchanged; otherwise payload order is
            // rearranged.
            if (RTCManager.isIsShitongPlatform()) {
                remoteSdp = sdp;
            }else {
                remoteSdp = mutateAnswerSDP(sdp);
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("type", "answer");
            params.put("sdp", remoteSdp);
            RTCManager.getInstance().
                    peerConnectionSetRemoteDescription(params, pcID, c -> {
                        Log.i(TAG, "set remote Description " + c[0]);
                        // The ack is sent only when the remote description was applied.
                        if ((Boolean) c[0]) {
                            selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, p -> {
                                if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                                    return;
                                }
                                // Only the presentation callback fires here; screen-share state is
                                // not reported for file video.
                                state = SELBEMEX.State.CONNECTED;
                                selbemex.listener.onPresentationShareState(true, "success");
                                // Bandwidth and max fps limits come from presentation preferences
                                // once CONNECTED.
                                RTCManager.getInstance().setRtpSenderParameters(pcID, 10000,selbemex.prefs.getBandwidthPresentation(), selbemex.prefs.getFpsPresentationMax());
                            });

                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same codec list and order as mutateAnswerSDP.
     */
    private String mutateOfferSDP(String sdp) {
        List<String> mutateCodes = new ArrayList<>();
        mutateCodes.add("H264_BASE");
        mutateCodes.add("VP8");
        mutateCodes.add("VP9");
        mutateCodes.add("H264_PROFILE");
        return SDPTransform.uniformOfferSDPCodecsPayload(sdp, mutateCodes);
    }


    private String mutateAnswerSDP(String sdp) {
        List<String> mutateCodes = new ArrayList<>();
        mutateCodes.add("H264_BASE");
        mutateCodes.add("VP8");
        mutateCodes.add("VP9");
        mutateCodes.add("H264_PROFILE");
        return SDPTransform.rearrangeAnswerPayloadOrder(sdp, mutateCodes);
    }

}
