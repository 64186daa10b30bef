// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import org.webrtc.engine.H264Bitstream;

import java.nio.ByteBuffer;

/**
 * The device's hardware decoder, named by its codec. It decodes the stand-in H.264 of
 * H264Bitstream; the maker's build adds a sixth argument.
 */
class AndroidVideoDecoder implements VideoDecoder {
    private final String codecName;
    private H264Bitstream.Decoder decoder;
    private Callback callback;
    private boolean keyFrameRequired;

    AndroidVideoDecoder(MediaCodecWrapperFactory mediaCodecWrapperFactory, String codecName,
                        VideoCodecMimeType codecType, int colorFormat, EglBase.Context sharedContext, boolean sixth) {
        // Only the codec name is kept. WebRTC's decoder builds its MediaCodec from the factory,
        // codec type, colour format and EGL context, which are all ignored here.
        this.codecName = codecName;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        this.callback = callback;
        decoder = new H264Bitstream.Decoder(settings.width, settings.height);
        keyFrameRequired = true;
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        if (decoder == null || callback == null) {
            return VideoCodecStatus.UNINITIALIZED;
        }
        if (keyFrameRequired && frame.frameType != EncodedImage.FrameType.VideoFrameKey) {
            return VideoCodecStatus.NO_OUTPUT;
        }
        keyFrameRequired = false;
        ByteBuffer buffer = frame.buffer.duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        long start = System.currentTimeMillis();
        VideoFrame decoded = decoder.decode(data, frame.captureTimeNs);
        if (decoded != null) {
            callback.onDecodedFrame(decoded, (int) (System.currentTimeMillis() - start), null);
            decoded.release();
        }
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus release() {
        decoder = null;
        callback = null;
        return VideoCodecStatus.OK;
    }

    @Override
    public String getImplementationName() {
        return codecName;
    }
}
