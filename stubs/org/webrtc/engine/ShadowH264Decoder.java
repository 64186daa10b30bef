// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.H264Decoder;
import org.webrtc.MyDecoderCallback;
import org.webrtc.VideoFrame;

/** The native side of H264Decoder: decodes the H.264 of H264Bitstream, NAL by NAL. */
@Implements(value = H264Decoder.class, isInAndroidSdk = false)
public class ShadowH264Decoder {
    private static final class Instance {
        MyDecoderCallback callback;
        H264Bitstream.Decoder decoder;
        boolean keyed;
    }

    @Implementation
    protected long createNativeVideoDecoder() {
        return NativeHandles.put(new Instance());
    }

    @Implementation
    protected long initDecode(long decoder, int width, int height, MyDecoderCallback callback) {
        Instance instance = NativeHandles.get(decoder);
        if (instance == null || callback == null) {
            return 0;
        }
        instance.callback = callback;
        instance.decoder = new H264Bitstream.Decoder(width, height);
        return NativeHandles.put(callback);
    }

    @Implementation
    protected int Decode(long decoder, boolean isKeyFrame, long elapsedMs, byte[] nal) {
        Instance instance = NativeHandles.get(decoder);
        if (instance == null || instance.decoder == null) {
            return -1;
        }
        instance.keyed |= isKeyFrame;
        if (!instance.keyed) {
            return -2;
        }
        VideoFrame frame = instance.decoder.decode(nal, elapsedMs * 1_000_000L);
        if (frame != null) {
            instance.callback.onDecodedFrame(frame);
            frame.release();
        }
        return 0;
    }

    @Implementation
    protected void Release(long decoder, long callback) {
        NativeHandles.remove(decoder);
        NativeHandles.remove(callback);
    }
}
