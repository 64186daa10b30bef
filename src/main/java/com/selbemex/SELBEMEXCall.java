/*
 * Runs one WebRTC call on peer connection pcID through RTCManager and the selbemex signalling
 * requests. makeCall sets the send and receive flags from the call type, connect starts the peer
 * connection, and local media from getMedia is added before an offer is made. Each offer becomes
 * the local description, but it is posted to the server only after ICE gathering completes and
 * state is CONNECTING. processAnswer then applies the returned SDP, sends the ack and reports
 * onConnected. The track and stream keys saved from getUserMedia drive the camera, background and
 * enable toggles, and disconnect clears them.
 */
package com.selbemex;

import android.graphics.Bitmap;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the owning SELBEMEX's handler, prefs, token and error listener. setSELBEMEXCallListener
 * must be called before any stream or connection callback fires, because those callbacks use
 * listener without a null check.
 */
class SELBEMEXCall {
    private final static String TAG = SELBEMEX.TAG;

    /**
     * Stays 0 in this class, so every RTCManager peer-connection call here addresses the same
     * connection.
     */
    private int pcID = 0;
    private SELBEMEXCallListener listener;
    private SELBEMEX selbemex;
    /**
     * Moves IDLE to ACTIVE in makeCall, to CONNECTING when ICE gathering completes, and to
     * CONNECTED after the remote description is set. disconnect sets DISCONNECTED or RECONNECTING.
     */
    private SELBEMEX.State state = SELBEMEX.State.IDLE;
    private String localStream = null;//摄像头视频流
    private String localStream2 = null;//虚拟背景视频流
    private String bigStream = null;//多路视频流，大流
    private String smallStream = null;//多路视频流，小流
    private String audioStream = null;//远端音频流
    private boolean audioSource = true;//本端音频
    private boolean videoSource = true;//本端视频
    private boolean recvAudio = true;//是否接收音频
    private boolean recvVideo = true;//是否接收视频
    private boolean imageCamera = false;
    /**
     * Maps a track kind ("audio" or "video") to a track id, filled from the second getUserMedia
     * result. It is null before media arrives and after disconnect, and then every toggle method
     * does nothing.
     */
    private Map<String, String> tracks;
    /**
     * Taken from the server answer or from selbemex.callUUID. While it is empty, the layout
     * requests and the disconnect request are skipped.
     */
    String callUUID = null;
    String remoteSdp = "";
    String localSdp = "";
    /**
     * Holds the last ICE connection state string reported by onIceConnectionChange.
     */
    String iceConnectionState = "";

    SELBEMEXCall(SELBEMEX selbemex) {
        this.selbemex = selbemex;
    }

    //根据通话类型请求音视频权限并初始化peerconnection
    void makeCall(SELBEMEX.CallType callType) {
        // State becomes ACTIVE before any flag is chosen. A call type that matches no branch
        // leaves the four flags as they were.
        state = SELBEMEX.State.ACTIVE;
        if (callType.equals(SELBEMEX.CallType.video)) {
            audioSource = true;
            videoSource = true;
            recvAudio = true;
            recvVideo = true;
        } else if (callType.equals(SELBEMEX.CallType.audio)) {
            audioSource = true;
            videoSource = false;
            recvAudio = true;
            recvVideo = false;
        } else if (callType.equals(SELBEMEX.CallType.recvOnly)) {
            audioSource = false;
            videoSource = false;
            recvAudio = true;
            recvVideo = true;
        } else if (callType.equals(SELBEMEX.CallType.recvOnlyVideo)) {
            audioSource = false;
            videoSource = false;
            recvAudio = false;
            recvVideo = true;
        } else if (callType.equals(SELBEMEX.CallType.recvAndSendAudio)) {
            audioSource = true;
            videoSource = false;
            recvAudio = true;
            recvVideo = true;
            // imageCamera is only ever set to true in makeCall, and only disconnect resets it to
            // false. It makes getMedia ask for the "imageCamera" media source.
            imageCamera = true;
        } else if (callType.equals(SELBEMEX.CallType.recvAndSendVideo)) {
            audioSource = false;
            videoSource = true;
            recvAudio = true;
            recvVideo = true;
        } else if (callType.equals(SELBEMEX.CallType.recvAndSendAudioBitmap)) {
            audioSource = true;
            videoSource = true;
            recvAudio = true;
            recvVideo = true;
            imageCamera = true;
        } else if (callType.equals(SELBEMEX.CallType.recvAndSendBitmap)) {
            audioSource = false;
            videoSource = true;
            recvAudio = true;
            recvVideo = true;
            imageCamera = true;
        }
        // connect uses the same call type to choose how local media and the first offer are
        // started.
        connect(callType);
    }

    //切换第二路视频流的采集源
    void switchCapture(boolean switchCapture) {
        if (localStream2 != null) {
            // Nothing happens until getUserMedia has returned a fifth result, which is the virtual
            // background stream.
            RTCManager.getInstance().mediaStreamTrackSwitchCapture(localStream2, switchCapture);
        }
    }

    //虚拟背景状态改变
    void setVirtualBackGroundEnable(boolean enable) {
        if (tracks != null) {
            // Map keys are unique, so at most one "video" track is passed to RTCManager. The same
            // applies to the other toggle loops in this class.
            for (String key : tracks.keySet()) {
                if ("video".equals(key)) {
                    RTCManager.getInstance().setVirtualBackGroundEnable(tracks.get(key), enable);
                }
            }
        }
    }

    //重新加载虚拟背景
    void reloadVirtualBackGround() {
        if (tracks != null) {
            for (String key : tracks.keySet()) {
                if ("video".equals(key)) {
                    RTCManager.getInstance().reloadVirtualBackGround(tracks.get(key));
                }
            }
        }
    }

    //切换摄像头
    void switchCamera() {
        if (tracks != null) {
            for (String key : tracks.keySet()) {
                if ("video".equals(key)) {
                    RTCManager.getInstance().mediaStreamTrackSwitchCamera(tracks.get(key));
                }
            }
        }
    }


    //手动切换摄像头，切换到指定摄像头
    void switchCamera(String deviceId) {
        if (tracks != null) {
            for (String key : tracks.keySet()) {
                if ("video".equals(key)) {
                    RTCManager.getInstance().mediaStreamTrackSwitchCamera(tracks.get(key), deviceId);
                }
            }
        }
    }


    //切换图片
    void updateVideoImage(Bitmap bitmap) {
        if (tracks != null) {
            for (String key : tracks.keySet()) {
                if ("video".equals(key)) {
                    RTCManager.getInstance().mediaStreamTrackUpdateImage(tracks.get(key), bitmap, false);
                }
            }
        }
    }


    //打开/关闭摄像机视频
    void setVideoEnable(boolean... params) {
        if (tracks != null) {
            for (String key : tracks.keySet()) {
                if ("video".equals(key)) {
                    // At least one argument is required, because params[0] is the enable flag. The
                    // optional second argument is passed as flush: setVideoEnable(false) gives
                    // flush false, and setVideoEnable(true, true) gives flush true.
                    boolean flush = params.length > 1 && params[1];
                    RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), params[0], flush);
                }
            }
        }
    }

    //打开/关闭本端音频
    void setAudioEnable(boolean enable) {
        if (tracks != null) {
            for (String key : tracks.keySet()) {
                if ("audio".equals(key)) {
                    RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), enable, false);
                }
            }
        }
    }

    //打开/关闭远端音频
    void setRemoteAudioEnable(boolean enable) {
        // audioStream is the first remote stream key seen in onAddStream.
        if (audioStream != null) {
            RTCManager.getInstance().remoteMediaStreamTrackSetEnabled(audioStream, enable);
        }
    }

    //混屏协议
    void overrideClayout(boolean ec, String layout, List<String> uuids, boolean vad_backfill, boolean focus) {
        // Without a call UUID there is no path to post to, so the method returns silently.
        if (TextUtils.isEmpty(callUUID)) {
            return;
        }
        String path = "calls/" + callUUID + "/override_clayout";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ec", ec);
            // With ec false, only {"ec":false} is sent, and layout, uuids, vad_backfill and focus
            // are ignored. With ec true, uuids must be non-null.
            if (ec) {
                jsonObject.put("layout", layout);
                jsonObject.put("vad_backfill", vad_backfill);
                jsonObject.put("focus", focus);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < uuids.size(); i++) {
                    jsonArray.put(uuids.get(i));
                }
                jsonObject.put("uuids", jsonArray);
            }
        } catch (JSONException e) {
            // If a put fails, the partly built object is still posted.
            e.printStackTrace();
        }
        // The server response is ignored.
        selbemex.sendCallRequest(path, "POST", null, jsonObject.toString(), data -> {
        });
    }

    //  修改布局样式接口
    void updateClayout(String clayout) {
        if (TextUtils.isEmpty(callUUID)) {
            return;
        }
        String path = "calls/" + callUUID + "/clayout";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("clayout", clayout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The new layout string goes into the "clayout" field; any response is ignored.
        selbemex.sendCallRequest(path, "POST", null, jsonObject.toString(), data -> {
        });
    }

    //创建peerconnection并请求音视频权限
    private void connect(SELBEMEX.CallType callType) {
        // Reuses the call UUID saved by processAnswer, so a later connect on the same SELBEMEX refers
        // to the same call.
        if (selbemex.callUUID != null) {
            callUUID = selbemex.callUUID;
        }
        Map<String, Object> options = new HashMap<>();
        // ICE servers are passed only when selbemex has some configured.
        if (selbemex.stuns != null) {
            options.put("iceServers", selbemex.stuns);
        }
        // The peer connection must exist before any stream is added or any offer is created.
        RTCManager.getInstance().peerConnectionInit(options, pcID, pcListener);
        // Receive-only types have no local media, so an offer is created at once.
        if (callType.equals(SELBEMEX.CallType.recvOnly) || callType.equals(SELBEMEX.CallType.recvOnlyVideo)) {
            pcCreateOffer();
        } else if (callType.equals(SELBEMEX.CallType.video)) {
            // For video calls, localStream must be filled by a getMedia call. tryAddStream retries
            // on the handler until that happens.
            selbemex.mHandler.post(tryAddStream);
        } else {
            // For the other sending types, media is requested here, and pcOffer=true makes
            // getMedia call addStream when it succeeds.
            getMedia(true);
        }
    }

    //关闭peerConnection
    void disconnect(boolean reconnect) {
        // The state check makes a repeated disconnect do nothing. The peer connection is closed
        // and the disconnect request is sent at most once per call.
        if (!reconnect) {
            if (!SELBEMEX.State.DISCONNECTED.equals(state)) {
                state = SELBEMEX.State.DISCONNECTED;
                // The server disconnect request needs both a token and a known call UUID. The
                // local close happens either way.
                if (selbemex.token != null) {
                    if (!TextUtils.isEmpty(callUUID)) {
                        selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, data -> {
                        });
                    }
                }
                RTCManager.getInstance().peerConnectionClose(pcID);
                localStream = null;
                bigStream = null;
                smallStream = null;
                localStream2 = null;
                tracks = null;
                localSdp = "";
                remoteSdp = "";
                imageCamera = false;
            }
        }
        // A reconnect only changes state and keeps the peer connection, streams and call UUID.
        // offerCreated uses selbemex.state to choose the update path.
        if (reconnect) {
            state = SELBEMEX.State.RECONNECTING;
        }
    }

    //设置PCListener 回调
    PCListener pcListener = new PCListenerImpl() {
        @Override
        public void onICEGatheringState(String state) {
            Log.d(TAG, "onICEGatheringState: " + state);
            // Offers made before gathering completes are only set locally. COMPLETE switches state
            // to CONNECTING, so the next offer, which carries the gathered candidates, is the one
            // posted to the server.
            if (state.equals("COMPLETE")) {
                SELBEMEXCall.this.state = SELBEMEX.State.CONNECTING;
                pcCreateOffer();
            }
        }

        @Override
        public void onIceConnectionChange(String state) {
            Log.d(TAG, "onIceConnectionChange: " + state);
            // FAILED is reported to the app only when the call was already connected. Failures
            // during setup are only stored.
            if (state.equals("FAILED") && SELBEMEXCall.this.state.equals(SELBEMEX.State.CONNECTED)) {
                selbemex.listener.onMediaDisconnect();
            }
            iceConnectionState = state;
        }

        @Override
        public void onAddStream(String streamId, String streamKey) {
            // In simulcast mode the listener gets both ids for each stream. Otherwise it gets only
            // the key as the single remote stream.
            if (selbemex.prefs.isSimulcast()) {
                listener.onAddStream(streamId, streamKey);
                //多路视频
            } else {
                listener.onRemoteStream(streamKey);
            }
            // Only the first remote stream key is kept. setRemoteAudioEnable toggles that one.
            if (audioStream == null) {
                audioStream = streamKey;
            }
        }

        @Override
        public void onRemoveStream(String streamId, String streamKey) {
            // Removals are reported only in simulcast mode.
            if (selbemex.prefs.isSimulcast()) {
                //多路视频
                listener.onRemoveStream(streamId, streamKey);
            }
        }
    };

    //获取本地音视频流
    void getMedia(boolean pcOffer) {
        Map<String, Object> params = new HashMap<>();
        params.put("audio", audioSource);
        params.put("video", videoSource);
        String[] camera = RTCManager.getInstance().getCameraDevices();
        // A missing camera is reported as an error, but the code goes on, so audio can still be
        // captured.
        if (camera == null || camera.length == 0) {
            selbemex.listener.onError(ErrorCode.noCameraFound, "no camera device found.");
            Log.e(TAG, "Not found video camera.");
        }
        String cameras = "";
        // Builds a log string such as "0;1;" for two devices.
        if (camera != null) {
            for (String deviceId : camera) {
                cameras = cameras + deviceId + ";";
            }
        }
        Log.i(TAG, "cameras:" + cameras);
        RTCManager.getInstance().mediaStreamTrackGetSources(data -> {
            boolean have = false;
            // break leaves only the inner loop. have becomes true if any source list holds a front
            // video source.
            for (int i = 0; i < data.length; i++) {
                List<Object> arrayList = (List<Object>) data[i];
                for (int j = 0; j < arrayList.size(); j++) {
                    Map<String, String> map = (Map<String, String>) arrayList.get(j);
                    if (map.get("kind").equals("video") && map.get("facing").equals("front")) {
                        have = true;
                        break;
                    }
                }
            }
            if (!have) {
                Log.e(TAG, "Not found front camera.");
            }
            // When video is wanted, the boolean is replaced with a constraint map. When it is not,
            // "video" stays false.
            if ((boolean) params.get("video")) {
                Map<String, Object> mandatory = new HashMap<>();
                Map<String, Object> video = new HashMap<>();
                mandatory.put("width", selbemex.prefs.getVideoWidthCapture());
                mandatory.put("height", selbemex.prefs.getVideoHeightCapture());
                mandatory.put("fps", selbemex.prefs.getFpsCapture());
                if (imageCamera) {
                    mandatory.put("mediaSource", "imageCamera");
                } else {
                    mandatory.put("mediaSource", "camera");
                }
                mandatory.put("filePath", selbemex.prefs.getImageFilePath());
                video.put("mandatory", mandatory);
                // "user" is chosen only when a front camera was found and
                // selbemex.frontCameraEnable is true. Otherwise "environment" is used.
                video.put("facingMode", have && selbemex.frontCameraEnable ? "user" : "environment");
                params.put("video", video);
            }
            RTCManager.getInstance().getUserMedia(params, data1 -> {
                // Result layout is [0] camera stream, [1] track map, [2] and [3] big and small
                // streams when there are more than two items, and [4] background stream when there
                // are exactly five.
                localStream = data1[0].toString();
                tracks = (Map<String, String>) data1[1];
                if (data1.length > 2) {
                    bigStream = data1[2].toString();
                    smallStream = data1[3].toString();
                }
                if (data1.length == 5) {
                    localStream2 = data1[4].toString();
                }
                listener.onCameraStream(localStream);

                // With pcOffer false, the streams are only stored and reported, and a pending
                // tryAddStream picks them up.
                if (pcOffer) {
                    addStream();
                }
            }, error -> {
                Log.i(TAG, "getUserMedia error" + error.toString());
                // Failure to capture is reported as a failed conference join.
                selbemex.listener.onError(ErrorCode.joinConferenceFailed, "getUserMedia error " + Arrays.toString(error));
            });
        });
    }

    //等待本地流就绪后再添加，未就绪时每秒重试
    private Runnable tryAddStream = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms with no retry limit until localStream is set.
            if (localStream != null) {
                addStream();
            } else {
                selbemex.mHandler.postDelayed(tryAddStream, 1000);
            }
        }
    };

    //添加视频流,创建offer
    private void addStream() {
        if (localStream != null) {
            listener.onLocalStream(localStream, "camera");
        }
        if (bigStream != null) {
            listener.onLocalStream(bigStream, "cameraBig");
        }
        // The background stream takes the "cameraSmall" label in the report, but smallStream is
        // still what gets added to the connection below.
        if (localStream2 != null) {
            listener.onLocalStream(localStream2, "cameraSmall");
        } else {
            if (smallStream != null) {
                listener.onLocalStream(smallStream, "cameraSmall");
            }
        }
        // bigStream stays null when getUserMedia returned only two items (audio only): the camera
        // stream is sent then. smallStream is added only when non-empty.
        RTCManager.getInstance().peerConnectionAddStream(bigStream != null ? bigStream : localStream, pcID);
        if (!TextUtils.isEmpty(smallStream)) {
            RTCManager.getInstance().peerConnectionAddStream(smallStream, pcID);
        }
        // The offer is made right after the streams are added, so it describes them.
        pcCreateOffer();
    }

    //创建 pcOffer
    private void pcCreateOffer() {
        HashMap<String, Object> options = new HashMap<>();
        // RTCManager takes these constraints as the strings "true" and "false", not as booleans.
        options.put("OfferToReceiveAudio", recvAudio ? "true" : "false");
        options.put("OfferToReceiveVideo", recvVideo ? "true" : "false");
        RTCManager.getInstance().peerConnectionCreateOffer(pcID, options, data -> {
            // A result that is not a map is ignored, and no offer is processed.
            if (data[0] instanceof Map) {
                HashMap<String, String> map = (HashMap<String, String>) data[0];
                pcOfferCreated(map.get("sdp"));
            }
        });
    }

    //设置 offer ,发送offer到服务器
    private void pcOfferCreated(String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);
        // The four SDP edits run in this order: ssrc lines, codec priority, bandwidth, then audio
        // RTX. localSdp keeps the result.
        sdp = SDPTransform.modifySdpVideoSsrcLines(sdp);
        sdp = mutateOfferSDP(sdp);
        sdp = SDPTransform.changeDownTotalBandwidth(sdp, selbemex.bandwidthOut);
        sdp = SDPTransform.insertAudioRTX(sdp);
        localSdp = sdp;
        Log.i(TAG, "mutateOfferSDP:" + sdp);
        Map<String, Object> options = new HashMap<>();
        options.put("type", "offer");
        options.put("sdp", sdp);
        // The local description is set on every offer, whether or not it is sent.
        RTCManager.getInstance().peerConnectionSetLocalDescription(options, pcID, data -> {
            Log.i(TAG, "set Local Description " + data[0]);
        });
        if (state.equals(SELBEMEX.State.CONNECTING)) {
            // The audio ssrc group is added only to the copy sent to the server, not to the local
            // description.
            sdp = SDPTransform.insertOfferAudioSsreGroup(sdp);
            Log.i(TAG, "sendOfferSDP:" + sdp);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("call_type", "WEBRTC");
                jsonObject.put("sdp", sdp);
                // The simulcast preference adds "multistream" and the clayout, and the multistream
                // preference adds "simulcast".
                if (selbemex.prefs.isSimulcast()) {
                    jsonObject.put("multistream", true);
                    jsonObject.put("clayout", selbemex.clayout);
                }
                if (selbemex.prefs.isMultistream()) {
                    jsonObject.put("simulcast", true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String path = "calls";
            // During a reconnect on that platform, the offer updates the existing call instead of
            // creating a new one.
            if (selbemex.state.equals(SELBEMEX.State.RECONNECTING) && RTCManager.isIsShitongPlatform()) {
                path = "calls/" + callUUID + "/update";
            }
            selbemex.sendCallRequest(path, "POST", null, jsonObject.toString(), data1 -> {
                // The callback passes the HTTP status in data1[0] and the response body in
                // data1[1].
                processAnswer((int) data1[0], data1[1].toString());
            });
        }
    }


    //发送offer处理结果、根据callUUID发送ACK
    private void processAnswer(int result, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Success needs HTTP 200 and a status other than "failed". A missing status counts as
            // success.
            if (result == 200 && !jsonObject.optString("status").equals("failed")) {
                Log.i(TAG, "processAnswer:" + data);
                String dataStr = jsonObject.optString("result");
                // "result" holds a JSON string that is parsed a second time. A parse failure lands
                // in the catch block, and no error is reported to the app.
                JSONObject resultJson = new JSONObject(dataStr);
                callUUID = resultJson.optString("call_uuid");
                // Copied to selbemex so connect() can pick it up again after a reconnect.
                selbemex.callUUID = callUUID;
                // SDP from that platform is used as is. Otherwise its codec order is rearranged
                // first.
                if (RTCManager.isIsShitongPlatform()) {
                    remoteSdp = resultJson.optString("sdp");
                } else {
                    remoteSdp = mutateAnswerSDP(resultJson.optString("sdp"));
                    Log.i(TAG, "mutateAnswerSDP:" + remoteSdp);
                }
                Map<String, Object> options = new HashMap<>();
                options.put("type", "answer");
                options.put("sdp", remoteSdp);
                RTCManager.getInstance().peerConnectionSetRemoteDescription(options, pcID, data1 -> {
                    Log.i(TAG, "set remote Description " + data1[0]);
                    // The ack, the CONNECTED state and the bitrate settings happen only if the
                    // remote description was accepted.
                    if ((boolean) data1[0]) {
                        selbemex.sendCallRequest("calls/" + callUUID + "/ack", "POST", null, null, data2 -> {
                        });
                        state = SELBEMEX.State.CONNECTED;
                        listener.onConnected();
                        RTCManager.getInstance().changeCameraEncoderBitrate(selbemex.bandwidthOut);
                        // Sender 1000L gets the outgoing bandwidth and the max fps. Sender 1001L
                        // is set only when multistream is on, using the small-stream bandwidth and
                        // fps.
                        RTCManager.getInstance().setRtpSenderParameters(pcID, 1000L, selbemex.bandwidthOut, selbemex.prefs.getFpsMax());
                        if (selbemex.prefs.isMultistream()) {
                            RTCManager.getInstance().setRtpSenderParameters(pcID, 1001L, selbemex.prefs.getBandwidthSmall(), selbemex.prefs.getFpsSmall());
                        }
                    }
                });
            } else {
                Log.i(TAG, "calls failed,code:" + result + " response:" + data);
                // For example, a 500 response {"result":"busy"} reports "busy". A body without
                // "result" is reported whole.
                String errorMessage = jsonObject.has("result") ? jsonObject.optString("result") : data;
                selbemex.listener.onError(ErrorCode.joinConferenceFailed, errorMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //修改SDP中Codec的优先级
    private String mutateOfferSDP(String sdp) {
        // The list order is the codec preference order passed to SDPTransform. H264_BASE comes
        // first.
        List<String> codecs = new ArrayList<>();
        codecs.add("H264_BASE");
        codecs.add("VP8");
        codecs.add("VP9");
        codecs.add("H264_PROFILE");
        return SDPTransform.uniformOfferSDPCodecsPayload(sdp, codecs);
    }

    //修改SDP中Codec的优先级
    private String mutateAnswerSDP(String sdp) {
        // Uses the same order as mutateOfferSDP, so the answer's payload order matches the
        // offer's.
        List<String> codecs = new ArrayList<>();
        codecs.add("H264_BASE");
        codecs.add("VP8");
        codecs.add("VP9");
        codecs.add("H264_PROFILE");
        return SDPTransform.rearrangeAnswerPayloadOrder(sdp, codecs);
    }

    /**
     * Must be called before makeCall, because the stream and connect callbacks use listener
     * without a null check.
     */
    public void setSELBEMEXCallListener(SELBEMEXCallListener callListener) {
        this.listener = callListener;
    }
}
