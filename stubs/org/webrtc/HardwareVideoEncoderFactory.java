// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The device's hardware encoders: VP8 and H.264 (high profile when enabled, and baseline). */
public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;
    private final List<WeakReference<EngineVideoEncoder>> encoders = EngineVideoEncoder.registry();

    /** The maker's build takes a fourth flag where the stock library takes a codec filter. */
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                       boolean enableH264HighProfile, boolean fourth) {
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return EngineVideoEncoder.supports(getSupportedCodecs(), info)
                ? EngineVideoEncoder.create(info, true, encoders) : null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        if (enableIntelVp8Encoder) {
            codecs.add(new VideoCodecInfo("VP8", new java.util.HashMap<>()));
        }
        if (enableH264HighProfile) {
            codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)));
        }
        codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false)));
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    @Override
    public void requestKeyFrame(boolean presentation) {
        EngineVideoEncoder.requestKeyFrames(encoders);
    }
}
