// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

public interface VideoEncoderFactory {
    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();

    /** The maker's addition: the encoders of this factory make a key frame next. */
    default void requestKeyFrame(boolean presentation) {
    }
}
