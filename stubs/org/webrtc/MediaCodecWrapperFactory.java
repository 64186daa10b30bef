// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/** Opens MediaCodecs by name; the stand-in decoders decode in Java and open none. */
interface MediaCodecWrapperFactory {
}
