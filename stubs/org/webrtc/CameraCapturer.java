// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

/**
 * A camera of the host, found through its enumerator. The maker's build makes it public and lets
 * several observers take its frames.
 */
public abstract class CameraCapturer extends TimedCapturer implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private final CameraEnumerator cameraEnumerator;
    private String cameraName;
    private boolean firstFrame;

    /**
     * Any name is accepted here and an unknown one is reported only at open through onCameraError,
     * unlike WebRTC, which throws IllegalArgumentException from this constructor.
     */
    public CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator cameraEnumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.cameraEnumerator = cameraEnumerator;
    }

    @Override
    boolean open(int width, int height, int framerate) {
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        if (!Arrays.asList(cameraEnumerator.getDeviceNames()).contains(cameraName)) {
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Camera " + cameraName + " does not exist");
            }
            return false;
        }
        firstFrame = true;
        return true;
    }

    @Override
    VideoFrame.Buffer nextBuffer() {
        if (firstFrame && eventsHandler != null) {
            eventsHandler.onFirstFrameAvailable();
        }
        firstFrame = false;
        return super.nextBuffer();
    }

    @Override
    void closed() {
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(cameraEnumerator.getDeviceNames());
        if (names.size() < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        switchCamera(switchEventsHandler, names.get((names.indexOf(cameraName) + 1) % names.size()));
    }

    /**
     * Switches on the calling thread and reports done before returning, unlike WebRTC, which
     * switches on its camera thread.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!Arrays.asList(cameraEnumerator.getDeviceNames()).contains(cameraName)) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
            }
            return;
        }
        this.cameraName = cameraName;
        synchronized (this) {
            if (width > 0) {
                startCapture(width, height, framerate);
            }
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(cameraEnumerator.isFrontFacing(cameraName));
        }
    }

    @Override
    public String toString() {
        return cameraName;
    }
}
