package com.selbemex;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoCapturer;

/**
 * A capturer that an app supplies for the "custom" media source (SELBEMEX.setCustomVideoCapturer).
 * Besides the observer given to initialize, it must feed every observer added here.
 */
public interface VCVideoCapturer extends VideoCapturer {
    void addCaptureObserver(CapturerObserver observer);
}
