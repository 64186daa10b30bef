/*
 * Runs VCVideoTVActivity under Robolectric against a local WebAppServer and ConferenceServer.
 * setUp starts both servers, writes their addresses into the app's shared preferences, grants
 * camera and microphone, adds a front camera, and installs a SecurityManager that counts and
 * blocks System.exit. open() starts the screen through MainActivity's JavaScript bridge and can
 * rewrite the Call extra or swap in ManualTimer fields before onCreate. Each test then spins the
 * main looper with until() while the server's participant list and the views settle; hangUp()
 * checks the exit attempt, the finishing screen and the departure. tearDown hangs up any open
 * meeting and waits for conferences 1001 and 1003 to empty before stopping the servers.
 */
package com.selbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraMetadata;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratenor.gzwys.MainActivity;
import com.bratenor.gzwys.SharedPreferencesUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selbemex.R;
import com.selbemex.SELBEMEX;
import com.selbemex.entities.Call;
import com.selbemex.entities.StatsItemBean;
import com.selbemex.webrtc.RTCManager;
import com.selbemex.webrtc.RTCManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import standin.ConferenceServer;
import standin.StandIn;
import standin.WebAppServer;

/** The meeting screen, opened as the app opens it, against the stand-in conference server. */
@RunWith(RobolectricTestRunner.class)
public class VCVideoTVActivityTest {
    /**
     * Three conferences, all with host PIN 123456, which is the PIN open() passes. 1003 also sets
     * simulcast. 1004's alias "sip1004" differs from its number, and the invitation test relies on
     * that alias. Keys are unquoted and strings single-quoted; Gson's parseString reads such JSON
     * leniently.
     */
    private final JsonObject config = JsonParser.parseString("{expires:120,conferences:["
            + "{number:'1001',alias:'1001',hostPin:'123456',guestPin:''},"
            + "{number:'1003',alias:'1003',hostPin:'123456',guestPin:'',simulcast:true},"
            + "{number:'1004',alias:'sip1004',hostPin:'123456',guestPin:''}]}").getAsJsonObject();
    private Application app;
    private WebAppServer webapp;
    private ConferenceServer server;
    /**
     * Saved in setUp and put back in tearDown, so the exit trap does not outlive this class's
     * tests.
     */
    private SecurityManager oldManager;
    /** System.exit calls, trapped. */
    private volatile int exits;
    /**
     * The screen from the most recent open(); a second open() in the same test replaces it. The
     * helpers and tearDown read only this one.
     */
    private VCVideoTVActivity activity;
    /** Whether the loading circle showed once onCreate was done. */
    private boolean loadingAtStart;
    /** The invitation open() hands the screen with the call, if any (the app's bridge hands none). */
    private String msgJson;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so the camera and microphone permission checks pass
        // from the first call.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Gives the app one front-facing camera with id "0" through RTCManagerTest's helper.
        RTCManagerTest.addCamera(app, "0", CameraMetadata.LENS_FACING_FRONT);
        // Port 0 is passed and the bound port is read back with port() below, so each run picks a
        // free port.
        webapp = new WebAppServer(0, StandIn.config(StandIn.DEFAULT_CONFIG).getAsJsonObject("webapp"));
        webapp.start();
        server = new ConferenceServer(0, config);
        server.start();
        // The three preference keys point MainActivity at the two local servers. The web app URL
        // ends in a slash; the conference host and port are stored separately as strings.
        SharedPreferencesUtils.SaveData(app, MainActivity.SERVER_URL, "http://127.0.0.1:" + webapp.port() + "/");
        SharedPreferencesUtils.SaveData(app, MainActivity.CONFERENCE_HOST, "127.0.0.1");
        SharedPreferencesUtils.SaveData(app, MainActivity.CONFERENCE_PORT, String.valueOf(server.port()));
        oldManager = System.getSecurityManager();
        // Both checkPermission overloads allow everything, so the runner and the test keep
        // working. Only checkExit refuses: System.exit turns into a SecurityException that unwinds
        // the caller, and trapExit and until() swallow it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Counted before throwing, so trapExit already sees exits > 0 when it catches the
                // exception.
                exits++;
                throw new SecurityException("System.exit(" + status + ") trapped");
            }
        });
    }

    @After
    public void tearDown() {
        // Hangs up only a screen whose onCreate built the meeting (peoples non-null) and that has
        // not exited yet. After an exit, or a failed start such as an empty nickname, there is
        // nothing left to leave.
        if (activity != null && activity.peoples != null && exits == 0) {
            hangUp(activity::disconnect);
        }
        System.setSecurityManager(oldManager);
        // Stopping the server before the client's leave arrives would lose it. The wait keeps the
        // servers up until both conferences used by the tests report no participants.
        until(() -> server.participants("1001").size() + server.participants("1003").size() == 0, "everyone leaving");
        server.stop();
        webapp.stop();
        // A static flag on RTCManager that would otherwise carry into the next test in the same
        // JVM.
        RTCManager.setIsShitongPlatform(false);
    }

    /** Runs the main looper until the condition holds (10 s at most); a trapped exit counts as run. */
    private void until(BooleanSupplier condition, String what) {
        // Deadline of 10 s from the first check. The assertion fails on the first pass that finds
        // the condition false after the deadline, and the message names what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling inside trapExit lets a posted task call System.exit without breaking the
            // loop; the next condition check sees the result.
            trapExit(() -> shadowOf(Looper.getMainLooper()).idle());
            try {
                // A short real sleep lets the servers' threads and the network answer between
                // looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs it; the SecurityException of a trapped System.exit ends it quietly, wherever it was thrown. */
    private void trapExit(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            // Walks the whole cause chain, because the exit's exception can arrive wrapped, for
            // example by reflection or the looper. It is swallowed only when exits > 0. A
            // SecurityException with no exit attempt is rethrown, as is any other exception.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException && exits > 0) {
                    return;
                }
            }
            throw e;
        }
    }

    /** Runs it, then waits for disconnect(): the exit was attempted, the screen finished and the meeting left the server. */
    private void hangUp(Runnable r) {
        // Order matters. The exit must be attempted before isFinishing is checked, and the server
        // only drops the participant after the screen has left. A null from participant() means
        // "Tester" is gone from the current channel.
        trapExit(r);
        until(() -> exits > 0, "System.exit");
        assertTrue(activity.isFinishing());
        until(() -> participant("Tester") == null, "leaving the meeting");
    }

    /** The meeting screen as MainActivity's bridge opens it; then each timer field named gets its stand-in. */
    private VCVideoTVActivity open(String nickname, String channel, boolean p2p, Object... timers) throws Exception {
        // setup() runs MainActivity's full start, which gives its first WebView child the
        // "android" JavaScript interface read below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) main.<ViewGroup>findViewById(com.bratenor.gzwys.R.id.parent_layout).getChildAt(0);
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // The bridge method is reached by reflection with setAccessible, so it need not be public.
        // The third argument is the PIN; every conference in config uses 123456.
        Method m = bridge.getClass().getDeclaredMethod("openCloudMeetingRoom", String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(bridge, nickname, channel, "123456");
        // Runs whatever the bridge posted, so the meeting screen's intent has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent is rewritten only for a P2P call or an invitation. The fields are set by
        // reflection, and putExtra stores the changed Call back under the same "call" key.
        if (p2p || msgJson != null) {
            // the app makes no P2P call and hands no invitation; a caller of the SDK does
            Call call = (Call) intent.getSerializableExtra("call");
            set(call, "p2P", p2p);
            set(call, "msgJson", msgJson);
            intent.putExtra("call", call);
        }
        // get() creates the instance without running onCreate. The timer fields are swapped first,
        // so that onCreate and later code schedule on the ManualTimers.
        ActivityController<VCVideoTVActivity> controller = Robolectric.buildActivity(VCVideoTVActivity.class, intent);
        activity = controller.get();
        // timers is read as name/value pairs. For example, ("durationTimer", clock) runs
        // set(activity, "durationTimer", clock) once with i = 0. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < timers.length; i += 2) {
            set(activity, (String) timers[i], timers[i + 1]);
        }
        controller.create();
        // Sampled between create() and start() to see what onCreate left on screen. If onCreate
        // stopped early and peoples is null, this reads false without looking up the view.
        loadingAtStart = activity.peoples != null && view(R.id.layout_loading).getVisibility() == View.VISIBLE;
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    /**
     * getDeclaredField looks only at the runtime class. A field declared in a superclass throws
     * NoSuchFieldException, and a wrong value type throws IllegalArgumentException.
     */
    private static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Stands in for one of the activity's java.util.Timers: keeps what the code schedules (with Timer's own checks); the test runs it. */
    static class ManualTimer extends Timer {
        volatile TimerTask task;
        volatile long delay;

        ManualTimer() {
            // The Timer thread is a daemon, so a leftover ManualTimer never keeps the JVM alive.
            super(true);
        }

        @Override
        public void schedule(TimerTask task, long delay) {
            // The real schedule keeps Timer's own checks, such as a negative delay or a cancelled
            // or reused task. Its start time is Long.MAX_VALUE / 4 ms away, so the thread never
            // runs the task. A quarter of the maximum still fits when Timer adds the current time.
            super.schedule(task, Long.MAX_VALUE / 4);
            this.delay = delay;
            this.task = task;
        }

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            super.schedule(task, Long.MAX_VALUE / 4, period);
            // For repeating tasks the period is recorded, not the first delay. A one-second ticker
            // shows up as delay 1000, which the thirty-minute test asserts.
            this.delay = period;
            this.task = task;
        }

        /** Runs the task that many times, then the main looper. */
        void fire(int times) {
            // Runs the last scheduled task on the test thread, synchronously. It throws
            // NullPointerException if nothing was scheduled yet. The idle afterwards processes
            // anything the task posted to the main thread.
            for (int i = 0; i < times; i++) {
                task.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View tile(String uuid) {
        // Only for remote participants that are present. An unknown uuid makes get() return null,
        // and the call then throws NullPointerException.
        return activity.peoples.get(uuid).getPeopleView();
    }

    private String toast() {
        // Reads the text from the custom toast layout's tv_toast_message view, for the toasts
        // checked through this helper.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message)).getText().toString();
    }

    private JsonObject participant(String name) {
        // Searches only the screen's current channel, as the server lists it, and returns the
        // first entry whose display_name matches, or null. hangUp uses the null as proof of
        // leaving.
        for (JsonElement p : server.participants(activity.call.getChannel())) {
            if (p.getAsJsonObject().get("display_name").getAsString().equals(name)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Waits for the call, the local participant and its own participant event. */
    private void awaitCall() throws Exception {
        // The private selbemex field is read by reflection. The call is ready when three things
        // hold: the local participant exists, the loading view is gone, and the participant map
        // contains the local uuid.
        Field f = VCVideoTVActivity.class.getDeclaredField("selbemex");
        f.setAccessible(true);
        SELBEMEX sx = (SELBEMEX) f.get(activity);
        until(() -> activity.me != null && view(R.id.layout_loading).getVisibility() == View.GONE
                && sx.getParticipants().containsKey(activity.me.getUuid()), "the call");
    }

    /** A REST request to conference 1003 as a plain client. */
    private JsonObject rest(String path, String header, String value, String body) throws Exception {
        // Always targets conference 1003 with a POST and one auth header: "pin" for new_session,
        // then "token" for the calls made with the session. A non-2xx answer makes getInputStream
        // throw IOException, which fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/services/1003/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty(header, value);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void joinShowsLoadingThenTheLocalTileAndTheRoomNumber() throws Exception {
        open("Tester", "1003", false);
        // The loading circle must already be showing right after onCreate, before the call
        // connects.
        assertTrue(loadingAtStart);
        assertEquals("1003", ((TextView) view(R.id.tv_room_num)).getText().toString());
        awaitCall();
        // alone, the local tile fills the screen
        until(() -> activity.me != null && activity.me.getPeopleView().getParent() == activity.flBigVideo, "the local tile");
        assertEquals(activity.getString(R.string.me), ((TextView) activity.me.getPeopleView().findViewById(R.id.tv_name)).getText().toString());
        // peoples holds remote participants only; the local tile is kept in me. It is empty while
        // the room holds just Tester.
        assertTrue(activity.peoples.isEmpty());
        until(() -> participant("Tester").get("has_media").getAsBoolean(), "the call's ack");
    }

    @Test
    public void anEmptyNicknameOrChannelShowsTheMessageAndCloses() throws Exception {
        open("", "1001", false);
        // The expected toast text is compared exactly as the screen shows it. The screen finishes
        // without joining.
        assertEquals("请设置显示名称", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        open("Tester", "", false);
        assertEquals("请设置呼叫地址", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Only the second screen is checked here, since open() replaced activity. Neither attempt
        // reached the server.
        assertNull(activity.peoples);
        assertEquals(0, server.participants("1001").size());
    }

    @Test
    public void remoteTilesAreAddedRenamedMutedAndRemoved() throws Exception {
        open("Tester", "1003", false);
        awaitCall();
        // join returns the new participant's uuid, which keys peoples.
        String room = server.join("1003", "Room", false);
        // the one remote participant takes the big place of the split screen
        until(() -> activity.peoples.containsKey(room) && tile(room).getParent() == activity.flMediumVideo, "Room's tile");
        TextView name = tile(room).findViewById(R.id.tv_name);
        View mute = tile(room).findViewById(R.id.iv_mute);
        assertEquals("Room", name.getText().toString());
        assertEquals(View.GONE, mute.getVisibility());
        // a host renames and mutes the room system
        String token = rest("new_session", "pin", "123456", "{\"display_name\":\"Host\"}").getAsJsonObject("result").get("token").getAsString();
        rest("participants/" + room + "/overlaytext", "token", token, "{\"text\":\"Robert\"}");
        rest("participants/" + room + "/mute", "token", token, "{}");
        until(() -> name.getText().toString().equals("Robert") && mute.getVisibility() == View.VISIBLE, "renamed and muted");
        rest("participants/" + room + "/unmute", "token", token, "{}");
        until(() -> mute.getVisibility() == View.GONE, "unmuted");
        rest("end_session", "token", token, "{}");
        // Captured before leave, because the peoples entry goes away. The detached tile then shows
        // it was also removed from the layout.
        View roomTile = tile(room);
        server.leave("1003", room);
        until(() -> !activity.peoples.containsKey(room), "Room leaving");
        assertNull(roomTile.getParent());
    }

    @Test
    public void micAndCameraButtonsAndKeysMuteAndUnmute() throws Exception {
        open("Tester", "1001", false);
        awaitCall();
        view(R.id.iv_mute_audio).performClick();
        until(() -> participant("Tester").get("audio_muted").getAsBoolean(), "the mic muted");
        assertTrue(view(R.id.iv_mute_audio).isSelected());
        // The mute key toggles the same state as the button, so after the button muted the mic
        // this key unmutes it, with the open_mic toast.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        until(() -> !participant("Tester").get("audio_muted").getAsBoolean(), "the mic unmuted");
        assertEquals(activity.getString(R.string.open_mic), toast());
        assertFalse(view(R.id.iv_mute_audio).isSelected());

        view(R.id.iv_mute_video).performClick();
        until(() -> participant("Tester").get("video_muted").getAsBoolean(), "the camera muted");
        assertEquals(View.VISIBLE, activity.ivCloseVideo.getVisibility());
        view(R.id.iv_mute_video).performClick();
        until(() -> !participant("Tester").get("video_muted").getAsBoolean(), "the camera unmuted");
        assertEquals(View.GONE, activity.ivCloseVideo.getVisibility());
    }

    @Test
    public void layoutSwitchesBetweenFullScreenAndSplit() throws Exception {
        open("Tester", "1001", false);
        awaitCall();
        until(() -> activity.remoteView != null, "the remote view");
        // The button switches to the full-screen layout; KEYCODE_PASTE on key up switches back to
        // split. In split the remote view sits in the medium frame and the local tile in the small
        // strip.
        view(R.id.iv_switch_layout).performClick();
        assertEquals(View.VISIBLE, view(R.id.rl_big_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ll_split_layout).getVisibility());
        assertEquals(activity.flBigVideo, activity.remoteView.getParent());
        activity.onKeyUp(KeyEvent.KEYCODE_PASTE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PASTE));
        assertEquals(View.INVISIBLE, view(R.id.rl_big_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_split_layout).getVisibility());
        assertEquals(activity.flMediumVideo, activity.remoteView.getParent());
        assertEquals(activity.llSmallLayout, activity.me.getPeopleView().getParent());
    }

    @Test
    public void statsPopupListsTheMediaStatisticsAndTheSignalFollowsTheLoss() throws Exception {
        open("Tester", "1001", false);
        awaitCall();
        ImageView signal = view(R.id.iv_signal);
        // Starting from icon_signal6 shows that the icon_signal1 asserted later was set by the
        // screen, not left over.
        signal.setImageResource(R.mipmap.icon_signal6);
        signal.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView rows = popup.getContentView().findViewById(R.id.lv_stats);
        List<String> channels = new ArrayList<>();
        until(() -> {
            // Each pass advances the looper clock 2 s so the popup's periodic refresh can run. The
            // list is rebuilt on each pass until the video-send row appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            channels.clear();
            for (int i = 1; i < rows.getAdapter().getCount(); i++) { // row 0 names the columns
                channels.add(((StatsItemBean) rows.getAdapter().getItem(i)).getChanel());
            }
            return channels.contains(activity.getString(R.string.stats_video_send));
        }, "the statistics");
        assertTrue(channels.contains(activity.getString(R.string.stats_audio_send)));
        // the stand-in engine sends nothing and so reports no loss: the best signal
        assertEquals(R.mipmap.icon_signal1, shadowOf(signal.getDrawable()).getCreatedFromResId());
        popup.getContentView().findViewById(R.id.iv_close).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void hangUpAsksThenDisconnects() throws Exception {
        open("Tester", "1001", false);
        awaitCall();
        view(R.id.iv_hangup).performClick();
        PopupWindow ask = shadowOf(app).getLatestPopupWindow();
        assertTrue(ask.isShowing());
        // Cancel only closes the question; no exit is attempted. The second press opens a fresh
        // popup, and its confirm starts the full hang-up.
        ask.getContentView().findViewById(R.id.tv_cancel).performClick();
        assertFalse(ask.isShowing());
        assertEquals(0, exits);
        view(R.id.iv_hangup).performClick();
        PopupWindow again = shadowOf(app).getLatestPopupWindow();
        hangUp(() -> again.getContentView().findViewById(R.id.tv_sure).performClick());
    }

    @Test
    @Config(qualifiers = "large")
    public void unauthorizedCountsThirtyMinutesDownThenHangsUp() throws Exception {
        ManualTimer clock = new ManualTimer();
        open("Tester", "1001", false, "durationTimer", clock);
        // The clock's task appears only once the call has scheduled it; delay 1000 means one tick
        // per second.
        until(() -> clock.task != null, "the call clock");
        assertFalse(activity.isAuthorized);
        assertEquals(1000, clock.delay);
        // One tick leaves 30 × 60 − 1 = 1799 s, shown as 29:59. After 1798 more ticks, 1799 have
        // run: 1 s remains ("00:01") and the elapsed clock shows 00:29:59. The 1800th tick ends
        // the call.
        clock.fire(1);
        assertEquals(View.VISIBLE, view(R.id.ll_end_meeting).getVisibility());
        assertEquals("29:59", ((TextView) view(R.id.tv_end_time)).getText().toString());
        clock.fire(1798);
        assertEquals("00:01", ((TextView) view(R.id.tv_end_time)).getText().toString());
        assertEquals("00:29:59", ((TextView) view(R.id.tv_time)).getText().toString());
        assertEquals(0, exits);
        hangUp(() -> clock.fire(1));
    }

    @Test
    public void fortySecondsWithoutNetworkHangsUp() throws Exception {
        ManualTimer timer = new ManualTimer();
        open("Tester", "1001", false, "noNetworkTimer", timer);
        awaitCall();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcasts make the screen see the network
        // as lost.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The ManualTimer records the 40 s that the screen schedules on noNetworkTimer. Firing the
        // task once is enough to start the hang-up.
        assertEquals(40000, timer.delay);
        hangUp(() -> timer.fire(1));
    }

    @Test
    public void anInvitationsSipAliasWithoutAColonIsJoinedAsItIs() throws Exception {
        // The server's invitation for "sip1004" gets an alias with a ".webrtc" suffix and no
        // colon. The test expects the screen to join "sip1004" from the invitation instead of the
        // "1001" passed to open().
        JsonObject invite = server.invite("sip1004", "Tester");
        invite.addProperty("conference_alias", "sip1004.webrtc");
        msgJson = invite.toString();
        open("Tester", "1001", false);
        awaitCall();
        assertEquals("sip1004", activity.call.getChannel());
    }

    @Test
    public void p2pCallLeftAloneShowsTheTipAndHangsUp() throws Exception {
        ManualTimer timer = new ManualTimer();
        // Opened as a P2P call, with disconnectTimer replaced so the 45 s wait can be fired by
        // hand.
        open("Tester", "1001", true, "disconnectTimer", timer);
        awaitCall();
        until(() -> timer.task != null, "the P2P timer");
        assertEquals(45000, timer.delay);
        // Firing shows the disconnect_timeout toast at once. The exit only comes after 2 s more of
        // looper time, so exits is still 0 at that point.
        timer.fire(1);
        assertEquals(activity.getString(R.string.disconnect_timeout), toast());
        assertEquals(0, exits);
        hangUp(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)));
    }
}
