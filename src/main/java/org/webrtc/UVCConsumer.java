/*
 * Callbacks, called from native code, for raw camera frames or H.264 NAL data.
 */
package org.webrtc;

public interface UVCConsumer {
    @CalledByNative
    void OnCameraCapturedData(byte[] data,int w,int h);
    @CalledByNative
    void OnH264Nal(byte[] nal);
}
