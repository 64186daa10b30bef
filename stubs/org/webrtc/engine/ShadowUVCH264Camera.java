// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.UVCConsumer;
import org.webrtc.UVCH264Camera;

/** The native side of UVCH264Camera: a UVC camera with a built-in H.264 encoder. */
@Implements(value = UVCH264Camera.class, isInAndroidSdk = false)
public class ShadowUVCH264Camera {
    private static final class Device {
        H264Camera camera;
        final int[] ptz = new int[8];
    }

    private static Device device(long id) {
        return NativeHandles.get(id);
    }

    @Implementation
    protected static long nativeCreateInstance(String deviceName, byte id, UVCConsumer callback) {
        Device device = new Device();
        device.camera = new H264Camera(deviceName + "#" + id, nal -> {
            if (callback != null) {
                callback.OnH264Nal(nal);
            }
        });
        return NativeHandles.put(device);
    }

    @Implementation
    protected static boolean nativeOpenDevice(long id, int width, int height, int framerate, int bitrate, int format) {
        Device device = device(id);
        if (device == null) {
            return false;
        }
        device.camera.configure(width, height, framerate, bitrate, format == 8 || format == 100);
        device.camera.start();
        return true;
    }

    @Implementation
    protected static void nativeChangeResolution(long id, int width, int height) {
        if (device(id) != null) {
            device(id).camera.setSize(width, height);
        }
    }

    @Implementation
    protected static void nativeChangeBitrate(long id, int bitrate) {
        if (device(id) != null) {
            device(id).camera.setBitrate(bitrate);
        }
    }

    @Implementation
    protected static void nativeRequestKeyframe(long id) {
        if (device(id) != null) {
            device(id).camera.requestKeyFrame();
        }
    }

    @Implementation
    protected static void nativeStop(long id) {
        if (device(id) != null) {
            device(id).camera.stop();
        }
    }

    @Implementation
    protected static boolean nativeReset(long id) {
        nativeStop(id);
        return device(id) != null;
    }

    @Implementation
    protected static void nativeRelease(long id) {
        nativeStop(id);
        NativeHandles.remove(id);
    }

    @Implementation
    protected static int nativeGetPTZPosition(long id, int protocol) {
        return device(id) == null ? -1 : device(id).ptz[protocol & 7];
    }

    @Implementation
    protected static void nativeSetPTZPosition(long id, int protocol, int value, int value2) {
        if (device(id) != null) {
            device(id).ptz[protocol & 7] = value;
        }
    }

    @Implementation
    protected static boolean nativePTZControl(long id, int protocol, int command) {
        if (device(id) == null) {
            return false;
        }
        device(id).ptz[protocol & 7] += command;
        return true;
    }

    @Implementation
    protected static boolean nativePTZPreset(long id, int protocol, int preset) {
        return device(id) != null;
    }
}
