// Stand-in for the VHD camera SDK (com.vhd.camera): a V4L2 camera with an H.264 encoder. See README.
package com.vhd.camera;

import org.webrtc.engine.H264Camera;

/**
 * The VHD camera, one H.264 stream at /dev/video0. Parameters are set before openDevice;
 * startCapture starts the stream, whose NAL units readByteData hands out one by one. Results
 * below 0 are failures.
 */
public class VHDVideoDevice {
    public static final String DEVICE = "/dev/video0";
    private static final int H264_FOURCC = 875967048;
    private final H264Camera camera;
    private int pixfmt;
    private boolean opened;
    private int pan;
    private int tilt;

    private VHDVideoDevice(String path) {
        camera = new H264Camera(path, null);
    }

    public static VHDDeviceInfo[] getDeviceInfoList() {
        return new VHDDeviceInfo[]{new VHDDeviceInfo(DEVICE, true)};
    }

    public static VHDVideoDevice createVHDCamera(String path) {
        return DEVICE.equals(path) ? new VHDVideoDevice(path) : null;
    }

    /** The index of a camera that offers one of the formats (fourcc codes), or -1. */
    public static int hasValidCamera(int[] formats) {
        for (int format : formats) {
            if (format == H264_FOURCC) {
                return 0;
            }
        }
        return -1;
    }

    /** No VHD camera here has a second stream. */
    public static int hasValidDualStreamCamera(int[] formats) {
        return -1;
    }

    public void updateParameter(String name, int value) {
        switch (name) {
            case "pixfmt":
                pixfmt = value;
                break;
            case "framerate":
                camera.setFramerate(value);
                break;
            case "profile":
                camera.setHigh(value == 8);
                break;
            case "i-frame peroid":
                camera.setGop(value);
                break;
            case "bitrate":
                camera.setBitrate(value / 1000);
                break;
            default:
                break;
        }
    }

    public void updateParameter(String name, Parameter.PixelSize size) {
        if ("size".equals(name)) {
            camera.setSize(size.width, size.height);
        }
    }

    public int openDevice() {
        opened = pixfmt == H264_FOURCC;
        return opened ? 0 : -1;
    }

    public int startCapture() {
        if (!opened) {
            return -1;
        }
        camera.start();
        return 0;
    }

    public void stopCapture() {
        camera.stop();
    }

    public void closeDevice() {
        camera.stop();
        opened = false;
    }

    /** Command 0 asks for a key frame. */
    public void sendCommand(int command) {
        if (command == 0) {
            camera.requestKeyFrame();
        }
    }

    public byte[] readByteData() {
        return camera.poll();
    }

    public int startPTZ(int pan, int tilt) {
        this.pan += pan;
        this.tilt += tilt;
        return 0;
    }

    public int stopPTZ(int direction) {
        return 0;
    }
}
