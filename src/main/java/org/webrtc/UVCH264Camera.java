/*
 * Wraps a native UVC H.264 camera instance, identified by the handle that nativeCreateInstance
 * returns, and passes each call to the matching native function. Start opens the device with the
 * requested size, frame rate, bit rate and profile. Size and bit rate changes, and asynchronous
 * key frame requests, go onto one static executor shared by every instance, so they run in order
 * off the caller's thread. Frames come back through a consumer created in the constructor, which
 * forwards them to whichever UVCConsumer is currently set.
 */
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UVCH264Camera implements IUVCInterface{
    /**
     * The handle from nativeCreateInstance, passed to every native call; only Start checks it for
     * 0.
     */
    private long native_id;
    private String device_name;
    /**
     * Volatile, so a consumer set on one thread is seen by the native callback thread; while it is
     * null, frames are dropped.
     */
    private volatile UVCConsumer callback;
    private boolean connected;
    //single thread executor
    private final static ExecutorService executor=Executors.newSingleThreadExecutor();
    public static void runOnExecutor(final Runnable runnable)
    {
        executor.execute(runnable);
    }
    static native long nativeCreateInstance(String device_name,byte id,UVCConsumer callback);
    static native boolean nativeOpenDevice(long native_id,int width,int height,int framerate,int bitrate,int profile);
    static native void nativeChangeResolution(long native_id,int width,int height);
    static native void nativeChangeBitrate(long native_id,int bitrate);
    static native void nativeRequestKeyframe(long native_id);
    static native void nativeStop(long native_id);
    static native boolean nativeReset(long native_id);
    static native void nativeRelease(long native_id);
    static native int nativeGetPTZPosition(long native_id,int PTZprotocol);
    static native void nativeSetPTZPosition(long native_id,int PTZprotocol,int PTZvalue,int PTZvalue2);
    static native boolean nativePTZControl(long native_id,int PTZprotocol,int PTZ_CMDId);
    static native boolean nativePTZPreset(long native_id,int PTZprotocol,int Presetid);
    public UVCH264Camera(String device_name,byte streamid,UVCConsumer callback)
    {
        this.device_name=device_name;
        this.callback=callback;
        // Native code gets a consumer that hands on to the field, so setUVCConsumer takes effect.
        this.native_id=nativeCreateInstance(this.device_name,streamid,new UVCConsumer() {
            @Override
            public void OnCameraCapturedData(byte[] data,int w,int h) {
                UVCConsumer consumer=UVCH264Camera.this.callback;
                if(consumer!=null)
                    consumer.OnCameraCapturedData(data,w,h);
            }

            @Override
            public void OnH264Nal(byte[] nal) {
                UVCConsumer consumer=UVCH264Camera.this.callback;
                if(consumer!=null)
                    consumer.OnH264Nal(nal);
            }
        });
        this.connected=false;
    }

    @Override
    public boolean Start(int width,int height,int framerate,int bitrate,int profile) {
        // With a 0 handle the device is not opened and Start returns false.
        if(this.native_id==0)
            return false;
        boolean ret=nativeOpenDevice(native_id,width,height,framerate,bitrate,profile);
        if(ret)
            this.connected=true;
        return ret;
    }

    @Override
    public  int getPTZPosition(int PTZprotocol) {
        return nativeGetPTZPosition(this.native_id,PTZprotocol);
    }
    @Override
    public void setPTZPosition(int PTZprotocol,int PTZvalue,int PTZvalue2) {
        nativeSetPTZPosition(this.native_id,PTZprotocol,PTZvalue,PTZvalue2);
    }

    @Override
    public boolean PTZControl(int PTZprotocol,int PTZ_CMDId) {
        return nativePTZControl(this.native_id,PTZprotocol,PTZ_CMDId);
    }

    @Override
    public  boolean PTZPreset(int PTZprotocol,int Presetid){
        return nativePTZPreset(this.native_id,PTZprotocol,Presetid);
    }

    @Override
    public void change_resolution(int width,int height)
    {
        // Returns at once; the native change runs later on the executor, after any changes queued
        // earlier.
        runOnExecutor(() -> nativeChangeResolution(native_id,width,height));
    }
    @Override
    public void change_bitrate(int kbps)
    {
        runOnExecutor(() -> nativeChangeBitrate(native_id,kbps));
    }
    @Override
    public void request_keyframe(boolean sync)
    {
        // With sync true the request runs on the calling thread; otherwise it is queued behind
        // earlier resolution and bit rate changes.
        if(sync)
        {
            nativeRequestKeyframe(native_id);
        }else
            runOnExecutor(() -> nativeRequestKeyframe(native_id));
    }
    @Override
    public void Stop()
    {
        // Stop, Reset and Release call native code directly on the caller's thread, so they do not
        // wait for queued changes.
        nativeStop(native_id);
    }
    @Override
    public boolean Reset()
    {
        return nativeReset(native_id);
    }
    @Override
    public void Release()
    {
        nativeRelease(native_id);
    }
    @Override
    public void setUVCConsumer(UVCConsumer callback)
    {
        // Takes effect from the next frame, because the forwarding consumer reads this field on
        // every call; null stops delivery.
        this.callback=callback;
    }
}
