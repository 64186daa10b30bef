// Stand-in for the UT12 camera's SDK (com.mingri.uvc): a UVC camera encoding H.264 on two streams. See README.
package com.mingri.uvc;

import org.webrtc.engine.H264Camera;

/**
 * A UT12 camera. Each opened stream (0 main, 1 sub) hands its NAL units to the preview callback
 * while previewing; a frame's first byte names its stream, the rest is the NAL with its start code.
 * Setters answer 0 on success and -1 for a stream not opened.
 */
public class Uvc {
    public interface PreviewCallback {
        void onPreviewFrame(byte[] frame, Uvc camera);
    }

    private final int cameraId;
    private final H264Camera[] streams = new H264Camera[2];
    private volatile PreviewCallback callback;
    private boolean previewing;

    private Uvc(int cameraId) {
        this.cameraId = cameraId;
    }

    public static Uvc open(int cameraId) {
        return cameraId < 0 ? null : new Uvc(cameraId);
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    public synchronized void startPreview() {
        previewing = true;
        for (H264Camera stream : streams) {
            if (stream != null) {
                stream.start();
            }
        }
    }

    public synchronized void stopPreview() {
        previewing = false;
        for (H264Camera stream : streams) {
            if (stream != null) {
                stream.stop();
            }
        }
    }

    public void release() {
        stopPreview();
        callback = null;
    }

    public synchronized int openStream(byte stream) {
        if (stream < 0 || stream > 1) {
            return -1;
        }
        if (streams[stream] == null) {
            streams[stream] = new H264Camera("UT12-" + cameraId + "-" + stream, nal -> deliver(stream, nal))
                    .configure(stream == 0 ? 1920 : 320, stream == 0 ? 1080 : 180, 30, 2000, true);
        }
        if (previewing) {
            streams[stream].start();
        }
        return 0;
    }

    private void deliver(byte stream, byte[] nal) {
        PreviewCallback cb = callback;
        if (cb != null) {
            byte[] frame = nal.clone();
            frame[0] = stream;
            frame[1] = 0;
            cb.onPreviewFrame(frame, this);
        }
    }

    private H264Camera stream(byte stream) {
        return stream >= 0 && stream < 2 ? streams[stream] : null;
    }

    public int setStreamEncodeType(byte stream, byte type) {
        return stream(stream) != null && type == 0x05 ? 0 : -1;
    }

    public int setStreamVideoSize(byte stream, int width, int height) {
        if (stream(stream) == null) {
            return -1;
        }
        stream(stream).setSize(width, height);
        return 0;
    }

    public int setStreamVideoSizeSync(byte stream, int width, int height) {
        return setStreamVideoSize(stream, width, height);
    }

    public int setStreamFrameRate(byte stream, byte framerate) {
        if (stream(stream) == null) {
            return -1;
        }
        stream(stream).setFramerate(framerate);
        return 0;
    }

    public int setStreamBitRate(byte stream, byte mode, byte minQp, byte maxQp, byte gopSeconds, int kbps) {
        if (stream(stream) == null) {
            return -1;
        }
        stream(stream).setBitrate(kbps);
        return 0;
    }

    public int setStreamBitRateSync(byte stream, byte mode, byte minQp, byte maxQp, byte gopSeconds, int kbps) {
        return setStreamBitRate(stream, mode, minQp, maxQp, gopSeconds, kbps);
    }

    /** The key frame period in frames; 0 makes a key frame now. */
    public int setStreamIDR(byte stream, int period) {
        if (stream(stream) == null) {
            return -1;
        }
        stream(stream).setGop(period);
        return 0;
    }

    public int setStreamIDRSync(byte stream, int period) {
        return setStreamIDR(stream, period);
    }

    /** Profile 0x02 is High, 0x00 Baseline. */
    public int setStreamProfile(byte stream, byte profile, byte level) {
        if (stream(stream) == null) {
            return -1;
        }
        stream(stream).setHigh(profile == 0x02);
        return 0;
    }
}
