package org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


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

    /** Encodes until the encoder hands on a key frame; returns the picture size of its SPS. */
    static int[] firstKeyFrameSize(VideoEncoder encoder) throws InterruptedException {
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
                    data.position(5);
                    return SeqParameterSet.read(data).getPicSize();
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
        NSTHDMIVideoEncoderFactory factory = new NSTHDMIVideoEncoderFactory(null, "rtsp://127.0.0.1/hdmi", control,
                1280, 720, 30, 2000);
        assertArrayEquals(new int[]{1280, 720}, firstKeyFrameSize(factory.createEncoder(h264("10000"))));
        factory.dispose();
    }
}
