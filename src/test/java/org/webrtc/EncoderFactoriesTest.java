package org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.potevio.decodercapatest.hdmi.HDMIClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each device's encoder factory gives its camera's pass-through encoder for the camera SSRC, and
 * that encoder hands on the camera's H.264 as encoded frames, starting with a key frame whose SPS
 * carries the size the factory asked the camera for.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderFactoriesTest {

    static VideoCodecInfo h264(String ssrc) {
        Map<String, String> params = new HashMap<>(H264Utils.getDefaultH264Params(true));
        params.put("has_ssrc", ssrc);
        return new VideoCodecInfo("H264", params);
    }

    /** The picture size of the SPS of the first key frame. */
    static int[] firstKeyFrameSize(VideoEncoder encoder) throws InterruptedException {
        ByteBuffer data = firstKeyFrame(encoder);
        data.position(5);
        return SeqParameterSet.read(data).getPicSize();
    }

    /** Encodes until the encoder hands on a key frame; returns it, its SPS first. */
    static ByteBuffer firstKeyFrame(VideoEncoder encoder) throws InterruptedException {
        BlockingQueue<EncodedImage> images = new LinkedBlockingQueue<>();
        assertEquals(VideoCodecStatus.OK, encoder.initEncode(new VideoEncoder.Settings(1, 640, 480, 1000, 30, 1,
                false, new VideoEncoder.Capabilities(false)), (image, info) -> images.add(image)));
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(16, 16), 0, 1);
        VideoEncoder.EncodeInfo delta = new VideoEncoder.EncodeInfo(new EncodedImage.FrameType[]{EncodedImage.FrameType.VideoFrameDelta});
        long end = System.currentTimeMillis() + 5000;
        try {
            while (System.currentTimeMillis() < end) {
                encoder.encode(frame, delta);
                EncodedImage image = images.poll(20, TimeUnit.MILLISECONDS);
                if (image != null && image.frameType == EncodedImage.FrameType.VideoFrameKey) {
                    ByteBuffer data = image.buffer.duplicate();
                    assertEquals(7, data.get(4) & 0x1f);
                    return data;
                }
            }
            throw new AssertionError("no key frame from " + encoder.getImplementationName());
        } finally {
            encoder.release();
        }
    }

    @Test
    public void ut12GivesMainAndSubStreamsBySsrc() throws Exception {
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
        newer.Subscribe(consumer(nals), (byte) 1);
        assertNotNull(nals.poll(5, TimeUnit.SECONDS));
        older.finalize();
        Thread.sleep(100);
        nals.clear();
        assertNotNull(nals.poll(5, TimeUnit.SECONDS));
        newer.dispose();
    }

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
        leave.set(true);
        byte[] nal = taken.poll(5, TimeUnit.SECONDS);
        assertNotNull(nal);
        long end = System.currentTimeMillis() + 2000;
        while (others.poll(100, TimeUnit.MILLISECONDS) != nal) {
            assertTrue("the other consumer missed the NAL", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void aConsumerLeavingSkipsNoOtherConsumer() throws Exception {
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
        info.params.put("profile-level-id", "42e01f");
        assertEquals(66, firstKeyFrame(factory.createEncoder(info)).get(5));
        factory.dispose();
    }

    @Test
    public void vhdWithItsCameraEncoderOffDoesNotWaitToOpenIt() {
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
}
