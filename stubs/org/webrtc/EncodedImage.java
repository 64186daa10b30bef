// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.nio.ByteBuffer;

/** One encoded frame. The maker's build adds the complete-frame flag. */
public class EncodedImage {
    public enum FrameType {
        VideoFrameKey,
        VideoFrameDelta
    }

    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    public final FrameType frameType;
    public final int rotation;
    public final boolean completeFrame;
    private final Runnable releaseCallback;

    private EncodedImage(ByteBuffer buffer, Runnable releaseCallback, int encodedWidth, int encodedHeight,
                         long captureTimeNs, FrameType frameType, int rotation, boolean completeFrame) {
        this.buffer = buffer;
        this.releaseCallback = releaseCallback;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
        this.captureTimeNs = captureTimeNs;
        this.frameType = frameType;
        this.rotation = rotation;
        this.completeFrame = completeFrame;
    }

    /**
     * Each call runs the callback, with no count of retains, unlike WebRTC, whose EncodedImage is
     * reference-counted and runs it only when the count falls to zero.
     */
    public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ByteBuffer buffer;
        private Runnable releaseCallback;
        private int encodedWidth;
        private int encodedHeight;
        private long captureTimeNs;
        private FrameType frameType;
        private int rotation;
        private boolean completeFrame;

        public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) {
            this.buffer = buffer;
            this.releaseCallback = releaseCallback;
            return this;
        }

        public Builder setCaptureTimeNs(long captureTimeNs) {
            this.captureTimeNs = captureTimeNs;
            return this;
        }

        public Builder setFrameType(FrameType frameType) {
            this.frameType = frameType;
            return this;
        }

        public Builder setEncodedWidth(int encodedWidth) {
            this.encodedWidth = encodedWidth;
            return this;
        }

        public Builder setEncodedHeight(int encodedHeight) {
            this.encodedHeight = encodedHeight;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        /** The maker's addition. */
        public Builder setCompleteFrame(boolean completeFrame) {
            this.completeFrame = completeFrame;
            return this;
        }

        public EncodedImage createEncodedImage() {
            return new EncodedImage(buffer, releaseCallback, encodedWidth, encodedHeight, captureTimeNs, frameType,
                    rotation, completeFrame);
        }
    }
}
