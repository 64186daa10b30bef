/*
 * Wraps a fallback and a primary encoder in one native encoder and picks which one is current
 * using isMaster. setCurrentEncoder always records the choice but forwards it only once the native
 * object exists, so a choice made earlier is applied in createNativeVideoEncoder. Hardware status
 * is reported from the primary encoder.
 */
package org.webrtc;

public class VideoEncoderSwitch extends WrappedNativeVideoEncoder {
    private final VideoEncoder fallback;
    private final VideoEncoder primary;
    private boolean isMaster;
    private long current_id;
    public VideoEncoderSwitch(VideoEncoder fallback, VideoEncoder primary,boolean isMaster) {
        this.fallback = fallback;
        this.primary = primary;
        this.isMaster = isMaster;
        this.current_id = 0;
    }

    @Override
    public long createNativeVideoEncoder() {
        current_id = nativeCreateEncoder(fallback, primary);
        // A zero id means native creation failed, so no selection is sent.
        if ( current_id!=0 ){
            nativeSetCurrentEncoder(current_id,isMaster);
        }
        return current_id;
    }

    @Override
    public boolean isHardwareEncoder() { return primary.isHardwareEncoder();}

    public void setCurrentEncoder(boolean isMaster){
        this.isMaster = isMaster;
        if (current_id!=0) nativeSetCurrentEncoder(current_id,isMaster);
    }

    private static native long nativeCreateEncoder(VideoEncoder fallback, VideoEncoder primary);
    private static native void nativeSetCurrentEncoder(long id,boolean isMaster);
}
