// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
