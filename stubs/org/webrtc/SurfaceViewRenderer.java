// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A view that shows the frames given to it. There is no GL here: it keeps the last frame's size
 * and reports the first frame and each size change to its events.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private volatile boolean initialized;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int frameRotation;
    private volatile long framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
    }

    public void release() {
        initialized = false;
        clearImage();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        post(this::requestLayout);
    }

    /** Forgets the last frame. */
    public void clearImage() {
        frameWidth = 0;
        frameHeight = 0;
        framesRendered = 0;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        RendererCommon.RendererEvents events = rendererEvents;
        if (framesRendered++ == 0 && events != null) {
            events.onFirstFrameRendered();
        }
        int w = frame.getRotatedWidth();
        int h = frame.getRotatedHeight();
        if (w != frameWidth || h != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = w;
            frameHeight = h;
            frameRotation = frame.getRotation();
            if (events != null) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frameRotation);
            }
        }
    }
}
