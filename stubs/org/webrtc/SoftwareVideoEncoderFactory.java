// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/** The engine's software encoders: VP8 and VP9. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    private final List<WeakReference<EngineVideoEncoder>> encoders = EngineVideoEncoder.registry();

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return EngineVideoEncoder.supports(getSupportedCodecs(), info)
                ? EngineVideoEncoder.create(info, false, encoders) : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{new VideoCodecInfo("VP8", new HashMap<>()), new VideoCodecInfo("VP9", new HashMap<>())};
    }

    @Override
    public void requestKeyFrame(boolean presentation) {
        EngineVideoEncoder.requestKeyFrames(encoders);
    }
}
