/*
 * Runs a TV video-conference screen: it takes a Call from the launching intent, configures and
 * connects the SELBEMEX client, and shows local, remote and presentation video in either a
 * full-screen layout or a split layout. SDK events arrive through the listener field and fill the
 * peoples map. sortPeopels then rebuilds showPeoples from the server's participant order and the
 * presentation state, and calls refreshUI, which moves each tile view between flBigVideo,
 * flMediumVideo and llSmallLayout. java.util.Timer tasks hand their UI work to the main-thread
 * mHandler or to runOnUiThread. Hang-up, errors, a long network loss, an empty P2P call and the
 * end of an unauthorized call's countdown all finish in disconnect, which ends the process.
 */
package com.selbemex.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbemex.R;
import com.selbemex.SELBEMEX;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.SELBEMEXView;
import com.selbemex.adapters.StatsAdapter;
import com.selbemex.callbacks.CallBack;
import com.selbemex.entities.Call;
import com.selbemex.entities.ErrorCode;
import com.selbemex.entities.MediaStats;
import com.selbemex.entities.Participant;
import com.selbemex.entities.People;
import com.selbemex.entities.StatsItemBean;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.listeners.SELBEMEXListenerImpl;
import com.selbemex.utils.OkHttpUtil;
import com.selbemex.utils.VCNetworkListener;
import com.selbemex.utils.VCUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles the four toolbar buttons and the signal icon registered in initView, and
 * also the close button of the stats popup registered in initMediaStatsWindow; it tells them apart
 * by view id.
 */
public class VCVideoTVActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * rootview
     */
    private RelativeLayout rlRootView;
    /**
     * SELBEMEXView
     */
    SELBEMEXView presentationView, localView, remoteView;
    Map<String, People> peoples; // 本地用来存放所有参会人员列表
    /**
     * The tiles refreshUI actually places, in display order, rebuilt from scratch by every
     * sortPeopels call. Once me exists it is always the last entry, and the isBig flag of each
     * entry decides which tile gets the main area.
     */
    private Map<String, People> showPeoples;

    /**
     * localParticipant
     */
    People me;
    /**
     * 全屏和五分之四屏幕画面布局容器
     */
    private RelativeLayout rlBigLayout, rlMediumLayout;
    /**
     * 加载等待圆环
     */
    private RelativeLayout rlLoading;
    /**
     * 顶部和底部操作按钮布局容器
     */
    private RelativeLayout rlTopBar, rlToolBar;
    /**
     * 分屏布局容器
     */
    private LinearLayout llSplitLayout;
    /**
     * Holds the small tiles in the right-hand column of the split layout; refreshUI fills and
     * clears it.
     */
    LinearLayout llSmallLayout;
    /**
     * Set in onLocalVideo to the status bar of the local tile, so it stays null until then and
     * refreshUI checks for null before toggling it.
     */
    LinearLayout llStatus;
    /**
     * 结束会议倒计时容器
     */
    private LinearLayout llEndMeeting;
    /**
     * 视频容器
     */
    FrameLayout flBigVideo, flMediumVideo;
    /**
     * 加载等待
     */
    private ImageView ivCircle;
    /**
     * Both show the same presentation bitmap from onPresentationReload; refreshUI makes them
     * visible only in the simulcast and default modes while a presentation runs.
     */
    private ImageView ivBigPicture, ivMediumPicture;
    /**
     * 信号强度
     */
    private ImageView ivSignal;
    /**
     * 操作按钮
     */
    private ImageView ivMuteAudio, ivMuteVideo, ivSwitchLayout, ivHangup;
    /**
     * Created in initData; connecting, muting, reconnecting and the media statistics all go
     * through this instance, so initData must run before makeCall.
     */
    private SELBEMEX selbemex;
    /**
     * isSimulcast and isShiTongPlatform choose one of three display modes in refreshUI,
     * sortPeopels and switchLayout, with ShiTong checked first.
     */
    private SELBEMEXPreferences prefs;
    /**
     * 演示状态
     */
    boolean isPresentation;
    String presentationUUID;
    /**
     * Read from the intent in onCreate and non-null past its checks; makeCall may replace its
     * channel with the alias taken from the message JSON before connecting.
     */
    Call call;
    /**
     * 会议时长
     */
    private TextView tvTime;
    /**
     * 房间号
     */
    private TextView tvChanel;
    /**
     * 结束时间
     */
    private TextView tvEndTime;
    /**
     * handler 消息类型
     */
    private final int HIDE_BAR = 1;
    /**
     * Message codes for mHandler: timer threads send these instead of touching views themselves.
     */
    private final int REFRESH_TIME = 2;
    /**
     * 是否显示控制栏
     */
    private boolean isShowBar;
    /**
     * 收起ToolBar的Timer和Task
     */
    private Timer hideBarTimer;
    /**
     * Both are recreated on every showBar and cancelled and nulled by releaseBarTimer, so at most
     * one pending hide exists at a time.
     */
    private TimerTask hideBarTimerTask;
    /**
     * mediaState Popupwindow
     */
    private PopupWindow popupWindowStats;
    /**
     * Shared by reference with the StatsAdapter built in initMediaStatsWindow; getStats clears and
     * refills this same list, so it must never be reassigned or the adapter would keep showing the
     * old one.
     */
    private List<StatsItemBean> itemBeanList;
    private StatsAdapter adapter;
    /**
     * 是否已授权
     */
    boolean isAuthorized;
    /**
     * show function tips
     */
    private Toast toast;
    /**
     * 静音
     */
    private boolean isMuteAudio;
    /**
     * 静视
     */
    private boolean isMuteVideo;
    /**
     * The overlay on the local tile that toggleMuteVideo shows while own video is off; null until
     * onLocalVideo, hence the check there.
     */
    ImageView ivCloseVideo;
    /**
     * 会议计时
     */
    private int time;
    private Timer durationTimer;
    /**
     * Seconds left for an unauthorized call, set to 1800 by startTheTime and counted down by
     * refreshTime only while isAuthorized is false.
     */
    private int endTime;
    //    change layout
    enum LAYOUT {
        /**
         * LAYOUT1 is the full-screen view in flBigVideo; LAYOUT2 is the split view with the medium
         * area and the small column.
         */
        LAYOUT1, LAYOUT2
    }

    LAYOUT layout = LAYOUT.LAYOUT2;
    /**
     * The server's display order of participant uuids; it stays null until the first
     * onLayoutUpdateParticipants, and until then sortPeopels shows no remote tiles.
     */
    List<String> participantsSort;
    /**
     * Every 2 seconds, rebuilds the stats rows: only the first outbound and the first inbound
     * audio stream, then every outbound and every inbound video stream, and then sets the signal
     * icon from the loss summed over all streams.
     */
    private Runnable getStats = new Runnable() {
        @Override
        public void run() {
            try {
                itemBeanList.clear();
                double totalPacketLost = 0;

                // The list is read once per run, so all four passes and the loss sum below see the
                // same snapshot.
                List<MediaStats> mediaStatsList = selbemex.getMediaStatistics();
                // 音频统计
                for (MediaStats mediaStats : mediaStatsList) {
                    if (mediaStats.getMediaType().equals("audio") && mediaStats.getDirection().equals("out")) {
                        StatsItemBean itemBean = new StatsItemBean();
                        itemBean.setTerminal(getString(R.string.stats_local));
                        itemBean.setChanel(getString(R.string.stats_audio_send));
                        itemBean.setCodec(mediaStats.getCodec());
                        itemBean.setResolution("--");
                        itemBean.setFrameRate("--");
                        itemBean.setBitRate(mediaStats.getBitrate() + "");
                        itemBean.setJitter(mediaStats.getJitter() + "ms");
                        itemBean.setPacketsLost(mediaStats.getPacketsLost() + "");
                        itemBean.setFractionLost(mediaStats.getFractionLost());

                        itemBeanList.add(itemBean);
                        // The break keeps only the first matching audio stream; the video loops
                        // below have no break and add one row per stream.
                        break;
                    }
                }
                for (MediaStats mediaStats : mediaStatsList) {
                    if (mediaStats.getMediaType().equals("audio") && mediaStats.getDirection().equals("in")) {
                        StatsItemBean itemBean = new StatsItemBean();
                        itemBean.setTerminal(getString(R.string.stats_remote));
                        itemBean.setChanel(getString(R.string.stats_audio_recv));
                        itemBean.setCodec(mediaStats.getCodec());
                        itemBean.setResolution("--");
                        itemBean.setFrameRate("--");
                        itemBean.setBitRate(mediaStats.getBitrate() + "");
                        itemBean.setJitter(mediaStats.getJitter() + "ms");
                        itemBean.setPacketsLost(mediaStats.getPacketsLost() + "");
                        itemBean.setFractionLost(mediaStats.getFractionLost());

                        itemBeanList.add(itemBean);
                        break;
                    }
                }
                // 视频统计
                for (MediaStats mediaStats : mediaStatsList) {
                    if (mediaStats.getMediaType().equals("video") && mediaStats.getDirection().equals("out")) {
                        StatsItemBean itemBean = new StatsItemBean();
                        itemBean.setTerminal(getString(R.string.stats_local));
                        itemBean.setChanel(getString(R.string.stats_video_send));
                        itemBean.setCodec(mediaStats.getCodec());
                        itemBean.setResolution(mediaStats.getResolution());
                        itemBean.setFrameRate(mediaStats.getFrameRate() + "");
                        itemBean.setBitRate(mediaStats.getBitrate() + "");
                        itemBean.setJitter(mediaStats.getJitter() + "ms");
                        itemBean.setPacketsLost(mediaStats.getPacketsLost() + "");
                        itemBean.setFractionLost(mediaStats.getFractionLost());

                        itemBeanList.add(itemBean);
                    }
                }
                for (MediaStats mediaStats : mediaStatsList) {
                    if (mediaStats.getMediaType().equals("video") && mediaStats.getDirection().equals("in")) {
                        StatsItemBean itemBean = new StatsItemBean();
                        // Labels an inbound video row with the name of the matching entry in
                        // peoples; a stream whose uuid is not in peoples keeps an unset terminal.
                        for (String uuid : peoples.keySet()) {
                            if (mediaStats.getUuid().equals(uuid)) {
                                itemBean.setTerminal(peoples.get(uuid).getName());
                            }
                        }

                        itemBean.setChanel(getString(R.string.stats_video_recv));
                        itemBean.setCodec(mediaStats.getCodec());
                        itemBean.setResolution(mediaStats.getResolution());
                        itemBean.setFrameRate(mediaStats.getFrameRate() + "");
                        itemBean.setBitRate(mediaStats.getBitrate() + "");
                        itemBean.setJitter(mediaStats.getJitter() + "ms");
                        itemBean.setPacketsLost(mediaStats.getPacketsLost() + "");
                        itemBean.setFractionLost(mediaStats.getFractionLost());

                        itemBeanList.add(itemBean);
                    }
                }

                // Sums fractionLost across audio and video streams alike, so the total grows with
                // the number of streams; for example 0.4 and 0.8 give 1.2, which refreshStats
                // shows as icon_signal3.
                for (MediaStats mediaStats : mediaStatsList) {
                    totalPacketLost = totalPacketLost + mediaStats.getFractionLost();
                }
                refreshStats(totalPacketLost);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reposted after the try block, so an exception in one round does not stop the
            // polling; only stopGetStats removing the callbacks ends it.
            mHandler.postDelayed(getStats, 2000);
        }
    };

    /**
     * networkListener
     */
    private VCNetworkListener
            networkListener;
    private Timer noNetworkTimer;
    private TimerTask
            noNetworkToFinishTask;
    private Timer disconnectTimer;
    private TimerTask
            disconnectTask;

    private Bitmap closeVideoBitmap;

    /**
     * params
     */
    private LinearLayout.LayoutParams smallLayoutParams;
    FrameLayout.LayoutParams layoutParams;
    /**
     * Created without a Looper argument while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread and may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_BAR:
                    hideBar();
                    break;
                case REFRESH_TIME:
                    refreshTime();
                    break;
                default:
                    super.handleMessage(msg);
            }

        }
    };

    /**
     * The SDK's callbacks: they keep peoples, me, remoteView and the presentation state current,
     * and each change that affects the layout ends in sortPeopels or refreshUI.
     */
    private SELBEMEXListener listener = new SELBEMEXListenerImpl() {
        @Override
        public void onAuthorizationStatus(boolean result) {
            // The duration clock starts only once authorization is known, because refreshTime
            // reads isAuthorized on every tick to decide whether to run the end-of-meeting
            // countdown.
            isAuthorized = result;
            startTheTime();
        }

        @Override
        public void onCameraStream(String streamURL) {
            // Adds a fresh full-size view to flBigVideo at z-order 0 without clearing what is
            // already there.
            SELBEMEXView cameraStreamView = new SELBEMEXView(VCVideoTVActivity.this);
            cameraStreamView.setZOrder(0);
            cameraStreamView.setObjectFit("cover");
            cameraStreamView.setStreamURL(streamURL);
            flBigVideo.addView(cameraStreamView, layoutParams);
        }

        @Override
        public void onCallConnected() {
            // Hiding the spinner is posted to the UI thread; in a P2P call this also starts the
            // 45-second check that ends the call if no remote participant has been added.
            runOnUiThread(VCVideoTVActivity.this::stopLoading);
            if (call.isP2P()) {
                startDisconnectTimer();
            }
        }

        @Override
        public void onLocalVideo(String uuid, SELBEMEXView selbemexView) {
            selbemexView.setZOrder(0);
            selbemexView.setObjectFit("cover");
            localView = selbemexView;

            // The local tile uses the same item layout as remote tiles. ivCloseVideo and llStatus
            // point into this tile for toggleMuteVideo and refreshUI. me exists only after this
            // callback, so the own-uuid filters in the participant callbacks only apply from then
            // on; an entry made for the local participant before is dropped here.
            View view = getLayoutInflater().inflate(R.layout.layout_video_item_tv, null);
            // Starts the tile's spinner animation; the video view added to the tile's frame is
            // what the viewer sees once frames arrive.
            ImageView ivCircle = view.findViewById(R.id.iv_video_loading);
            AnimationDrawable animationDrawable = (AnimationDrawable) ivCircle.getDrawable();
            animationDrawable.start();

            FrameLayout videoFrame = view.findViewById(R.id.fl_video);
            ivCloseVideo = view.findViewById(R.id.iv_close_video);
            llStatus = view.findViewById(R.id.ll_status);
            TextView tvName = view.findViewById(R.id.tv_name);
            tvName.setText(R.string.me);
            videoFrame.addView(localView, layoutParams);

            me = new People(uuid, getString(R.string.me), null, view, false);
            peoples.remove(uuid);
        }

        @Override
        public void onRemoteVideo(String uuid, SELBEMEXView selbemexView) {
            // The single remote view of the default mode replaces everything in flBigVideo;
            // refreshUI later moves remoteView between the split containers.
            selbemexView.setObjectFit("cover");
            remoteView = selbemexView;
            flBigVideo.removeAllViews();
            flBigVideo.addView(remoteView, layoutParams);
        }

        @Override
        public void onAddView(String uuid, SELBEMEXView selbemexView, String stream_type) {
// 先判断stream_type
            if (stream_type.equals("video")) {

// 如果没有该uuid的列表项，就创建该人员
                    if (!peoples.containsKey(uuid)) {
                        // A video can arrive before any participant event for its uuid, so a
                        // placeholder tile without a name is created here and named later by
                        // onUpdateParticipant.
                        People people = createPeople(uuid);
                        peoples.put(uuid, people);
                    }

// 将视频view添加到该人员的视频容器中
                    selbemexView.setObjectFit("cover");
                    // Z-order 1 places remote tiles above the local and camera views, which use 0.
                    selbemexView.setZOrder(1);
                    View view = peoples.get(uuid).getPeopleView();
                    FrameLayout videoFrame = view.findViewById(R.id.fl_video);
                    // Clearing the frame first means a repeated call for the same uuid replaces
                    // the old video view instead of stacking a second one.
                    videoFrame.removeAllViews();
                    videoFrame.addView(selbemexView, layoutParams);

// 为了列表显示适应，进行一次列表排序
                    sortPeopels();

            }
        }

        @Override
        public void onRemoveView(String uuid, SELBEMEXView selbemexView) {
            // Only detaches the tile from the three containers; the entry stays in peoples, so a
            // later sortPeopels can place it again. removeView on a container that does not hold
            // the tile does nothing.
            if (peoples.containsKey(uuid)) {
                flBigVideo.removeView(peoples.get(uuid).getPeopleView());
                flMediumVideo.removeView(peoples.get(uuid).getPeopleView());
                llSmallLayout.removeView(peoples.get(uuid).getPeopleView());
            }
        }

        //        Remote Stream
        @Override
        public void onRemoteStream(String uuid, String streamURL, String stream_type) {
            // Video URLs are stored only for participants already known; presentation streams go
            // to the one shared presentationView.
            if (stream_type.equals("video")) {
                // 如果该uuid在参会人员列表中已存在，则设置该人员的streamURL
                if (peoples.containsKey(uuid)) {
                    peoples.get(uuid).setStreamURL(streamURL);
                }

            } else if (stream_type.equals("presentation")) {
                presentationView.setStreamURL(streamURL);
            }

            // Re-lays only the split layout and only when at least one remote entry exists.
            if (peoples.size() > 0 && layout == LAYOUT.LAYOUT2) {
                refreshUI();
            }
        }

        //        Participant
        @Override
        public void onAddParticipant(Participant participant) {
            // 将人员添加进全局参会人员列表；由于全局参会人员列表是map类型，不存在重复问题
            // 注意需要过滤掉当前人员
            if (!peoples.containsKey(participant.getUuid()) && (me == null || !participant.getUuid().equals(me.getUuid()))) {
                // The tile is built now, with name and mute icon, so it is ready when a video for
                // this uuid is attached.
                People people = createPeople(participant);
                peoples.put(participant.getUuid(), people);
            }
        }

        @Override
        public void onUpdateParticipant(Participant participant) {
// 1 判断该人员是否存在peoples列表中，如果不存在，就先添加到这个列表中
            if (peoples.containsKey(participant.getUuid())) {
                // The stored name takes the raw overlay text, and the label shows the same text,
                // unlike createPeople which formats it.
                peoples.get(participant.getUuid()).setName(participant.getOverlay_text());
                if (peoples.get(participant.getUuid()).getPeopleView() != null) {
                    ImageView ivMute = peoples.get(participant.getUuid()).getPeopleView().findViewById(R.id.iv_mute);
                    // Only the exact string YES counts as muted; any other value hides the icon.
                    ivMute.setVisibility(participant.getIs_muted().equals("YES") ? View.VISIBLE : View.GONE);

                    TextView tvName = peoples.get(participant.getUuid()).getPeopleView().findViewById(R.id.tv_name);
                    tvName.setText(participant.getOverlay_text());
                }
            } else {
                if (me == null || !participant.getUuid().equals(me.getUuid())) {
                    People people = createPeople(participant);
                    peoples.put(participant.getUuid(), people);
                }
            }
// localParticipant
            if (me != null && participant.getUuid().equals(me.getUuid())) {
                // The local mute flag and icon follow the server's view of this participant, which
                // can differ from the isMuteAudio toggle.
                me.setMute(participant.getIs_muted().equals("YES"));
                ImageView ivMute = me.getPeopleView().findViewById(R.id.iv_mute);
                ivMute.setVisibility(participant.getIs_muted().equals("YES") ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onRemoveParticipant(String uuid) {
            if (peoples.containsKey(uuid)) {
                // The getParent check skips the three removals for tiles that are not placed
                // anywhere.
                if (peoples.get(uuid).getPeopleView() != null && peoples.get(uuid).getPeopleView().getParent() != null) {
                    flBigVideo.removeView(peoples.get(uuid).getPeopleView());
                    flMediumVideo.removeView(peoples.get(uuid).getPeopleView());
                    llSmallLayout.removeView(peoples.get(uuid).getPeopleView());
                }
                peoples.remove(uuid);
                // Sorting again after the removal lets the next tile in participantsSort take the
                // freed slot.
                sortPeopels();
            }
        }

        // Msg
        @Override
        public void onLayoutUpdateParticipants(List<String> recv_participants) {
            // The list replaces the previous order entirely; uuids not in it are not shown.
            participantsSort = recv_participants;
            sortPeopels();
        }

        @Override
        public void onPresentation(boolean isPresentation, String uuid) {
            // The flag changes what sortPeopels picks: with a presentation no remote tile is big,
            // and outside ShiTong only the first three positions are shown.
            VCVideoTVActivity.this.isPresentation = isPresentation;
            presentationUUID = uuid;
            sortPeopels();
        }


        @Override
        public void onPresentationReload(String url) {
            // A result whose first element is not a Bitmap is ignored, so a failed load keeps the
            // previous picture; the picture is set on the UI thread.
            OkHttpUtil.loadImage(url, objects -> {
                if (!(objects[0] instanceof Bitmap)) {
                    return;
                }
                Bitmap imageBitmap = (Bitmap) objects[0];
                runOnUiThread(() -> showPresentation(imageBitmap));
            });
        }

        @Override
        public void onDisconnect(String reason) {
            runOnUiThread(() -> showTipsDisconnect(reason));
        }

        @Override
        public void onError(ErrorCode errorCode, String message) {
            // Each of these three codes shows a message and then ends the call via
            // showTipsDisconnect; any other code is ignored here.
            if (errorCode.equals(ErrorCode.noCameraFound)) {
                runOnUiThread(() -> showTipsDisconnect(getString(R.string.check_camera)));
            } else if (errorCode.equals(ErrorCode.joinConferenceFailed)) {
                runOnUiThread(() -> showTipsDisconnect(message));
            } else if (errorCode.equals(ErrorCode.networkRequestTimeout)) {
                runOnUiThread(() -> showTipsDisconnect(message + errorCode.getDescription()));
            }
        }
    };

    /**
     * 初始化views
     */
    private void initView() {
        rlRootView = this.findViewById(R.id.rl_vc_video_tv_root_view);
        rlBigLayout = this.findViewById(R.id.rl_big_layout);
        rlMediumLayout = this.findViewById(R.id.rl_medium_layout);
        rlLoading = this.findViewById(R.id.layout_loading);
        rlTopBar = this.findViewById(R.id.rl_top_bar);
        rlToolBar = this.findViewById(R.id.rl_tool_bar);
        llSplitLayout = this.findViewById(R.id.ll_split_layout);
        llSmallLayout = this.findViewById(R.id.ll_small_layout);
        llEndMeeting = this.findViewById(R.id.ll_end_meeting);

        flBigVideo = this.findViewById(R.id.fl_big_video);
        flMediumVideo = this.findViewById(R.id.fl_medium_video);

        ivCircle = this.findViewById(R.id.iv_circle);
        ivBigPicture = this.findViewById(R.id.iv_big_picture);
        ivMediumPicture = this.findViewById(R.id.iv_medium_picture);
        ivMuteAudio = this.findViewById(R.id.iv_mute_audio);
        ivMuteVideo = this.findViewById(R.id.iv_mute_video);
        ivSwitchLayout = this.findViewById(R.id.iv_switch_layout);
        ivHangup = this.findViewById(R.id.iv_hangup);
        ivSignal = this.findViewById(R.id.iv_signal);

        tvTime = this.findViewById(R.id.tv_time);
        tvChanel = this.findViewById(R.id.tv_room_num);
        tvEndTime = this.findViewById(R.id.tv_end_time);

        ivSignal.setOnClickListener(this);
        ivMuteAudio.setOnClickListener(this);
        ivMuteVideo.setOnClickListener(this);
        ivSwitchLayout.setOnClickListener(this);
        ivHangup.setOnClickListener(this);


        // Sizes everything from the screen width with a 16:9 split; for a width of 1920 the split
        // area is 1920x864, the medium area 1536x864, the small column 384x864 and each small tile
        // 384x216, so four small tiles fill the column.
        int width = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams splitParams = (RelativeLayout.LayoutParams) llSplitLayout.getLayoutParams();
        splitParams.width = width;
        splitParams.height = width * 9 / 20;

        LinearLayout.LayoutParams mediumParams = (LinearLayout.LayoutParams) rlMediumLayout.getLayoutParams();
        mediumParams.width = width * 16 / 20;
        mediumParams.height = width * 9 / 20;

        LinearLayout.LayoutParams smallParams = (LinearLayout.LayoutParams) llSmallLayout.getLayoutParams();
        smallParams.width = width * 4 / 20;
        smallParams.height = width * 9 / 20;

        smallLayoutParams = new LinearLayout.LayoutParams(smallParams.width, width * 9 / 80);
        // Every video view fills its container.
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // A tap or select on the background toggles the top and bottom bars.
        rlRootView.setOnClickListener(view -> {
            if (isShowBar) {
                hideBar();
            } else {
                showBar();
            }
        });
    }

    /**
     * 初始化信息
     */
    private void initData() {
        tvChanel.setText(call.getChannel());
        selbemex = new SELBEMEX(this);
        presentationView = new SELBEMEXView(this);
        prefs = new SELBEMEXPreferences(this);
        isMuteAudio = false;
        isMuteVideo = false;
        // Both maps keep insertion order; showPeoples relies on this so that its iteration follows
        // the order sortPeopels puts entries in.
        peoples = new LinkedHashMap<>();
        showPeoples = new LinkedHashMap<>();
        itemBeanList = new ArrayList<>();
        networkListener = new VCNetworkListener(getApplicationContext());
        // A network change cancels any pending 40-second exit and reconnects only the media;
        // losing the network starts that exit countdown.
        networkListener.setmNetworkListener(new VCNetworkListener.NetworkListener() {
            @Override
            public void onNetworkChange(int networkType) {
                stopNoNetworkTimer();
                selbemex.reconnectOnlyMediaCall();
            }

            @Override
            public void onNetworkDisconnect() {

                startNoNetworkTimer();
            }
        });
        networkListener.startListen();
        // Decoded once as ARGB_8888 and handed to the SDK by toggleMuteVideo each time video is
        // turned off.
        BitmapFactory.Options optionsJPG = new BitmapFactory.Options();
        optionsJPG.inPreferredConfig = Bitmap.Config.ARGB_8888;
        closeVideoBitmap = BitmapFactory
                .decodeResource(getResources(), R.mipmap.img_close_video, optionsJPG);
    }

    private void startNoNetworkTimer() {
// no network
        if (noNetworkTimer == null) {
            // A new Timer is needed after stopNoNetworkTimer, because a cancelled java.util.Timer
            // can no longer schedule tasks.
            noNetworkTimer = new Timer();
        }

        // A second loss before a network change keeps the countdown already running; the task
        // is scheduled only when it is made.
        if (noNetworkToFinishTask == null) {
            noNetworkToFinishTask = new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(VCVideoTVActivity.this::disconnect);
                }
            };
            // If the network has not come back within 40 seconds, the call is ended on the UI
            // thread.
            noNetworkTimer.schedule(noNetworkToFinishTask, 40000);
        }
    }

    private void stopNoNetworkTimer() {
        // Nulling both lets the next network loss start a fresh timer and task.
        if (noNetworkToFinishTask != null) {
            noNetworkToFinishTask.cancel();
            noNetworkToFinishTask = null;
        }
        if (noNetworkTimer != null) {
            noNetworkTimer.cancel();
            noNetworkTimer = null;
        }
    }

    /**
     * 开始呼叫
     */
    private void makeCall() {
        // Voice call volume is set to 4/5 of its maximum using integer division, so a maximum of
        // 7 gives 5.
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        audioManager
                .setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 4 / 5,
                        AudioManager.FLAG_PLAY_SOUND);
        audioManager.setSpeakerphoneOn(true);
        // The listener and all settings are applied before connect so that the connection uses
        // them and its events reach this activity.
        selbemex.setSELBEMEXListener(listener);
        selbemex.setCheckdup(call.getCheckDup());
        selbemex.setHideMe(call.isHideMe());
        selbemex.setClayout(call.getClayout());
        selbemex.setAccount(call.getAccount());
        selbemex.setP2p(call.isP2P());
//        处理ConferenceId
        if (call.getMsgJson() != null) {
            try {
                JSONObject jsonObject = new JSONObject(call.getMsgJson());
                String conferenceId = jsonObject.optString("conference_alias");
                // An alias ending in a .webrtc suffix loses it, and a sip alias keeps the part
                // after the colon; for example sip:800.webrtc becomes sip:800 and then 800.
                if (conferenceId.contains(".webrtc")) {
                    conferenceId = conferenceId.substring(0, conferenceId.lastIndexOf("."));
                    if (conferenceId.contains("sip") && conferenceId.contains(":")) {
                        String[] strings = conferenceId.split(":");
                        conferenceId = strings[1];
                    }
                }
                String time = jsonObject.optString("time");
                String bsskey = jsonObject.optString("bsskey");
                String token = jsonObject.optString("token");
                String owner = jsonObject.optString("owner");
                call.setChannel(conferenceId);
                selbemex.setTime(time);
                selbemex.setBsskey(bsskey);
                selbemex.setOneTimeToken(token);
                selbemex.setOwner(owner);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only failure is handled here; a successful connection is reported through the listener
        // callbacks such as onCallConnected.
        selbemex.connect(call.getChannel(), call.getPassword(), call.getNickname(), new CallBack() {
            @Override
            public void failure(String message) {
                runOnUiThread(() -> showTipsDisconnect(getString(R.string.can_not_connect_server)));
            }

            @Override
            public void success(String message) {

            }
        });
    }

    /**
     * 挂断通话 退出页面
     */
    final void disconnect() {
        // Stats polling, the SDK session and the bar and duration timers stop before the
        // containers are emptied.
        stopGetStats();
        selbemex.disconnect();
        releaseBarTimer();
        releaseDurationTimer();

        flBigVideo.removeAllViews();
        flMediumVideo.removeAllViews();
        llSmallLayout.removeAllViews();
// stop network status listening
        if (networkListener != null) {
            networkListener.stopListen();
        }
        // finish closes the activity and System.exit(0) then ends the whole process, so nothing
        // after disconnect runs.
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcvideo_tv);
        // The call must have a non-empty nickname and channel; otherwise a toast is shown and the
        // activity closes before any view or SDK setup.
        call = (Call) getIntent().getSerializableExtra("call");
        if (call != null) {
            if (call.getNickname() == null || "".equals(call.getNickname())) {
                Toast.makeText(getApplicationContext(), "请设置显示名称", Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }
            if (call.getChannel() == null || "".equals(call.getChannel())) {
                Toast.makeText(getApplicationContext(), "请设置呼叫地址", Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }
            // Views come before data because initData writes tvChanel. Data comes before makeCall
            // because it creates selbemex and prefs. The stats window creates the adapter used by
            // refreshStats.
            initView();
            initData();
            makeCall();
            showBar();
            showLoading();
            initMediaStatsWindow();
        } else {
            Toast.makeText(getApplicationContext(), "请设置呼叫参数call不能为null", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys toggle the microphone; the toast is chosen after the toggle, so it reports the
        // new state.
        if (keyCode == KeyEvent.KEYCODE_SOFT_SLEEP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            toggleMuteAudio();
            showToast(getString(isMuteAudio ? R.string.close_mic : R.string.open_mic));
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first closes the stats popup; otherwise it hides a visible bar or asks to hang up.
        // It always returns true, so back never closes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 监听系统返回键
            if (popupWindowStats != null && popupWindowStats.isShowing()) {
                stopGetStats();
                popupWindowStats.dismiss();
                return true;
            }
            if (!isShowBar) {
                showDisconnectDialog();
            } else {
                hideBar();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // 监听系统dpad center
            showBar();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // 监听系统上下左右
            showBar();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_F10) {
            showDisconnectDialog();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_PASTE) {
            switchLayout();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu opens the stats popup when it is not showing; while it is showing, the key goes
            // to the default handling.
            if (popupWindowStats == null || !popupWindowStats.isShowing()) {
                startGetStats();
                showMediaStatsWindow();
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_signal) {
            startGetStats();
            showMediaStatsWindow();
        } else if (id == R.id.iv_close) {
            stopGetStats();
            popupWindowStats.dismiss();
        } else if (id == R.id.iv_mute_audio) {
            toggleMuteAudio();
            showBar();
        } else if (id == R.id.iv_mute_video) {
            toggleMuteVideo();
            showBar();
        } else if (id == R.id.iv_switch_layout) {
            switchLayout();
            showBar();
        } else if (id == R.id.iv_hangup) {
            // Hangup only asks for confirmation; disconnect runs from the dialog's confirm button.
            showDisconnectDialog();
            hideBar();
        }
    }

    /**
     * 加载动画
     */
    private void showLoading() {
        // The rotation runs until stopLoading, which onCallConnected posts once the call is up.
        Animation circleAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loading_circle_tv);
        circleAnimation.setInterpolator(new LinearInterpolator());
        rlLoading.setVisibility(View.VISIBLE);
        ivCircle.startAnimation(circleAnimation);
    }

    /**
     * 停止加载动画
     */
    final void stopLoading() {
        ivCircle.clearAnimation();
        rlLoading.setVisibility(View.GONE);
    }

    final void startDisconnectTimer() {
        // Used only in P2P calls: after 45 seconds the call ends if no remote participant has been
        // added, and the task stops its own timer either way.
        if (disconnectTimer == null) {
            disconnectTimer = new Timer();
        }
        if (disconnectTask == null) {
            disconnectTask = new TimerTask() {
                @Override
                public void run() {

                    // peoples holds only remote participants, since the local one is kept in me
                    // and dropped from the map.
                    if (peoples.size() == 0) {
                        runOnUiThread(() -> showTipsDisconnect(getString(R.string.disconnect_timeout)));
                    }
                    stopDisconnectTimer();
                }
            };
        }
// 45秒内无人加入则自动挂断
        disconnectTimer.schedule(disconnectTask, 45 * 1000);
    }

    final void stopDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        if (disconnectTask != null) {
            disconnectTask.cancel();
            disconnectTask = null;
        }
    }

    private void startGetStats() {
        // The first stats round comes after 2 seconds, and each round then posts the next.
        mHandler.postDelayed(getStats, 2000);
    }

    private void stopGetStats() {
        mHandler.removeCallbacks(getStats);
    }

    /**
     * Picks the signal icon by the summed loss: 0 gives icon_signal1, 0.5 gives icon_signal2, 1.5
     * gives icon_signal3, 3 gives icon_signal4, 8 gives icon_signal5, and anything above 10 or
     * below 0 gives icon_signal6.
     */
    private void refreshStats(double totalPacketLost) {
        if (totalPacketLost == 0) {
            ivSignal.setImageResource(R.mipmap.icon_signal1);
        } else if (totalPacketLost > 0 && totalPacketLost <= 1) {
            ivSignal.setImageResource(R.mipmap.icon_signal2);
        } else if (totalPacketLost > 1 && totalPacketLost <= 2) {
            ivSignal.setImageResource(R.mipmap.icon_signal3);
        } else if (totalPacketLost > 2 && totalPacketLost <= 5) {
            ivSignal.setImageResource(R.mipmap.icon_signal4);
        } else if (totalPacketLost > 5 && totalPacketLost <= 10) {
            ivSignal.setImageResource(R.mipmap.icon_signal5);
        } else {
            ivSignal.setImageResource(R.mipmap.icon_signal6);
        }
        // The adapter holds itemBeanList, which getStats has just refilled in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * 开始计时
     */
    final void startTheTime() {
        // Both counters reset at each start; the countdown begins at 30 minutes.
        time = 0;
        endTime = 30 * 60;
        if (durationTimer == null) {
            durationTimer = new Timer();
        }
        // The first tick is sent at once and then one every second; the handler makes refreshTime
        // run on the UI thread.
        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(REFRESH_TIME);
            }
        }, 0, 1000);
    }

    /**
     * 更新会议时间和会议结束倒计时
     */
    private void refreshTime() {
        // The elapsed time is shown as hh:mm:ss; for example 3725 seconds gives 01:02:05.
        time++;
        int hour = time / 3600;
        int minute = (time % 3600) / 60;
        int second = time % 60;
        String format = String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);
        tvTime.setText(format);
        if (!isAuthorized) {
            llEndMeeting.setVisibility(View.VISIBLE);
            endTime -= 1;
            // The countdown shows only minutes and seconds; the first tick after a reset shows
            // 29:59, and after 1800 unauthorized ticks it reaches 0 and the call ends.
            minute = (endTime % 3600) / 60;
            second = endTime % 60;
            format = String.format(Locale.CHINA, "%02d:%02d", minute, second);
            tvEndTime.setText(format);
            if (endTime == 0) {
                disconnect();
            }
        }
    }

    private void showBar() {
        isShowBar = true;
        rlTopBar.setVisibility(View.VISIBLE);
        rlToolBar.setVisibility(View.VISIBLE);

        // Cancelling the pending hide first makes each showBar restart the full 5-second window.
        releaseBarTimer();

        if (hideBarTimer == null) {
            hideBarTimer = new Timer();
        }

        if (hideBarTimerTask == null) {
            hideBarTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(HIDE_BAR);
                }
            };
        }

        // The hide goes through mHandler, because the timer thread must not change view
        // visibility.
        if (hideBarTimer != null && hideBarTimerTask != null) {
            hideBarTimer.schedule(hideBarTimerTask, 5000);
        }
    }

    private void hideBar() {
        // Focus is moved to the mute button before the bars become invisible.
        ivMuteAudio.requestFocus();
        isShowBar = false;
        rlTopBar.setVisibility(View.INVISIBLE);
        rlToolBar.setVisibility(View.INVISIBLE);
        releaseBarTimer();
    }

    private void releaseBarTimer() {
        if (hideBarTimer != null) {
            hideBarTimer.cancel();
            hideBarTimer = null;
        }
        if (hideBarTimerTask != null) {
            hideBarTimerTask.cancel();
            hideBarTimerTask = null;
        }
    }

    private void releaseDurationTimer() {
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
    }

    private void toggleMuteAudio() {
        // isMuteAudio still holds the old muted state, which is also the new enabled state; when
        // unmuted (false) the audio is disabled, and then the flag flips to true.
        selbemex.setAudioEnable(isMuteAudio);
        ivMuteAudio.setSelected(!isMuteAudio);
        isMuteAudio = !isMuteAudio;
    }

    private void toggleMuteVideo() {
        // The placeholder image is handed over before video is turned off, and the same
        // old-state-as-enabled rule as toggleMuteAudio applies.
        selbemex.updateVideoImage(closeVideoBitmap);
        selbemex.setVideoEnable(isMuteVideo, true);
        ivMuteVideo.setSelected(!isMuteVideo);
        isMuteVideo = !isMuteVideo;
        if (ivCloseVideo != null) {
            ivCloseVideo.setVisibility(isMuteVideo ? View.VISIBLE : View.GONE);
        }
    }

    private void switchLayout() {
        switch (layout) {
            case LAYOUT1:
                // In simulcast with at most one shown tile and no presentation the switch is
                // ignored, since refreshUI would show only the local tile full screen anyway.
                if (prefs.isSimulcast() && showPeoples.size() <= 1 && !isPresentation) {
                    return;
                }
                layout = LAYOUT.LAYOUT2;
                refreshUI();
                break;
            case LAYOUT2:
                layout = LAYOUT.LAYOUT1;
                refreshUI();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化
     */
    private void initMediaStatsWindow() {
        // Full screen and not focusable, so key events keep reaching this
        // activity. That is why onKeyUp closes the popup on back.
        View popupView = getLayoutInflater().inflate(R.layout.popup_stats_tv, null);
        popupWindowStats = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindowStats.setOutsideTouchable(false);
        ImageView ivClose = popupView.findViewById(R.id.iv_close);
        ListView lvStats = popupView.findViewById(R.id.lv_stats);
        ivClose.setOnClickListener(this);
        // The adapter is built here, so refreshStats depends on this method having run, which
        // onCreate ensures.
        adapter = new StatsAdapter(this, itemBeanList, true);
        lvStats.setAdapter(adapter);
    }

    private void showMediaStatsWindow() {
        // Requires initMediaStatsWindow to have created the popup; it is centered over the root
        // view.
        popupWindowStats.showAtLocation(rlRootView, Gravity.CENTER, 0, 0);
    }

    final void showPresentation(Bitmap bitmap) {
        // The bitmap goes into both picture views; refreshUI decides which of them is visible.
        ivBigPicture.setImageBitmap(bitmap);
        ivMediumPicture.setImageBitmap(bitmap);
    }

    /**
     * 显示错误提示
     *
     * @param result 错误原因
     */
    final void showTipsDisconnect(String result) {
        // A reason containing new_session gets a fixed message, a reason known to the message map
        // is translated, and anything else is shown as given.
        Map<String, String> map = VCUtil.getTipsMessageMap();
        if (result.contains("new_session")) {
            result = "系统忙（连接超时），请稍后再拨";
        } else if (map.containsKey(result)) {
            result = map.get(result);
        }
        showToast(result);
        // The no-argument Handler is bound to the calling thread, so this must run on the UI
        // thread, as every caller here does with runOnUiThread; the call ends 2 seconds after the
        // toast.
        new Handler().postDelayed(this::disconnect, 2000);
    }


    /**
     * Toast
     */
    private void showToast(String msg) {
        View view = getLayoutInflater().inflate(R.layout.layout_toast_tv, null);
        TextView tvMsg = view.findViewById(R.id.tv_toast_message);
        tvMsg.setText(msg);
        // The previous toast is cancelled so that quick repeated messages replace each other
        // instead of queueing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    private void showDisconnectDialog() {
        View view = getLayoutInflater().inflate(R.layout.popup_tips, null);

        // A focusable 822x450 popup, so D-pad keys go to its buttons; Cancel gets focus first, so
        // a stray select does not hang up.
        PopupWindow popupWindowTips = new PopupWindow(view, 822, 450, true);
        popupWindowTips.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindowTips.setOutsideTouchable(true);
        popupWindowTips.showAtLocation(rlRootView, Gravity.CENTER, 0, 0);

        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvSure = view.findViewById(R.id.tv_sure);
        tvCancel.requestFocus();
        tvCancel.setOnClickListener(view1 -> popupWindowTips.dismiss());
        tvSure.setOnClickListener(view1 -> {
            popupWindowTips.dismiss();
            disconnect();
        });
    }


    /**
     * 更新视频UI
     */
    final void refreshUI() {
        // Multiple tiles are shown when more than one tile is listed or simulcast is off; since me
        // is always in showPeoples once it exists, a size above 1 means a remote tile is listed.
        // Otherwise only the local tile is shown full screen.
        if (showPeoples.size() > 1 || !prefs.isSimulcast()) {
            // show status container
            if (llStatus != null) {
                llStatus.setVisibility(View.VISIBLE);
            }
            switch (layout) {
                case LAYOUT1:
                    //                remove presentation surfaceview and show surfaceview for remote member
                    llSmallLayout.removeAllViews();
                    flMediumVideo.removeAllViews();
                    rlBigLayout.setVisibility(View.VISIBLE);
                    llSplitLayout.setVisibility(View.INVISIBLE);
                    if (me != null) {
                        flBigVideo.removeView(me.getPeopleView());
                    }
                    for (String uuid : peoples.keySet()) {
                        if (!peoples.get(uuid).isBig()) {
                            flBigVideo.removeView(peoples.get(uuid).getPeopleView());
                        }
                    }
                    // ShiTong uses the live presentationView stream, simulcast uses the still
                    // picture, and the default mode uses remoteView.
                    if (prefs.isShiTongPlatform()) {
                        ivBigPicture.setVisibility(View.GONE);
                        if (isPresentation) {
                            if (presentationView != null && presentationView.getParent() == null) {
                                // The getParent checks matter, because ViewGroup.addView throws
                                // IllegalStateException for a view that already has a parent.
                                flBigVideo.addView(presentationView, layoutParams);
                            }
                        } else {
                            flBigVideo.removeView(presentationView);
                            for (String uuid : showPeoples.keySet()) {
                                if (showPeoples.get(uuid).isBig()) {
                                    if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                        flBigVideo.addView(showPeoples.get(uuid).getPeopleView(), layoutParams);
                                    }
                                }
                            }
                        }
                    } else if (prefs.isSimulcast()) {
                        if (isPresentation) {
                            ivBigPicture.setVisibility(View.VISIBLE);
                        } else {
                            ivBigPicture.setVisibility(View.GONE);
                            for (String uuid : showPeoples.keySet()) {
                                if (showPeoples.get(uuid).isBig()) {
                                    if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                        flBigVideo.addView(showPeoples.get(uuid).getPeopleView(), layoutParams);
                                    }
                                }
                            }
                        }
                    } else {
                        if (isPresentation) {
                            ivBigPicture.setVisibility(View.VISIBLE);
                        } else {
                            ivBigPicture.setVisibility(View.GONE);
                            if (remoteView != null && remoteView.getParent() == null) {
                                flBigVideo.addView(remoteView, layoutParams);
                            }
                        }

                    }
                    break;
                case LAYOUT2:

                    // Split mode: flBigVideo is emptied and the medium area plus the small column
                    // are shown.
                    flBigVideo.removeAllViews();
                    rlBigLayout.setVisibility(View.INVISIBLE);
                    llSplitLayout.setVisibility(View.VISIBLE);
                    if (me != null) {
                        flMediumVideo.removeView(me.getPeopleView());
                    }
                    if (prefs.isShiTongPlatform()) {
                        ivMediumPicture.setVisibility(View.GONE);
                        // Each shown tile is first taken out of the container it must not be in,
                        // so a tile whose big flag changed can move between the medium area and
                        // the small column.
                        for (String uuid : peoples.keySet()) {
                            if (showPeoples.containsKey(uuid)) {
                                if (showPeoples.get(uuid).isBig()) {
                                    llSmallLayout.removeView(showPeoples.get(uuid).getPeopleView());
                                } else {
                                    flMediumVideo.removeView(showPeoples.get(uuid).getPeopleView());
                                }
                            }
                        }
                        if (isPresentation) {
                            if (presentationView != null && presentationView.getParent() == null) {
                                flMediumVideo.addView(presentationView, layoutParams);
                            }
                            for (String uuid : showPeoples.keySet()) {
//                            smallframelayout
                                if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                    // The local tile goes to index 0 and other tiles to index 1
                                    // when the column has a child. Since me is last in
                                    // showPeoples, for A, B and me in an empty column A goes to 0,
                                    // B to 1, and me to 0, giving me, A, B.
                                    if (uuid != null && me != null && uuid.equals(me.getUuid())) {
                                        llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                    } else {
                                        if (llSmallLayout.getChildAt(0) != null) {
                                            llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 1, smallLayoutParams);
                                        } else {
                                            llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without a presentation the big tile fills the medium area and the
                            // rest go to the small column in the same order rules.
                            flMediumVideo.removeView(presentationView);
                            for (String uuid : showPeoples.keySet()) {
                                if (showPeoples.get(uuid).isBig()) {
                                    if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                        flMediumVideo.addView(showPeoples.get(uuid).getPeopleView(), layoutParams);
                                    }
                                } else {
                                    if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                        if (uuid != null && me != null && uuid.equals(me.getUuid())) {
                                            llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                        } else {
                                            if (llSmallLayout.getChildAt(0) != null) {
                                                llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 1, smallLayoutParams);
                                            } else {
                                                llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (prefs.isSimulcast()) {
                        for (String uuid : peoples.keySet()) {
                            if (showPeoples.containsKey(uuid)) {
                                if (showPeoples.get(uuid).isBig()) {
                                    llSmallLayout.removeView(showPeoples.get(uuid).getPeopleView());
                                } else {
                                    flMediumVideo.removeView(showPeoples.get(uuid).getPeopleView());
                                }
                            }
                        }
                        // Simulcast presentation shows the still picture in the medium area, so
                        // that area is emptied and every shown tile goes to the small column.
                        if (isPresentation) {
                            ivMediumPicture.setVisibility(View.VISIBLE);
                            flMediumVideo.removeAllViews();
                            for (String uuid : showPeoples.keySet()) {
//                            smallframelayout
                                if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                    if (uuid != null && me != null && uuid.equals(me.getUuid())) {
                                        llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                    } else {
                                        if (llSmallLayout.getChildAt(0) != null) {
                                            llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 1, smallLayoutParams);
                                        } else {
                                            llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                        }
                                    }
                                }
                            }
                        } else {
                            ivMediumPicture.setVisibility(View.GONE);
                            for (String uuid : showPeoples.keySet()) {
                                if (showPeoples.get(uuid).isBig()) {
                                    if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                        flMediumVideo.addView(showPeoples.get(uuid).getPeopleView(), layoutParams);
                                    }
                                } else {
                                    if (showPeoples.get(uuid).getPeopleView() != null && showPeoples.get(uuid).getPeopleView().getParent() == null) {
                                        if (uuid != null && me != null && uuid.equals(me.getUuid())) {
                                            llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                        } else {
                                            if (llSmallLayout.getChildAt(0) != null) {
                                                llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 1, smallLayoutParams);
                                            } else {
                                                llSmallLayout.addView(showPeoples.get(uuid).getPeopleView(), 0, smallLayoutParams);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    } else {

                        // In the default mode the single remoteView moves to the small column
                        // during a presentation and back to the medium area afterwards; the local
                        // tile is appended at the end of the column.
                        if (isPresentation) {
                            ivMediumPicture.setVisibility(View.VISIBLE);
                            flMediumVideo.removeAllViews();
                            if (remoteView != null && remoteView.getParent() == null) {
                                if (llSmallLayout.getChildAt(0) != null) {
                                    llSmallLayout.addView(remoteView, 1, smallLayoutParams);
                                } else {
                                    llSmallLayout.addView(remoteView, 0, smallLayoutParams);
                                }
                            }
                        } else {
                            ivMediumPicture.setVisibility(View.GONE);
                            llSmallLayout.removeView(remoteView);
                            if (remoteView != null && remoteView.getParent() == null) {
                                flMediumVideo.addView(remoteView, layoutParams);
                            }
                        }

                        if (me != null) {
                            if (me.getPeopleView() != null && me.getPeopleView().getParent() == null) {
                                llSmallLayout.addView(me.getPeopleView(), smallLayoutParams);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        } else {
            if (llStatus != null) {
                llStatus.setVisibility(View.INVISIBLE);
            }
            // Single-tile mode: the split containers are emptied and the local tile is shown full
            // screen with its status bar hidden.
            llSmallLayout.removeAllViews();
            flMediumVideo.removeAllViews();
            rlBigLayout.setVisibility(View.VISIBLE);
            llSplitLayout.setVisibility(View.INVISIBLE);
            ivBigPicture.setVisibility(View.GONE);
            if (me != null && me.getPeopleView() != null && me.getPeopleView().getParent() == null) {
                rlBigLayout.setVisibility(View.VISIBLE);
                llSplitLayout.setVisibility(View.INVISIBLE);
                flBigVideo.addView(me.getPeopleView(), layoutParams);
            }
        }


    }

    final void sortPeopels() {
        // showPeoples is rebuilt from participantsSort; a participant missing from that list, or
        // any entry while it is still null, is not shown.
        showPeoples.clear();
        if (isPresentation) {
            if (prefs.isShiTongPlatform()) {
                // ShiTong presentation: every listed participant is shown in list order and none
                // is big.
                if (participantsSort != null && peoples.size() > 0) {
                    for (int i = 0; i < participantsSort.size(); i++) {
                        for (String uuid : peoples.keySet()) {
                            if (uuid.equals(participantsSort.get(i))) {
                                peoples.get(uuid).setBig(false);
                                showPeoples.put(uuid, peoples.get(uuid));
                            }
                        }
                    }
                }
            } else {
                if (participantsSort != null && peoples.size() > 0) {
                    for (int i = 0; i < participantsSort.size(); i++) {
                        for (String uuid : peoples.keySet()) {
                            if (uuid.equals(participantsSort.get(i))) {
                                // The limit counts list positions, not matches; with X, A, B, C
                                // where X is unknown, only A and B are shown, and C is dropped.
                                if (i < 3) {
                                    peoples.get(uuid).setBig(false);
                                    showPeoples.put(uuid, peoples.get(uuid));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (participantsSort != null && peoples.size() > 0) {
                for (int i = 0; i < participantsSort.size(); i++) {
                    for (String uuid : peoples.keySet()) {
                        if (uuid.equals(participantsSort.get(i))) {
                            // Without a presentation the participant at position 0 becomes big; if
                            // that uuid is not in peoples, no remote tile is big.
                            if (i == 0) {
                                peoples.get(uuid).setBig(true);
                            } else {
                                peoples.get(uuid).setBig(false);
                            }
                            showPeoples.put(uuid, peoples.get(uuid));
                        }
                    }
                }
            }
        }

        if (me != null) {
            // The local tile is put last and is big only when there are no remote entries, which
            // gives refreshUI its local full-screen case.
            if (peoples.size() == 0) {
                me.setBig(true);
            } else {
                me.setBig(false);
            }
            showPeoples.put(me.getUuid(), me);

        }

        // Every sort ends in a redraw, so the callbacks need only call this method.
        refreshUI();
    }

    private People createPeople(Participant participant) {
        View view = getLayoutInflater().inflate(R.layout.layout_video_item_tv, null);
        ImageView ivCircle = view.findViewById(R.id.iv_video_loading);
        AnimationDrawable animationDrawable = (AnimationDrawable) ivCircle.getDrawable();
        animationDrawable.start();
        LinearLayout llStatus = view.findViewById(R.id.ll_status);
        ImageView ivMute = view.findViewById(R.id.iv_mute);
        TextView tvName = view.findViewById(R.id.tv_name);
        // In P2P the name and mute status bar is hidden; otherwise the label shows the formatted
        // overlay text while People stores the raw text.
        if (call.isP2P()) {
            llStatus.setVisibility(View.INVISIBLE);
        } else {
            ivMute.setVisibility(participant.getIs_muted().equals("YES") ? View.VISIBLE : View.GONE);
            tvName.setText(VCUtil.formatName(participant.getOverlay_text()));
        }
        // No stream URL and not big at first; setBig is decided later by sortPeopels.
        People people = new People(participant.getUuid(), participant.getOverlay_text(), null, view, false);
        people.setMute(participant.getIs_muted().equals("YES"));
        return people;
    }

    private People createPeople(String uuid) {
        View view = getLayoutInflater().inflate(R.layout.layout_video_item_tv, null);
        ImageView ivCircle = view.findViewById(R.id.iv_video_loading);
        AnimationDrawable animationDrawable = (AnimationDrawable) ivCircle.getDrawable();
        animationDrawable.start();
        LinearLayout llStatus = view.findViewById(R.id.ll_status);
        TextView tvName = view.findViewById(R.id.tv_name);
        // A placeholder for a video that arrived before participant details; its name stays empty
        // until onUpdateParticipant, because onAddParticipant skips uuids already in peoples.
        if (call.isP2P()) {
            llStatus.setVisibility(View.INVISIBLE);
        } else {
            tvName.setText("");
        }
        People people = new People(uuid, "", null, view, false);
        people.setMute(false);
        return people;
    }
}
