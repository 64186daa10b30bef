/*
 * Robolectric tests of SELBEMEX presentations against the ConferenceServer that Meetings starts
 * for each test. setUp grants camera and microphone and registers a front camera "0" and a back
 * camera "1"; tearDown leaves the meetings, stops the server and restores OkHttpUtil's client.
 * Most sending tests go through presentAndStop, each with its own way to start presenting. The
 * race tests use holdAnswer to hold HTTP answers while the presentation is stopped, then check
 * which requests follow.
 */
package com.selbemex;

import static com.selbemex.SELBEMEXTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;

import com.selbemex.SELBEMEXTest.Events;
import com.selbemex.utils.OkHttpUtil;
import com.selbemex.webrtc.RTCManager;
import com.selbemex.webrtc.RTCManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RTCStats;
import org.webrtc.engine.H264Bitstream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/** Presentations sent and received through SELBEMEX's presentation legs, against the stand-in conference server. */
@RunWith(RobolectricTestRunner.class)
public class PresentationTest {
    private Application app;
    private Meetings meetings;
    /**
     * Set by tests and by presentAndStop, so the lambda given to presentAndStop can also wait on
     * the host's events.
     */
    private Events alice;
    /** The paths of the SDK's requests, once holdAnswer has been called. */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Camera 1, the back one, is the camera that the camera tests present.
        RTCManagerTest.addCamera(app, "0", CameraMetadata.LENS_FACING_FRONT);
        RTCManagerTest.addCamera(app, "1", CameraMetadata.LENS_FACING_BACK);
        meetings = new Meetings();
    }

    @After
    public void tearDown() {
        meetings.stop();
        // holdAnswer replaces OkHttpUtil's static client, so it is reset here; otherwise later
        // tests would share the holding interceptor.
        OkHttpUtil.resetClient();
    }

    /** From now on the SDK's requests are noted in paths; the answer to the first whose path ends so is held until the latch is counted down. */
    private CountDownLatch holdAnswer(String end) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The request is sent and answered first, and only then is the answer held, so the server
        // has acted on it while the SDK still waits. Once the latch is counted down, await returns
        // at once for later matching requests.
        OkHttpClient client = OkHttpUtil.getNewClient(40).newBuilder().addInterceptor(chain -> {
            String path = chain.request().url().encodedPath();
            paths.add(path);
            Response response = chain.proceed(chain.request());
            try {
                if (path.endsWith(end)) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // An interceptor may only throw IOException, so an interrupt is passed on wrapped
                // in one.
                throw new IOException(e);
            }
            return response;
        }).build();
        // Written into OkHttpUtil's private static client field, so every later SDK request goes
        // through the interceptor.
        Field field = OkHttpUtil.class.getDeclaredField("client");
        field.setAccessible(true);
        field.set(null, client);
        return release;
    }

    private boolean requested(String end) {
        // Streaming a synchronized list is not atomic, so the list's own lock is held while OkHttp
        // threads may be adding to it.
        synchronized (paths) {
            return paths.stream().anyMatch(p -> p.endsWith(end));
        }
    }

    private SharedPreferences.Editor prefs() {
        // An editor on SELBEMEX's shared preferences; callers commit before joining, so the
        // setting is in place when the meeting starts.
        return app.getSharedPreferences(SELBEMEXPreferences.NAME, Context.MODE_PRIVATE).edit();
    }

    /**
     * Alice (host) and Bob (guest) in 1001: Alice starts a presentation and is told it is shared, Bob is told who
     * presents, and (over WebRTC) its pictures are encoded; Alice stops it and Bob is told. Returns what Bob was told.
     */
    private Events presentAndStop(Context aliceContext, boolean webrtc, Consumer<SELBEMEX> start) {
        // The guest joins first and is meetings.get(0); the host, joining with the host pin, is
        // get(1).
        Events bob = meetings.join(app, "1001", "", "Bob");
        alice = meetings.join(aliceContext, "1001", "123456", "Alice");
        // The host's onConnected carries its uuid at index 1, used to match the presentation
        // events to this presenter.
        String uuid = (String) alice.await("onConnected")[1];
        SELBEMEX sx = meetings.get(1);
        start.accept(sx);
        // Waits for the host to be told its presentation is shared, then for the guest to be told
        // that this uuid presents.
        alice.await("onPresentationShareState", e -> (boolean) e[1]);
        bob.await("onPresentation", e -> (boolean) e[1] && uuid.equals(e[2]));
        long[] sent = {0};
        until(() -> {
            // Polls the stats of peer connection 1 and reads bytesSent from the outbound video
            // entry, counting a missing entry or an empty answer as 0; without WebRTC the
            // condition holds at once.
            RTCManager.getInstance().peerConnectionGetStats(1, args -> {
                RTCStats out = args.length == 0 ? null : ((Map<String, RTCStats>) args[0]).get("RTCOutboundRTPVideoStream_10000");
                sent[0] = out == null ? 0 : (Long) out.getMembers().get("bytesSent");
            });
            return !webrtc || sent[0] > 0;
        }, "the presentation's pictures encoded");
        // Stopping must reach the guest as onPresentation false for the same uuid.
        sx.stopPresentation();
        bob.await("onPresentation", e -> !(boolean) e[1] && uuid.equals(e[2]));
        return bob;
    }

    private static Bitmap bitmap(int color) {
        // A 64 by 36 bitmap of one colour; the reload test checks the width of 64 on the received
        // image.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void imageFileIsUploaded() throws Exception {
        // With streams off, the guest is told to reload the image, so this run waits for
        // onPresentationReload and skips the stats check.
        prefs().putBoolean("receivePresentationByStream", false).commit();
        File png = new File(app.getCacheDir(), "slide.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Events bob = presentAndStop(app, false, sx -> sx.sendPresentationImage(png));
        bob.await("onPresentationReload");
    }

    @Test
    public void bitmapIsSent() {
        presentAndStop(app, true, sx -> sx.sendPresentationBitmap(bitmap(Color.BLUE)));
    }

    @Test
    public void screenIsSentOnlyWithTheHostsConsent() {
        // Screen sharing needs an Activity to ask for consent. The first consent is refused and
        // must be reported as not shared, and the second is accepted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        presentAndStop(activity, true, sx -> {
            sx.sendPresentationScreen();
            consent(activity, Activity.RESULT_CANCELED);
            alice.await("onScreenShareState", e -> !(boolean) e[1]);
            sx.sendPresentationScreen();
            consent(activity, Activity.RESULT_OK);
        });
        alice.await("onScreenShareState", e -> (boolean) e[1]);
    }

    private static void consent(Activity activity, int result) {
        // Answers the latest request started for result, with an empty Intent only on RESULT_OK,
        // and idles so the answer is handled.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, result, result == Activity.RESULT_OK ? new Intent() : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondCameraIsSent() {
        presentAndStop(app, true, sx -> sx.sendPresentationCamera("1", true));
    }

    @Test
    public void cameraRefusedIsReportedNotShared() {
        alice = meetings.join(app, "1001", "123456", "Alice");
        alice.await("onConnected");
        // Camera permission is withdrawn after joining, so presenting camera 1 is reported as not
        // shared.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        meetings.get(0).sendPresentationCamera("1", true);
        alice.await("onPresentationShareState", e -> !(boolean) e[1]);
    }

    @Test
    public void videoFileIsSent() throws Exception {
        File file = new File(app.getCacheDir(), "clip.y4m");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A one-frame Y4M clip: a header for 32 by 16, then a FRAME of 32 * 16 * 3 / 2 = 768
            // bytes, the size of a 4:2:0 picture (512 luma bytes plus two 128-byte chroma planes).
            out.write("YUV4MPEG2 W32 H16 F30:1 Ip A1:1 C420jpeg\nFRAME\n".getBytes("US-ASCII"));
            out.write(new byte[32 * 16 * 3 / 2]);
        }
        presentAndStop(app, true, sx -> sx.sendPresentationVideo(file.getPath()));
    }

    @Test
    public void castIsSent() {
        presentAndStop(app, true, sx -> sx.sendPresentationCast(true));
    }

    @Test
    public void rawH264IsSent() {
        presentAndStop(app, true, sx -> {
            // Raw mode is switched on before any data is fed; an SPS for 320 by 240, a PPS and one
            // slice then follow in decoding order.
            sx.sendPresentationRawH264(true);
            sx.putRawH264Data(H264Bitstream.sps(320, 240, false));
            sx.putRawH264Data(H264Bitstream.pps());
            sx.putRawH264Data(H264Bitstream.slice(true, 100, 120));
        });
    }

    @Test
    public void hdmiInIsSent() {
        // The UT12CameraEncoder setting is committed before RTCManager.init runs again.
        prefs().putBoolean("UT12CameraEncoder", true).commit();
        RTCManager.init(app);
        presentAndStop(app, true, sx -> sx.sendPresentationHDMIIN(true));
    }

    @Test
    public void castStoppedWhileItsAckIsUnansweredIsNotReportedShared() throws Exception {
        alice = meetings.join(app, "1001", "123456", "Alice");
        // Holds the answer to the cast's ack and stops presenting while it is held, then lets it
        // through; once no call is running, no share state may have been reported.
        CountDownLatch ack = holdAnswer("/ack");
        meetings.get(0).sendPresentationCast(true);
        until(() -> requested("/ack"), "the ack");
        meetings.get(0).stopPresentation();
        ack.countDown();
        until(() -> OkHttpUtil.getInstance().dispatcher().runningCallsCount() == 0, "the ack answered");
        assertNull(alice.find("onPresentationShareState", e -> true));
    }

    @Test
    public void rawH264StoppedWhileItsCallIsUnansweredEndsTheCall() throws Exception {
        meetings.join(app, "1001", "123456", "Alice");
        // The presentation call is held until presenting stops; once answered, it must be ended
        // with a disconnect and never acknowledged.
        CountDownLatch answer = holdAnswer("/calls");
        meetings.get(0).sendPresentationRawH264(true);
        until(() -> requested("/calls"), "the call");
        meetings.get(0).stopPresentation();
        answer.countDown();
        until(() -> requested("/disconnect"), "the answered call ended");
        assertFalse(requested("/ack"));
    }

    @Test
    public void receiveStoppedWhileItsCallIsUnansweredEndsTheCall() throws Exception {
        meetings.join(app, "1001", "", "Bob");
        // The same race on the receiving side: receiving stops before the call is answered.
        CountDownLatch answer = holdAnswer("/calls");
        meetings.get(0).receivePresentation();
        until(() -> requested("/calls"), "the call");
        meetings.get(0).stopReceivePresentation();
        answer.countDown();
        until(() -> requested("/disconnect"), "the answered call ended");
        assertFalse(requested("/ack"));
    }

    @Test
    public void guestIsRefusedWhenGuestsCannotPresent() {
        // Conference 1002 does not let guests present, so the guest's attempt is answered with a
        // false share state and a reason naming the refusal.
        Events guest = meetings.join(app, "1002", "1111", "Guest");
        meetings.get(0).sendPresentationBitmap(bitmap(Color.GREEN));
        Object[] refused = guest.await("onPresentationShareState");
        assertEquals(false, refused[1]);
        assertTrue(((String) refused[2]).contains("presentation is not allowed"));
    }

    @Test
    public void presentationIsReceivedByStream() {
        Events bob = meetings.join(app, "1001", "", "Bob");
        alice = meetings.join(app, "1001", "123456", "Alice");
        String uuid = (String) alice.await("onConnected")[1];
        meetings.get(1).sendPresentationBitmap(bitmap(Color.BLUE));
        // The guest's onRemoteStream carries the presenter's uuid at index 1, the stream URL at 2
        // and the kind at 3.
        String url = (String) bob.await("onRemoteStream", e -> uuid.equals(e[1]) && "presentation".equals(e[3]))[2];
        // A display sink can be attached while the stream is being received, and not after
        // receiving stops.
        assertTrue(RTCManager.getInstance().addDisplaySink(url, frame -> { }));
        SELBEMEX sx = meetings.get(0);
        sx.stopReceivePresentation();
        assertFalse(RTCManager.getInstance().addDisplaySink(url, frame -> { }));
        sx.receivePresentation();
        // Receiving again brings a second onRemoteStream.
        until(() -> bob.count("onRemoteStream") == 2, "the presentation received again");
        meetings.get(1).stopPresentation();
        bob.await("onPresentation", e -> !(boolean) e[1]);
    }

    @Test
    public void presentationIsReceivedByImageReload() {
        prefs().putBoolean("receivePresentationByStream", false).commit();
        Events bob = meetings.join(app, "1001", "", "Bob");
        meetings.join(app, "1001", "123456", "Alice");
        meetings.get(1).sendPresentationImage(bitmap(Color.RED));
        String url = (String) bob.await("onPresentationReload")[1];
        Object[][] image = new Object[1][];
        // The reload URL is fetched as an image whose width matches the 64 sent; no stream arrives
        // in this mode.
        OkHttpUtil.loadImage(url, args -> image[0] = args);
        until(() -> image[0] != null, "the presentation image");
        assertEquals(64, ((Bitmap) image[0][0]).getWidth());
        assertNull(bob.find("onRemoteStream", e -> true));
    }
}
