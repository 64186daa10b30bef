/*
 * Receives the far end's presentation video over its own WebRTC peer connection through the
 * server's calls API. makeCall sets receive-video only and runs connect, which opens a
 * software-decoding or generic peer connection and makes an offer at once, with no local media.
 * That offer is only set locally while state is ACTIVE; when pcListener sees ICE gathering reach
 * COMPLETE it sets CONNECTING, and the next offer is posted with present set to receive.
 * processAnswer applies the answer and acks it, and the remote stream reaches the caller through
 * onAddStream and the SELBEMEXCallListener.
 */
package com.selbemex;

import android.text.TextUtils;
import android.util.Log;

import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.listeners.SELBEMEXCallListener;
import com.selbemex.webrtc.RTCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class VCPresentationReceive {
    private static final String TAG = SELBEMEX.TAG;


    /**
     * ID 2 keeps this connection apart from the sending classes, which use 1.
     */
    private int pcID = 2;

    private boolean recvAudio = false;
    private boolean recvVideo = false;

    private SELBEMEX selbemex;

    private SELBEMEX.State state;


    String callUUID = null;
    String remoteSdp = "";
    String localSdp = "";

    /**
     * Used only in onAddStream to pass on the remote stream ID.
     */
    private SELBEMEXCallListener listener;

    public void makeCall(SELBEMEX selbemex) {
        state = SELBEMEX.State.ACTIVE;
        this.selbemex = selbemex;
        // Reset on every makeCall: the offer asks for video only, never audio.
        recvAudio = false;
        recvVideo = true;
        connect();
    }

    /**
     * Receive call
     */
    void connect() {
        Map<String, Object> config = new HashMap<>();
        if (selbemex.stuns != null) {
            config.put("iceServers", selbemex.stuns);
        }

        // The software decoder is chosen only when SELBEMEX sets this flag; otherwise the generic
        // init is used.
        if (selbemex.useSoftwareDecoderReceivePresentation) {
            RTCManager.getInstance().peerConnectionInitSoftware(config, pcID, pcListener);
        } else {
            RTCManager.getInstance().peerConnectionInit(config, pcID, pcListener);
        }

        // No media is added, so the offer comes straight after init; state is ACTIVE, so it is
        // only set locally.
        pcCreateOffer();
    }

    /**
     * Disconnect call
     */
    void disconnect() {
        // The server request goes out only on the first call and only with a token and a known
        // call UUID; the peer connection is closed every time, and no local stream exists to
        // release.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;

            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                String url = "calls/" + callUUID + "/disconnect";
                selbemex.sendCallRequest(url, "POST", null, null, args -> {
                });
            }
        }

        RTCManager.getInstance().peerConnectionClose(pcID);
    }


    private void pcCreateOffer() {
        HashMap<String, String> offerConstraint = new HashMap<>();

        offerConstraint.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        offerConstraint.put("OfferToReceiveVideo", recvVideo ? "true" : "false");

        RTCManager.getInstance().peerConnectionCreateOffer(pcID, offerConstraint, args -> {
            // A result that is not a HashMap is dropped, leaving no offer set or posted.
            if (args[0] instanceof HashMap) {
                HashMap dict = (HashMap) args[0];
                String offer = (String) dict.get("sdp");
                pcOfferCreated(offer);
            }
        });
    }

    private void pcOfferCreated(String offer) {

        // Unlike the senders, the SSRC lines are left as they are; only the codec payloads are
        // made uniform.
        String mutated = mutateOfferSDP(offer);
        Log.i(TAG, "mutateOfferSDP:" + mutated);


        Map<String, Object> localDescription = new HashMap<>();
        localDescription.put("type", "offer");
        localDescription.put("sdp", mutated);

        RTCManager.getInstance().peerConnectionSetLocalDescription(localDescription, pcID, args -> Log.i(TAG, "set Local Description " + args[0]));


        // Posting happens only in CONNECTING, that is after ICE gathering completes.
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            localSdp = mutated;
            JSONObject callObj = new JSONObject();
            try {
                callObj.put("call_type", "WEBRTC");
                // The slides line goes on the posted copy only; "receive" asks the server for the
                // far end's presentation.
                callObj.put("sdp", mutated + "a=content:slides\r\n");
                callObj.put("present", "receive");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selbemex.sendCallRequest("calls", "POST", null, callObj.toString(), args -> processAnswer((int) args[0], args[1].toString()));
        }
    }

    private void processAnswer(int code, String data) {

        // A failed request is only logged: no listener is told, and state stays CONNECTING.
        if (code != 200) {//failed
            Log.i(TAG, "receive presentation calls failed,code:" + code + " response:" + data);
            return;
        }

        try {
            Log.i(TAG, "processAnswer:" + data);
            JSONObject answer = new JSONObject(data);
            // result is a JSON string and is parsed a second time; a missing or malformed one
            // throws and is caught below.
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


            // The answer is used as sent on the Shitong platform and reordered with the offer's
            // codec list elsewhere.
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
                    // CONNECTED waits for the ack reply, and is skipped if disconnect came first.
                    // No share-state callback is made for receiving.
                    selbemex.sendCallRequest(url, "POST", null, null, args1 -> {
                        if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                            return;
                        }
                        state = SELBEMEX.State.CONNECTED;
                        // Sender limits use the presentation bandwidth and maximum fps from prefs,
                        // as the sending classes do.
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 10000L, selbemex.prefs.getBandwidthPresentation(), selbemex.prefs.getFpsPresentationMax());
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * This list and the one in mutateAnswerSDP must stay in the same order.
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


    public void setSELBEMEXCallListener(SELBEMEXCallListener listener) {
        this.listener = listener;
    }

    /**
     * ICE gathering COMPLETE sets CONNECTING and builds the offer that is posted.
     */
    PCListener pcListener = new PCListenerImpl() {

        @Override
        public void onICEGatheringState(String state) {
            Log.i(TAG, "gathering state:" + state);
            if (state.equals("COMPLETE")) {
                VCPresentationReceive.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

        // The remote stream is delivered only here. setSELBEMEXCallListener must be called before a
        // stream arrives, or the null listener throws.
        @Override
        public void onAddStream(String s, String stream) {
            listener.onRemoteStream(stream);
        }
    };
}
