// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/** The microphone source, with the constraints it was made with (echo cancelling and the like). */
public class AudioSource extends MediaSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
