// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/**
 * The types nested in VideoDecoder. In the maker's build a decoder callback sees them unqualified
 * (MT130VideoDecoder uses Settings, Callback and DecodeInfo so), hence this supertype.
 */
public interface VideoDecoderTypes {
    class Settings {
        public final int numberOfCores;
        public final int width;
        public final int height;

        public Settings(int numberOfCores, int width, int height) {
            this.numberOfCores = numberOfCores;
            this.width = width;
            this.height = height;
        }
    }

    class DecodeInfo {
        public final boolean isMissingFrames;
        public final long renderTimeMs;

        public DecodeInfo(boolean isMissingFrames, long renderTimeMs) {
            this.isMissingFrames = isMissingFrames;
            this.renderTimeMs = renderTimeMs;
        }
    }

    interface Callback extends VideoDecoderTypes {
        void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp);
    }
}
