// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/** Uses the primary decoder, or the fallback once the primary asks for software decoding. */
public class VideoDecoderFallback implements VideoDecoder {
    private final VideoDecoder fallback;
    private final VideoDecoder primary;
    private volatile VideoDecoder active;
    private Settings settings;
    private Callback callback;

    public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
        this.fallback = fallback;
        this.primary = primary;
        this.active = primary;
    }

    /**
     * In the SDK this class wraps a native decoder and its Java decode methods throw
     * UnsupportedOperationException; this stub switches from primary to fallback in Java instead.
     */
    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
        this.settings = settings;
        this.callback = decodeCallback;
        active = primary;
        VideoCodecStatus status = primary.initDecode(settings, decodeCallback);
        if (status != VideoCodecStatus.FALLBACK_SOFTWARE) {
            return status;
        }
        active = fallback;
        return fallback.initDecode(settings, decodeCallback);
    }

    @Override
    public VideoCodecStatus release() {
        return active.release();
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        VideoCodecStatus status = active.decode(frame, info);
        if (status == VideoCodecStatus.FALLBACK_SOFTWARE && active == primary) {
            primary.release();
            active = fallback;
            fallback.initDecode(settings, callback);
            return fallback.decode(frame, info);
        }
        return status;
    }

    @Override
    public String getImplementationName() {
        return active.getImplementationName();
    }
}
