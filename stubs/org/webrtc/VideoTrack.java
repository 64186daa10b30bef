// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands its source's frames to its sinks while enabled; counts them and keeps their size. */
public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    volatile int frames;
    volatile int frameWidth;
    volatile int frameHeight;

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (!enabled() || state() == State.ENDED) {
            return;
        }
        frames++;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
        if (source != null) {
            source.tracks.remove(this);
        }
    }
}
