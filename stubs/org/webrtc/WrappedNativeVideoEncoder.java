// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/** An encoder that lives in the engine; the engine asks it for its native handle. */
public abstract class WrappedNativeVideoEncoder implements VideoEncoder {
    public abstract long createNativeVideoEncoder();

    @Override
    public abstract boolean isHardwareEncoder();

    @Override
    public final VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final VideoCodecStatus release() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final ScalingSettings getScalingSettings() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public final String getImplementationName() {
        throw new UnsupportedOperationException("Not implemented.");
    }
}
