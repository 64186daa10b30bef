/*
 * Robolectric tests of MainActivity and the APP application, each run against a local
 * WebAppServer. setUp starts the server on a free port and saves its URL under
 * MainActivity.SERVER_URL before the activity is built, so the activity's WebView and its version
 * check both use that server. Tests then drive the WebView's client callbacks, the JavaScript
 * object the activity registers as "android" (reached by reflection through js), dialogs, buttons
 * and key events. They check started intents, toasts and saved preferences, and tearDown stops the
 * server after each one.
 */
package com.bratenor.gzwys;

import static com.selbemex.SELBEMEXTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.activities.VCVideoTVActivity;
import com.selbemex.entities.Call;
import com.selbemex.webrtc.RTCManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;

import standin.StandIn;
import standin.WebAppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The first child of the parent_layout container, cast to WebView in setUp; tests read its
     * shadow for loaded URLs, clients and the JavaScript interface.
     */
    private WebView webView;

    private WebAppServer server;
    /**
     * Ends in a slash, so tests append paths such as my/index to it.
     */
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; its content comes from the webapp section of
        // the default configuration.
        server = new WebAppServer(0, StandIn.config(StandIn.DEFAULT_CONFIG).getAsJsonObject("webapp"));
        server.start();
        serverUrl = "http://127.0.0.1:" + server.port() + "/";
        // Saved before buildActivity, because the activity loads this URL as soon as it starts up.
        SharedPreferencesUtils.SaveData(RuntimeEnvironment.getApplication(), MainActivity.SERVER_URL, serverUrl);
        // setup() takes the activity through create, start and resume, so the first page load and
        // the start-up version check are already under way when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView must stay the container's first child, or this cast fails.
        webView = (WebView) activity.<android.view.ViewGroup>findViewById(R.id.parent_layout).getChildAt(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appStartsWithTheTokenHeaderTheCloseVideoImageAndRTCManager() {
        // The application's onCreate is run again by hand, with a known token and no image file,
        // so its start-up work can be checked.
        APP app = (APP) RuntimeEnvironment.getApplication();
        // Saved before onCreate, which builds the common OkGo header ttsx_auth_token from it.
        SharedPreferencesUtils.setToken("t-42");
        File image = new File(app.getFilesDir(), "close_video.png");
        // Deleted first, so a non-empty file afterwards shows that onCreate wrote it.
        image.delete();
        app.onCreate();
        assertEquals("t-42", OkGo.getInstance().getCommonHeaders().toMap().get("ttsx_auth_token"));
        assertTrue(image.length() > 0);
        // The same path is handed to SELBEMEXPreferences as its image file.
        assertEquals(image.getAbsolutePath(), new SELBEMEXPreferences(app).getImageFilePath());
        assertNotNull(RTCManager.getInstance());
        assertEquals("TTSX", RTCManager.OEM);
    }

    @Test
    public void loadsTheServersPageAndOpensListedLinksOutside() {
        // The first page loaded is the URL that setUp saved.
        assertEquals(serverUrl, shadowOf(webView).getLastLoadedUrl());
        // Runs the page start and finish callbacks on the client, as a finished load would, before
        // any links are tried.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        String outside = activity.getString(R.string.url_xhw);
        // The url_xhw link is not loaded in the WebView; it is handed to the system as an
        // ACTION_VIEW intent carrying the same data.
        client.shouldOverrideUrlLoading(webView, request(outside));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getDataString());
        // A tel: link is also sent out as an intent.
        client.shouldOverrideUrlLoading(webView, request("tel:10086"));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
        // A path under the server stays inside: nothing is started, and the WebView loads it
        // itself.
        client.shouldOverrideUrlLoading(webView, request(serverUrl + "my/index"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(serverUrl + "my/index", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Builds the request that the newer shouldOverrideUrlLoading takes: a main-frame GET with a
     * user gesture, no redirect and no headers, so only the URL decides.
     */
    private static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test
    public void versionCheckOffersTheNewerVersionAndRefusesAForeignApk() throws Exception {
        // The server answers the start-up version check over the network, so the test polls until
        // that check's dialog appears.
        until(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog, "the version dialog");
        VersionDialog dialog = (VersionDialog) ShadowDialog.getLatestDialog();
        // The dialog's content is the version description the server answered with.
        assertEquals("新版本：修复已知问题", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Storage permissions are granted before the click, since the download is written to
        // external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.tv_updata).performClick();
        // The button is disabled right after the click, while the download runs.
        assertFalse(dialog.findViewById(R.id.tv_updata).isEnabled());
        // The downloaded file is refused for installing; the test waits for that toast.
        until(() -> "安装失败".equals(ShadowToast.getTextOfLatestToast()), "the install refused");
        android.widget.ProgressBar progress = dialog.findViewById(R.id.mProgressBar);
        // Progress has reached its maximum, so the whole download came in before the refusal.
        assertEquals(262144, progress.getMax());
        assertEquals(262144, progress.getProgress());
        // After the refusal, the dialog is closed and no apk is left at the download path.
        assertFalse(dialog.isShowing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/gzwys-1.1.0.apk").exists());
    }

    @Test
    public void versionCheckComparesVersionPartsAsNumbers() throws Exception {
        until(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog, "the version dialog");
        // The start-up dialog is closed, so the next dialog shown can only come from the second
        // check.
        ShadowDialog.getLatestDialog().dismiss();
        com.google.gson.JsonObject config = StandIn.config(StandIn.DEFAULT_CONFIG).getAsJsonObject("webapp");
        // The second listed version becomes 1.0.10. Compared part by part as numbers, 1.0.10 is
        // newer than 1.0.6 because 10 > 6. Compared as text it would sort lower, since '1' comes
        // before '6', and no dialog would come up.
        config.getAsJsonArray("versions").get(1).getAsJsonObject().addProperty("number", "1.0.10");
        config.getAsJsonArray("versions").get(1).getAsJsonObject().addProperty("describe", "1.0.10");
        // A new server with the changed config starts on a new free port, so its URL has to be
        // saved again before the check.
        server.stop();
        server = new WebAppServer(0, config);
        server.start();
        SharedPreferencesUtils.SaveData(activity, MainActivity.SERVER_URL, "http://127.0.0.1:" + server.port() + "/");
        // Runs the version check directly instead of restarting the activity.
        activity.checkVersion();
        until(() -> ShadowDialog.getLatestDialog().isShowing(), "the version dialog for 1.0.10 over 1.0.6");
        assertEquals("1.0.10", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
    }

    /**
     * The object the activity registered on the WebView under the name android, as page scripts
     * see it.
     */
    private Object bridge() {
        return shadowOf(webView).getJavascriptInterface("android");
    }

    /**
     * Calls a bridge method chosen by name and argument count only, ignoring parameter types. The
     * first matching declared method wins, and its return value (null for void) is passed back.
     * Throws NoSuchMethodException when no method matches.
     */
    private Object js(String name, Object... args) throws Exception {
        for (Method m : bridge().getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void tokenRoundTripThroughTheBridge() throws Exception {
        // Completes the first load, so the navigation below starts from the server's page.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Moves to a page under the server; idling the main looper lets work posted by the
        // navigation run before the bridge is called.
        client.shouldOverrideUrlLoading(webView, request(serverUrl + "my/index"));
        shadowOf(Looper.getMainLooper()).idle();
        // getToken takes the value from the page and setToken hands it back, so together they form
        // a store and a read.
        js("getToken", "abc");
        assertEquals("abc", js("setToken"));
        // a page of another site, loaded in the same WebView, does not read it
        client.shouldOverrideUrlLoading(webView, request("http://127.0.0.2/page"));
        shadowOf(Looper.getMainLooper()).idle();
        // The read answers an empty string, not null, while a page from another host is loaded.
        assertEquals("", js("setToken"));
        // Returns to the server's page before the token's saved time is checked.
        client.shouldOverrideUrlLoading(webView, request(serverUrl));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesUtils.getTokenTime() > 0);
        // outLogin clears both the token, read back as an empty string, and its time, reset to 0.
        js("outLogin");
        assertEquals("", js("setToken"));
        assertEquals(0, SharedPreferencesUtils.getTokenTime());
    }

    @Test
    public void newsDetailAndOpenLiveOpenLiveActivityOnTheUrl() throws Exception {
        // newsDetail and openLive each start an activity and pass the page address unchanged in
        // the url extra; for newsDetail that activity is LiveActivity.
        js("newsDetail", "http://127.0.0.1/news/1");
        Intent news = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news/1", news.getStringExtra("url"));
        js("openLive", "http://127.0.0.1/live/2");
        assertEquals("http://127.0.0.1/live/2", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void openCloudMeetingRoomSetsTheServerAndOpensTheMeeting() throws Exception {
        // Host and port are read from the app's settings when the meeting opens, so they are saved
        // first.
        SharedPreferencesUtils.SaveData(activity, MainActivity.CONFERENCE_HOST, "127.0.0.1");
        SharedPreferencesUtils.SaveData(activity, MainActivity.CONFERENCE_PORT, "18143");
        // The arguments are the nickname, the channel and the password, as the Call extra shows
        // below.
        js("openCloudMeetingRoom", "张三", "1001", "1234");
        // Idling lets the work this call posts to the main looper run before the test looks for
        // the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent meeting = shadowOf(activity).getNextStartedActivity();
        assertEquals(VCVideoTVActivity.class.getName(), meeting.getComponent().getClassName());
        Call call = (Call) meeting.getSerializableExtra("call");
        assertEquals("张三", call.getNickname());
        assertEquals("1001", call.getChannel());
        assertEquals("1234", call.getPassword());
        assertEquals("127.0.0.1:18143", new com.selbemex.SELBEMEXPreferences(activity).getApiServer());
    }

    @Test
    public void openCloudMeetingRoomShowsTheErrorOnABadAddress() throws Exception {
        // A port that is not a number makes the address unusable: no meeting is started, and the
        // toast shows the bad value.
        SharedPreferencesUtils.SaveData(activity, MainActivity.CONFERENCE_PORT, "not-a-port");
        js("openCloudMeetingRoom", "张三", "1001", "1234");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not-a-port"));
    }

    @Test
    public void readAloudSynthesisesPiecesAndPlaysThemWithPauseAndCancel() {
        // The external storage root must exist, since the spoken pieces are written to files under
        // it.
        Environment.getExternalStorageDirectory().mkdirs();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passes the granted permission to the activity's result handler, as if the system had
        // answered its request.
        activity.onRequestPermissionsResult(321, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // the host's TTS engine finishes each piece it is given
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(android.speech.tts.TextToSpeech.SUCCESS);
        // The btn click reads the text and starts the synthesis; idling runs the steps it posts.
        activity.findViewById(R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getJson returns the named text, which must be longer than one 50-character piece.
        String text = activity.getJson("长生界.txt");
        assertTrue(text.length() > 50);
        // The text is synthesised in 50-character pieces, and the last piece sent is its tail. A
        // 120-character text ends with its last 20 characters, while a 100-character text ends
        // with a full piece of 50, not an empty one.
        assertEquals(text.substring(text.length() - (text.length() % 50 == 0 ? 50 : text.length() % 50)),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFileText());
        // the version check's dialog may come up around the same time: pick the player's
        Dialog player = null;
        // The last AudioPlayerDialog among the shown dialogs is the one taken.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AudioPlayerDialog) {
                player = shown;
            }
        }
        assertTrue(player != null && player.isShowing());
        TextView time = player.findViewById(R.id.tv_time);
        // The time label has the form mm:ss/mm:ss.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d/\\d\\d:\\d\\d"));

        // The image button toggles the player: the first click pauses the MediaPlayer, and the
        // second starts it again.
        player.findViewById(R.id.image).performClick();
        ShadowMediaPlayer.State paused = shadowOf(currentPlayer()).getState();
        assertEquals(ShadowMediaPlayer.State.PAUSED, paused);
        player.findViewById(R.id.image).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(currentPlayer()).getState());

        // Cancel closes the dialog and leaves no files in TTStoMP3. listFiles returns null if that
        // directory is missing, so the directory must also exist.
        player.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(player.isShowing());
        File[] left = new File(Environment.getExternalStorageDirectory(), "TTStoMP3").listFiles();
        assertEquals(0, left.length);
    }

    @Test
    public void readAloudReportsAFailedSynthesis() {
        Environment.getExternalStorageDirectory().mkdirs();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(321, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Every synthesis now ends in ERROR, which must show the storage error toast and leave no
        // loading dialog showing.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(android.speech.tts.TextToSpeech.ERROR);
        activity.findViewById(R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("存储错误", ShadowToast.getTextOfLatestToast());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof LoadingDialog && shown.isShowing());
        }
    }

    /**
     * Reads the activity's private mediaPlayer field so the player's shadow state can be checked;
     * a missing field fails the test with an AssertionError.
     */
    private android.media.MediaPlayer currentPlayer() {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (android.media.MediaPlayer) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fileChooserHandsThePickedUriBack() {
        // A one-slot array, because the lambda cannot assign a local variable.
        Uri[][] received = new Uri[1][];
        // The callback stores whatever the chooser hands back; the file chooser params are passed
        // as null.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        // Answering the chooser with RESULT_OK and the picked URI delivers that URI to the
        // callback as the first element of the array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);
    }

    @Test
    public void backTwiceExits() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is not consumed: it only shows the toast, and the activity keeps
        // running.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press right after is consumed and finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }
}
