// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.HashMap;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
    public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return EngineVideoEncoder.supports(getSupportedCodecs(), info) ? new AndroidVideoDecoder(
                new MediaCodecWrapperFactoryImpl(), "HardwareVideoDecoder " + info.name,
                VideoCodecMimeType.valueOf(info.name), 0, null, false) : null;
    }

    /**
     * A fixed list whatever the device, where WebRTC asks MediaCodecList what it decodes.
     */
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{new VideoCodecInfo("VP8", new HashMap<>()),
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)),
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))};
    }
}
