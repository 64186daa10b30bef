// Part of the stand-in for the native media engine of the maker's WebRTC build: see README.
package org.webrtc.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.MT130NativeDecoder;
import org.webrtc.MTDecoderConsumer;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;

/** The native side of MT130NativeDecoder: decodes the H.264 of H264Bitstream. */
@Implements(value = MT130NativeDecoder.class, isInAndroidSdk = false)
public class ShadowMT130NativeDecoder {
    private static final class Instance {
        MTDecoderConsumer consumer;
        H264Bitstream.Decoder decoder;
    }

    @Implementation
    protected static long nativeCreateDecoder(MTDecoderConsumer consumer) {
        Instance instance = new Instance();
        instance.consumer = consumer;
        return NativeHandles.put(instance);
    }

    @Implementation
    protected static int nativeInitDecode(long inst, int width, int height) {
        Instance instance = NativeHandles.get(inst);
        if (instance == null || width <= 0 || height <= 0) {
            return -1;
        }
        instance.decoder = new H264Bitstream.Decoder(width, height);
        return 0;
    }

    @Implementation
    protected static int nativeDecode(long inst, long ptsUs, ByteBuffer buf) {
        Instance instance = NativeHandles.get(inst);
        if (instance == null || instance.decoder == null) {
            return -10;
        }
        ByteBuffer data = buf.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        VideoFrame frame = instance.decoder.decode(bytes, ptsUs * 1000);
        if (frame != null) {
            instance.consumer.OnCameraCapturedData(frame);
        }
        return 0;
    }

    @Implementation
    protected static void nativeRelease(long inst) {
        NativeHandles.remove(inst);
    }
}
