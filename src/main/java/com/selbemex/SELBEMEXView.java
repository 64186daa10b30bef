package com.selbemex;

import android.content.Context;
import android.widget.FrameLayout;

import com.selbemex.webrtc.EglUtils;
import com.selbemex.webrtc.RTCManager;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Shows one stream, local (by stream id) or remote (by the key of PCListener.onAddStream).
 */
public class SELBEMEXView extends FrameLayout {
    private final SurfaceViewRenderer renderer;
    private String streamURL;
    private boolean cleanRender;

    public SELBEMEXView(Context context) {
        super(context);
        renderer = new SurfaceViewRenderer(context);
        renderer.init(EglUtils.getRootEglBaseContext(), null);
        addView(renderer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Renders that stream instead of the previous one; with clean render the old picture goes first. */
    public void setStreamURL(String streamURL) {
        if (streamURL != null && streamURL.equals(this.streamURL)) {
            return;
        }
        if (this.streamURL != null) {
            RTCManager.getInstance().removeDisplaySink(this.streamURL, renderer);
            if (cleanRender) {
                renderer.clearImage();
            }
        }
        this.streamURL = streamURL;
        if (streamURL != null) {
            RTCManager.getInstance().addDisplaySink(streamURL, renderer);
        }
    }

    public void setCleanRender(boolean cleanRender) {
        this.cleanRender = cleanRender;
    }

    public void release() {
        if (streamURL != null) {
            RTCManager.getInstance().removeDisplaySink(streamURL, renderer);
            streamURL = null;
        }
        renderer.release();
    }

    /** 0 under other views, 1 above other video, 2 on top of the window. */
    public void setZOrder(int zOrder) {
        if (zOrder == 2) {
            renderer.setZOrderOnTop(true);
        } else {
            renderer.setZOrderMediaOverlay(zOrder == 1);
        }
    }

    /** "cover" fills the view, anything else ("contain") fits in it. */
    public void setObjectFit(String objectFit) {
        renderer.setScalingType("cover".equals(objectFit) ? RendererCommon.ScalingType.SCALE_ASPECT_FILL
                : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }
}
