// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.Arrays;
import java.util.LinkedHashSet;

/** Hardware encoders, falling back to software ones. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder,
                enableH264HighProfile, true);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        VideoEncoder software = softwareVideoEncoderFactory.createEncoder(info);
        VideoEncoder hardware = hardwareVideoEncoderFactory.createEncoder(info);
        if (hardware != null && software != null) {
            return new VideoEncoderFallback(software, hardware);
        }
        return hardware != null ? hardware : software;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        LinkedHashSet<VideoCodecInfo> codecs = new LinkedHashSet<>(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
        codecs.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    @Override
    public void requestKeyFrame(boolean presentation) {
        hardwareVideoEncoderFactory.requestKeyFrame(presentation);
        softwareVideoEncoderFactory.requestKeyFrame(presentation);
    }
}
