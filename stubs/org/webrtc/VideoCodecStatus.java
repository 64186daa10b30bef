// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

public enum VideoCodecStatus {
    NO_OUTPUT(1),
    OK(0),
    ERROR(-1),
    TIMEOUT(-6),
    UNINITIALIZED(-7),
    FALLBACK_SOFTWARE(-13);

    private final int number;

    VideoCodecStatus(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
