// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import org.webrtc.engine.H264Bitstream;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The encoder that the stand-in hardware and software factories hand out. Each picture becomes
 * the stand-in H.264 of H264Bitstream, a frame of bitrate / framerate bytes.
 */
class EngineVideoEncoder implements VideoEncoder {
    private final VideoCodecInfo info;
    private final boolean hardware;
    private Callback callback;
    private int bitrateBps;
    private int framerate;
    private volatile boolean keyNext = true;

    EngineVideoEncoder(VideoCodecInfo info, boolean hardware) {
        this.info = info;
        this.hardware = hardware;
    }

    /** Makes one, remembered so that the factory can ask it for key frames. */
    static EngineVideoEncoder create(VideoCodecInfo info, boolean hardware, List<WeakReference<EngineVideoEncoder>> made) {
        EngineVideoEncoder encoder = new EngineVideoEncoder(info, hardware);
        made.add(new WeakReference<>(encoder));
        return encoder;
    }

    static List<WeakReference<EngineVideoEncoder>> registry() {
        return new CopyOnWriteArrayList<>();
    }

    static void requestKeyFrames(List<WeakReference<EngineVideoEncoder>> made) {
        for (WeakReference<EngineVideoEncoder> ref : made) {
            EngineVideoEncoder encoder = ref.get();
            if (encoder == null) {
                made.remove(ref);
            } else {
                encoder.keyNext = true;
            }
        }
    }

    static boolean supports(VideoCodecInfo[] codecs, VideoCodecInfo info) {
        for (VideoCodecInfo codec : codecs) {
            if (codec.name.equalsIgnoreCase(info.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isHardwareEncoder() {
        return hardware;
    }

    @Override
    public VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
        callback = encodeCallback;
        bitrateBps = settings.startBitrate * 1000;
        framerate = settings.maxFramerate;
        keyNext = true;
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus release() {
        callback = null;
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, EncodeInfo encodeInfo) {
        Callback cb = callback;
        if (cb == null) {
            return VideoCodecStatus.UNINITIALIZED;
        }
        boolean key = keyNext;
        for (EncodedImage.FrameType type : encodeInfo.frameTypes) {
            key |= type == EncodedImage.FrameType.VideoFrameKey;
        }
        keyNext = false;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        // Every frame gets the same size from the rate alone, unlike a real encoder, whose output
        // follows the picture: 300 kbps at 30 fps gives 300000 / 8 / 30 = 1250 bytes, and never
        // fewer than 16.
        int size = Math.max(16, bitrateBps / 8 / Math.max(1, framerate));
        int luma = H264Bitstream.luma(frame);
        String profile = info.params == null ? null : info.params.get("profile-level-id");
        byte[] data = key ? H264Bitstream.keyFrame(width, height, profile != null && profile.startsWith("64"), size, luma)
                : H264Bitstream.slice(false, size, luma);
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data).rewind();
        cb.onEncodedFrame(EncodedImage.builder()
                .setBuffer(buffer, null)
                .setEncodedWidth(width)
                .setEncodedHeight(height)
                .setCaptureTimeNs(frame.getTimestampNs())
                .setRotation(frame.getRotation())
                .setCompleteFrame(true)
                .setFrameType(key ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta)
                .createEncodedImage(), new CodecSpecificInfo());
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        bitrateBps = allocation.getSum();
        this.framerate = framerate;
        return VideoCodecStatus.OK;
    }

    /**
     * Always OFF here, so quality scaling never engages, whereas WebRTC's hardware encoder gives
     * QP thresholds for VP8 and H.264 when automatic resize is on.
     */
    @Override
    public ScalingSettings getScalingSettings() {
        return ScalingSettings.OFF;
    }

    @Override
    public String getImplementationName() {
        return (hardware ? "HardwareVideoEncoder " : "SoftwareVideoEncoder ") + info.name;
    }
}
