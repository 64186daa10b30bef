// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An H.264 camera as the device stand-ins have it: while started, each frame period it hands out
 * a key frame (SPS, PPS, IDR) when one is due or asked for, else a P slice, each NAL on its own,
 * to its sink or, without one, to a queue that poll() empties. Sizes, frame rate and bitrate are
 * what it was last given; the brightness tells the camera apart by its name.
 */
public final class H264Camera {
    public interface Sink {
        void onNal(byte[] nal);
    }

    private final Sink sink;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(90);
    private final int luma;
    private volatile int width = 1280;
    private volatile int height = 720;
    private volatile int framerate = 30;
    private volatile int kbps = 1800;
    private volatile boolean high;
    private volatile int gop;
    private volatile boolean keyRequested = true;
    private int frames;
    private Timer timer;

    public H264Camera(String name, Sink sink) {
        this.sink = sink;
        this.luma = 40 + Math.abs(String.valueOf(name).hashCode() % 170);
    }

    public H264Camera configure(int width, int height, int framerate, int kbps, boolean high) {
        setSize(width, height);
        this.kbps = kbps > 0 ? kbps : this.kbps;
        this.high = high;
        setFramerate(framerate);
        return this;
    }

    public void setSize(int width, int height) {
        if (width > 0 && height > 0 && (width != this.width || height != this.height)) {
            this.width = width;
            this.height = height;
            keyRequested = true;
        }
    }

    public void setBitrate(int kbps) {
        if (kbps > 0) {
            this.kbps = kbps;
        }
    }

    public void setHigh(boolean high) {
        this.high = high;
    }

    /** Frames between key frames; 0 makes the next frame a key frame and leaves the period. */
    public void setGop(int frames) {
        if (frames == 0) {
            keyRequested = true;
        } else {
            gop = frames;
        }
    }

    public void requestKeyFrame() {
        keyRequested = true;
    }

    public synchronized void setFramerate(int framerate) {
        if (framerate > 0 && framerate != this.framerate) {
            this.framerate = framerate;
            if (timer != null) {
                stop();
                start();
            }
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public synchronized boolean running() {
        return timer != null;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        keyRequested = true;
        timer = new Timer("H264Camera", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 0, Math.max(1, 1000 / framerate));
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        queue.clear();
    }

    /** Pull mode: the next NAL, or null. */
    public byte[] poll() {
        return queue.poll();
    }

    private void tick() {
        boolean key = keyRequested || (gop > 0 && frames % gop == 0);
        keyRequested = false;
        frames = key ? 1 : frames + 1;
        int size = Math.max(16, kbps * 1000 / 8 / framerate);
        if (key) {
            deliver(H264Bitstream.sps(width, height, high));
            deliver(H264Bitstream.pps());
        }
        deliver(H264Bitstream.slice(key, size, luma));
    }

    private void deliver(byte[] nal) {
        if (sink != null) {
            sink.onNal(nal);
        } else if (!queue.offer(nal)) {
            queue.clear();
            keyRequested = true;
        }
    }
}
