// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

public interface VideoDecoder extends VideoDecoderTypes {
    VideoCodecStatus initDecode(Settings settings, Callback decodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus decode(EncodedImage frame, DecodeInfo info);

    /** Kept from the maker's (older) build. */
    default boolean getPrefersLateDecoding() {
        return false;
    }

    String getImplementationName();
}
