// Stand-in for the HDZ3 camera's H.264 encoder library (com.example.test.h264.NativeFuc). See README.
package com.example.test.h264;

import org.webrtc.engine.H264Camera;

import java.nio.ByteBuffer;

/**
 * The HDZ3 camera's built-in H.264 encoder: opened, set up and started, it queues NAL units that
 * preview() hands out one by one. Bitrates are in bits per second.
 */
public class NativeFuc {
    private static H264Camera camera;

    private static synchronized H264Camera camera() {
        if (camera == null) {
            throw new IllegalStateException("HDZ3 camera not opened");
        }
        return camera;
    }

    public static synchronized void open(int cameraId) {
        if (camera == null) {
            camera = new H264Camera("HDZ3-" + cameraId, null);
        }
    }

    public static void init(int framerate, int bitrateBps, int width, int height) {
        camera().configure(width, height, framerate, bitrateBps / 1000, true);
    }

    public static void setH264Gop(int gop) {
        camera().setGop(gop);
    }

    public static void start(int framerate) {
        camera().setFramerate(framerate);
        camera().start();
    }

    public static synchronized void stop() {
        if (camera != null) {
            camera.stop();
            camera = null;
        }
    }

    public static synchronized void setBitRate(int bitrateBps) {
        if (camera != null) {
            camera.setBitrate(bitrateBps / 1000);
        }
    }

    public static synchronized void setH264Res(int width, int height) {
        if (camera != null) {
            camera.setSize(width, height);
        }
    }

    /** Asks for an IDR frame. */
    public static synchronized void setH264IF() {
        if (camera != null) {
            camera.requestKeyFrame();
        }
    }

    /** Puts the next NAL unit into buffer; returns its length, 0 when none is ready. */
    public static int preview(ByteBuffer buffer) {
        H264Camera c;
        synchronized (NativeFuc.class) {
            c = camera;
        }
        byte[] nal = c == null ? null : c.poll();
        if (nal == null) {
            return 0;
        }
        buffer.put(nal);
        buffer.flip();
        return nal.length;
    }
}
