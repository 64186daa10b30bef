/*
 * Drives the RTCManager singleton end to end under Robolectric: getUserMedia for each media source
 * with shadow cameras and granted or missing permissions, then sinks on the streams it returns,
 * track controls, and peer connections negotiated against hand-edited SDP. Every RTCManager result
 * arrives through a callback, so Calls and Frames turn callbacks and sink frames into blocking
 * queues that the test polls with a timeout. The manager is shared state: setUp initialises it and
 * adds the cameras, and tearDown closes connection ids 0 and 2 and releases every stream so that
 * one test does not see another's leftovers.
 */
package com.selbemex.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;

import com.selbemex.SDPTransform;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.listeners.PCListenerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.MediaStream;
import org.webrtc.RTCStats;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.engine.H264Bitstream;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RTCManagerTest {
    private Application app;
    private RTCManager rtc;

    /** The arguments of each invoke, in order. */
    static class Calls {
        /**
         * Each callback's varargs become one queue entry; next fails the test after 5 s with
         * nothing instead of hanging.
         */
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        void add(Object... args) {
            calls.add(args);
        }

        Object[] next() throws InterruptedException {
            Object[] args = calls.poll(5, TimeUnit.SECONDS);
            assertNotNull("no callback", args);
            return args;
        }
    }

    /** Frames a sink gets: their size and brightness. */
    static class Frames implements VideoSink {
        final BlockingQueue<int[]> frames = new LinkedBlockingQueue<>();

        @Override
        public void onFrame(VideoFrame frame) {
            // toI420 hands back a buffer with its own reference, so it is released once read and
            // frames are not held by the test.
            VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            // Keeps only the width, the height and the first Y byte, masked to 0..255 because Java
            // bytes are signed; with a single-colour picture that one byte stands for the whole
            // frame.
            frames.add(new int[]{i420.getWidth(), i420.getHeight(), i420.getDataY().get(0) & 0xff});
            i420.release();
        }

        int[] next() throws InterruptedException {
            int[] f = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull("no frame", f);
            return f;
        }
    }

    /** Gives the host a camera with that id and facing; the tests of other parts use it too. */
    public static void addCamera(Context context, String id, int facing) {
        // The shadow CameraManager then lists this id with LENS_FACING set to facing; setUp adds a
        // front camera "0" and a back camera "1".
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** {audio, video: {mandatory: {640x480 at 30, mediaSource, then key, value...}, facingMode: "user"}}. */
    static Map<String, Object> constraints(boolean audio, String mediaSource, Object... mandatoryPairs) {
        Map<String, Object> mandatory = new HashMap<>();
        mandatory.put("width", 640);
        mandatory.put("height", 480);
        mandatory.put("fps", 30);
        mandatory.put("mediaSource", mediaSource);
        // Pairs are read two at a time and may override the defaults above; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < mandatoryPairs.length; i += 2) {
            mandatory.put(mandatoryPairs[i].toString(), mandatoryPairs[i + 1]);
        }
        Map<String, Object> video = new HashMap<>();
        video.put("mandatory", mandatory);
        video.put("facingMode", "user");
        Map<String, Object> constraints = new HashMap<>();
        constraints.put("audio", audio);
        constraints.put("video", video);
        return constraints;
    }

    Object[] getUserMedia(Map<String, Object> constraints) throws InterruptedException {
        Calls ok = new Calls();
        // Success records its own args. Failure is recorded as "error" followed by the failure's
        // args array, so callers check result[0] and look inside result[1].
        rtc.getUserMedia(constraints, ok::add, args -> ok.add("error", args));
        return ok.next();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Two cameras with different facings give mediaStreamTrackSwitchCamera somewhere to switch
        // to.
        addCamera(app, "0", CameraMetadata.LENS_FACING_FRONT);
        addCamera(app, "1", CameraMetadata.LENS_FACING_BACK);
        // init builds the instance that getInstance returns; smallStreamReleasedAlone calls it
        // again after changing preferences.
        RTCManager.init(app);
        rtc = RTCManager.getInstance();
        rtc.setActivityContext(app);
    }

    @After
    public void tearDown() {
        // Ids 0 and 2 are the connection ids the peer connection tests open.
        rtc.peerConnectionClose(0);
        rtc.peerConnectionClose(2);
        rtc.mediaStreamReleaseAll();
        rtc.stopSipPresentationCapture();
    }

    /** The media source that a request without one falls back to; GetUserMediaImpl keeps it statically. */
    static void resetMediaSource() throws Exception {
        // The field is private and static, so it is set by reflection, and its value outlives a
        // single test; it is reset before a request that names no source.
        Field videoFrom = GetUserMediaImpl.class.getDeclaredField("videoFrom");
        videoFrom.setAccessible(true);
        videoFrom.set(null, "camera");
    }

    static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A sink added to the stream's video. */
    Frames frames(String streamId) throws InterruptedException {
        Frames frames = new Frames();
        assertTrue(rtc.addDisplaySink(streamId, frames));
        return frames;
    }

    @Test
    public void audioOnlyNeedsTheMicrophonePermission() throws Exception {
        resetMediaSource();
        Map<String, Object> audioOnly = new HashMap<>();
        audioOnly.put("audio", true);
        audioOnly.put("video", false);
        // Without RECORD_AUDIO the request fails with NotAllowedError as the second entry of the
        // failure's args.
        Object[] refused = getUserMedia(audioOnly);
        assertEquals("error", refused[0]);
        assertEquals("NotAllowedError", ((Object[]) refused[1])[1]);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Object[] result = getUserMedia(audioOnly);
        // result[0] is the stream id, a key into localStreams, and result[1] maps "audio" to the
        // new track's id.
        MediaStream stream = rtc.localStreams.get(result[0].toString());
        assertEquals(1, stream.audioTracks.size());
        assertEquals(0, stream.videoTracks.size());
        assertEquals(stream.audioTracks.get(0).id(), ((Map<?, ?>) result[1]).get("audio"));
    }

    @Test
    public void imageStreamShowsTheBitmapAndTakesANewOne() throws Exception {
        Object[] result = getUserMedia(constraints(false, "image", "bitmap", bitmap(64, 32, Color.RED)));
        Frames frames = frames(result[0].toString());
        int[] frame = frames.next();
        assertEquals(64, frame[0]);
        assertEquals(32, frame[1]);
        // 82 is the first luma byte the conversion gives for an all-red picture; the 235 below is
        // the byte it gives for white.
        assertEquals(82, frame[2]);

        rtc.mediaStreamTrackUpdateImage(result[1].toString(), bitmap(32, 16, Color.WHITE), true);
        // Frames of the old 64x32 image may still be queued, so up to 20 frames are read until one
        // is 32 wide.
        for (int i = 0; i < 20 && frame[0] != 32; i++) {
            frame = frames.next();
        }
        assertEquals(16, frame[1]);
        assertEquals(235, frame[2]);
    }

    @Test
    public void screenCaptureStartsOnlyWithConsent() throws Exception {
        // A real Activity is needed because screen capture first starts a consent activity for a
        // result, which the shadow then answers.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        rtc.setActivityContext(activity);
        Calls calls = new Calls();
        rtc.getUserMedia(constraints(false, "screen"), calls::add, args -> calls.add("error", args));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled consent ends in the failure callback, whose first argument is "canceled".
        assertEquals("canceled", ((Object[]) calls.next()[1])[0]);

        rtc.getUserMedia(constraints(false, "screen"), calls::add, args -> calls.add("error", args));
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // With RESULT_OK the stream is returned, and its frames have the 640 width asked for.
        int[] frame = frames(calls.next()[0].toString()).next();
        assertEquals(640, frame[0]);
    }

    @Test
    public void videoFilePlaysItsFrames() throws Exception {
        File file = new File(app.getCacheDir(), "clip.y4m");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A Y4M header for 32x16 at 30 fps in 4:2:0, then one FRAME of 32*16*3/2 = 768 bytes:
            // 512 for luma and 128 for each chroma plane, all set to 100.
            out.write("YUV4MPEG2 W32 H16 F30:1 Ip A1:1 C420jpeg\n".getBytes("US-ASCII"));
            out.write("FRAME\n".getBytes("US-ASCII"));
            byte[] picture = new byte[32 * 16 * 3 / 2];
            Arrays.fill(picture, (byte) 100);
            out.write(picture);
        }
        Object[] result = getUserMedia(constraints(false, "videoFile", "filePath", file.getPath()));
        Frames frames = frames(result[0].toString());
        frames.next();
        // The file holds one frame, so a second frame shows that playback wraps back to the start.
        int[] looped = frames.next();
        assertEquals(32, looped[0]);
        assertEquals(16, looped[1]);
        assertEquals(100, looped[2]);
    }

    @Test
    public void disabledTrackStopsAndEnabledTrackResumes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Object[] result = getUserMedia(constraints(true, "camera"));
        Map<String, String> tracks = (Map<String, String>) result[1];
        MediaStream stream = rtc.localStreams.get(result[0].toString());
        Frames frames = frames(result[0].toString());
        frames.next();

        rtc.mediaStreamTrackSetEnabled(tracks.get("video"), false, false);
        rtc.mediaStreamTrackSetEnabled(tracks.get("audio"), false, false);
        // The sleep lets frames sent before the track was disabled arrive; once the queue is
        // cleared, 300 ms must bring no frame.
        Thread.sleep(100);
        frames.frames.clear();
        assertNull(frames.frames.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(stream.audioTracks.get(0).enabled());

        rtc.mediaStreamTrackSetEnabled(tracks.get("video"), true, false);
        // Re-enabling the video track alone is enough for frames to resume.
        frames.next();
    }

    @Test
    public void cameraPresentationNeedsTheCameraPermission() throws Exception {
        // With no CAMERA permission yet this request fails; after the grant the second request
        // delivers frames.
        Object[] refused = getUserMedia(constraints(false, "cameraPresentation"));
        assertEquals("error", refused[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        frames(getUserMedia(constraints(false, "cameraPresentation"))[0].toString()).next();
    }

    /** With that camera encoder and multistream, releasing the small stream leaves the output stream going. */
    void smallStreamReleasedAlone(String encoder) throws Exception {
        // commit writes synchronously, so these preferences are in place before the manager is
        // initialised again; the server address is loopback, port 1.
        app.getSharedPreferences(SELBEMEXPreferences.NAME, Context.MODE_PRIVATE).edit().putBoolean(encoder, true)
                .putBoolean("multistream", true).putString("mt130ServerIP", "127.0.0.1").putInt("mt130SignalPort", 1).commit();
        RTCManager.init(app);
        rtc = RTCManager.getInstance();
        rtc.setActivityContext(app);
        Object[] result = getUserMedia(constraints(false, "camera"));
        // This sink must keep getting frames after result[3] is released; the sleep and clear drop
        // frames that arrived before the release.
        Frames output = frames(result[2].toString());
        rtc.mediaStreamRelease(result[3].toString());
        Thread.sleep(100);
        output.frames.clear();
        output.next();
    }

    @Test
    public void ut12SmallStreamIsReleasedAlone() throws Exception {
        smallStreamReleasedAlone("UT12CameraEncoder");
    }

    @Test
    public void mt130SmallStreamIsReleasedAlone() throws Exception {
        smallStreamReleasedAlone("MT130HdmiIn");
    }

    @Test
    public void switchCameraGoesToTheOtherCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Object[] result = getUserMedia(constraints(false, "camera"));
        Frames frames = frames(result[0].toString());
        int front = frames.next()[2];
        rtc.mediaStreamTrackSwitchCamera(((Map<String, String>) result[1]).get("video"));
        int luma = front;
        // Front-camera frames may still be queued, so up to 30 frames are read until the first
        // luma byte changes; the cameras are told apart only by that byte.
        for (int i = 0; i < 30 && luma == front; i++) {
            luma = frames.next()[2];
        }
        assertTrue(luma != front);
    }

    @Test
    public void rawH264IsDecodedToFrames() throws Exception {
        // The raw H.264 queue is initialised before the stream is requested, and data is put only
        // after a sink is attached.
        rtc.initRawH264Queue();
        Object[] result = getUserMedia(constraints(false, "rawH264"));
        Frames frames = frames(result[0].toString());
        // Parameter sets go first and the slice after them, so the decoder knows the 320x240 size
        // before the picture arrives.
        rtc.putRawH264Data(H264Bitstream.sps(320, 240, false));
        rtc.putRawH264Data(H264Bitstream.pps());
        rtc.putRawH264Data(H264Bitstream.slice(true, 100, 120));
        int[] frame = frames.next();
        assertEquals(320, frame[0]);
        assertEquals(240, frame[1]);
        assertEquals(120, frame[2]);
    }

    @Test
    public void cameraStreamDeliversFramesOfTheAskedSize() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Object[] result = getUserMedia(constraints(true, "camera"));
        String streamId = result[0].toString();
        Map<String, String> tracks = (Map<String, String>) result[1];
        assertNotNull(tracks.get("audio"));
        assertNotNull(tracks.get("video"));
        assertTrue(rtc.localStreams.containsKey(streamId));
        // The frames have the 640x480 size given in the constraints.
        int[] frame = frames(streamId).next();
        assertEquals(640, frame[0]);
        assertEquals(480, frame[1]);
    }

    @Test
    public void peerConnectionOffersGathersAnswersAndSends() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String streamId = getUserMedia(constraints(true, "camera"))[0].toString();

        Calls events = new Calls();
        // Only these three listener events are recorded, each as its name followed by its values.
        rtc.peerConnectionInit(new HashMap<>(), 0, new PCListenerImpl() {
            @Override
            public void onICEGatheringState(String state) {
                events.add("gathering", state);
            }

            @Override
            public void onIceConnectionChange(String state) {
                events.add("ice", state);
            }

            @Override
            public void onAddStream(String streamLabel, String streamKey) {
                events.add("stream", streamLabel, streamKey);
            }
        });
        rtc.peerConnectionAddStream(streamId, 0);
        Map<String, String> options = new HashMap<>();
        options.put("OfferToReceiveAudio", "true");
        options.put("OfferToReceiveVideo", "true");
        Calls offers = new Calls();
        rtc.peerConnectionCreateOffer(0, options, offers::add);
        String offer = ((Map<String, String>) offers.next()[0]).get("sdp");
        // With both receive options set, the offer lists the audio section before the video
        // section.
        assertTrue(offer.indexOf("m=audio") < offer.indexOf("m=video"));
        // The rewrite gives the video sender SSRC 1000 with an msid naming the local stream;
        // sent() later looks for that SSRC.
        offer = SDPTransform.modifySdpVideoSsrcLines(offer);
        assertTrue(offer.contains("a=ssrc:1000 msid:" + streamId + " "));

        Map<String, Object> local = new HashMap<>();
        local.put("type", "offer");
        local.put("sdp", offer);
        Calls set = new Calls();
        rtc.peerConnectionSetLocalDescription(local, 0, set::add);
        assertEquals(true, set.next()[0]);
        // Setting the local offer starts ICE gathering, reported as GATHERING and then COMPLETE.
        assertEquals("GATHERING", events.next()[1]);
        assertEquals("COMPLETE", events.next()[1]);

        // The answer is the offer with every ssrc line and its CRLF removed by the regex, then one
        // remote SSRC added per section: 4241 for audio and 4242 for video, both under msid mix.
        String answer = offer.replaceAll("a=ssrc[^\r]*\r\n", "")
                .replace("a=mid:audio\r\n", "a=mid:audio\r\na=ssrc:4241 msid:mix mixa\r\n")
                .replace("a=mid:video\r\n", "a=mid:video\r\na=ssrc:4242 msid:mix mixv\r\n");
        Map<String, Object> remote = new HashMap<>();
        remote.put("type", "answer");
        remote.put("sdp", answer);
        rtc.peerConnectionSetRemoteDescription(remote, 0, set::add);
        // onAddStream for "mix" arrives before the set-remote callback does.
        Object[] added = events.next();
        assertEquals("stream", added[0]);
        assertEquals("mix", added[1]);
        assertEquals(true, set.next()[0]);
        assertEquals("CHECKING", events.next()[1]);
        assertEquals("CONNECTED", events.next()[1]);

        // Waits until SSRC 1000 has sent bytes and at least one key frame; the inbound stats for
        // 4242 show that the remote video was set up too.
        Map<String, RTCStats> stats = sent(0, 1000, 1);
        assertTrue(stats.containsKey("RTCInboundRTPVideoStream_4242"));

        rtc.peerConnectionClose(0);
        Calls none = new Calls();
        rtc.peerConnectionGetStats(0, none::add);
        // A closed connection answers a stats request with a callback that has no arguments.
        assertEquals(0, none.next().length);
    }

    /** Stats of the connection once its sender of that SSRC has encoded at least minKeyFrames key frames. */
    Map<String, RTCStats> sent(int pcId, long ssrc, long minKeyFrames) throws InterruptedException {
        // Makes up to 50 requests 100 ms apart, about 5 s in all. Both members are cast to Long
        // and unboxed, so an entry that lacks either one throws instead of waiting.
        for (int i = 0; i < 50; i++) {
            Calls got = new Calls();
            rtc.peerConnectionGetStats(pcId, got::add);
            Map<String, RTCStats> stats = (Map<String, RTCStats>) got.next()[0];
            RTCStats out = stats.get("RTCOutboundRTPVideoStream_" + ssrc);
            if (out != null && (Long) out.getMembers().get("bytesSent") > 0
                    && (Long) out.getMembers().get("keyFramesEncoded") >= minKeyFrames) {
                return stats;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing sent on " + ssrc);
    }

    @Test
    public void sipPresentationGoesThroughTheSwitchToTheCastEncoder() throws Exception {
        String streamId = getUserMedia(constraints(false, "sipPresentation"))[0].toString();
        // Capture starts from a still bitmap, and the stream goes on connection id 2, which
        // tearDown closes.
        rtc.startSipPresentationCapture("image", bitmap(64, 32, Color.RED));
        rtc.peerConnectionInit(null, 2, new PCListenerImpl());
        rtc.peerConnectionAddStream(streamId, 2);
        Calls calls = new Calls();
        rtc.peerConnectionCreateOffer(2, new HashMap<String, String>(), calls::add);
        // modifySdpScreenSendSsrcLines gives the sender SSRC 10000.
        String offer = SDPTransform.modifySdpScreenSendSsrcLines(((Map<String, String>) calls.next()[0]).get("sdp"));
        Map<String, Object> description = new HashMap<>();
        description.put("type", "offer");
        description.put("sdp", offer);
        rtc.peerConnectionSetLocalDescription(description, 2, calls::add);
        assertEquals(true, calls.next()[0]);
        description.put("type", "answer");
        // The answer is the offer without ssrc lines and with sendrecv changed to recvonly, so the
        // far side only receives.
        description.put("sdp", offer.replaceAll("a=ssrc[^\r]*\r\n", "").replace("a=sendrecv", "a=recvonly"));
        rtc.peerConnectionSetRemoteDescription(description, 2, calls::add);
        assertEquals(true, calls.next()[0]);
        RTCStats out = sent(2, 10000, 1).get("RTCOutboundRTPVideoStream_10000");
        // The implementation name shows that frames pass through the switching encoder.
        assertTrue(out.getMembers().get("encoderImplementation").toString().startsWith("VideoEncoderSwitch"));

        rtc.startSipPresentationCapture("cast");
        // After the switch to cast, at least two key frames must have been encoded;
        // requestCastKeyFrame must then add one more.
        long keyFrames = (Long) sent(2, 10000, 2).get("RTCOutboundRTPVideoStream_10000").getMembers().get("keyFramesEncoded");
        rtc.requestCastKeyFrame();
        sent(2, 10000, keyFrames + 1);
    }
}
