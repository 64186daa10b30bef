// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/** Captures the screen once the user has allowed it; the consent is the result data given. */
public class ScreenCapturerAndroid extends TimedCapturer {
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    boolean open(int width, int height, int framerate) {
        return mediaProjectionPermissionResultData != null;
    }

    @Override
    void closed() {
        if (mediaProjectionCallback != null) {
            mediaProjectionCallback.onStop();
        }
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
