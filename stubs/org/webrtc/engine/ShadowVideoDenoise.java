// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoDenoise;
import org.webrtc.VideoFrame;

/**
 * The native side of VideoDenoise. There is no segmentation model here: a frame comes back as
 * it went in, once background and model files are given.
 */
@Implements(value = VideoDenoise.class, isInAndroidSdk = false)
public class ShadowVideoDenoise {
    @Implementation
    protected static long nativeInit(int width, int height, String backGroundFile, String modelFile, int orientation) {
        return backGroundFile == null || modelFile == null ? 0 : NativeHandles.put(new int[]{width, height});
    }

    @Implementation
    protected static void nativereloadBackGround(long id) {
    }

    @Implementation
    protected static VideoFrame nativeDenoise(long id, VideoFrame frame) {
        if (NativeHandles.get(id) == null) {
            return null;
        }
        frame.retain();
        return new VideoFrame(frame.getBuffer(), frame.getRotation(), frame.getTimestampNs());
    }

    @Implementation
    protected static void nativeRelease(long id) {
        NativeHandles.remove(id);
    }
}
