// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

public interface VideoEncoder {
    class Capabilities {
        public final boolean lossNotification;

        public Capabilities(boolean lossNotification) {
            this.lossNotification = lossNotification;
        }
    }

    class Settings {
        public final int numberOfCores;
        public final int width;
        public final int height;
        /** In kbps. */
        public final int startBitrate;
        public final int maxFramerate;
        public final int numberOfSimulcastStreams;
        public final boolean automaticResizeOn;
        public final Capabilities capabilities;

        public Settings(int numberOfCores, int width, int height, int startBitrate, int maxFramerate,
                        int numberOfSimulcastStreams, boolean automaticResizeOn, Capabilities capabilities) {
            this.numberOfCores = numberOfCores;
            this.width = width;
            this.height = height;
            this.startBitrate = startBitrate;
            this.maxFramerate = maxFramerate;
            this.numberOfSimulcastStreams = numberOfSimulcastStreams;
            this.automaticResizeOn = automaticResizeOn;
            this.capabilities = capabilities;
        }
    }

    class EncodeInfo {
        public final EncodedImage.FrameType[] frameTypes;

        public EncodeInfo(EncodedImage.FrameType[] frameTypes) {
            this.frameTypes = frameTypes;
        }
    }

    class CodecSpecificInfo {
    }

    class BitrateAllocation {
        public final int[][] bitratesBbs;

        public BitrateAllocation(int[][] bitratesBbs) {
            this.bitratesBbs = bitratesBbs;
        }

        public int getSum() {
            int sum = 0;
            for (int[] spatial : bitratesBbs) {
                for (int bitrate : spatial) {
                    sum += bitrate;
                }
            }
            return sum;
        }
    }

    class ScalingSettings {
        public final boolean on;
        public final Integer low;
        public final Integer high;

        public static final ScalingSettings OFF = new ScalingSettings();

        public ScalingSettings(int low, int high) {
            this.on = true;
            this.low = low;
            this.high = high;
        }

        private ScalingSettings() {
            this.on = false;
            this.low = null;
            this.high = null;
        }
    }

    interface Callback {
        void onEncodedFrame(EncodedImage frame, CodecSpecificInfo info);
    }

    default boolean isHardwareEncoder() {
        return true;
    }

    VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);

    /**
     * The SDK interface also declares setRates, whose default passes the rates on to this method;
     * this stub declares only this one.
     */
    VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);

    ScalingSettings getScalingSettings();

    String getImplementationName();
}
