// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/** The microphone source. */
public class AudioSource extends MediaSource {
}
