// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.RTSPConnection;
import org.webrtc.RTSPConsumer;

/** The native side of RTSPConnection: an RTSP source of 1280x720 H.264 at 25 fps. */
@Implements(value = RTSPConnection.class, isInAndroidSdk = false)
public class ShadowRTSPConnection {
    @Implementation
    protected static long nativeInitRTSP(String url, RTSPConsumer callback) {
        if (url == null || !url.startsWith("rtsp://")) {
            return 0;
        }
        return NativeHandles.put(new H264Camera(url, callback::OnH264Nal).configure(1280, 720, 25, 2000, false));
    }

    @Implementation
    protected static boolean nativeCreateRTSPConnection(long id) {
        H264Camera camera = NativeHandles.get(id);
        if (camera == null) {
            return false;
        }
        camera.start();
        return true;
    }

    @Implementation
    protected static void nativeStop(long id) {
        H264Camera camera = NativeHandles.get(id);
        if (camera != null) {
            camera.stop();
        }
    }

    @Implementation
    protected static void nativeRelease(long id) {
        nativeStop(id);
        NativeHandles.remove(id);
    }
}
