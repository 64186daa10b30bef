package org.webrtc;

/**
 * Receives the pictures that the native MT130 decoder decodes.
 */
public interface MTDecoderConsumer {
    @CalledByNative
    void OnCameraCapturedData(VideoFrame frame);
}
