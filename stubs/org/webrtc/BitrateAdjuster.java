// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

interface BitrateAdjuster {
    void setTargets(int targetBitrateBps, double targetFramerateFps);

    int getAdjustedBitrateBps();
}
