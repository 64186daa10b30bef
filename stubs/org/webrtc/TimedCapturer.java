// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Base of the capturers that stand in for devices (cameras, the screen, files): a timer at the
 * asked frame rate hands each observer a picture of the asked size.
 */
abstract class TimedCapturer implements VideoCapturer {
    final List<CapturerObserver> observers = new CopyOnWriteArrayList<>();
    Context context;
    private Timer timer;
    int width;
    int height;
    int framerate;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        // The helper is not kept here, unlike the SDK's camera and screen capturers, which capture
        // through it.
        context = applicationContext;
        if (capturerObserver != null) {
            observers.add(capturerObserver);
        }
    }

    public void addCaptureObserver(CapturerObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    /** Opens the device for this size; false when it can't be had. */
    boolean open(int width, int height, int framerate) {
        return true;
    }

    /** The next picture: a plain one whose brightness tells the source apart. */
    VideoFrame.Buffer nextBuffer() {
        int luma = 40 + Math.abs(toString().hashCode() % 170);
        if (picture == null || picture.getWidth() != width || picture.getHeight() != height || pictureLuma != luma) {
            picture = JavaI420Buffer.allocate(width, height);
            pictureLuma = luma;
            org.webrtc.engine.H264Bitstream.fillPicture(picture, luma);
        }
        picture.retain();
        return picture;
    }

    private JavaI420Buffer picture;
    private int pictureLuma;

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        stopTimer();
        this.width = width;
        this.height = height;
        this.framerate = framerate > 0 ? framerate : 30;
        boolean ok = open(width, height, this.framerate);
        for (CapturerObserver o : observers) {
            o.onCapturerStarted(ok);
        }
        if (!ok) {
            return;
        }
        timer = new Timer(getClass().getSimpleName(), true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 0, Math.max(1, 1000 / this.framerate));
    }

    void tick() {
        VideoFrame.Buffer buffer = nextBuffer();
        if (buffer == null) {
            return;
        }
        VideoFrame frame = new VideoFrame(buffer, 0, TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        for (CapturerObserver o : observers) {
            o.onFrameCaptured(frame);
        }
        frame.release();
    }

    private boolean stopTimer() {
        if (timer == null) {
            return false;
        }
        timer.cancel();
        timer = null;
        return true;
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (stopTimer()) {
            closed();
            for (CapturerObserver o : observers) {
                o.onCapturerStopped();
            }
        }
    }

    void closed() {
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
