// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.EncodedImage;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderSwitch;
import org.webrtc.VideoFrame;

/**
 * The native side of VideoEncoderSwitch: both encoders are started alike and each frame goes to
 * the current one; the first frame after a switch is a key frame.
 */
@Implements(value = VideoEncoderSwitch.class, isInAndroidSdk = false)
public class ShadowVideoEncoderSwitch {
    static final class Switch implements VideoEncoder {
        private final VideoEncoder fallback;
        private final VideoEncoder primary;
        private volatile boolean master = true;
        private volatile boolean switched;

        Switch(VideoEncoder fallback, VideoEncoder primary) {
            this.fallback = fallback;
            this.primary = primary;
        }

        private VideoEncoder current() {
            return master ? primary : fallback;
        }

        @Override
        public boolean isHardwareEncoder() {
            return current().isHardwareEncoder();
        }

        @Override
        public VideoCodecStatus initEncode(Settings settings, Callback callback) {
            VideoCodecStatus status = primary.initEncode(settings, callback);
            VideoCodecStatus other = fallback.initEncode(settings, callback);
            return master ? status : other;
        }

        @Override
        public VideoCodecStatus release() {
            fallback.release();
            return primary.release();
        }

        @Override
        public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
            if (switched) {
                switched = false;
                info = new EncodeInfo(new EncodedImage.FrameType[]{EncodedImage.FrameType.VideoFrameKey});
            }
            return current().encode(frame, info);
        }

        @Override
        public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
            fallback.setRateAllocation(allocation, framerate);
            return primary.setRateAllocation(allocation, framerate);
        }

        @Override
        public ScalingSettings getScalingSettings() {
            return current().getScalingSettings();
        }

        @Override
        public String getImplementationName() {
            return "VideoEncoderSwitch(" + current().getImplementationName() + ")";
        }
    }

    @Implementation
    protected static long nativeCreateEncoder(VideoEncoder fallback, VideoEncoder primary) {
        return fallback == null || primary == null ? 0 : NativeHandles.put(new Switch(fallback, primary));
    }

    @Implementation
    protected static void nativeSetCurrentEncoder(long id, boolean isMaster) {
        Switch encoder = NativeHandles.get(id);
        if (encoder != null && encoder.master != isMaster) {
            encoder.master = isMaster;
            encoder.switched = true;
        }
    }
}
