/*
 * Runs a one-way WebRTC screen-sharing presentation. makeCall marks the session ACTIVE, opens peer
 * connection pcID and asks for screen capture; once the stream is attached, a first offer is made
 * and only applied locally. When the listener reports ICE gathering COMPLETE, the state becomes
 * CONNECTING and a fresh offer is created, and only offers made in CONNECTING are posted to the
 * "calls" endpoint. The server's answer supplies callUUID and the remote SDP, and once that SDP is
 * applied the call is acked and the state becomes CONNECTED. The shared state field lets
 * disconnect, which may run at any point, stop later callbacks from reporting success.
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

class VCPresentationScreen {
    private static final String TAG = SELBEMEX.TAG;
    /**
     * Peer connection id passed to every RTCManager call here; VCPresentationVideo uses the same
     * value 1.
     */
    private int pcID = 1;

    private SELBEMEX selbemex;
    private SELBEMEX.State state;
    private String localStream;
    /**
     * The four media flags are never reassigned here, so capture has no audio and offers ask to
     * receive neither audio nor video.
     */
    private boolean audioSource = false;
    private boolean videoSource = false;
    private boolean recvAudio = false;
    private boolean recvVideo = false;
    /**
     * Set from the server's answer; until then it is null and disconnect cannot end the server
     * call itself.
     */
    String callUUID = null;


    String remoteSdp = "";
    String localSdp = "";

    PCListener pcListener = new PCListenerImpl() {
        @Override
        public void onICEGatheringState(String state){
            Log.i(TAG, "gathering state:" + state);
            // Other gathering states are only logged. CONNECTING must be set before re-offering,
            // because pcOfferCreated posts an offer only in that state.
            if(state.equals("COMPLETE")){
                VCPresentationScreen.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

    };

    public void makeCall(SELBEMEX selbemex) {
        // ACTIVE must be set before connect, so the offer made after capture is applied locally
        // but not posted.
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        connect();
    }


    void connect() {
        Map<String, Object> config = new HashMap<>();
        // With null stuns the config map stays empty rather than carrying an iceServers entry.
        if (selbemex.stuns != null) {
            config.put("iceServers", selbemex.stuns);
        }
        // A preference picks the software-encoder init variant; both variants register pcListener
        // under pcID.
        if (selbemex.useSoftwareEncoderSendPresentation) {
            RTCManager.getInstance().peerConnectionInitSoftware(config, pcID, pcListener);
        } else {
            RTCManager.getInstance().peerConnectionInit(config, pcID, pcListener);
        }
        // Capture is requested only after init, so the stream is added to a peer connection that
        // already exists.
        getMedia();
    }


    void disconnect() {
        // The state change and server request happen once, but stream release and close run on
        // every call, even while localStream is still null.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;
            // An empty callUUID means the answer has not arrived yet; processAnswer then sees
            // DISCONNECTED and sends the disconnect itself.
            if (selbemex.token != null && !TextUtils.isEmpty(callUUID))
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, c -> {
                });
        }
        RTCManager.getInstance().mediaStreamRelease(localStream);
        RTCManager.getInstance().peerConnectionClose(pcID);
    }


    private void getMedia() {
        Map<String, Object> mediaConstraints = new HashMap<>();
        // The boolean video entry put here is replaced below by the constraint map.
        mediaConstraints.put("audio", this.audioSource);
        mediaConstraints.put("video", this.videoSource);
        //设置视频分辨率
        Map<String, Object> videoConstraints = new HashMap<>();
        Map<String, Object> mandatoryConstraints = new HashMap<>();
        mandatoryConstraints.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatoryConstraints.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        mandatoryConstraints.put("fps", selbemex.prefs.getFpsPresentationCapture());
        // "screen" picks screen capture as the source; width, height and fps come from the
        // presentation preferences.
        mandatoryConstraints.put("mediaSource", "screen");
        videoConstraints.put("mandatory", mandatoryConstraints);
        mediaConstraints.put("video", videoConstraints);

        RTCManager.getInstance().getUserMedia(mediaConstraints, c -> {
            // The first callback value is the stream id, kept so disconnect can release it.
            localStream = c[0].toString();
            RTCManager.getInstance().peerConnectionAddStream(localStream, pcID);
            // This offer runs while the state is still ACTIVE, so it becomes the local description
            // only.
            pcCreateOffer();
        }, c -> {
            // Any failure reports that sharing stopped and closes the peer connection. One that
            // is not the user's "canceled" also reports the presentation as failed.
            if ("canceled".equals(c[0].toString())) {
                selbemex.listener.onScreenShareState(false);
                RTCManager.getInstance().peerConnectionClose(pcID);
            } else {
                selbemex.listener.onScreenShareState(false);
                selbemex.listener.onPresentationShareState(false, c[0].toString());
                RTCManager.getInstance().peerConnectionClose(pcID);
            }
        });
    }

    private void pcCreateOffer() {
        HashMap<String, Object> mediaConstraints = new HashMap<>();
        mediaConstraints.put("OfferToReceiveAudio", this.recvAudio ? "true" : "false");
        mediaConstraints.put("OfferToReceiveVideo", this.recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, mediaConstraints, c -> {
            // Any other result type is ignored, and no offer is applied for that attempt.
            if (c[0] instanceof HashMap) {
                pcOfferCreated((String) ((HashMap) c[0]).get("sdp"));
            }
        });

    }


    private void pcOfferCreated(final String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);
        // SSRC lines are rewritten first, then payloads for the four listed codecs are unified.
        String originSDP = SDPTransform.modifySdpScreenSendSsrcLines(sdp);
        String mutateOfferSDP = mutateOfferSDP(originSDP);
        Log.i(TAG, "mutateOfferSDP:" + mutateOfferSDP);
        HashMap<String, Object> paramsOffer = new HashMap<>();
        paramsOffer.put("type", "offer");
        paramsOffer.put("sdp", mutateOfferSDP);
        // The local description is set for every offer, whatever the state; its result is only
        // logged.
        RTCManager.getInstance().peerConnectionSetLocalDescription(paramsOffer, pcID, c -> Log.i(TAG, "set Local Description " + c[0]));
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            // localSdp keeps the offer without the slides line appended below.
            localSdp = mutateOfferSDP;

            JSONObject para = new JSONObject();
            try {
                para.put("call_type", "WEBRTC");
                // The "a=content:slides" line ending in CRLF is added only to the posted copy, not
                // to the local description.
                para.put("sdp", mutateOfferSDP + "a=content:slides\r\n");
                para.put("present", "send");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The callback passes the status code as c[0] and the response body as c[1].
            selbemex.sendCallRequest("calls", "POST", null, para.toString(), c -> processAnswer((int) c[0], c[1].toString()));
        }
    }


    private void processAnswer(int code, String response) {
        // Any code but 200 stops here, and the body becomes the failure reason.
        if (code != 200) {
            Log.i(TAG, "screen presentation calls failed,code:"+code+" response:"+response);
            selbemex.listener.onPresentationShareState(false, response);
            return;
        }
        try {
            Log.i(TAG, "processAnswer:"+response);

            JSONObject json = new JSONObject(response);
            // optString renders "result" as text whether it holds an object or a JSON string, and
            // that text is parsed again. A missing call_uuid gives "", so call_uuid "abc" leads to
            // an ack sent to "calls/abc/ack".
            String connected_call = json.optString("result");
            JSONObject _json = new JSONObject(connected_call);
            callUUID = _json.optString("call_uuid");
            // A disconnect made before this answer had no call to end, so the call is ended here.
            if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, c -> {
                });
                return;
            }
            String sdp = _json.optString("sdp");

            // On that platform the answer SDP is applied as received; elsewhere its payload order
            // is rearranged for the listed codecs.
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
                        // A false result stops here after the log, with no ack.
                        if ((Boolean) c[0]) {
                            // The ack is sent only after the remote description was applied
                            // successfully. CONNECTED and the success callbacks follow the ack
                            // callback whatever its result, unless disconnect came first.
                            selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, p -> {
                                if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                                    return;
                                }
                                state = SELBEMEX.State.CONNECTED;
                                selbemex.listener.onScreenShareState(true);
                                selbemex.listener.onPresentationShareState(true, "success");
                                // Sender limits use the presentation bandwidth and max fps, and
                                // are applied only after reaching CONNECTED.
                                RTCManager.getInstance().setRtpSenderParameters(pcID, 10000,selbemex.prefs.getBandwidthPresentation(), selbemex.prefs.getFpsPresentationMax());
                            });
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * mutateAnswerSDP uses the same four codec names in the same order.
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
