package org.webrtc;

/**
 * Receives the pictures that the native H264Decoder decodes.
 */
public interface MyDecoderCallback {
    @CalledByNative
    void onDecodedFrame(VideoFrame frame);
}
