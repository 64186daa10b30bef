// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/** Uses the primary encoder, or the fallback once the primary refuses to start. */
public class VideoEncoderFallback implements VideoEncoder {
    private final VideoEncoder fallback;
    private final VideoEncoder primary;
    private volatile VideoEncoder active;

    public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
        this.fallback = fallback;
        this.primary = primary;
        this.active = primary;
    }

    @Override
    public boolean isHardwareEncoder() {
        return active.isHardwareEncoder();
    }

    /**
     * In the SDK this class wraps a native encoder whose Java methods throw
     * UnsupportedOperationException; this stub picks primary or fallback here in Java, and only at
     * start.
     */
    @Override
    public VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
        active = primary;
        VideoCodecStatus status = primary.initEncode(settings, encodeCallback);
        if (status == VideoCodecStatus.OK) {
            return status;
        }
        active = fallback;
        return fallback.initEncode(settings, encodeCallback);
    }

    @Override
    public VideoCodecStatus release() {
        return active.release();
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
        return active.encode(frame, info);
    }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        return active.setRateAllocation(allocation, framerate);
    }

    @Override
    public ScalingSettings getScalingSettings() {
        return active.getScalingSettings();
    }

    @Override
    public String getImplementationName() {
        return active.getImplementationName();
    }
}
