/*
 * Robolectric tests that build each device's video encoder factory, H.264 capturer and decoder and
 * check what comes out of them. Encoder tests ask a factory for an encoder by SSRC with h264().
 * Then firstKeyFrame() drives that encoder with delta requests until a key frame arrives, and
 * firstKeyFrameSize() reads the picture size from its SPS. Capturer tests feed NALs from NalSource
 * or a queue and collect frames in a Frames observer, whose 300 ms hold on the first frame shows
 * whether stopCapture waits for a decode in progress. mark() and engineHolds() then look in the
 * NativeHandles registry for objects a stopped capturer left behind.
 */
package org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.potevio.decodercapatest.hdmi.HDMIClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.webrtc.engine.H264Bitstream;
import org.webrtc.engine.NativeHandles;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each device's encoder factory gives its camera's pass-through encoder for the camera SSRC, and
 * that encoder hands on the camera's H.264 as encoded frames, starting with a key frame whose SPS
 * carries the size the factory asked the camera for. The capturers decode such H.264 back to
 * frames for their observers.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderFactoriesTest {

    /**
     * Copies the default H.264 parameters and adds has_ssrc, the key by which the factories in
     * these tests choose a stream: for UT12, 1000 and 1001 pick the main and sub streams, and an
     * unknown value gives no encoder.
     */
    static VideoCodecInfo h264(String ssrc) {
        Map<String, String> params = new HashMap<>(H264Utils.getDefaultH264Params(true));
        params.put("has_ssrc", ssrc);
        return new VideoCodecInfo("H264", params);
    }

    /** The picture size of the SPS of the first key frame. */
    static int[] firstKeyFrameSize(VideoEncoder encoder) throws InterruptedException {
        ByteBuffer data = firstKeyFrame(encoder);
        // The key frame starts with a 4-byte start code and the 1-byte SPS NAL header, so the SPS
        // fields begin at byte 5; moving the position there lets SeqParameterSet read from the
        // first field.
        data.position(5);
        return SeqParameterSet.read(data).getPicSize();
    }

    /** Encodes until the encoder hands on a key frame; returns it, its SPS first. */
    static ByteBuffer firstKeyFrame(VideoEncoder encoder) throws InterruptedException {
        BlockingQueue<EncodedImage> images = new LinkedBlockingQueue<>();
        // The 640x480 in these settings matches none of the sizes the tests expect, so the size in
        // the key frame's SPS must come from the factory's own camera settings and not from
        // initEncode; the callback only queues each image for the loop below.
        assertEquals(VideoCodecStatus.OK, encoder.initEncode(new VideoEncoder.Settings(1, 640, 480, 1000, 30, 1,
                false, new VideoEncoder.Capabilities(false)), (image, info) -> images.add(image)));
        // The 16x16 frame only drives the encode calls; its size matches none of the asserted
        // sizes either.
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(16, 16), 0, 1);
        // Every request asks only for a delta frame, so the loop waits for a key frame the encoder
        // hands on without being asked.
        VideoEncoder.EncodeInfo delta = new VideoEncoder.EncodeInfo(new EncodedImage.FrameType[]{EncodedImage.FrameType.VideoFrameDelta});
        long end = System.currentTimeMillis() + 5000;
        try {
            // One encode call per round, then up to 20 ms for an image; delta images and empty
            // polls just lead to another round until the 5 s deadline.
            while (System.currentTimeMillis() < end) {
                encoder.encode(frame, delta);
                EncodedImage image = images.poll(20, TimeUnit.MILLISECONDS);
                if (image != null && image.frameType == EncodedImage.FrameType.VideoFrameKey) {
                    // duplicate() gives the copy its own position, so the reads here and the
                    // position change in firstKeyFrameSize leave the image's buffer as it was.
                    ByteBuffer data = image.buffer.duplicate();
                    // The low five bits of the header byte after the 4-byte start code are the NAL
                    // type, and 7 is SPS in H.264, so the key frame must lead with its SPS.
                    assertEquals(7, data.get(4) & 0x1f);
                    return data;
                }
            }
            throw new AssertionError("no key frame from " + encoder.getImplementationName());
        } finally {
            // Runs on return and on failure, so the encoder is released even when no key frame
            // comes; callers must not use it afterwards.
            encoder.release();
        }
    }

    @Test
    public void ut12GivesMainAndSubStreamsBySsrc() throws Exception {
        // Main stream set to 1280x720; the test expects the SSRC 1001 stream at a quarter of each
        // side, 1280/4 = 320 by 720/4 = 180, and null for an SSRC the factory does not serve.
        UT12VideoEncoderFactory factory = new UT12VideoEncoderFactory(0, 1280, 720, 30, 2000);
        assertArrayEquals(new int[]{1280, 720}, firstKeyFrameSize(factory.createEncoder(h264("1000"))));
        assertArrayEquals(new int[]{320, 180}, firstKeyFrameSize(factory.createEncoder(h264("1001"))));
        assertEquals(null, factory.createEncoder(h264("7")));
        factory.dispose();
    }

    @Test
    public void uvcCameraEncodesForTheMainSsrc() throws Exception {
        UVCVideoEncoderFactory factory = new UVCVideoEncoderFactory(null, null, 960, 540, 30, 1500, (byte) 0);
        assertArrayEquals(new int[]{960, 540}, firstKeyFrameSize(factory.createEncoder(h264("1000"))));
        // instanceof is false for null as well, so this only checks that SSRC 1001 does not give
        // the UT12 camera encoder.
        assertFalse(factory.createEncoder(h264("1001")) instanceof UT12CameraVideoEncoder);
    }

    @Test
    public void vhdCameraEncodesForTheMainSsrc() throws Exception {
        VHDVideoEncoderFactory factory = new VHDVideoEncoderFactory(null, true, 1280, 720, 25, 2000);
        assertArrayEquals(new int[]{1280, 720}, firstKeyFrameSize(factory.createEncoder(h264("1000"))));
        factory.dispose();
    }

    @Test
    public void hdz3CameraEncodesForTheMainSsrc() throws Exception {
        HDZ3VideoEncoderFactory factory = new HDZ3VideoEncoderFactory(null, true, 1920, 1080, 30, 4000);
        assertArrayEquals(new int[]{1920, 1080}, firstKeyFrameSize(factory.createEncoder(h264("1000"))));
    }

    @Test
    public void rtspStreamEncodesForTheMainSsrc() throws Exception {
        RTSPVideoEncoderFactory factory = new RTSPVideoEncoderFactory(null, "rtsp://127.0.0.1/live", 1280, 720, 25);
        // The RTSP and NST factories serve their main stream on SSRC 10000 rather than 1000.
        assertArrayEquals(new int[]{1280, 720}, firstKeyFrameSize(factory.createEncoder(h264("10000"))));
    }

    @Test
    public void nstHdmiInIsSetUpThroughItsControlChannel() throws Exception {
        NSTHDMIVideoEncoderFactory factory = nst();
        assertArrayEquals(new int[]{1280, 720}, firstKeyFrameSize(factory.createEncoder(h264("10000"))));
        factory.dispose();
    }

    /** An NST HDMI-in factory set up through the HDMI client's control channel. */
    static NSTHDMIVideoEncoderFactory nst() {
        // Forwards each control call straight to the matching static HDMIClient method, so the
        // factory reaches the HDMI-in device only through this interface.
        IHdmiInterface control = new IHdmiInterface() {
            @Override
            public void createHdmiContext(String url) {
                HDMIClient.initHdmiClient(url);
            }

            @Override
            public void destoryHdmiContext() {
                HDMIClient.hdmiClientNstDetory();
            }

            @Override
            public void changeCodecParam(String strCfg) {
                HDMIClient.changeCodecParamsJNI(strCfg);
            }

            @Override
            public void changeCodec(String codecInfo) {
                HDMIClient.nstStreamInfo(codecInfo);
            }
        };
        return new NSTHDMIVideoEncoderFactory(null, "rtsp://127.0.0.1/hdmi", control, 1280, 720, 30, 2000);
    }

    @Test
    public void anOlderNstFactoryCollectedLeavesTheNewerOnesStream() throws Exception {
        NSTHDMIVideoEncoderFactory older = nst();
        NSTHDMIVideoEncoderFactory newer = nst();
        BlockingQueue<byte[]> nals = new LinkedBlockingQueue<>();
        // Only the newer factory has a subscriber; the first poll shows its stream runs before the
        // older one is torn down.
        newer.Subscribe(consumer(nals), (byte) 1);
        assertNotNull(nals.poll(5, TimeUnit.SECONDS));
        // Calls finalize() directly, as the garbage collector would, so whatever the older factory
        // frees there must not be what the newer factory's stream still uses.
        older.finalize();
        Thread.sleep(100);
        // The pause and clear drop NALs queued before finalize() had its effect, so the poll below
        // only passes on a NAL sent afterwards.
        nals.clear();
        assertNotNull(nals.poll(5, TimeUnit.SECONDS));
        newer.dispose();
    }

    /**
     * Queues every NAL and ignores resolution changes.
     */
    static RawH264Consumer consumer(BlockingQueue<byte[]> nals) {
        return new RawH264Consumer() {
            @Override
            public void OnH264Nal(byte[] nal) {
                nals.add(nal);
            }

            @Override
            public void change_resolution(int width, int height) {
            }
        };
    }

    /** A consumer that leaves while taking a NAL: the one subscribed after it gets that NAL too. */
    static void leavingConsumerSkipsNoOther(RawH264Provider provider) throws InterruptedException {
        BlockingQueue<byte[]> taken = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> others = new LinkedBlockingQueue<>();
        AtomicBoolean leave = new AtomicBoolean();
        // This consumer unsubscribes itself from inside OnH264Nal, during the provider's delivery
        // of that NAL; getAndSet(false) lets it take and leave on one NAL only, even if more
        // arrive before the unsubscribe takes hold.
        provider.Subscribe(new RawH264Consumer() {
            @Override
            public void OnH264Nal(byte[] nal) {
                if (leave.getAndSet(false)) {
                    taken.add(nal);
                    provider.Unsubscribe(this, (byte) 0);
                }
            }

            @Override
            public void change_resolution(int width, int height) {
            }
        }, (byte) 0);
        provider.Subscribe(consumer(others), (byte) 0);
        // Set only after both consumers are subscribed, so the NAL that makes the first one leave
        // is one the second is also due to get.
        leave.set(true);
        byte[] nal = taken.poll(5, TimeUnit.SECONDS);
        assertNotNull(nal);
        long end = System.currentTimeMillis() + 2000;
        // Compares by reference: the second consumer must get the very array the first one took.
        // Earlier NALs and empty 100 ms polls are skipped until the 2 s deadline, when the
        // assertion fails.
        while (others.poll(100, TimeUnit.MILLISECONDS) != nal) {
            assertTrue("the other consumer missed the NAL", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void aConsumerLeavingSkipsNoOtherConsumer() throws Exception {
        // The same check on three providers, each factory disposed before the next is built.
        UVCVideoEncoderFactory uvc = new UVCVideoEncoderFactory(null, null, 960, 540, 30, 1500, (byte) 0);
        leavingConsumerSkipsNoOther(uvc);
        uvc.dispose();
        VHDVideoEncoderFactory vhd = new VHDVideoEncoderFactory(null, true, 1280, 720, 25, 2000);
        leavingConsumerSkipsNoOther(vhd);
        vhd.dispose();
        UT12VideoEncoderFactory ut12 = new UT12VideoEncoderFactory(0, 1280, 720, 30, 2000);
        leavingConsumerSkipsNoOther(ut12);
        ut12.dispose();
    }

    @Test
    public void ut12GivesASipPeerWithoutHighProfileTheBaseProfile() throws Exception {
        UT12VideoEncoderFactory factory = new UT12VideoEncoderFactory(0, 1280, 720, 30, 2000);
        VideoCodecInfo info = h264("10000");
        info.issip = true;
        // profile-level-id 42e01f starts with profile_idc 0x42 = 66, Baseline in H.264; byte 5 of
        // the key frame, right after start code and NAL header, is the SPS profile_idc, so it must
        // read 66.
        info.params.put("profile-level-id", "42e01f");
        assertEquals(66, firstKeyFrame(factory.createEncoder(info)).get(5));
        factory.dispose();
    }

    @Test
    public void vhdWithItsCameraEncoderOffDoesNotWaitToOpenIt() {
        // The second argument is false here, unlike the other VHD tests; the 900 ms bound fails
        // the test if startPTZ waits for the camera encoder to open.
        VHDVideoEncoderFactory factory = new VHDVideoEncoderFactory(null, false, 1280, 720, 25, 2000);
        long start = System.currentTimeMillis();
        assertEquals(0, factory.startPTZ(1, 0));
        assertTrue(System.currentTimeMillis() - start < 900);
        factory.dispose();
    }

    @Test
    public void uvcCameraHandsItsNalsToTheConsumerSetLast() throws Exception {
        BlockingQueue<byte[]> first = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> last = new LinkedBlockingQueue<>();
        UVCH264Camera camera = new UVCH264Camera("/dev/video0", (byte) 0, uvcConsumer(first));
        // Replaces the consumer given at construction; the first one must get nothing, checked
        // after Release so no delivery during the run is missed.
        camera.setUVCConsumer(uvcConsumer(last));
        assertTrue(camera.Start(640, 360, 30, 500, 8));
        assertNotNull(last.poll(5, TimeUnit.SECONDS));
        camera.Release();
        assertTrue(first.isEmpty());
    }

    static UVCConsumer uvcConsumer(BlockingQueue<byte[]> nals) {
        return new UVCConsumer() {
            @Override
            public void OnCameraCapturedData(byte[] data, int w, int h) {
            }

            @Override
            public void OnH264Nal(byte[] nal) {
                nals.add(nal);
            }
        };
    }

    /** A 320x240 stream that, on each Subscribe, hands a delta slice, a 3-byte NAL, then a key frame. */
    static class NalSource implements RawH264Provider {
        /**
         * Gives nothing to pull; NALs reach a consumer only through Subscribe.
         */
        public byte[] poll() { return null; }
        public void Subscribe(RawH264Consumer consumer, byte stream_id) {
            // Delivered synchronously on the subscribing thread. The leading delta slice has no
            // SPS or PPS before it, and {0, 0, 1} is a start code with nothing after it, so a
            // capturer must get past both before the SPS, PPS and IDR slice give it a 320x240
            // picture.
            for (byte[] nal : new byte[][]{H264Bitstream.slice(false, 50, 60), {0, 0, 1}, H264Bitstream.sps(320, 240, false),
                    H264Bitstream.pps(), H264Bitstream.slice(true, 100, 120)}) {
                consumer.OnH264Nal(nal);
            }
        }
        public void Unsubscribe(RawH264Consumer consumer, byte stream_id) { }
        public void requestKeyFrame(byte stream_id) { }
        public void change_encoder_resolution(int width, int height, byte stream_id) { }
        public void change_encoder_bitrate(int bitrate, byte stream_id) { }
        /**
         * Fixed to the SPS size, so size queries agree with the decoded frames.
         */
        public int getWidth(byte stream_id) { return 320; }
        public int getHeight(byte stream_id) { return 240; }
        public void switchToUseImage(byte[] data) { }
        public void switchBackToCamera() { }
    }

    /** The frames a capturer hands on; the first one is held 300 ms, as a slow observer does. */
    static class Frames implements CapturerObserver {
        final BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
        final CountDownLatch holding = new CountDownLatch(1);

        @Override public void onCapturerStarted(boolean success) { }
        @Override public void onCapturerStopped() { }
        @Override public void onFrameCaptured(VideoFrame frame) {
            // Retained because the test reads frames after this callback returns, when the
            // capturer may release its own reference.
            frame.retain();
            // Only the first frame counts the latch down and then blocks the delivering thread for
            // 300 ms before it is queued; later frames are queued at once.
            if (holding.getCount() > 0) {
                holding.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
            frames.add(frame);
        }

        VideoFrame next() throws InterruptedException {
            VideoFrame frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull("no frame", frame);
            return frame;
        }

        /** Stops the capturer while the first frame is held; whether the stop waited for it. */
        boolean stopWaitsForTheHeldFrame(VideoCapturer capturer) throws InterruptedException {
            assertTrue("no frame", holding.await(5, TimeUnit.SECONDS));
            capturer.stopCapture();
            // If stopCapture waited for the held delivery, the frame is already queued and this is
            // true; had stopCapture returned during the 300 ms hold, the queue would still be
            // empty and this false.
            return !frames.isEmpty();
        }
    }

    /** Whether the engine still holds object under a handle made after mark (from mark()). */
    static boolean engineHolds(long mark, Object object) {
        // Scans every handle issued after mark up to a fresh mark, which relies on NativeHandles
        // issuing handles in increasing order: with mark 10 and the capturer stored as 11 and 12,
        // end is 13 and handles 11 and 12 are compared by identity.
        for (long handle = mark + 1, end = mark(); handle < end; handle++) {
            if (NativeHandles.get(handle) == object) {
                return true;
            }
        }
        return false;
    }

    static long mark() {
        // Stores a throwaway value only to learn the next handle number, then removes it so
        // nothing stays registered.
        long handle = NativeHandles.put(0L);
        NativeHandles.remove(handle);
        return handle;
    }

    @Test
    public void hdz3CapturerSkipsAShortNalWaitsForItsDecodeOnStopAndRestarts() throws Exception {
        // Registers a decoder in Robolectric's codec list that takes video/avc up to 1920x1080
        // with flexible YUV 420 output, for the capturer to find.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.hw.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        HDZ3H264Capturer capturer = new HDZ3H264Capturer(null, new NalSource(), (byte) 0);
        Frames frames = new Frames();
        capturer.initialize(null, null, frames);
        capturer.startCapture(320, 240, 30);
        assertTrue(frames.stopWaitsForTheHeldFrame(capturer));
        capturer.startCapture(320, 240, 30);
        // Drops frames left from the first run, so the frame read next comes from the restarted
        // capture.
        frames.frames.clear();
        assertEquals(320, frames.next().getBuffer().getWidth());
        capturer.dispose();
    }

    @Test
    public void ut12CapturerSkipsAShortNalAndWaitsForItsDecodeOnStop() throws Exception {
        UT12H264Capturer capturer = new UT12H264Capturer(null, new NalSource(), (byte) 0, true);
        Frames frames = new Frames();
        capturer.initialize(null, null, frames);
        capturer.startCapture(320, 240, 30);
        assertTrue(frames.stopWaitsForTheHeldFrame(capturer));
        // The held frame was queued before stopCapture returned, so next() gives it; its height of
        // 240 comes from NalSource's SPS.
        assertEquals(240, frames.next().getBuffer().getHeight());
    }

    @Test
    public void rtspCapturerWaitsForItsDecodeOnStopAndFreesItsDecoder() throws Exception {
        long mark = mark();
        RTSPH264Capturer capturer = new RTSPH264Capturer(null, "rtsp://127.0.0.1/live");
        Frames frames = new Frames();
        capturer.initialize(null, null, frames);
        capturer.startCapture(1280, 720, 25);
        assertTrue(frames.stopWaitsForTheHeldFrame(capturer));
        // After the stop, the capturer must sit under no handle issued since mark.
        assertFalse(engineHolds(mark, capturer));
    }

    static long decodeThreads() {
        // Counts live threads by name, so decode threads of capturers from other tests count too;
        // hence the comparison with the count taken before start.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().equals("RawH264Capture.decodeThread")).count();
    }

    @Test
    public void rawH264CapturerStopsItsThreadBeforeFreeingItsDecoder() throws Exception {
        long mark = mark();
        ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
        queue.add(H264Bitstream.sps(320, 240, false));
        queue.add(H264Bitstream.pps());
        queue.add(H264Bitstream.slice(true, 100, 120));
        RawH264Capturer capturer = new RawH264Capturer(null, queue);
        Frames frames = new Frames();
        capturer.initialize(null, null, frames);
        long before = decodeThreads();
        capturer.startCapture(320, 240, 30);
        assertTrue(frames.stopWaitsForTheHeldFrame(capturer));
        assertFalse(engineHolds(mark, capturer));

        capturer.startCapture(320, 240, 30);
        capturer.changeCaptureFormat(320, 240, 10);
        // Exactly one more than before: neither the stopped run's thread nor one started by
        // changeCaptureFormat may still be alive beside the restarted one.
        assertEquals(before + 1, decodeThreads());
        capturer.dispose();
    }

    static EncodedImage keyImage(byte[] nal, long captureTimeNs, int rotation) {
        return EncodedImage.builder().setBuffer(ByteBuffer.wrap(nal), null).setFrameType(EncodedImage.FrameType.VideoFrameKey)
                .setCaptureTimeNs(captureTimeNs).setRotation(rotation).createEncodedImage();
    }

    @Test
    public void mt130DecoderGivesEachLateFrameItsOwnTimeAndRotation() throws Exception {
        MT130NativeDecoder decoder = new MT130NativeDecoder(true);
        BlockingQueue<VideoFrame> decoded = new LinkedBlockingQueue<>();
        assertEquals(VideoCodecStatus.OK, decoder.initDecode(new VideoDecoder.Settings(1, 320, 240),
                (frame, decodeTimeMs, qp) -> decoded.add(frame)));
        VideoDecoder.DecodeInfo info = new VideoDecoder.DecodeInfo(false, 0);
        // the hardware holds back both pictures, then hands out the first one
        decoder.decode(keyImage(H264Bitstream.sps(320, 240, false), 1_000_000, 90), info);
        decoder.decode(keyImage(H264Bitstream.pps(), 2_000_000, 180), info);
        // The picture handed out carries capture time 1 000 000 ns, so the decoder must give it
        // the first input's rotation of 90, not the latest input's 2 000 000 ns and 180; poll()
        // does not wait, so the callback must run within OnCameraCapturedData.
        decoder.OnCameraCapturedData(new VideoFrame(JavaI420Buffer.allocate(320, 240), 0, 1_000_000));
        VideoFrame first = decoded.poll();
        assertEquals(1_000_000, first.getTimestampNs());
        assertEquals(90, first.getRotation());
        decoder.release();
    }

    @Test
    public void imageCapturerKeepsTheColoursOfAnOddSizedImage() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ImageFileCapturer capturer = new ImageFileCapturer(bitmap);
        Frames frames = new Frames();
        capturer.initialize(null, null, frames);
        capturer.startCapture(5, 3, 30);
        VideoFrame.I420Buffer picture = frames.next().getBuffer().toI420();
        capturer.dispose();
        // A 5x3 picture has chroma planes of (5 + 1) / 2 = 3 by (3 + 1) / 2 = 2, six samples each,
        // hence 3 * 2 bytes checked; pure red in BT.601 limited range gives U = 128 − 0.148 · 255
        // ≈ 90 and V = 128 + 0.439 · 255 ≈ 240.
        for (int i = 0; i < 3 * 2; i++) {
            assertEquals(90, picture.getDataU().get(i) & 0xff);
            assertEquals(240, picture.getDataV().get(i) & 0xff);
        }
    }
}
