/*
 * Runs one conference session for an Android client. connect posts the join credentials to an API
 * server, and makeCall then obtains a session token, opens a WebSocket event channel and starts
 * media legs through addCall. Every REST control request goes through request, which builds URLs
 * from mcuHost, conference and uuid and adds the token, pin and owner headers. WebSocket events
 * and call-listener callbacks become Messages that mHandler handles on the main looper, and that
 * handler is where most listener calls happen. Three timers refresh the token, move layouts from a
 * one-slot queue to the handler, and poll media statistics. disconnect cancels all of them and
 * releases the media.
 */
package com.selbemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.selbemex.callbacks.AudioSamplesCallback;
import com.selbemex.callbacks.CallBack;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.ConferenceStatus;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.LayoutBean;
import com.selbemex.entities.MediaStats;
import com.selbemex.entities.Participant;
import com.selbemex.entities.Roster;
import com.selbemex.entities.Stage;
import com.selbemex.entities.WhiteboardPayload;
import com.selbemex.listeners.SELBEMEXCallListener;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.BitmapUtil;
import com.selbemex.utils.LogcatUtil;
import com.selbemex.utils.OkHttpSSLSocketClient;
import com.selbemex.utils.OkHttpUtil;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;
import com.selbemex.widget.WhiteBoardView;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are written from HTTP callbacks, the WebSocket thread, Timer threads and the main
 * looper. For that reason the maps and lists that more than one of them touches are concurrent or
 * synchronized collections, and layoutProcessing is volatile.
 */
public class SELBEMEX {
    static final String TAG = SELBEMEX.class.getName();

    /**
     * Kinds of leg that addCall can start. The first eight share the single SELBEMEXCall held in
     * call. custom uses customCall. Each of the others, apart from none, has its own presentation
     * object. With none, makeCall and reconnectCall skip addCall entirely.
     */
    public enum CallType {none, video, audio, recvOnly, recvOnlyVideo, recvAndSendAudio, recvAndSendVideo, recvAndSendAudioBitmap, recvAndSendBitmap, videoFile, picture, bitmap, screen, camera, rawH264, HDMI_IN, cast, recvPresentation, custom}

    /**
     * makeCall sets CONNECTING, selbemexCallListener.onConnected sets CONNECTED, reconnectCall
     * sets RECONNECTING and disconnect sets DISCONNECTED. The stream cases in mHandler check
     * RECONNECTING so they can reuse the existing views.
     */
    public enum State {IDLE, ACTIVE, CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING}

    /**
     * The what codes for mHandler. Each one is matched by exactly one case in handleMessage, so
     * the values only need to be distinct.
     */
    private static final int MSG_CAMERA_STREAM = 0;
    private static final int MSG_LOCAL_STREAM = 1;
    private static final int MSG_REMOTE_STREAM = 2;
    private static final int MSG_UPDATE_STREAM = 3;
    private static final int MSG_LAYOUT = 4;
    private static final int MSG_PRESENTATION_STREAM = 5;
    private static final int MSG_PARTICIPANT_CREATE = 6;
    private static final int MSG_PARTICIPANT_UPDATE = 7;
    private static final int MSG_PARTICIPANT_REMOVE = 8;
    private static final int MSG_STAGE = 9;
    private static final int MSG_MESSAGE = 10;
    private static final int MSG_MESSAGE_RECEIVED = 11;
    private static final int MSG_DISCONNECT = 12;
    private static final int MSG_CALL_DISCONNECT = 13;
    private static final int MSG_PRESENTATION_START = 14;
    private static final int MSG_PRESENTATION_STOP = 15;
    private static final int MSG_PRESENTATION_FRAME = 16;
    private static final int MSG_CONFERENCE_UPDATE = 17;
    private static final int MSG_DECLINE = 18;
    private static final int MSG_UNMUTE_PLS = 19;
    private static final int MSG_WHITEBOARD_UPDATE = 20;
    private static final int MSG_PARTICIPANT_LIST = 21;

    /**
     * Called without null checks from connect's HTTP callbacks, request, the WebSocket callbacks
     * and the handler, so it must be set before connect.
     */
    SELBEMEXListener listener;
    /**
     * Used to create views, BitmapUtil and the authorization check. disconnect sets it to null as
     * its last step.
     */
    Context context;

    private String apiServer;
    /**
     * Filled from mcuHost in the checkJoin or dot_out_call response. It is the host for every
     * REST, presentation and WebSocket URL that follows.
     */
    String mcuHost;
    private String account;
    /**
     * Holds the join account passed to connect until the join response replaces it with alias. The
     * URL builders use that alias value.
     */
    String conference;
    /**
     * Replaced by the password field of the join response, then sent as the pin header on each
     * REST request.
     */
    private String pin;
    String sipkey;
    String companyId;
    boolean canRecord;
    boolean canLive;
    private String oemID = "default";
    /**
     * Defaults to the device model but connect always overwrites it. It is sent as display_name in
     * new_session and refresh_session.
     */
    String displayName = Build.MODEL;
    SELBEMEXView localView;
    SELBEMEXView remoteView;
    /**
     * The leg that makeCall and reconnectCall start, or recvOnly when hideMe is set. For video,
     * connect creates the call and gets media before the join request.
     */
    private CallType callType = CallType.video;
    private boolean isP2P;
    /**
     * The layout string sent to the calls. updateSSRCByLayout reads its "1:" prefix to pick the
     * stream slot of the first participant. setAudioModelEnable sends "0:0" without overwriting
     * this value, so the value can be restored later.
     */
    String clayout = "1:5";
    private boolean supportParticipantList;
    /**
     * Public and written from several threads. Readers compare it with equals rather than holding
     * a lock.
     */
    public State state = State.IDLE;

    /**
     * Taken from conference status updates. While it is true, overrideClayout and updateClayout
     * return without changing anything.
     */
    boolean forceMcuLayout;

    boolean frontCameraEnable = true;
    private String checkdup;
    private String time;
    private String bsskey;
    private String oneTimeToken;
    private String livingRecorderServer;

    SELBEMEXPreferences prefs;

    /**
     * The session token from new_session, replaced on each successful refresh_session. It goes
     * into the token header, the query of GET requests and the WebSocket and presentation URLs.
     */
    String token;
    private String remoteCallType;
    /**
     * This device's participant_uuid. It builds per-participant paths and identifies this device
     * in participant updates, presentation starts and whiteboard status.
     */
    String uuid;
    /**
     * The presenter whose stream is being received. It is set in MSG_PRESENTATION_START only when
     * receiving by stream, and cleared on presentation stop.
     */
    String uuidPresentation;
    String callUUID;
    String role;
    private String serviceType;
    private String currentServiceType;
    private String serviceUUID;
    /**
     * True only when the session's service_type is lecture. In that case setLayout uses hostLayout
     * for its second layout entry.
     */
    private boolean isvmr = false;
    private boolean onlyPresentation;
    private boolean hideMe;
    String owner;
    private boolean allow1080p = false;
    private boolean canGuestSendPresent = true;
    private boolean chatEnabled = false;
    private boolean feccEnabled = false;
    private boolean rtmpEnabled = false;
    private boolean rtspEnabled = false;
    private boolean analyticsEnabled = false;
    /**
     * Tells connect whether setIsShitongPlatform already chose the platform flag. If it did not,
     * the flag is read from prefs.
     */
    private boolean hasSetPlatform;

    /**
     * Set from the describe argument of the camera, cast, rawH264 and HDMI paths. stopPresentation
     * restores the main video parameters only while it is true; screen and bitmap leave it at its
     * last value.
     */
    private boolean recoverBigVideo = true;
    boolean closeViewCallback;

    boolean cleanRender;

    /**
     * Reset from prefs in makeCall, then lowered by the bandwidth limits in the new_session
     * response. Neither value is lowered below 512 there.
     */
    int bandwidthIn = 512;
    int bandwidthOut = 512;
    /**
     * The last bandwidth that updateBandWidthByLayout sent to the sender. It starts at 0, so the
     * first quality value always gets applied.
     */
    int bandwidthUpdate;
    private int rotation;
    private boolean audioEnable = true;
    private boolean videoEnable = true;
    private boolean remoteAudioEnable = true;
    private boolean audioModelEnable = false;
    private boolean isPresentationPNG = false;
    /**
     * Consecutive failed token refreshes. Only a successful refresh resets it.
     */
    int failedTimes = 0;

    /**
     * True while one layout is between the handler and the end of setDescription.
     * processLayoutTask takes nothing from the queue while it is set, so layouts are applied one
     * at a time.
     */
    private volatile boolean layoutProcessing = false;
    /**
     * Capacity one: the WebSocket handler clears the queue before each add, so only the newest
     * layout waits and add does not hit a full queue.
     */
    private LinkedBlockingQueue<LayoutBean> layoutQueue = new LinkedBlockingQueue<>(1);
    /**
     * The last simulcast layout JSON with its time field blanked. An incoming layout that matches
     * it is dropped.
     */
    private String layoutJson = "";
    /**
     * The last accepted layout. onConnected re-queues it after a reconnect so the new peer
     * connection gets its ssrcs.
     */
    private LayoutBean currentLayout;
    /**
     * The ssrcs applied by the previous layout. updateSSRCByLayout compares the new layout against
     * it to decide which remote SDP lines to add and remove.
     */
    private List<Long> lastSsrcs = Collections.synchronizedList(new ArrayList<>());
    private List<Stage> stages = Collections.synchronizedList(new ArrayList<>());
    /**
     * One Roster per participant uuid shown in the current layout, plus one per presenter under
     * uuid + "-presentation". updateSSRCByLayout rebuilds it each layout.
     */
    Map<String, Roster> rosters = new ConcurrentHashMap<>();
    /**
     * Every participant known from WebSocket events, keyed by uuid, including the anonymous living
     * and recorder entries used to track their state.
     */
    Map<String, Participant> participants = new ConcurrentHashMap<>();

    /**
     * Created lazily by updateMediaStatsTask. It stays null until the first media connection
     * schedules that task.
     */
    private SELBEMEXStatistics statistics;

    /**
     * Each Timer runs its tasks on its own thread. disconnect cancels all four, and a cancelled
     * Timer throws on any later schedule, which the callers catch.
     */
    private Timer refreshSessionTimer = new Timer("refreshSession");
    private Timer processLayoutTimer = new Timer("processLayout");
    private Timer updateMediaStatsTimer = new Timer("updateMediaStats");
    private Timer webSocketTimer = new Timer("reconnectWebSocket");

    private WebSocketClient mWebSocketClient;
    /**
     * The pending reconnect attempt. A TimerTask can be scheduled only once, so reconnectWebSocket
     * cancels the old one and creates a new one each time.
     */
    private ConnectWebSocketTask connectWebSocketTask;

    private class ConnectWebSocketTask extends TimerTask {
        @Override
        public void run() {
            createWebSocket();
        }
    }

    /**
     * Chooses https and wss or http and ws for every URL. connect reloads it from prefs.
     */
    private boolean useSecure = true;

    /**
     * STUN URLs from the session's stun array. It stays null when the session response had no stun
     * key.
     */
    List<String> stuns;

    /**
     * Host used in the rtmp URLs of switchLiving and switchRecorder. connect falls back to prefs
     * only while it is null.
     */
    public void setLivingRecorderServer(String livingRecorderServer) {
        this.livingRecorderServer = livingRecorderServer;
    }

    public void setOnlyPresentation(boolean onlyPresentation) {
        this.onlyPresentation = onlyPresentation;
    }

    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setOemID(String oemID) {
        this.oemID = oemID;
    }

    /**
     * Sent as checkdup in each new_session request while it is non-null.
     */
    public void setCheckdup(String checkdup) {
        this.checkdup = checkdup;
    }

    /**
     * When set, the session asks for hideme and the media leg joins as recvOnly whatever callType
     * is.
     */
    public void setHideMe(boolean hideMe) {
        this.hideMe = hideMe;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    /**
     * Empty or null values are ignored, so the default "1:5" stays in place.
     */
    public void setClayout(String clayout) {
        if (!TextUtils.isEmpty(clayout)) {
            this.clayout = clayout;
        }
    }

    /**
     * time and bsskey must both be non-null for connect to use dot_out_call instead of checkJoin.
     */
    public void setTime(String time) {
        this.time = time;
    }

    public void setBsskey(String bsskey) {
        this.bsskey = bsskey;
    }

    /**
     * Used by the next new_session request only; requestToken clears it after adding it.
     */
    public void setOneTimeToken(String oneTimeToken) {
        this.oneTimeToken = oneTimeToken;
    }

    /**
     * Sent as the Real-Owner header when non-empty. A successful new_session overwrites it with
     * the session's owner.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * When set, every media connection ends by sending "1:0" to the calls, after any clayout
     * re-application.
     */
    public void setP2p(boolean p2p) {
        isP2P = p2p;
    }

    public void setSupportParticipantList(boolean supportParticipantList) {
        this.supportParticipantList = supportParticipantList;
    }

    /**
     * Suppresses creating, announcing and releasing SELBEMEXView objects. Stream URLs are still
     * reported through onRemoteStream.
     */
    public void setCloseViewCallback(boolean closeViewCallback) {
        this.closeViewCallback = closeViewCallback;
    }

    public void setCleanViewRenderWhenStreamChange(boolean cleanViewRenderWhenStreamChange) {
        this.cleanRender = cleanViewRenderWhenStreamChange;
    }

    /**
     * Goes to the shared RTCManager instance rather than to this object.
     */
    public void setCustomVideoCapturer(VCVideoCapturer vcVideoCapturer) {
        RTCManager.getInstance().setVCVideoCapturer(vcVideoCapturer);
    }

    public void setAudioSampleCallback(AudioSamplesCallback audioSampleCallback) {
        RTCManager.getInstance().setAudioSamplesCallback(audioSampleCallback);
    }

    public void setFrontCameraEnable(boolean frontCameraEnable) {
        this.frontCameraEnable = frontCameraEnable;
    }

    /**
     * The RTCManager singleton receives this context at once. Logcat capture starts only when
     * prefs asks for it, and disconnect stops it under the same check.
     */
    public SELBEMEX(Context context) {
        this.context = context;
        prefs = new SELBEMEXPreferences(context);
        RTCManager.getInstance().setActivityContext(context);
        //是否打印SDK日志
        if (prefs.isPrintLogs()) {
            LogcatUtil.getInstance().start();
        }
    }

    public void setSELBEMEXListener(SELBEMEXListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before connect for this choice to win over the stored preference.
     */
    public void setIsShitongPlatform(boolean isShitongPlatform) {
        RTCManager.setIsShitongPlatform(isShitongPlatform);
        hasSetPlatform = true;
    }


    /**
     * On a code 200 reply the callBack gets success and the call starts. On an HTTP failure only
     * callBack.failure is called. A non-200 code or a parse error goes to listener.onError and
     * reaches callBack neither way.
     */
    public void connect(String conference, String pin, String displayName, CallBack callBack) {
        Log.i(TAG, "User-Agent:" + VCUtil.getUserAgent());
        // Media capture starts before the join check. addCall later finds call non-null and reuses
        // it.
        if (callType.equals(CallType.video)) {
            call = new SELBEMEXCall(this);
            call.setSELBEMEXCallListener(selbemexCallListener);
            call.getMedia(false);
        }

        // The join response can still switch the platform flag on afterwards.
        if (!hasSetPlatform) {
            RTCManager.setIsShitongPlatform(prefs.isShiTongPlatform());
        }
        useSecure = prefs.isUseSecure();
        // Fields set through the setters take priority over prefs, which are read only for the
        // ones still null.
        if (apiServer == null) {
            apiServer = prefs.getApiServer();
        }
        if (livingRecorderServer == null) {
            livingRecorderServer = prefs.getLivingRecorderServer();
        }

        this.conference = conference;
        this.pin = pin;
        this.displayName = displayName;

        String url;
        String api;
        JSONObject jMap = new JSONObject();
        //通过时间戳和秘钥 外呼
        if (time != null && bsskey != null) {
            api = "dot_out_call";
            url = getDotOutCallURL();
            try {
                jMap.put("joinAccount", conference);
                jMap.put("timestamp", time);
                jMap.put("secret_key", bsskey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //正常接口
            api = "checkJoin";
            url = getCheckJoinURL();
            try {
                jMap.put("joinAccount", conference);
                jMap.put("joinPwd", pin);
                jMap.put("participantName", displayName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only JSON headers are sent, because no token or pin exists yet, so this request goes
        // straight to OkHttpUtil rather than through request.
        Map<String, String> map = new HashMap<>();
        map.put("Accept", "application/json");
        map.put("Content-type", "application/json");

        Log.i(TAG, "connect url:" + url);
        OkHttpUtil.doPost(url, jMap.toString(), map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "connect failed :" + e.toString());
                // The failure is reported both to the error log service and to the caller's
                // callBack. The listener is not told.
                reportError(1, api, e.getMessage());
                callBack.failure(ErrorCode.apiServerConnectFailed.getDescription());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String str = response.body().string();
                    Log.i(TAG, "connect success");
                    JSONObject jsonObject = new JSONObject(str);
                    // Success is decided by the code field of the JSON body, not by the HTTP
                    // status.
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        String results = jsonObject.optString("results");
                        JSONObject jr = new JSONObject(results);
                        mcuHost = jr.optString("mcuHost");
                        // The URL builders from here on use the alias and password from the
                        // response, not the arguments given to connect.
                        SELBEMEX.this.conference = jr.optString("alias");
                        sipkey = jr.optString("sipkey");
                        companyId = jr.optString("companyId");
                        canRecord = jr.optBoolean("isRecord");
                        canLive = jr.optBoolean("isLive");
                        SELBEMEX.this.pin = jr.optString("password");

                        //解析是否是视通平台
                        if (jr.has("platForm") && "viazijing".equals(jr.optString("platForm"))) {
                            RTCManager.setIsShitongPlatform(true);
                            prefs.setSimulcast(true);
                        }
                        //是否允许 简单会议模式
                        if (jr.has("forbidSimulcast") && jr.optInt("forbidSimulcast") == 1) {
                            callBack.success("forbidSimulcast");
                        } else {
                            callBack.success("success");
                        }
                        makeCall();
                    } else {
                        String results = jsonObject.optString("results");
                        // callBack gets neither success nor failure in this case; only the
                        // listener hears of it.
                        reportError(1, api, code, results);
                        listener.onError(ErrorCode.joinConferenceFailed, results);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    reportError(1, api, e.getMessage());
                    listener.onError(ErrorCode.joinConferenceFailed, e.getMessage());
                }
            }
        });
    }

    /**
     * Runs after a successful join. Once requestToken succeeds, it starts the layout timer and the
     * WebSocket, then the media leg.
     */
    private void makeCall() {
        state = State.CONNECTING;
        // Bandwidth is reset from prefs before each token request, so tokenRequested's caps work
        // on fresh values.
        bandwidthOut = prefs.getBandwidthUp();
        bandwidthIn = prefs.getBandwidthDown();
        // This callback runs only for an HTTP 200 new_session reply, even when parsing that reply
        // fails. Network failures and other codes go to listener.onError instead.
        requestToken(args -> {
            listener.onConnected(uuid);
            //如果打开简单会议模式 ，则 创建布局定时任务
            if (prefs.isSimulcast()) {
                try {
                    // The layout task polls every 50 ms. Scheduling a task twice or on a cancelled
                    // Timer throws IllegalStateException, which is ignored here.
                    processLayoutTimer.schedule(processLayoutTask, 0, 50);
                } catch (Exception ignored) {
                }
            }
            //创建 webSocket
            createWebSocket();

            // disconnect may have run while the token request was in flight. callType none keeps
            // the session with events only.
            if (state.equals(State.DISCONNECTED) || callType.equals(CallType.none)) {
                return;
            }
            if (hideMe) {
                addCall(CallType.recvOnly);
            } else {
                addCall(callType);
            }
        });
    }

    public Map<String, Participant> getParticipants() {
        return participants;
    }

    public boolean isVMR() {
        return isvmr;
    }

    public boolean canRecord() {
        return canRecord;
    }

    public boolean canLive() {
        return canLive;
    }

    public boolean canGuestSendPresentation() {
        return canGuestSendPresent;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    /**
     * Rebuilds the media leg unless the call's ICE state string is exactly COMPLETED.
     */
    public void reconnectMediaCallDueToIceDisconnected() {
        if (call != null && !call.iceConnectionState.equals("COMPLETED")) {
            reconnectOnlyMediaCall();
        }
    }

    /**
     * Keeps the session token and WebSocket. Only the HTTP client, outgoing presentations and the
     * media leg are rebuilt.
     */
    public void reconnectOnlyMediaCall() {
        OkHttpUtil.resetClient();
        stopPresentation();
        reconnectCall();
    }

    /**
     * Calls made while already reconnecting or after disconnect return at once, so overlapping
     * triggers start only one rebuild.
     */
    public void reconnectCall() {
        if (state.equals(State.RECONNECTING) || state.equals(State.DISCONNECTED)) {
            return;
        }
        state = State.RECONNECTING;

        // Drops queued stream and layout messages from the old leg. This also drops the delayed
        // stopAecDump that onConnected posted on mHandler.
        mHandler.removeCallbacksAndMessages(null);
        // With no previous ssrcs, the re-queued layout after reconnect treats every ssrc as new.
        lastSsrcs.clear();

        // Clears the old per-stream statistics so they are not reported for the new leg.
        if (statistics != null) {
            statistics.clearStreamStats();
        }
        if (call != null) {
            call.disconnect(true);
            call = null;
        }
        if (customCall != null) {
            customCall.disconnect(true);
            customCall = null;
        }
        if (state.equals(State.DISCONNECTED) || callType.equals(CallType.none)) {
            return;
        }
        if (hideMe) {
            addCall(CallType.recvOnly);
        } else {
            addCall(callType);
        }
    }

    /**
     * Runs once; later calls return at once. It tears down presentations, calls, the shared media,
     * timers, the WebSocket and the handlers, then ends the session on the server.
     */
    public void disconnect() {
        if (state.equals(State.DISCONNECTED)) {
            return;
        }
        // Set first, so makeCall's token callback and reconnectCall see the session as ended and
        // start no new leg.
        state = State.DISCONNECTED;
        stopPresentation();
        stopReceivePresentation();

        if (call != null) {
            call.disconnect(false);
            call = null;
        }
        if (customCall != null) {
            customCall.disconnect(false);
            customCall = null;
        }
        //释放aecDumpFile
        if (VCUtil.isTVorPad(context)) {
            RTCManager.getInstance().stopAecDump();
        }
        // The audio sample callback lives on the shared RTCManager, so it is cleared here
        // explicitly.
        RTCManager.getInstance().setAudioSamplesCallback(null);

        RTCManager.getInstance().mediaStreamReleaseAll();
        RTCManager.getInstance().clearActivityContext();
        // Cancelling a Timer stops its thread and any later schedule on it fails. This means token
        // refresh, layout polling, stats and WebSocket reconnects all stop for good.
        try {
            refreshSessionTimer.cancel();
            processLayoutTimer.cancel();
            updateMediaStatsTimer.cancel();
            webSocketTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closed after webSocketTimer is cancelled, so any reconnect that the close triggers
        // cannot be scheduled.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
        // The queue is dropped after the layout timer is cancelled, so processLayoutTask no longer
        // polls it.
        if (layoutQueue != null) {
            layoutQueue.clear();
            layoutQueue = null;
        }
        // Both handlers are cleared, which also cancels the 30-minute trial disconnect from
        // checkAuthorize.
        mHandler.removeCallbacksAndMessages(null);
        trialHandler.removeCallbacksAndMessages(null);
        // Uses the token and pin still held. Any response is ignored.
        sendRequest("end_session", "POST", null, null, args -> {
        });
        if (prefs.isPrintLogs()) {
            LogcatUtil.getInstance().stop();
        }
        // Cleared last, because the calls before it may still use the context.
        context = null;
    }

    /**
     * A service-level disconnect, unlike disconnectParticipant which targets one participant path.
     * Local state is not changed.
     */
    public void disconnectAll() {
        sendRequest("disconnect", "POST", null, null, args -> {
        });
    }

    /**
     * Like the other control calls below, the response is ignored. Failures only reach
     * reportError, or onError on a timeout.
     */
    public void setConferenceLock(boolean enable) {
        sendRequest(enable ? "lock" : "unlock", "POST", null, null, args -> {
        });
    }

    /**
     * The policy integer is sent unchanged as the policy field.
     */
    public void setPresentationPolicy(int policy) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("policy", policy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("set_presentation_policy", "POST", null, jobj.toString(), args -> {
        });
    }

    /**
     * Per-participant actions all use the path participants/<uuid>/<action> under the service URL
     * and ignore the reply.
     */
    public void disconnectParticipant(String participantUUID) {
        sendRequest(String.format("participants/%s/disconnect", participantUUID), "POST", null, null, args -> {
        });
    }

    /**
     * enable true sends mute and false sends unmute; the video variant below uses hard_vmute and
     * hard_uvmute.
     */
    public void setParticipantMute(String participantUUID, boolean enable) {
        String path = String.format("participants/%s/", participantUUID);
        String requestStr = path + (enable ? "mute" : "unmute");

        sendRequest(requestStr, "POST", null, null, args -> {
        });
    }

    public void setParticipantVideoMute(String participantUUID, boolean enable) {
        String path = String.format("participants/%s/", participantUUID);
        String requestStr = path + (enable ? "hard_vmute" : "hard_uvmute");

        sendRequest(requestStr, "POST", null, null, args -> {
        });
    }

    /**
     * Raises this device's own hand using the session uuid. Clearing takes any participant uuid.
     */
    public void raiseHand() {
        sendRequest(String.format("participants/%s/raisehand", uuid), "POST", null, null, args -> {
        });
    }

    public void clearHand(String participantUUID) {
        sendRequest(String.format("participants/%s/clearhand", participantUUID), "POST", null, null, args -> {
        });
    }

    public void clearAllHand() {
        sendRequest("clearallhand", "POST", null, null, args -> {
        });
    }

    /**
     * enable picks stick or unstick, and setParticipantSpotlight picks spotlighton or
     * spotlightoff.
     */
    public void setParticipantStick(String participantUUID, boolean enable) {
        String path = String.format("participants/%s/", participantUUID);
        String requestStr = path + (enable ? "stick" : "unstick");

        sendRequest(requestStr, "POST", null, null, args -> {
        });
    }

    public void setParticipantSpotlight(String participantUUID, boolean enable) {
        String path = String.format("participants/%s/", participantUUID);
        String requestStr = path + (enable ? "spotlighton" : "spotlightoff");

        sendRequest(requestStr, "POST", null, null, args -> {
        });
    }

    public void unlockParticipant(String participantUUID) {
        sendRequest(String.format("participants/%s/unlock", participantUUID), "POST", null, null, args -> {
        });
    }

    public void setMuteAllGuests(boolean enable) {
        sendRequest(enable ? "muteguests" : "unmuteguests", "POST", null, null, args -> {
        });
    }

    /**
     * Sends the new name as the text of the participant's overlaytext resource.
     */
    public void setParticipantName(String participantUUID, String name) {
        JSONObject jobj = new JSONObject();
        String path = null;
        try {
            path = String.format("participants/%s/overlaytext", participantUUID);
            jobj.put("text", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest(path, "POST", null, jobj.toString(), args -> {
        });
    }

    /**
     * Only chair and guest are sent; any other role is dropped silently.
     */
    public void setParticipantRole(String participantUUID, String role) {
        if ("chair".equals(role) || "guest".equals(role)) {
            String path = String.format("participants/%s/role", participantUUID);
            JSONObject json = new JSONObject();
            try {
                json.put("role", role);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendRequest(path, "POST", null, json.toString(), args -> {
            });
        }
    }

    /**
     * Sends one override_layout request with two layout entries, hosts first, then an entry with
     * an empty audience. Both have empty actors, voice-activity backfill and automatic overlay
     * text.
     */
    public void setLayout(String guestLayout, String hostLayout) {
        JSONObject json = new JSONObject();
        JSONArray layouts = new JSONArray();
        JSONObject hosts = new JSONObject();
        JSONObject guests = new JSONObject();
        try {
            hosts.put("audience", "hosts");
            hosts.put("actors", new JSONArray());
            hosts.put("vad_backfill", true);
            hosts.put("layout", guestLayout);
            hosts.put("plus_n", "auto");//+n 自动显示
            hosts.put("actors_overlay_text", "auto");

            guests.put("audience", "");
            guests.put("actors", new JSONArray());
            guests.put("vad_backfill", true);
            guests.put("layout", isvmr ? hostLayout : guestLayout);
            guests.put("plus_n", "auto");//+n 自动显示
            guests.put("actors_overlay_text", "auto");

            layouts.put(hosts);
            layouts.put(guests);
            json.put("layouts", layouts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("override_layout", "POST", null, json.toString(), args -> {
        });
    }

    /**
     * The server receives 1 or 0 rather than a boolean.
     */
    public void allowGuestCall(boolean allow) {
        JSONObject json = new JSONObject();
        try {
            json.put("allow", allow ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("allow_guest_call", "POST", null, json.toString(), args -> {
        });
    }

    /**
     * Does nothing without the main call or while forceMcuLayout is set. The stored clayout
     * changes only for a non-empty value, but the raw argument is still passed on.
     */
    public void overrideClayout(boolean broadCast, String clayout, List<String> present, boolean laKiosk, boolean forceVad) {
        if (forceMcuLayout) {
            return;
        }

        if (call != null) {
            if (!TextUtils.isEmpty(clayout)) {
                this.clayout = clayout;
            }
            call.overrideClayout(broadCast, clayout, present, laKiosk, forceVad);
        }
    }

    /**
     * Unlike overrideClayout, this also reaches customCall. The stored clayout changes only when
     * the main call exists.
     */
    public void updateClayout(String clayout) {
        if (forceMcuLayout || TextUtils.isEmpty(clayout)) {
            return;
        }

        if (call != null) {
            this.clayout = clayout;
            call.updateClayout(clayout);
        }
        if (customCall != null) {
            customCall.updateClayout(clayout);
        }
    }

    //获取所有摄像头的名字 数组
    public String[] getCameraDevices() {
        return RTCManager.getInstance().getCameraDevices();
    }

    //强制软编码上传
    public void forceSoftwareVideoEncode() {
        RTCManager.getInstance().forceSoftwareVideoEncode();
    }

    //切换视频捕获
    public void switchCapture(boolean capture) {
        // These capture and camera helpers act only on the main call, so they do nothing before it
        // exists or between teardown and rebuild in reconnectCall.
        if (call != null) {
            call.switchCapture(capture);
        }
    }

    //设置虚拟背景
    public void setVirtualBackGroundEnable(boolean enable) {
        if (call != null) {
            call.setVirtualBackGroundEnable(enable);
        }
    }

    //重新加载虚拟背景
    public void reloadVirtualBackGround() {
        if (call != null) {
            call.reloadVirtualBackGround();
        }
    }

    public void switchCamera() {
        if (call != null) {
            call.switchCamera();
        }
    }

    public void switchCamera(String cameraName) {
        if (call != null) {
            call.switchCamera(cameraName);
        }
    }

    public void updateVideoImage(Bitmap bitmap) {
        if (call != null) {
            call.updateVideoImage(bitmap);
        }
    }

    /**
     * Only the first element is stored, but the whole array goes to the calls. onConnected passes
     * a second true. An empty array throws.
     */
    public void setVideoEnable(boolean... enable) {
        videoEnable = enable[0];
        if (call != null) {
            call.setVideoEnable(enable);
        }
        if (customCall != null) {
            customCall.setVideoEnable(enable);
        }
        sendLocalStatus();
    }

    /**
     * Stored before forwarding, so onConnected can re-apply it after a reconnect. The new state is
     * then sent to the server.
     */
    public void setAudioEnable(boolean enable) {
        audioEnable = enable;
        if (call != null) {
            call.setAudioEnable(enable);
        }
        if (customCall != null) {
            customCall.setAudioEnable(enable);
        }
        sendLocalStatus();
    }

    /**
     * Stored for re-application after reconnect. It is not part of sendLocalStatus.
     */
    public void setRemoteAudioEnable(boolean enable) {
        remoteAudioEnable = enable;
        if (call != null) {
            call.setRemoteAudioEnable(enable);
        }
        if (customCall != null) {
            customCall.setRemoteAudioEnable(enable);
        }
    }

    /**
     * Audio model sends "0:0" to the calls but keeps clayout, so switching it off restores the
     * previous layout.
     */
    public void setAudioModelEnable(boolean enable) {
        audioModelEnable = enable;
        if (call != null) {
            call.updateClayout(enable ? "0:0" : clayout);
        }
        if (customCall != null) {
            customCall.updateClayout(enable ? "0:0" : clayout);
        }
        sendLocalStatus();
    }

    /**
     * The value is only reported through sendLocalStatus.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        sendLocalStatus();
    }

    /**
     * Silent until new_session has set both token and uuid, so status set earlier is sent only
     * when a later setter or reconnect calls this again.
     */
    public void sendLocalStatus() {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(uuid)) {
            return;
        }

        String path = String.format("participants/%s/changeLocalStatus", uuid);

        JSONObject jobj = new JSONObject();
        try {
            // The flags are inverted: 0 means the local device is on. For example, audio on,
            // camera off, audio model off and rotation 90 give local_audio 0, local_camera 1,
            // ismute 0, rotation 90.
            jobj.put("local_audio", audioEnable ? 0 : 1);
            jobj.put("local_camera", videoEnable ? 0 : 1);
            jobj.put("ismute", audioModelEnable ? 1 : 0);
            jobj.put("rotation", rotation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(path, "POST", null, jobj.toString(), args -> {
        });
    }

    /**
     * Always sent as text/plain.
     */
    public void sendChatMessage(String chatMessage) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", "text/plain");
            jobj.put("payload", chatMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("message", "POST", null, jobj.toString(), args -> {
        });
    }

    /**
     * Only the platform flag enables this array form. Otherwise nothing is sent.
     */
    public void dialOut(JSONArray destination, String protocol, String remoteDisplayName, String role) {

        if (RTCManager.isIsShitongPlatform()) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("destination", destination);
                jobj.put("protocol", protocol);
                jobj.put("remote_display_name", remoteDisplayName);
                jobj.put("role", role);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendRequest("dial", "POST", null, jobj.toString(), args -> {
                // The 200 body is parsed but not used. Other codes report the body through
                // onError.
                if ((int) args[0] == 200) {
                    try {
                        new JSONObject(args[1].toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "dial failed");
                    listener.onError(ErrorCode.interfaceRequestFailed, "dial " + args[1].toString());
                }
            });
        }

    }

    /**
     * With the platform flag, the body is JSON. Otherwise the same fields go as form parameters
     * through the params branch of request.
     */
    public void dialOut(String destination, String protocol, String remoteDisplayName, String role) {
        if (RTCManager.isIsShitongPlatform()) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("destination", destination);
                jobj.put("protocol", protocol);
                jobj.put("remote_display_name", remoteDisplayName);
                jobj.put("role", role);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendRequest("dial", "POST", null, jobj.toString(), args -> {
                if ((int) args[0] == 200) {
                    try {
                        new JSONObject(args[1].toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "dial failed");
                    listener.onError(ErrorCode.interfaceRequestFailed, "dial " + args[1].toString());
                }
            });

        } else {

            Map<String, String> map = new HashMap<>();
            map.put("destination", destination);
            map.put("protocol", protocol);
            map.put("remote_display_name", remoteDisplayName);
            map.put("role", role);
            // remoteDisplayName must be non-null on this path. The two anonymous streaming names
            // add streaming=yes.
            if (remoteDisplayName.equals("anonymous_recorder") || remoteDisplayName.equals("anonymous_living")) {
                map.put("streaming", "yes");
            }

            sendRequest("dial", "POST", map, null, args -> {
                if ((int) args[0] == 200) {
                    try {
                        new JSONObject(args[1].toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "dial failed");
                    listener.onError(ErrorCode.interfaceRequestFailed, "dial " + args[1].toString());
                }
            });

        }
    }

    //直播控制
    public void switchLiving(boolean switchLiving) {
        // Needs canLive from the join response. The platform path uses live/unlive requests; the
        // other path dials or hangs up an anonymous_living participant.
        if (canLive) {
            if (RTCManager.isIsShitongPlatform()) {
                String liveUrl = switchLiving ? "live" : "unlive";

                sendRequest(liveUrl, "POST", null, null, args -> {

                });
            } else {
                // The last participant with that exact display name wins; every participant must
                // have a non-null display name.
                Participant p = null;
                for (String key : participants.keySet()) {
                    if (participants.get(key).getDisplay_name().equals("anonymous_living")) {
                        p = participants.get(key);
                    }
                }
                if (switchLiving) {
                    if (p == null) {
                        String rtmp = "rtmp://" + livingRecorderServer + "/living/" + sipkey + "?entid=" + companyId + "&conferenceid=" + sipkey;
                        dialOut(rtmp, "rtmp", "anonymous_living", "guest");
                    }
                } else {
                    if (p != null) {
                        disconnectParticipant(p.getUuid());
                    }
                }
            }
        }
    }

    /**
     * Same scheme as switchLiving, gated by canRecord, with record/unrecord requests or an
     * anonymous_recorder participant dialled on a /recorder/ rtmp path.
     */
    public void switchRecorder(boolean switchRecorder) {
        if (canRecord) {
            if (RTCManager.isIsShitongPlatform()) {
                String recordUrl = switchRecorder ? "record" : "unrecord";
                sendRequest(recordUrl, "POST", null, null, args -> {

                });
            } else {
                Participant p = null;
                for (String key : participants.keySet()) {
                    if (participants.get(key).getDisplay_name().equals("anonymous_recorder")) {
                        p = participants.get(key);
                    }
                }
                if (switchRecorder) {
                    if (p == null) {
                        String rtmp = "rtmp://" + livingRecorderServer + "/recorder/" + sipkey + "?entid=" + companyId + "&conferenceid=" + sipkey;
                        dialOut(rtmp, "rtmp", "anonymous_recorder", "guest");
                    }
                } else {
                    if (p != null) {
                        disconnectParticipant(p.getUuid());
                    }
                }
            }
        }
    }

    /**
     * Any incoming presentation is stopped first. addCall creates presentationJPEG before it
     * returns, so the send below has an object.
     */
    public void sendPresentationImage(File file) {
        stopReceivePresentation();
        if (presentationJPEG == null) {
            addCall(CallType.picture);
        }
        // The checks match anywhere in the path, so a/b.png.old is converted too. Files with other
        // names are sent unchanged.
        if (file.getPath().contains(".png")) {
            BitmapUtil bitmapUtil = new BitmapUtil(context);
            file = new File(bitmapUtil.pngToJpeg(file.getPath()));
        }else if (file.getPath().contains(".jpg")){
            BitmapUtil bitmapUtil=new BitmapUtil(context);
            file=new File(bitmapUtil.jpgToJpeg(file.getPath()));
        }
        presentationJPEG.sendPresentationImage(file);
    }

    /**
     * For the first bitmap, the picture leg is created and the bitmap is left in firstSendBitmap
     * instead of being sent here. Later bitmaps go straight to the existing object.
     */
    public void sendPresentationImage(Bitmap bitmap) {
        stopReceivePresentation();
        if (presentationJPEG == null) {
            firstSendBitmap = bitmap;
            addCall(CallType.picture);
        } else {
            presentationJPEG.sendPresentationImage(bitmap);
        }
    }

    public void sendPresentationBitmap(Bitmap bitmap) {
        stopReceivePresentation();
        sendPresentationBitmap(bitmap, false);
    }

    /**
     * The first bitmap creates the leg, records the encoder choice and shrinks the main video.
     * Later calls only push the new bitmap.
     */
    public void sendPresentationBitmap(Bitmap bitmap, boolean useSoftwareEncoderSendPresentation) {
        stopReceivePresentation();
        if (presentationBitmap == null) {
            firstSendBitmap = bitmap;
            this.useSoftwareEncoderSendPresentation = useSoftwareEncoderSendPresentation;
            addCall(CallType.bitmap);
            changeBigVideoToSmall();
        } else {
            presentationBitmap.sendPresentationBitmap(bitmap);
        }
    }

    public void sendPresentationScreen() {
        sendPresentationScreen(false);
    }

    /**
     * An existing screen share is torn down first, along with every other outgoing presentation,
     * then a new screen leg is started.
     */
    public void sendPresentationScreen(boolean useSoftwareEncoderSendPresentation) {
        stopReceivePresentation();
        if (presentationScreen != null) {
            stopPresentation();
        }
        this.useSoftwareEncoderSendPresentation = useSoftwareEncoderSendPresentation;
        addCall(CallType.screen);
        changeBigVideoToSmall();
    }

    /**
     * recoverBigVideo and the shrink are applied only when the camera leg is created. The camera
     * name is sent on every call.
     */
    public void sendPresentationCamera(String cameraName, boolean describe) {
        stopReceivePresentation();

        if (presentationCamera == null) {
            addCall(CallType.camera);
            recoverBigVideo = describe;
            if (describe) {
                changeBigVideoToSmall();
            }
        }
        // addCall has set presentationCamera by the time this line runs.
        presentationCamera.sendPresentationCamera(cameraName);
    }

    /**
     * The first call creates the video leg and shrinks the main video. Each call sends a path.
     */
    public void sendPresentationVideo(String path) {
        stopReceivePresentation();
        if (presentationVideo == null) {
            addCall(CallType.videoFile);
            changeBigVideoToSmall();
        }
        presentationVideo.sendPresentationVideo(path);
    }

    /**
     * Any existing cast is stopped along with all other outgoing presentations, then a new cast
     * leg is started.
     */
    public void sendPresentationCast(boolean describe) {
        stopReceivePresentation();

        if (presentationCast != null) {
            stopPresentation();
        }
        addCall(CallType.cast);
        recoverBigVideo = describe;
        if (describe) {
            changeBigVideoToSmall();
        }
    }

    /**
     * The raw H264 queue is prepared before the leg exists, and stopPresentation releases it.
     */
    public void sendPresentationRawH264(boolean describe) {
        stopReceivePresentation();
        if (presentationRawH264 == null) {
            RTCManager.getInstance().initRawH264Queue();
            addCall(CallType.rawH264);
            recoverBigVideo = describe;
            if (describe) {
                changeBigVideoToSmall();
            }
        }
    }

    /**
     * Data is dropped until the rawH264 leg has been created.
     */
    public void putRawH264Data(byte[] data) {
        if (presentationRawH264 != null) {
            RTCManager.getInstance().putRawH264Data(data);
        }
    }

    /**
     * Restarts like cast: an existing HDMI input leg ends all outgoing presentations before a new
     * one starts.
     */
    public void sendPresentationHDMIIN(boolean describe) {
        stopReceivePresentation();
        if (presentationHDMIIN != null) {
            stopPresentation();
        }
        addCall(CallType.HDMI_IN);
        recoverBigVideo = describe;
        if (describe) {
            changeBigVideoToSmall();
        }
    }

    /**
     * Lowers the main video to 320x180 at 15 fps, with a 15 fps cap and bandwidth 200, while a
     * presentation shares the uplink.
     */
    private void changeBigVideoToSmall() {
        changeBigVideoParameters(320, 180, 15, 15, 200);
    }

    private void recoverBigVideo() {
        if (recoverBigVideo) {
            recoverBigVideoParameters();
        }
    }

    /**
     * Restores the preference resolution and frame rates with the bandwidthOut left after
     * tokenRequested's caps.
     */
    public void recoverBigVideoParameters() {
        changeBigVideoParameters(prefs.getVideoWidthUp(),
                prefs.getVideoHeightUP(),
                prefs.getFpsUp(),
                prefs.getFpsMax(),
                bandwidthOut);
    }

    /**
     * Bandwidth and the fps cap go to sender 0. The resolution and frame rate are applied to the
     * "bigVideo" source.
     */
    public void changeBigVideoParameters(int width, int height, int fps, int fpsMax, int bandWidth) {
        RTCManager.getInstance().setRtpSenderParameters(0, 1000, bandWidth, fpsMax);
        RTCManager.getInstance().adaptVideoSourceOutputFormat("bigVideo", width, height, fps);
    }

    /**
     * Ends every outgoing presentation leg that exists. All except the plain and JPEG ones also
     * ask recoverBigVideo to restore the main video.
     */
    public void stopPresentation() {
        if (presentation != null) {
            presentation.disconnect();
            presentation = null;
        }
        if (presentationJPEG != null) {
            presentationJPEG.disconnect();
            presentationJPEG = null;
        }
        if (presentationBitmap != null) {
            presentationBitmap.disconnect();
            presentationBitmap = null;
            recoverBigVideo();
        }
        if (presentationScreen != null) {
            presentationScreen.disconnect();
            presentationScreen = null;
            recoverBigVideo();
        }
        if (presentationCamera != null) {
            presentationCamera.disconnect();
            presentationCamera = null;
            recoverBigVideo();
        }
        if (presentationVideo != null) {
            presentationVideo.disconnect();
            presentationVideo = null;
            recoverBigVideo();
        }
        if (presentationRawH264 != null) {
            presentationRawH264.disconnect();
            presentationRawH264 = null;
            RTCManager.getInstance().releaseRawH264Queue();
            recoverBigVideo();
        }
        if (presentationHDMIIN != null) {
            presentationHDMIIN.disconnect();
            presentationHDMIIN = null;
            recoverBigVideo();
        }
        if (presentationCast != null) {
            presentationCast.disconnect();
            presentationCast = null;
            recoverBigVideo();
        }
    }


    public void setUseSoftwareDecoderReceivePresentation(boolean useSoftwareDecoderReceivePresentation) {
        this.useSoftwareDecoderReceivePresentation = useSoftwareDecoderReceivePresentation;
    }

    /**
     * Any existing receive leg is dropped first, so each call starts a fresh one.
     */
    public void receivePresentation() {
        stopReceivePresentation();
        addCall(CallType.recvPresentation);
    }

    public void stopReceivePresentation() {
        if (presentationReceive != null) {
            presentationReceive.disconnect();
            presentationReceive = null;
        }
    }

    /**
     * Shares the local drawing as a bitmap presentation: a white bitmap is sent first, then every
     * bitmap the view reports is sent again.
     */
    public WhiteBoardView startWhiteboard(int bitmapWidth, int bitmapHeight, int color, float lineWidth) {
        whiteBoardView = new WhiteBoardView(context, bitmapWidth, bitmapHeight, color, lineWidth);
        whiteBoardView.setBackgroundColor(Color.WHITE);
        // ARGB_8888 uses four bytes per pixel, so a 1280x720 board holds 3,686,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        sendPresentationBitmap(bitmap);
        whiteBoardView.setBitmapCallBack(bitmap1 -> sendPresentationBitmap(bitmap1));
        return whiteBoardView;
    }

    /**
     * Stops all outgoing presentations, not only the whiteboard bitmap.
     */
    public void stopWhiteboard() {
        whiteBoardView = null;
        stopPresentation();
    }

    /**
     * Starts a server-side whiteboard by uploading the background. multitouch and shareable become
     * the ismark and allowshare form fields.
     */
    public void startTwoWayWhiteboard(Bitmap bitmap, boolean multitouch, boolean shareable) {
        uploadWhiteboardImage(bitmap, true, multitouch, shareable);
    }

    /**
     * Replaces the background of a running whiteboard; no ismark or allowshare field is sent.
     */
    public void updateWhiteboardImage(Bitmap bitmap) {
        uploadWhiteboardImage(bitmap, false, true, false);
    }

    /**
     * The response body is only logged. Timeouts reach the listener and other failures are only
     * logged.
     */
    private void uploadWhiteboardImage(Bitmap bitmap, boolean start, boolean multitouch, boolean shareable) {
        String url = getRequestURL(start ? "start_whiteboard" : "new_whiteboard_background");
        Map<String, String> header = getHeader();

        Map<String, String> map = new HashMap<>();
        if (start) {
            map.put("ismark", multitouch ? "1" : "0");
            map.put("allowshare", shareable ? "1" : "0");
        }

        Log.i(TAG, "uploadWhiteboardImage url:" + url + " isMark:" + multitouch);
        OkHttpUtil.uploadBitmap(url, bitmap, 50, header, map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (e instanceof SocketTimeoutException) {
                    listener.onError(ErrorCode.networkRequestTimeout, "uploadWhiteboardImage");
                } else {
                    e.printStackTrace();
                    Log.i(TAG, "uploadWhiteboardImage request failed:" + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                Log.i(TAG, "uploadWhiteboardImage request success:" + string);
            }
        });
    }

    /**
     * The callback runs only when a Bitmap arrives. A failed load is logged and the callback never
     * runs.
     */
    final void getWhiteboardImage(VCCallback callback) {
        String url = getRequestURL("whiteboard.jpeg");
        Map<String, String> header = getHeader();

        Log.i(TAG, "getWhiteboardImage url:" + url);
        OkHttpUtil.loadImage(url, header, args -> {
            if (args[0] instanceof Bitmap) {
                callback.invoke(args[0]);
            } else {
                Log.i(TAG, "get whiteboard image failed");
            }
        });
    }

    public void stopTwoWayWhiteboard() {
        sendRequest("stop_whiteboard", "POST", null, null, args -> {
        });
    }

    /**
     * Rebuilds the server's current drawing as a map from cmdid to payload. A repeated cmdid keeps
     * the later payload.
     */
    public void joinWhiteboard(VCCallback callback) {
        sendRequest("join_whiteboard", "GET", null, null, args -> {
            if ((int) args[0] == 200) {
                try {
                    JSONObject json = new JSONObject(args[1].toString());
                    String status = json.optString("status");
                    if ("success".equals(status)) {
                        JSONArray whiteboardArray = json.optJSONArray("result");

                        Map<Integer, WhiteboardPayload> whiteboardPayloadMap = new HashMap<>();
                        for (int i = 0; i < whiteboardArray.length(); i++) {
                            JSONObject whiteboardObject = whiteboardArray.getJSONObject(i);
                            int cmdId = whiteboardObject.optInt("cmdid");
                            String payloadJson = whiteboardObject.optString("payload");
                            WhiteboardPayload whiteboardPayload = gson.fromJson(payloadJson, WhiteboardPayload.class);
                            whiteboardPayloadMap.put(cmdId, whiteboardPayload);
                        }
                        // The map is delivered on the main looper. A non-200 reply or a failed
                        // status gives no callback.
                        mHandler.post(() -> callback.invoke(whiteboardPayloadMap));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * cmdId 0 is not sent. The server assigns one and the callback receives it.
     */
    public void addWhiteboardPayload(WhiteboardPayload payload, VCCallback callback) {
        updateWhiteboard("add", 0, true, payload, callback);
    }

    public void deleteWhiteboardPayload(int cmdId) {
        updateWhiteboard("delete", cmdId, true, null, null);
    }

    public void clearWhiteboardPayload() {
        updateWhiteboard("clear", 0, true, null, null);
    }

    public void setWhiteboardShared(boolean shared) {
        updateWhiteboard(shared ? "allowshare" : "denyshare", 0, true, null, null);
    }

    /**
     * save is always true in the callers here. The callback runs only when a payload was sent, a
     * callback given and the reply status is success, and it is not posted to mHandler.
     */
    private void updateWhiteboard(String op, int cmdId, boolean save, WhiteboardPayload payload, VCCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", op);
            json.put("save", save);
            // 0 means no command id, so it is left out of the request.
            if (cmdId != 0) {
                json.put("cmdid", cmdId);
            }
            if (payload != null) {
                json.put("payload", new JSONObject(gson.toJson(payload)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest("update_whiteboard", "POST", null, json.toString(), args -> {
            if ((int) args[0] == 200) {
                try {
                    JSONObject json1 = new JSONObject(args[1].toString());
                    String status = json1.optString("status");
                    if ("success".equals(status)) {
                        JSONObject result = json1.getJSONObject("result");
                        int newCmdId = result.optInt("cmdid");
                        if (payload != null && callback != null) {
                            callback.invoke(newCmdId);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Without statistics the callback is invoked with no arguments, so callers must handle an
     * empty argument list.
     */
    public void getAudioStatistics(VCCallback callback) {
        if (statistics != null) {
            statistics.getAudioStats(callback);
        } else {
            callback.invoke();
        }
    }

    /**
     * Turns the raw per-ssrc statistics into MediaStats, each tagged with the uuid whose stream it
     * measures. Audio is left untagged.
     */
    public synchronized List<MediaStats> getMediaStatistics() {

        List<MediaStats> list = new ArrayList<>();
        if (statistics != null) {
            Map<String, SELBEMEXStatistics.VCStreamStats> vcStreamStatsMap = statistics.getStats();

            for (String ssrcId : vcStreamStatsMap.keySet()) {

                // In simulcast mode inbound video is matched against roster ssrcs. Each roster is
                // assumed to hold at least three streams.
                if (prefs.isSimulcast()) {
                    for (String roster : rosters.keySet()) {
                        if (ssrcId.equals("VideoIn" + rosters.get(roster).getStreams()[0].getSsrc())) {
                            // The entry is relabelled as presentation. The presentation-in check
                            // below then adds it in this same pass under uuidPresentation.
                            if (rosters.get(roster).getStreams()[0].getStreamType().equals("presentation")) {
                                vcStreamStatsMap.get(ssrcId).setMediaType("presentation");
                            } else {
                                list.add(parseStats(vcStreamStatsMap.get(ssrcId), roster));
                            }
                        } else if (ssrcId.equals("VideoIn" + rosters.get(roster).getStreams()[1].getSsrc()) ||
                                ssrcId.equals("VideoIn" + rosters.get(roster).getStreams()[2].getSsrc())) {
                            list.add(parseStats(vcStreamStatsMap.get(ssrcId), roster));
                        }
                    }
                } else {
                    // Without simulcast there is one mixed inbound video, so it is tagged with
                    // this device's uuid.
                    if (vcStreamStatsMap.get(ssrcId).getMediaType().equals("video") && vcStreamStatsMap.get(ssrcId).getDirection().equals("in")) {
                        list.add(parseStats(vcStreamStatsMap.get(ssrcId), uuid));
                    }
                }
                // Audio entries are added whatever the mode and carry a null uuid.
                if (vcStreamStatsMap.get(ssrcId).getMediaType().equals("audio")) {
                    list.add(parseStats(vcStreamStatsMap.get(ssrcId), null));
                }
                if (vcStreamStatsMap.get(ssrcId).getMediaType().equals("video") && vcStreamStatsMap.get(ssrcId).getDirection().equals("out")) {
                    list.add(parseStats(vcStreamStatsMap.get(ssrcId), uuid));
                }
                if (vcStreamStatsMap.get(ssrcId).getMediaType().equals("presentation") && vcStreamStatsMap.get(ssrcId).getDirection().equals("out")) {
                    list.add(parseStats(vcStreamStatsMap.get(ssrcId), uuid));
                }
                if (vcStreamStatsMap.get(ssrcId).getMediaType().equals("presentation") && vcStreamStatsMap.get(ssrcId).getDirection().equals("in")) {
                    list.add(parseStats(vcStreamStatsMap.get(ssrcId), uuidPresentation));
                }
            }
        }
        Log.i(TAG, "getMediaStatistics:" + list.toString());
        return list;
    }

    /**
     * Copies the measured fields. The caller chooses the uuid, which may be null.
     */
    private MediaStats parseStats(SELBEMEXStatistics.VCStreamStats vs, String uuid) {
        MediaStats s = new MediaStats();
        s.setUuid(uuid);
        s.setDirection(vs.getDirection());
        s.setMediaType(vs.getMediaType());
        s.setResolution(vs.getResolution());
        s.setCodec(vs.getCodec());
        s.setFrameRate(vs.getFrameRate());
        s.setBitrate(vs.getBitrate());
        s.setPackets(vs.getPackets());
        s.setPacketsLost(vs.getPacketsLost());
        s.setFractionLost(vs.getFractionLost());
        s.setJitter(vs.getJitter());
        return s;
    }

    /**
     * One Gson instance parses participants, layouts, stages, statuses and whiteboard payloads.
     */
    Gson gson = new Gson();

    /**
     * Builds the new_session body from the current settings and hands the reply to tokenRequested
     * with the caller's callback.
     */
    private void requestToken(VCCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("display_name", displayName);
            if (hideMe) {
                json.put("hideme", "yes");
            }
            if (onlyPresentation) {
                json.put("only_presentation", true);
            }
            if (supportParticipantList) {
                json.put("support_participant_list", "yes");
            }
            if (account != null) {
                json.put("account", account);
            }
            if (checkdup != null) {
                json.put("checkdup", checkdup);
            }
            // Cleared once sent, so a later new_session does not reuse it.
            if (oneTimeToken != null) {
                json.put("token", oneTimeToken);
                oneTimeToken = null;
            }
            // Asks for the downlink resolution and frame rate stored in prefs.
            json.put("expected_width", prefs.getVideoWidthDown());
            json.put("expected_height", prefs.getVideoHeightDown());
            json.put("expected_fps", prefs.getFpsDown());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRequest("new_session", "POST", null, json.toString(), args -> tokenRequested((int) args[0], args[1].toString(), callback));
    }

    /**
     * A 200 reply fills the session fields and starts the refresh timer and status query. It then
     * runs the callback even when parsing failed. Any other code reports the server's failure text
     * through onError.
     */
    private void tokenRequested(int code, String result, VCCallback callback) {
        if (code == 200) {
            try {
                JSONObject json = new JSONObject(result);
                String data = json.optString("result");
                JSONObject session = new JSONObject(data);
                token = session.optString("token");
                uuid = session.optString("participant_uuid");
                role = session.optString("role");
                listener.onRoleUpdate(role);
                owner = session.optString("owner");
                remoteCallType = session.optString("call_type");
                String serviceType = session.optString("service_type");
                // gateway leaves isvmr unchanged; lecture is the only value that sets it.
                switch (serviceType) {
                    case "conference":
                        isvmr = false;
                        break;
                    case "lecture":
                        isvmr = true;
                        break;
                    case "gateway":
                        break;
                    default:
                        isvmr = false;
                        break;
                }
                // The default of true stays unless the session states otherwise.
                if (session.has("guests_can_present")) {
                    canGuestSendPresent = session.optBoolean("guests_can_present");
                }
                chatEnabled = session.optBoolean("chat_enabled");
                feccEnabled = session.optBoolean("fecc_enabled");
                rtmpEnabled = session.optBoolean("rtmp_enabled");
                rtspEnabled = session.optBoolean("rtsp_enabled");
                analyticsEnabled = session.optBoolean("analytics_enabled");
                allow1080p = session.optBoolean("allow_1080p");

                serviceUUID = session.optString("service_uuid");

                this.serviceType = session.optString("service_type");

                // The stun field is read as a string and parsed as an array of objects whose url
                // field is kept.
                if (session.has("stun")) {
                    stuns = new ArrayList<>();

                    JSONArray stunArray = new JSONArray(session.optString("stun"));
                    for (int i = 0; i < stunArray.length(); i++) {
                        JSONObject o = (JSONObject) stunArray.get(i);
                        stuns.add(o.optString("url"));
                    }
                }

                // The server's outgoing limit caps what this client receives, but not below 512.
                // With bandwidthIn 2048: bandwidth_out 1024 gives 1024, 300 gives 512, and 4096
                // leaves 2048.
                if (session.has("bandwidth_out")) {
                    int bandout = session.optInt("bandwidth_out");
                    if (bandout < bandwidthIn) {
                        bandwidthIn = bandout > 512 ? bandout : 512;
                    }
                }
                // Mirrors the rule above for the uplink: bandwidth_in caps bandwidthOut, with a
                // floor of 512.
                if (session.has("bandwidth_in")) {
                    int bandin = session.optInt("bandwidth_in");
                    if (bandin < bandwidthOut) {
                        bandwidthOut = bandin > 512 ? bandin : 512;
                    }
                }

                if (token != null) {
                    // expires is in seconds and defaults to 120 s. Refresh runs at one fifth of
                    // it, so 120 gives a refresh every 24000 ms.
                    int expires = 1000 * 120;
                    if (session.has("expires")) {
                        expires = session.getInt("expires") * 1000;
                    }
                    try {
                        // On a later new_session the task is already scheduled and this throws,
                        // which is ignored, so the first schedule keeps running.
                        refreshSessionTimer.schedule(refreshTokenTask, expires / 5, expires / 5);
                    } catch (Exception ignored) {
                    }

                    // Fetches the conference status once. Later changes arrive as service_update
                    // events through the same MSG_CONFERENCE_UPDATE path.
                    sendRequest("service_status", "GET", null, null, args -> {
                        if ((int) args[0] == 200) {
                            try {
                                JSONObject json1 = new JSONObject(args[1].toString());
                                String data1 = json1.optString("result");
                                ConferenceStatus conferenceStatus = gson.fromJson(data1, ConferenceStatus.class);

                                Message message = Message.obtain();
                                message.what = MSG_CONFERENCE_UPDATE;
                                message.obj = conferenceStatus;
                                mHandler.sendMessage(message);

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            Log.i(TAG, "service_status failed");
                            listener.onError(ErrorCode.interfaceRequestFailed, "service_status " + args[1].toString());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError(ErrorCode.interfaceRequestFailed, e.getMessage());
            }
            if (callback != null) {
                callback.invoke();
            }
        } else {
            Log.i(TAG, "tokenRequested faild" + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The server's result or reason text replaces the raw body only when its status is
                // failed.
                String status = jsonObject.optString("status");
                if (status.equals("failed")) {
                    if (jsonObject.has("result")) {
                        result = jsonObject.optString("result");
                    } else if (jsonObject.has("reason")) {
                        result = jsonObject.optString("reason");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onError(ErrorCode.joinConferenceFailed, result);
        }
    }

    /**
     * Join-check URL on the API server, unlike the MCU URLs below.
     */
    String getCheckJoinURL() {
        return (useSecure ? "https://" : "http://") + apiServer + "/api/v3/meet/checkJoin.shtml";
    }

    /**
     * The path differs by platform flag, so that flag must be settled before connect builds the
     * URL.
     */
    String getDotOutCallURL() {
        String url;
        String str = useSecure ? "https://" : "http://";
        if (RTCManager.isIsShitongPlatform()) {
            url = str + apiServer + "/api/v3/meet/conference/meet/dot_out_call.shtml";
        } else {
            url = str + apiServer + "/api/v3/app/conference/meet/dot_out_call.shtml";
        }
        return url;
    }

    /**
     * scheme, mcuHost, /api/services/, conference, then the api. Service-level requests all use
     * it.
     */
    String getRequestURL(String api) {
        return (useSecure ? "https://" : "http://") + mcuHost + "/api/services/" + conference + "/" + api;
    }

    /**
     * Adds participants/<uuid>/ for requests sent through sendCallRequest.
     */
    String getCallRequestURL(String api) {
        return (useSecure ? "https://" : "http://") + mcuHost + "/api/services/" + conference + "/participants/" + uuid + "/" + api;
    }

    /**
     * The token travels in the query string, which is why createWebSocket logs only the part
     * before '?'.
     */
    String getWebSocketAddress() {
        return (useSecure ? "wss://" : "ws://") + mcuHost + "/wapi/services/" + conference + "/wsevents?token=" + token;
    }

    /**
     * Each header is added only when its value exists; an empty owner is left out.
     */
    Map<String, String> getHeader() {
        Map<String, String> map = new HashMap<>();
        if (token != null) {
            map.put("token", token);
        }
        if (pin != null) {
            map.put("pin", pin);
        }
        if (!TextUtils.isEmpty(owner)) {
            map.put("Real-Owner", owner);
        }
        return map;
    }

    /**
     * Adds the session's identifying fields to each report; level 1 marks join-critical APIs.
     */
    void reportError(int level, String api, String error) {
        VCUtil.reportError(level, apiServer, account, displayName, conference, api, error);
    }

    void reportError(int level, String api, int code, String error) {
        VCUtil.reportError(level, apiServer, account, displayName, conference, api, code, error);
    }

    /**
     * Targets the service URL. sendCallRequest targets this participant's URL, and
     * sendObjectRequest uploads a File or Bitmap.
     */
    void sendRequest(String api, String method, Map<String, String> params, String json, VCCallback callback) {
        request(false, api, method, params, json, null, callback);
    }

    void sendCallRequest(String api, String method, Map<String, String> params, String json, VCCallback callback) {
        request(true, api, method, params, json, null, callback);
    }

    void sendObjectRequest(String api, String method, Object object, VCCallback callback) {
        request(false, api, method, null, null, object, callback);
    }

    /**
     * The callback receives the HTTP code and body for every response, including non-200. On a
     * network failure it is never called, so callers waiting on it get no result.
     */
    private void request(boolean isCall, String api, String method, Map<String, String> params, String json, Object object, VCCallback callback) {
        if (method == null) {
            method = "POST";
        }

        String url = isCall ? getCallRequestURL(api) : getRequestURL(api);
        Log.i(TAG, "sendRequest:" + api + " url:" + url);
        if (params != null) {
            Log.i(TAG, "mapParams:" + params.toString());
        }
        if (json != null) {
            Log.i(TAG, "jsonParams:" + json);
        }
        // new_session and any api containing calls are reported at level 1; everything else at
        // level 2.
        int level = api.contains("new_session") || api.contains("calls") ? 1 : 2;
        if ("GET".equals(method)) {
            // GET sends the token both as a query parameter and as a header. Its failure path has
            // none of the join-failure handling of the POST branches.
            OkHttpUtil.doGet(url + "?token=" + token, getHeader(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    reportError(level, api, e.getMessage());
                    if (e instanceof SocketTimeoutException) {
                        listener.onError(ErrorCode.networkRequestTimeout, api);
                    } else {
                        e.printStackTrace();
                        Log.i(TAG, api + " request failed:" + e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int code = response.code();
                    String string = response.body().string();
                    callback.invoke(response.code(), string);
                    Log.i(TAG, api + " request response code:" + code + " body:" + string);
                    if (code != 200) {
                        reportError(level, api, code, string);
                    }
                }
            });
        } else {
            Map<String, String> header = getHeader();
            if (json != null) {
                OkHttpUtil.doPost(url, json, header, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportError(level, api, e.getMessage());
                        // Timeouts on apis containing ack are only logged, not reported to the
                        // listener.
                        if (e instanceof SocketTimeoutException && !api.contains("ack")) {
                            listener.onError(ErrorCode.networkRequestTimeout, api);
                        } else {
                            e.printStackTrace();
                            Log.i(TAG, api + " request failed:" + e.getMessage());
                            // Other failures of the two join steps become joinConferenceFailed,
                            // since their callbacks never run.
                            if ("new_session".equals(api)) {
                                listener.onError(ErrorCode.joinConferenceFailed, "new_session request failed");
                            } else if ("calls".equals(api)) {
                                listener.onError(ErrorCode.joinConferenceFailed, "calls request failed");
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        String string = response.body().string();
                        callback.invoke(response.code(), string);
                        Log.i(TAG, api + " request response code:" + code + " body:" + string);
                        if (code != 200) {
                            reportError(level, api, code, string);
                        }
                    }
                });
            } else if (object != null) {
                // Objects other than File or Bitmap send nothing, and their callback never runs.
                if (object instanceof File) {
                    OkHttpUtil.uploadFile(url, (File) object, header, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            reportError(level, api, e.getMessage());
                            Log.i(TAG, api + " request failed:" + e.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            int code = response.code();
                            String string = response.body().string();
                            callback.invoke(response.code(), string);
                            Log.i(TAG, api + " request response code:" + code + " body:" + string);
                            if (code != 200) {
                                reportError(level, api, code, string);
                            }
                        }
                    });
                } else if (object instanceof Bitmap) {
                    OkHttpUtil.uploadBitmap(url, (Bitmap) object, header, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            reportError(level, api, e.getMessage());
                            Log.i(TAG, api + " request failed:" + e.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            int code = response.code();
                            String string = response.body().string();
                            callback.invoke(response.code(), string);
                            Log.i(TAG, api + " request response code:" + code + " body:" + string);
                            if (code != 200) {
                                reportError(level, api, code, string);
                            }
                        }
                    });
                }
            } else {
                // The form branch still sets a JSON content type header on top of getHeader.
                header.put("Content-type", "application/json");
                OkHttpUtil.doPost(url, params, header, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        reportError(level, api, e.getMessage());
                        if (e instanceof SocketTimeoutException && !api.contains("ack")) {
                            listener.onError(ErrorCode.networkRequestTimeout, api);
                        } else {
                            e.printStackTrace();
                            Log.i(TAG, api + " request failed:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        String string = response.body().string();
                        callback.invoke(response.code(), string);
                        Log.i(TAG, api + " request response code:" + code + " body:" + string);
                        if (code != 200) {
                            reportError(level, api, code, string);
                        }
                    }
                });
            }
        }
    }

    /**
     * Events are parsed on the WebSocket client's thread. Layouts go to layoutQueue and every
     * other handled event is posted to mHandler. An invalid URI returns without scheduling a
     * reconnect.
     */
    private void createWebSocket() {
        String url = getWebSocketAddress();
        // Only the part before the query is logged, so the token is kept out of logs.
        Log.i(TAG, "createWebSocket:" + url.split("\\?")[0]);

        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i(TAG, "WebSocket onOpen:");
            }

            @Override
            public void onMessage(String message) {
                Log.i(TAG, "WebSocket onMessage: " + message);
                try {
                    JSONObject msg = new JSONObject(message);
                    // Messages without _command event are ignored, as are unknown event names.
                    if (msg.optString("_command").equals("event")) {
                        switch (msg.optString("_eventName")) {
                            case "layout":
                                // Layout events are ignored unless simulcast is on, since only
                                // that mode applies ssrcs per layout.
                                if (prefs.isSimulcast()) {
                                    String str = msg.optString("data");

                                    JSONObject json = new JSONObject(str);

                                    // Blanking time makes layouts that differ only in time compare
                                    // equal. Two pushes of the same layout at different times are
                                    // therefore handled once.
                                    if (json.has("time")) {
                                        json.put("time", "");
                                    }

                                    if (!json.toString().equals(layoutJson)) {
                                        layoutJson = json.toString();

                                        // The bean is parsed from the original data, so its time
                                        // field keeps the real value.
                                        LayoutBean layoutBean = gson.fromJson(str, LayoutBean.class);

                                        // layoutJson is already updated, so the same ignored
                                        // layout is dropped at the comparison next time.
                                        if (layoutBean.isIgnore()) {
                                            return;
                                        }

                                        currentLayout = layoutBean;
                                        // Replaces any layout still waiting, so a burst of layouts
                                        // applies only the latest.
                                        layoutQueue.clear();
                                        layoutQueue.add(layoutBean);
                                    }

                                }
                                break;
                            case "participant_list": {
                                String data = msg.optString("data");
                                Message message1 = Message.obtain();
                                message1.what = MSG_PARTICIPANT_LIST;
                                message1.obj = data;
                                mHandler.sendMessage(message1);
                            }
                            break;
                            case "participant_create": {
                                String data = msg.optString("data");
                                Participant participant = gson.fromJson(data, Participant.class);
                                JSONObject json = new JSONObject(data);
                                // -1.0 marks an event that had no hand_time field.
                                if (!json.has("hand_time")) {
                                    participant.setHand_time(-1.0);
                                }

                                Message message1 = Message.obtain();
                                message1.what = MSG_PARTICIPANT_CREATE;
                                message1.obj = participant;
                                mHandler.sendMessage(message1);
                            }
                            break;
                            case "participant_update": {
                                String data = msg.optString("data");
                                Participant participant = gson.fromJson(data, Participant.class);
                                JSONObject json = new JSONObject(data);
                                if (!json.has("hand_time")) {
                                    participant.setHand_time(-1.0);
                                }

                                Message message1 = Message.obtain();
                                message1.what = MSG_PARTICIPANT_UPDATE;
                                message1.obj = participant;
                                mHandler.sendMessage(message1);
                            }
                            break;
                            case "participant_delete": {
                                String data = msg.optString("data");
                                JSONObject json = new JSONObject(data);
                                Message message1 = Message.obtain();
                                message1.what = MSG_PARTICIPANT_REMOVE;
                                // Only the uuid is forwarded; the handler finds the display name
                                // in participants.
                                message1.obj = json.optString("uuid");
                                mHandler.sendMessage(message1);
                            }
                            break;
                            case "stage": {
                                String data = msg.optString("data");
                                JSONArray array = new JSONArray(data);
                                // The same shared list object is refilled for each stage event and
                                // sent, so the listener sees its contents at the time it runs.
                                stages.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    Stage stage = gson.fromJson(array.getJSONObject(i).toString(), Stage.class);
                                    stages.add(stage);
                                }

                                Message message2 = Message.obtain();
                                message2.what = MSG_STAGE;
                                message2.obj = stages;
                                mHandler.sendMessage(message2);
                            }
                            break;
                            case "message": {
                                String data = msg.optString("data");
                                Message message3 = Message.obtain();
                                message3.what = MSG_MESSAGE;
                                message3.obj = data;
                                mHandler.sendMessage(message3);
                            }
                            break;
                            case "message_received": {
                                String data = msg.optString("data");
                                Message message4 = Message.obtain();
                                message4.what = MSG_MESSAGE_RECEIVED;
                                message4.obj = data;
                                mHandler.sendMessage(message4);
                            }
                            break;
                            case "disconnect": {
                                String data = msg.optString("data");
                                Message message5 = Message.obtain();
                                message5.what = MSG_DISCONNECT;
                                message5.obj = data;
                                mHandler.sendMessage(message5);
                            }
                            break;
                            case "call_disconnected": {
                                String data = msg.optString("data");
                                Message message6 = Message.obtain();
                                message6.what = MSG_CALL_DISCONNECT;
                                message6.obj = data;
                                mHandler.sendMessage(message6);
                            }
                            break;
                            case "presentation_start": {
                                String data = msg.optString("data");
                                Message message7 = Message.obtain();
                                message7.what = MSG_PRESENTATION_START;
                                message7.obj = data;
                                mHandler.sendMessage(message7);
                            }
                            break;
                            case "presentation_stop": {
                                String data = msg.optString("data");
                                Message message8 = Message.obtain();
                                message8.what = MSG_PRESENTATION_STOP;
                                message8.obj = data;
                                mHandler.sendMessage(message8);
                            }
                            break;
                            case "presentation_frame":
                                // Frame events are used only when presentations are fetched as
                                // images; _eventId becomes the image id.
                                if (!prefs.isReceivePresentationByStream()) {
                                    String presentationID = msg.optString("_eventId");
                                    Message message9 = Message.obtain();
                                    message9.what = MSG_PRESENTATION_FRAME;
                                    message9.obj = presentationID;
                                    mHandler.sendMessage(message9);
                                }
                                break;
                            case "service_update": {
                                String data = msg.optString("data");

                                // Uses the same path as the initial service_status reply.
                                ConferenceStatus conferenceStatus = gson.fromJson(data, ConferenceStatus.class);

                                Message message10 = Message.obtain();
                                message10.what = MSG_CONFERENCE_UPDATE;
                                message10.obj = conferenceStatus;
                                mHandler.sendMessage(message10);
                            }
                            break;
                            case "Decline": {
                                String data = msg.optString("data");
                                Message message11 = Message.obtain();
                                message11.what = MSG_DECLINE;
                                message11.obj = data;
                                mHandler.sendMessage(message11);
                            }
                            break;
                            case "unmute_pls": {
                                String data = msg.optString("data");
                                Message message12 = Message.obtain();
                                message12.what = MSG_UNMUTE_PLS;
                                message12.obj = data;
                                mHandler.sendMessage(message12);
                            }
                            break;
                            case "whiteboard_update": {
                                String data = msg.optString("data");
                                Message message13 = Message.obtain();
                                message13.what = MSG_WHITEBOARD_UPDATE;
                                message13.obj = data;
                                mHandler.sendMessage(message13);
                            }
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "WebSocket onClose: code:" + code + " reason:" + reason + " remote:" + remote);

                // Only protocol error (1002) and abnormal close (1006) reconnect. A normal close,
                // such as from disconnect, does not.
                if (code == CloseFrame.PROTOCOL_ERROR) {
                    reconnectWebSocket();
                } else if (code == CloseFrame.ABNORMAL_CLOSE) {
                    reconnectWebSocket();
                }
            }

            // Every error is reported to the listener and starts a reconnect.
            @Override
            public void onError(Exception e) {
                Log.i(TAG, "WebSocket onError: " + e.toString());
                listener.onError(ErrorCode.webSocketError, e.toString());
                reconnectWebSocket();
            }
        };

        // Secure sockets use the SSL factory from OkHttpSSLSocketClient.
        if (useSecure) {
            mWebSocketClient.setSocketFactory(OkHttpSSLSocketClient.getSSLSocketFactory());
        }
        // 60 seconds without a reply to the client's pings closes the connection as lost.
        mWebSocketClient.setConnectionLostTimeout(60);
        mWebSocketClient.connect();
    }

    /**
     * Synchronized because onClose and onError can both call it. The old client is closed and a
     * new socket is built one second later on webSocketTimer.
     */
    private synchronized void reconnectWebSocket() {
        try {
            if (mWebSocketClient != null) {
                mWebSocketClient.close();
                mWebSocketClient = null;
            }
            if (connectWebSocketTask != null) {
                connectWebSocketTask.cancel();
            }
            connectWebSocketTask = new ConnectWebSocketTask();
            // After disconnect the Timer is cancelled and this throws, so no reconnect happens.
            webSocketTimer.schedule(connectWebSocketTask, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL carries the frame id and token. isPresentationPNG picks the png form over jpeg.
     */
    final String getPresentationURL(String presentationID) {
        String str;
        if (isPresentationPNG) {
            str = (useSecure ? "https://" : "http://") + mcuHost + "/api/services/" + conference + "/presentation.png?id=" + presentationID + "&token=" + token;
        } else {
            str = (useSecure ? "https://" : "http://") + mcuHost + "/api/services/" + conference + "/presentation.jpeg?id=" + presentationID + "&token=" + token;
        }
        // The logged form ends before &token=, so the token stays out of logs.
        Log.i(TAG, "presentation jpeg url:" + str.substring(0, str.lastIndexOf("&token=")));
        return str;
    }

    /**
     * Maps the layout's parallel participant and ssrc lists onto rosters, announces added and
     * removed views, and rewrites the remote SDP only when the ssrc set changed.
     */
    final void updateSSRCByLayout(LayoutBean layoutBean) {
        //从layout中依次拿出一组uuid 和ssrc 数据（因为这两组数据在数组中的顺序是一样的）
        List<String> newParticipantsList = layoutBean.getParticipants();
        List<Long> newSsrcsList = layoutBean.getSsrcs();
        Map<String, Long> rtx_ssrcs_map_list = layoutBean.getRtx_ssrcs_map();
        LayoutBean.PresentationBean presentationBean = layoutBean.getPresentation();
        if (presentationBean != null) {
            // This appends to the layout's own list, so the presentation ssrc is part of the diff
            // and of lastSsrcs.
            newSsrcsList.add(presentationBean.getSsrc());
        }

        // Set differences: last [11, 22] and new [22, 33] give add [33] and remove [11].
        List<Long> addSsrcs = new ArrayList<>();
        List<Long> removeSsrcs = new ArrayList<>();
        addSsrcs.addAll(newSsrcsList);
        addSsrcs.removeAll(lastSsrcs);
        removeSsrcs.addAll(lastSsrcs);
        removeSsrcs.removeAll(newSsrcsList);

        // Updated before setDescription, so a failed SDP update is not retried by the next layout.
        lastSsrcs.clear();
        lastSsrcs.addAll(newSsrcsList);

        for (int i = 0; i < newParticipantsList.size(); i++) {
            //依次取出每一个会议成员的参会uuid
            String participantUUID = newParticipantsList.get(i);

            Roster roster;
            // A new roster gets its three stream types, and a view is announced unless view
            // callbacks are closed.
            if (rosters.containsKey(participantUUID)) {
                roster = rosters.get(participantUUID);
            } else {
                roster = new Roster();
                roster.setUuid(participantUUID);
                roster.getStreams()[0].setStreamType("video");
                roster.getStreams()[1].setStreamType("video1");
                roster.getStreams()[2].setStreamType("video2");
                rosters.put(participantUUID, roster);

                if (!closeViewCallback) {
                    SELBEMEXView view = new SELBEMEXView(context);
                    view.setCleanRender(cleanRender);
                    roster.setView(view);
                    listener.onAddView(participantUUID, view, "video");
                }
            }

            //流竞争机制的流放到roster.getStreams()[1]中
            int position = 2;
            // For layout [A, A, B] with clayout 1:5, A's first ssrc goes to slot 1 and its second
            // to slot 2, and B goes to slot 2. With [A, B], A takes slot 1 only when clayout
            // starts with 1:.
            if (Collections.frequency(newParticipantsList, participantUUID) > 1) {
                if (i == 0) {
                    position = 1;
                }
            } else if (i == 0 && clayout != null && clayout.startsWith("1:")) {
                position = 1;
            }

            //把新的流（ssrc） 保存到roster中
            if (i < newSsrcsList.size()) {
                // Participants past the end of the ssrc list keep the ssrcs already stored for
                // that slot.
                roster.getStreams()[position].setSsrc(newSsrcsList.get(i));
                // The rtx map is keyed by the ssrc as a decimal string.
                if (rtx_ssrcs_map_list.containsKey(String.valueOf(newSsrcsList.get(i)))) {
                    roster.getStreams()[position].setRtxSsrc(rtx_ssrcs_map_list.get(String.valueOf(newSsrcsList.get(i))));
                }
            }
        }

        if (presentationBean != null) {
            // The presentation roster is kept apart from the presenter's camera roster by the
            // -presentation suffix.
            String uuid = presentationBean.getUuid() + "-presentation";
            // Added so the removal loop below keeps this roster.
            newParticipantsList.add(uuid);

            Roster roster;
            if (rosters.containsKey(uuid)) {
                roster = rosters.get(uuid);
            } else {
                roster = new Roster();
                roster.setUuid(uuid);
                roster.getStreams()[0].setStreamType("presentation");
                rosters.put(uuid, roster);

                if (!closeViewCallback) {
                    SELBEMEXView view = new SELBEMEXView(context);
                    view.setCleanRender(cleanRender);
                    roster.setView(view);
                    listener.onAddView(uuid, view, "presentation");
                }
            }
            // The presentation always uses slot 0, with its rtx ssrc copied unchanged.
            roster.getStreams()[0].setSsrc(presentationBean.getSsrc());
            roster.getStreams()[0].setRtxSsrc(presentationBean.getRtxSsrc());
        }

        // Rosters missing from this layout are dropped and their views released; the concurrent
        // map allows removal through its iterator.
        for (Iterator<String> it = rosters.keySet().iterator(); it.hasNext(); ) {
            String uuid = it.next();
            if (!newParticipantsList.contains(uuid)) {
                if (!closeViewCallback) {
                    SELBEMEXView view = rosters.get(uuid).getView();
                    if (view != null) {
                        view.release();
                        listener.onRemoveView(uuid, view);
                    }
                }
                it.remove();
            }
        }
        // With no ssrc change the flag is released here; otherwise setDescription releases it when
        // done.
        if (addSsrcs.size() == 0 && removeSsrcs.size() == 0) {
            layoutProcessing = false;
        } else {
            setDescription(addSsrcs, removeSsrcs);
        }
    }

    /**
     * 根据新增和移除的ssrc修改远端sdp，并重新设置本地和远端描述
     */
    private void setDescription(List<Long> addSsrcs, List<Long> removeSsrcs) {
        // Rewrites the remote SDP for the changed ssrcs, then re-applies the stored local offer
        // followed by the new answer. The main call takes priority over customCall.
        if (call == null && customCall == null) {
            layoutProcessing = false;
            return;
        }
        String localSdp;
        String remoteSdp;
        // The modified SDP is stored back on the call, so the next layout edits this version.
        if (call != null) {
            localSdp = call.localSdp;
            call.remoteSdp = SDPTransform.modifySdpSsrcRtxSsrcLines(call.remoteSdp, addSsrcs, removeSsrcs, rosters);
            remoteSdp = call.remoteSdp;
        } else if (customCall != null) {
            localSdp = customCall.localSdp;
            customCall.remoteSdp = SDPTransform.modifySdpSsrcRtxSsrcLines(customCall.remoteSdp, addSsrcs, removeSsrcs, rosters);
            remoteSdp = customCall.remoteSdp;
        } else {
            localSdp = null;
            remoteSdp = null;
        }

        Log.i(TAG, "update ssrc remoteSdp:" + remoteSdp);

        // The remote answer is set only after the local offer succeeds. Either way the flag is
        // released so the next layout can run.
        HashMap<String, String> localDescription = new HashMap<>();
        localDescription.put("type", "offer");
        localDescription.put("sdp", localSdp);
        //设置本地sdp
        RTCManager.getInstance().peerConnectionSetLocalDescription(localDescription, 0, args1 -> {
            Log.i(TAG, "update ssrc set Local Description: " + args1[0]);
            if ((boolean) args1[0]) {
                HashMap<String, String> remoteDescription = new HashMap<>();
                remoteDescription.put("type", "answer");
                remoteDescription.put("sdp", remoteSdp);
                //添加远程sdp
                RTCManager.getInstance().peerConnectionSetRemoteDescription(remoteDescription, 0, args2 -> {
                    Log.i(TAG, "update ssrc set remote Description: " + args2[0]);
                    // Released whether or not the remote description was accepted.
                    layoutProcessing = false;
                });
            } else {
                layoutProcessing = false;
            }
        });
    }

    /**
     * Maps the layout's quality to an uplink bandwidth and sends it only when it differs from the
     * last one sent.
     */
    private void updateBandWidthByLayout(LayoutBean layoutBean) {
        if (layoutBean.getQuality() != null) {
            String quality = layoutBean.getQuality();
            int bandWidth;
            // With bandwidthOut 1024: high gives 1024, medium and low give 512, and any other
            // quality gives 300.
            switch (quality) {
                case "high":
                    bandWidth = bandwidthOut;
                    break;
                case "medium":
                    bandWidth = (int) (bandwidthOut * 0.5);
                    break;
                case "low":
                    bandWidth = (int) (bandwidthOut * 0.5);
                    break;
                default:
                    bandWidth = 300;
                    break;
            }
            if (bandwidthUpdate != bandWidth) {
                RTCManager.getInstance().setRtpSenderParameters(0, 1000, bandWidth, prefs.getFpsMax());
                bandwidthUpdate = bandWidth;
            }
        }
    }

    /**
     * Dispatches messages to the listener by msg.what; every case runs on the thread of the Looper
     * passed in, so the listener is always called from that thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
    	switch(msg.what) {
    	case MSG_CAMERA_STREAM: // camera stream URL
    		// Only forwarded; camera stream URLs get no view here.
    		String mediaStreamURL = msg.obj.toString();
    		listener.onCameraStream(mediaStreamURL);
    		break;
    		
    	case MSG_LOCAL_STREAM: // local stream URL
    		Bundle data = msg.getData();
    		String streamType = data.getString("streamType");
    		listener.onLocalStream(uuid, data.getString("streamURL"), streamType);
    		// Only a "camera" stream gets a view; streamType must be present, since equals is
    		// called on it. closeViewCallback suppresses all view handling.
    		if (streamType.equals("camera") && !closeViewCallback) {
    			// While reconnecting, the existing view is re-pointed at the new URL, so
    			// onLocalVideo is not announced a second time.
    			if (state.equals(State.RECONNECTING)) {
    				localView.setStreamURL(data.getString("streamURL"));
    			} else {
    				localView = new SELBEMEXView(context);
        			localView.setCleanRender(cleanRender);
        			localView.setStreamURL(data.getString("streamURL"));
        			listener.onLocalVideo(uuid, localView);
    			}
    		}
    		break;
    	case MSG_REMOTE_STREAM: // layout (remote) stream URL
    		String layoutStreamURL = msg.obj.toString();
    		// Same rule as the local camera view: reuse the view on reconnect, otherwise create
    		// and announce it.
    		if (!closeViewCallback) {
    			if (state.equals(State.RECONNECTING)) {
    				remoteView.setStreamURL(layoutStreamURL);
    			} else {
    				remoteView = new SELBEMEXView(context);
        			remoteView.setCleanRender(cleanRender);
        			remoteView.setStreamURL(layoutStreamURL);
        			// When call is null, customCall must be set, or this line throws.
        			listener.onRemoteVideo(call != null ? call.callUUID : customCall.callUUID, remoteView);
    			}
    		}
			// Sent even when view callbacks are closed.
			listener.onRemoteStream(call != null ? call.callUUID : customCall.callUUID, layoutStreamURL, "video");
    		break;
    	case MSG_UPDATE_STREAM: // participant stream URL
    		String streamId = msg.getData().getString("streamId");
    		String streamURL = msg.getData().getString("streamURL");
    		// Each roster is expected to hold at least three streams. Index 0 also drives the
    		// roster's view. A match on index 0 does not stop the checks on indices 1 and 2.
    		for(String uuid: rosters.keySet()) {
    			if(streamId.equals(rosters.get(uuid).getStreams()[0].getStreamId())) {
        			if(rosters.get(uuid).getView() != null) {
        				rosters.get(uuid).getView().setStreamURL(streamURL);
        			}
        			listener.onRemoteStream(uuid, streamURL, rosters.get(uuid).getStreams()[0].getStreamType());
    			}
    			if(streamId.equals(rosters.get(uuid).getStreams()[1].getStreamId())) {
    				listener.onRemoteStream(uuid, streamURL, rosters.get(uuid).getStreams()[1].getStreamType());
    			} else if(streamId.equals(rosters.get(uuid).getStreams()[2].getStreamId())) {
    				listener.onRemoteStream(uuid, streamURL, rosters.get(uuid).getStreams()[2].getStreamType());
    			}
    		}
    		break;
    	case MSG_LAYOUT: // layout change
    	    // Any failure, including a wrong message type, is logged and swallowed. If a listener
    	    // throws, updateSSRCByLayout is skipped.
    	    try {
        	    // A message of any other type fails this cast and is only logged.
        	    LayoutBean layoutBean = (LayoutBean) msg.obj;
        	    
        	    listener.onLayoutUpdate(layoutBean.getView(), layoutBean.getHost_view(), layoutBean.getGuest_view());
        	    listener.onLayoutUpdateParticipants(layoutBean.getParticipants());
        	    listener.onEnableOverlay(layoutBean.isEnable_overlay());
        	    
        	    updateSSRCByLayout(layoutBean);
    	    }catch(Exception e) {
    	        e.printStackTrace();
    	    }
    	    
    		break;
    	case MSG_PRESENTATION_STREAM: // presentation stream URL
    		String presentationStreamURL = msg.getData().getString("streamURL");
    		// The owner is the presenter uuid stored when the presentation started.
    		listener.onRemoteStream(uuidPresentation, presentationStreamURL, "presentation");
    		break;
    	case MSG_PARTICIPANT_CREATE: // add participant
    		Participant part = (Participant) msg.obj;
    		
    		// Names containing "anonymous_" are never reported as participants. Only the two exact
    		// names below change live or record state; other anonymous names produce no callback.
    		if(!part.getDisplay_name().contains("anonymous_")) {
    			listener.onAddParticipant(part);
    		}else {
    			if(part.getDisplay_name().equals("anonymous_living")) {
    				listener.onLiveState(true);
    			}else if(part.getDisplay_name().equals("anonymous_recorder")) {
    				listener.onRecordState(true);
    			}
    		}
    		
    		// Anonymous entries are stored too, so a later removal can tell which state to clear.
    		participants.put(part.getUuid(), part);
    		
    		break;
		case MSG_PARTICIPANT_UPDATE: // update participant
    		Participant updatedPart = (Participant) msg.obj;
    		
    		// An update for an unknown uuid is handled as an add.
    		if(!participants.containsKey(updatedPart.getUuid())) {
    			
    			if(!updatedPart.getDisplay_name().contains("anonymous_")) {
    				listener.onAddParticipant(updatedPart);
    			}else {
        			if(updatedPart.getDisplay_name().equals("anonymous_living")) {
        				listener.onLiveState(true);
        			}else if(updatedPart.getDisplay_name().equals("anonymous_recorder")) {
        				listener.onRecordState(true);
        			} 
    			}
    		}else {
    			
    			if(!updatedPart.getDisplay_name().contains("anonymous_")) {
    				//Update role
    				if(updatedPart.getUuid().equals(uuid)) {
    					String role = "";
    					// "chair" maps to HOST and any other role maps to GUEST. onRoleUpdate
    					// fires only when the mapped role changes.
    					if(updatedPart.getRole().equals("chair"))
      					  role = "HOST";
      				  else
      					  role = "GUEST";
      				  
    					if(!role.equals(SELBEMEX.this.role)) {
    						SELBEMEX.this.role = role;
    						listener.onRoleUpdate(SELBEMEX.this.role);
    					}
    				}
    				
    				listener.onUpdateParticipant(updatedPart);
    			}
    		}
    		
    		participants.put(updatedPart.getUuid(), updatedPart);
    		
    		break;
		case MSG_PARTICIPANT_REMOVE: // remove participant
    		String uuid = msg.obj.toString();
    		
    		// Unknown uuids are ignored. The stored display name decides between the live, record
    		// and participant-removed callbacks.
    		if(participants.containsKey(uuid)) {
    			if(participants.get(uuid).getDisplay_name().equals("anonymous_living")) {
    				listener.onLiveState(false);
    			}else if(participants.get(uuid).getDisplay_name().equals("anonymous_recorder")) {
    				listener.onRecordState(false);
    			} else {
    				listener.onRemoveParticipant(uuid);
    			}
    			participants.remove(uuid);
    		}
    		
    		break;
			case MSG_STAGE: // stage voice
				// An unchecked cast of the shared stages list filled by the WebSocket thread.
				List<Stage> voiceList = (List<Stage>) msg.obj;
				listener.onStageVoice(voiceList);
				break;
			case MSG_MESSAGE: // subtitle
				try {
					// Malformed JSON is logged and no callback is made. A missing key yields an
					// empty string from optString.
					JSONObject subtitle = new JSONObject(msg.obj.toString());
					String content = subtitle.optString("payload");
					listener.onSubtitle(content);
				}catch(JSONException e) {
					e.printStackTrace();
				}
				break;
    	case MSG_MESSAGE_RECEIVED: // chat message
    		// The raw data string is passed on without parsing.
    		String message = msg.obj.toString();
    		
    		listener.onChatMessage(message);
    		break;
    	case MSG_DISCONNECT: // disconnect
    		//Disconnect now!
    		try {
				JSONObject jso = new JSONObject(msg.obj.toString());
				String reason = jso.optString("reason");
				listener.onDisconnect(reason);
			}catch(JSONException e) {
				e.printStackTrace();
			}
    		
    		break;
        case MSG_CALL_DISCONNECT: // call disconnect
        	try {
				JSONObject jso = new JSONObject(msg.obj.toString());
				String disconnectReason = jso.optString("reason");
				listener.onCallDisconnect(disconnectReason);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			break;
    	case MSG_PRESENTATION_START: // start presentation
    		//Receive Presentation Stream
    		try {
    			JSONObject jso = new JSONObject(msg.obj.toString());
        		String uuidPresentation = jso.optString("presenter_uuid");
        		
        		// Reported for every start, including this device's own presentation.
        		listener.onPresentation(true, uuidPresentation);
        		
        		//Local device is deploying presentation conferencing, no need to receive presentation stream
        		//When receivePresentationByStream, receive presentation stream
        		if(!RTCManager.isIsShitongPlatform() && prefs.isReceivePresentationByStream() && (!uuidPresentation.equals(SELBEMEX.this.uuidPresentation)) && (!uuidPresentation.equals(SELBEMEX.this.uuid))) {
        			// Stored before receivePresentation, so a repeated start for the same
        			// presenter does not request the stream again.
        			SELBEMEX.this.uuidPresentation = uuidPresentation;
        			receivePresentation();
        		}
    			
    		}catch(JSONException e) {
    			e.printStackTrace();
    		}
    		
    		break;
    	case MSG_PRESENTATION_STOP: // stop presentation
    		// Cleared first, so the next start from the same presenter is received again. With
    		// malformed JSON, onPresentation still fires with an empty uuid.
    		uuidPresentation = null;
    		String uuidPre = "";
        	try {
				JSONObject json = new JSONObject(msg.obj.toString());
				uuidPre = json.optString("presenter_uuid");
    		}catch(JSONException e) {
    			e.printStackTrace();
    		}
    		
    		listener.onPresentation(false, uuidPre);
    		
    		if(prefs.isReceivePresentationByStream()) {
    			stopReceivePresentation();
    		}
    		
    		break;
    	
    	case MSG_PRESENTATION_FRAME: // presentation reload
    	    // The URL passed includes the session token.
    	    listener.onPresentationReload(getPresentationURL(msg.obj.toString()));
    	    break;
    	case MSG_CONFERENCE_UPDATE: // conference update
    	    ConferenceStatus conferenceStatus = (ConferenceStatus) msg.obj;
    	    // Stored before the listener runs, so the listener sees the new value.
    	    forceMcuLayout = conferenceStatus.isForce_mcu_layout();
    	    listener.onConferenceUpdate(conferenceStatus);	
    	    //start white board
    	    if(conferenceStatus.isWhiteboard()) {
    	        listener.onWhiteboardStart(conferenceStatus.getUuid(),conferenceStatus.isIsmark());
    	        // The current image is fetched only when someone other than this device started
    	        // the whiteboard. The result is delivered through mHandler.
    	        if(!SELBEMEX.this.uuid.equals(conferenceStatus.getUuid())) {
    	            //get the latest image, if has 
    	            getWhiteboardImage(args -> {
                        mHandler.post(() -> {
                            // getWhiteboardImage calls back only with a Bitmap, so this cast
                            // holds.
                            listener.onWhiteboardImageUpdate((Bitmap)args[0]);
                        });
                    });
    	        }
    	    } else {
    	        listener.onWhiteboardStop();
    	    }
    	    
    	    // On this platform, live and record state come from the conference status. Otherwise
    	    // they come from the anonymous participants in cases 6 to 8.
    	    if(RTCManager.isIsShitongPlatform()) {
        	     listener.onLiveState(conferenceStatus.isLive_status());
        	     listener.onRecordState(conferenceStatus.isRecord_status());
    	    }
    	    
    	    break;
    	case MSG_DECLINE: // decline
    	    // The raw data string is passed on unparsed.
    	    listener.onDecline(msg.obj.toString());
    	    break;
        case MSG_UNMUTE_PLS: // unmute request
            String requester = "";
            try {
                JSONObject json = new JSONObject(msg.obj.toString());
                requester = json.optString("requester");
            }catch(JSONException e) {
                e.printStackTrace();
            }
            // Called even when the JSON is malformed, with an empty requester.
            listener.onUnmutePls(requester);
            break;
    	case MSG_WHITEBOARD_UPDATE: // whiteboard
    	    try {
                JSONObject jsonObject = new JSONObject(msg.obj.toString());
                // Unknown ops are ignored. A missing cmdid reads as 0.
                switch(jsonObject.optString("op")) {
                case "add":
                    WhiteboardPayload whiteboardPayload = gson.fromJson(jsonObject.optString("payload"),WhiteboardPayload.class);
                    int cmdidForAdd = jsonObject.optInt("cmdid");
                    listener.onWhiteboardAddPayload(cmdidForAdd,whiteboardPayload);
                    break;
                case "delete":
                    int cmdidForDelete = jsonObject.optInt("cmdid");
                    listener.onWhiteboardDeletePayload(cmdidForDelete);
                    break;
                case "clear":
                    listener.onWhiteboardClearPayload();
                    break;
                case "reload_background":
                    getWhiteboardImage(args -> {
                        mHandler.post(() -> {
                            listener.onWhiteboardImageUpdate((Bitmap)args[0]);
                        });
                    });
                    break;
                }
    	    }catch(JSONException e) {
                e.printStackTrace();
    	    }
    	    
    	    break;
        case MSG_PARTICIPANT_LIST: // initial participant list
            String participantsJSON = msg.obj.toString();
            
            try {
                JSONArray participantsJSONArray = new JSONArray(participantsJSON);
                // An empty list produces no callback.
                if(participantsJSONArray.length() > 0) {
                    List<Participant> partList = new ArrayList<>();
                    for(int i = 0; i < participantsJSONArray.length(); i++) {
                        String participantStr = participantsJSONArray.get(i).toString();
                        Participant participant = gson.fromJson(participantStr, Participant.class);
                        partList.add(participant);
                        // Entries with the same uuid replace earlier ones. A JSONException
                        // part-way through leaves the entries parsed so far stored, and
                        // onParticipantList is not called.
                        participants.put(participant.getUuid(), participant);
                    }
                    
                    listener.onParticipantList(partList);
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }
            break;
    	default:
    		super.handleMessage(msg);
    	}
    }
    };

    private TimerTask refreshTokenTask = new TimerTask() {
    @Override
    public void run() {
		// display_name is the only parameter and goes as a form field. The token travels in the
		// header.
		Map params = new HashMap();
		params.put("display_name", displayName);
		// Refreshes the token. A success also re-syncs the role and resets the failure count.
		sendRequest("refresh_session", "POST", params, null, args -> {
			int responseCode = (Integer) args[0];
			if(responseCode == 200) {
				try {
					Log.i(TAG, "refresh_session success: " + args[1].toString());
					JSONObject json = new JSONObject(args[1].toString());
					String status = json.optString("status");
					String res = json.optString("result");
					
					// A non-success status disconnects at once and does not count as a failure.
					if("success".equals(status)) {
						JSONObject response = new JSONObject(res);
						token = response.optString("token");
						if(!role.equals(response.optString("role"))) {
							role = response.optString("role");
							listener.onRoleUpdate(role);
						}
						
						failedTimes = 0;
					} else {
						Log.i(TAG, "refresh_session failed " + res);
						listener.onDisconnect(res);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors count as failures, the same as non-200 responses.
					failedTimes += 1;
				}
			} else {
				Log.i(TAG, "refresh_session failed");
				failedTimes += 1;
			}
			
			// Uses == rather than >=, so onDisconnect fires only on the third consecutive failure
			// and not again on later ones.
			if(failedTimes == 3) {
				listener.onDisconnect("Timer expired awaiting token refresh");
			}
		});
	}
    };

    /**
     * Runs every 2 s after the first media connection. Exceptions are caught so the Timer thread
     * keeps running.
     */
    private TimerTask updateMediaStatsTask = new TimerTask() {
        @Override
        public void run() {
            try {
                if (statistics == null) {
                    statistics = new SELBEMEXStatistics();
                }
                statistics.updateStats();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    //布局任务
    private TimerTask processLayoutTask = new TimerTask() {
        @Override
        public void run() {
            // Every 50 ms, hands at most one layout to mHandler and sets layoutProcessing until
            // updateSSRCByLayout or setDescription clears it.
            if (!layoutProcessing) {
                LayoutBean layoutBean = layoutQueue.poll();
                if (layoutBean != null) {
                    layoutProcessing = true;
                    Message message = Message.obtain();
                    message.what = MSG_LAYOUT;
                    message.obj = layoutBean;
                    mHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * One object per leg kind. Each is null while inactive, and addCall creates one only when it
     * is null.
     */
    SELBEMEXCall call;
    private VCPresentation presentation;
    private VCPresentationJPEG presentationJPEG;
    private VCPresentationBitmap presentationBitmap;
    private VCPresentationScreen presentationScreen;
    private VCPresentationCast presentationCast;
    private VCPresentationCamera presentationCamera;
    private VCPresentationVideo presentationVideo;
    private VCPresentationRawH264 presentationRawH264;
    private VCPresentationHDMIIN presentationHDMIIN;
    private SELBEMEXCustomCall customCall;
    private VCPresentationReceive presentationReceive;

    /**
     * Holds the first bitmap given to a bitmap or picture leg while that leg is created by
     * addCall.
     */
    Bitmap firstSendBitmap;
    /**
     * Set by the screen and bitmap send paths before addCall creates the leg.
     */
    boolean useSoftwareEncoderSendPresentation;
    boolean useSoftwareDecoderReceivePresentation;

    /**
     * The local whiteboard view; stopWhiteboard drops it.
     */
    private WhiteBoardView whiteBoardView;

    /**
     * Creates the object for the requested leg kind when it does not exist. The main call's
     * makeCall runs on every request, while the other kinds start only when newly created.
     */
    public void addCall(CallType callType) {
        if (callType.equals(CallType.video) || callType.equals(CallType.audio)
                || callType.equals(CallType.recvOnly) || callType.equals(CallType.recvOnlyVideo)
                || callType.equals(CallType.recvAndSendAudio)
                || callType.equals(CallType.recvAndSendVideo)
                || callType.equals(CallType.recvAndSendAudioBitmap)
                || callType.equals(CallType.recvAndSendBitmap)) {
            if (call == null) {
                call = new SELBEMEXCall(this);
                call.setSELBEMEXCallListener(selbemexCallListener);
                if (callType.equals(CallType.video)) {
                    call.getMedia(false);
                }
            }
            // The same call object can be asked to make a call again, for example from
            // reconnectCall after a fresh object.
            call.makeCall(callType);
        } else if (callType.equals(CallType.custom)) {
            if (customCall == null) {
                customCall = new SELBEMEXCustomCall();
                customCall.setSELBEMEXCallListener(selbemexCallListener);
                customCall.makeCall(this);
            }
        } else if (callType.equals(CallType.picture)) {
            if (presentationJPEG == null) {
                presentationJPEG = new VCPresentationJPEG();
                presentationJPEG.makeCall(this);
            }
        } else if (callType.equals(CallType.bitmap)) {
            if (presentationBitmap == null) {
                presentationBitmap = new VCPresentationBitmap();
                presentationBitmap.makeCall(this);
            }
        } else if (callType.equals(CallType.screen)) {
            if (presentationScreen == null) {
                presentationScreen = new VCPresentationScreen();
                presentationScreen.makeCall(this);
            }
        } else if (callType.equals(CallType.camera)) {
            if (presentationCamera == null) {
                presentationCamera = new VCPresentationCamera();
                // Presentation stream URLs go through MSG_LOCAL_STREAM with their own stream type,
                // so no local view is made for them.
                presentationCamera.setCameraListener(streamURL -> {
                    Message msg1 = Message.obtain();
                    msg1.what = MSG_LOCAL_STREAM;
                    Bundle bundle = new Bundle();
                    bundle.putString("streamType", "cameraPresentation");
                    bundle.putString("streamURL", streamURL);
                    msg1.setData(bundle);
                    mHandler.sendMessage(msg1);
                });
                presentationCamera.makeCall(this);
            }
        } else if (callType.equals(CallType.cast)) {
            if (presentationCast == null) {
                presentationCast = new VCPresentationCast();
                presentationCast.makeCall(this);
            }
        } else if (callType.equals(CallType.rawH264)) {
            if (presentationRawH264 == null) {
                presentationRawH264 = new VCPresentationRawH264();
                presentationRawH264.setRawH264Listener(streamURL -> {
                    Message msg1 = Message.obtain();
                    msg1.what = MSG_LOCAL_STREAM;
                    Bundle bundle = new Bundle();
                    bundle.putString("streamType", "rawH264");
                    bundle.putString("streamURL", streamURL);
                    msg1.setData(bundle);
                    mHandler.sendMessage(msg1);
                });
                presentationRawH264.makeCall(this);
            }
        } else if (callType.equals(CallType.HDMI_IN)) {
            if (presentationHDMIIN == null) {
                presentationHDMIIN = new VCPresentationHDMIIN();
                presentationHDMIIN.setHDMIINListener(streamURL -> {
                    Message msg1 = Message.obtain();
                    msg1.what = MSG_LOCAL_STREAM;
                    Bundle bundle = new Bundle();
                    bundle.putString("streamType", "HDMI_IN");
                    bundle.putString("streamURL", streamURL);
                    msg1.setData(bundle);
                    mHandler.sendMessage(msg1);
                });
                presentationHDMIIN.makeCall(this);
            }
        } else if (callType.equals(CallType.videoFile)) {
            if (presentationVideo == null) {
                presentationVideo = new VCPresentationVideo();
                presentationVideo.makeCall(this);
            }
        } else if (callType.equals(CallType.recvPresentation)) {
            if (presentationReceive == null) {
                presentationReceive = new VCPresentationReceive();
                // Only the remote stream matters for receiving; it is forwarded as
                // MSG_PRESENTATION_STREAM and the other callbacks do nothing.
                presentationReceive.setSELBEMEXCallListener(new SELBEMEXCallListener() {

                    @Override
                    public void onLocalStream(String streamURL, String streamType) {

                    }

                    @Override
                    public void onCameraStream(String streamURL) {

                    }

                    @Override
                    public void onRemoteStream(String streamURL) {
                        Log.i(TAG, "receive presentation streamURL:" + streamURL);
                        Message msg1 = Message.obtain();
                        msg1.what = MSG_PRESENTATION_STREAM;
                        Bundle bundle = new Bundle();
                        bundle.putString("streamURL", streamURL);
                        msg1.setData(bundle);
                        mHandler.sendMessage(msg1);
                    }

                    @Override
                    public void onAddStream(String trackId, String streamId) {

                    }

                    @Override
                    public void onRemoveStream(String trackId, String streamId) {

                    }

                    @Override
                    public void onConnected() {

                    }
                });
                presentationReceive.makeCall(this);
            }
        }
    }

    // Ends the unlicensed trial; reconnectCall clears mHandler, so the trial has a handler of its own.
    private final Handler trialHandler = new Handler(Looper.getMainLooper());

    /**
     * Reports the status right away. An unauthorized result also arms a delayed error and
     * disconnect on trialHandler.
     */
    private void checkAuthorize() {
        VCUtil.checkAuthorize(context, new VCUtil.AuthorizeCallBack() {
    @Override
    public void unauthorized() {
    	// disconnect clears trialHandler, so an earlier disconnect cancels the pending trial end.
    	SELBEMEX.this.listener.onAuthorizationStatus(false);
    	// 1800000 ms is 30 minutes. After that delay the error is reported and the session
    	// disconnects.
    	SELBEMEX.this.trialHandler.postDelayed(() -> {
        	SELBEMEX.this.listener.onError(ErrorCode.unauthorized, "sdk is unauthorized, the 30-minute experience is over.");
            SELBEMEX.this.disconnect();
        }, 1800000);
    }

    @Override
    public void authorized() {
    	SELBEMEX.this.listener.onAuthorizationStatus(true);
    }
        });

    }

    /**
     * Bridges callbacks from the call objects onto mHandler so listener calls happen on the main
     * looper. onConnected is the exception and acts directly.
     */
    SELBEMEXCallListener selbemexCallListener = new SELBEMEXCallListener() {

        @Override
        public void onCameraStream(String streamURL) {
            // Camera stream URLs travel as msg.obj, while local and added streams use a Bundle.
            Message msg1 = Message.obtain();
            msg1.what = MSG_CAMERA_STREAM;
            msg1.obj = streamURL;
            mHandler.sendMessage(msg1);
        }

        @Override
        public void onLocalStream(String streamURL, String streamType) {
            Log.i(TAG, "onLocalStream streamURL:" + streamURL);
            Message msg1 = Message.obtain();
            msg1.what = MSG_LOCAL_STREAM;
            Bundle bundle = new Bundle();
            bundle.putString("streamType", streamType);
            bundle.putString("streamURL", streamURL);
            msg1.setData(bundle);
            mHandler.sendMessage(msg1);
        }

        @Override
        public void onRemoteStream(String streamURL) {
            Log.i(TAG, "onRemoteStream streamURL:" + streamURL);
            Message msg1 = Message.obtain();
            msg1.what = MSG_REMOTE_STREAM;
            msg1.obj = streamURL;
            mHandler.sendMessage(msg1);
        }

        @Override
        public void onAddStream(String streamId, String streamURL) {
            Log.i(TAG, "onAddStream streamId:" + streamId + " streamURL:" + streamURL);
            Message msg1 = Message.obtain();
            msg1.what = MSG_UPDATE_STREAM;
            Bundle bundle = new Bundle();
            bundle.putString("streamId", streamId);
            bundle.putString("streamURL", streamURL);
            msg1.setData(bundle);
            mHandler.sendMessage(msg1);
        }

        @Override
        public void onRemoveStream(String streamId, String streamURL) {
            // Removals are only logged; rosters change only through layouts.
            Log.i(TAG, "onRemoveStream streamId:" + streamId + " streamURL:" + streamURL);
        }

        @Override
        public void onConnected() {
            // After a reconnect the last layout is queued again and all local settings are applied
            // again, since the new leg starts from defaults.
            if (state.equals(State.RECONNECTING)) {
                // lastSsrcs was cleared, so this layout adds every ssrc to the new leg's SDP.
                if (currentLayout != null) {
                    layoutQueue.clear();
                    layoutQueue.add(currentLayout);
                }
                setAudioEnable(audioEnable);
                // The second element is forwarded to the calls along with the stored video state.
                setVideoEnable(videoEnable, true);
                setRemoteAudioEnable(remoteAudioEnable);
                setAudioModelEnable(audioModelEnable);
                if (call != null) {
                    call.updateClayout(clayout);
                }
                if (customCall != null) {
                    customCall.updateClayout(clayout);
                }
                listener.onCallReconnected();
            } else {
                listener.onCallConnected();
                // The stats task can be scheduled only once, so the first connection starts it and
                // later attempts throw and are ignored.
                try {
                    //每2s 更新一次媒体状态的任务
                    updateMediaStatsTimer.schedule(updateMediaStatsTask, 0, 2000);
                } catch (Exception ignored) {
                }
                // The 15-minute stop is posted on mHandler, so reconnectCall's clearing of
                // mHandler cancels it.
                if (VCUtil.isTVorPad(context)) {
                    //启动 音频aecdump录制
                    RTCManager.getInstance().startAecDump();
                    //15分钟 后会自动录制结束
                    mHandler.postDelayed(() -> RTCManager.getInstance().stopAecDump(), 15 * 60 * 1000);
                }
                // verifyType is fixed at 2, so only TV or pad devices run the check. Other devices
                // get no onAuthorizationStatus here.
                int verifyType = 2;
                switch (verifyType) {
                    case 0:
                        //不监测 更新流状态
                        listener.onAuthorizationStatus(true);
                        break;
                    case 1:
                        //TV端且开启简单会议模式时 监测
                        if (VCUtil.isTVorPad(context) && prefs.isSimulcast()) {
                            checkAuthorize();
                        }
                        break;
                    case 2:
                        //TV端所有用户需要 监测
                        if (VCUtil.isTVorPad(context)) {
                            checkAuthorize();
                        }
                        break;
                    case 3:
                        //全部用户需要 监测
                        checkAuthorize();
                        break;
                    default:
                        //默认情况 不监测 更新流状态
                        listener.onAuthorizationStatus(true);
                        break;
                }
            }
            // Set after the reconnect branch has read RECONNECTING.
            state = State.CONNECTED;
            // Runs after the clayout re-application above, so in P2P mode "1:0" is what stays in
            // effect.
            if (isP2P) {
                if (call != null) {
                    call.updateClayout("1:0");
                }
                if (customCall != null) {
                    customCall.updateClayout("1:0");
                }
            }
        }
    };
}
