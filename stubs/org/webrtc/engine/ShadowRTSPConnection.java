// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.RTSPConnection;
import org.webrtc.RTSPConsumer;

/** The native side of RTSPConnection: an RTSP source of 1280x720 H.264 at 25 fps, a key frame every 2 s. */
@Implements(value = RTSPConnection.class, isInAndroidSdk = false)
public class ShadowRTSPConnection {
    @Implementation
    protected static long nativeInitRTSP(String url, RTSPConsumer callback) {
        if (url == null || !url.startsWith("rtsp://")) {
            return 0;
        }
        H264Camera camera = new H264Camera(url, callback::OnH264Nal).configure(1280, 720, 25, 2000, false);
        // a key frame every 2 s, as an RTSP camera sends: a late viewer starts at the next one
        camera.setGop(50);
        return NativeHandles.put(camera);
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
