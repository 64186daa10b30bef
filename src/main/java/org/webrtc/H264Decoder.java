package org.webrtc;

/**
 * Native H.264 decoder. createNativeVideoDecoder makes an instance (0 on failure); initDecode
 * gives it the callback for its pictures and returns the callback's handle (0 on failure);
 * Decode takes one NAL unit and returns 0 when it was taken.
 */
public class H264Decoder {
    public native long createNativeVideoDecoder();

    public native long initDecode(long decoder, int width, int height, MyDecoderCallback callback);

    public native int Decode(long decoder, boolean isKeyFrame, long elapsedRealtimeMs, byte[] nal);

    public native void Release(long decoder, long callback);
}
