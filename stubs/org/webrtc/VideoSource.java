// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes a capturer's frames, scales them down to fit the asked format, drops those above the
 * asked frame rate (by arrival time) and hands the rest to its tracks.
 */
public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private int landscapeWidth;
    private int landscapeHeight;
    private int maxFps;
    private long lastFrameNs = -1;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            state = success ? State.LIVE : State.ENDED;
        }

        @Override
        public void onCapturerStopped() {
            state = State.MUTED;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoFrame adapted = adapt(frame);
            if (adapted == null) {
                return;
            }
            for (VideoTrack track : tracks) {
                track.deliver(adapted);
            }
            if (adapted != frame) {
                adapted.release();
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public boolean isScreencast() {
        return isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public synchronized void adaptOutputFormat(int width, int height, int fps) {
        landscapeWidth = Math.max(width, height);
        landscapeHeight = Math.min(width, height);
        maxFps = fps;
    }

    private synchronized VideoFrame adapt(VideoFrame frame) {
        if (state == State.ENDED) {
            return null;
        }
        long now = System.nanoTime();
        if (maxFps > 0 && lastFrameNs >= 0 && now - lastFrameNs < 1_000_000_000L / maxFps * 9 / 10) {
            return null;
        }
        lastFrameNs = now;
        int w = frame.getBuffer().getWidth();
        int h = frame.getBuffer().getHeight();
        if (landscapeWidth <= 0) {
            return frame;
        }
        int boxW = w >= h ? landscapeWidth : landscapeHeight;
        int boxH = w >= h ? landscapeHeight : landscapeWidth;
        if (w <= boxW && h <= boxH) {
            return frame;
        }
        // Scales by the exact factor that fits the box, then rounds each side down to even and at
        // least 2, e.g. 1280x720 into a 640x360 box gives 640x360; the engine's adapter instead
        // picks from a fixed set of scale fractions.
        double scale = Math.min((double) boxW / w, (double) boxH / h);
        int sw = Math.max(2, (int) (w * scale) & ~1);
        int sh = Math.max(2, (int) (h * scale) & ~1);
        return new VideoFrame(frame.getBuffer().cropAndScale(0, 0, w, h, sw, sh), frame.getRotation(), frame.getTimestampNs());
    }
}
