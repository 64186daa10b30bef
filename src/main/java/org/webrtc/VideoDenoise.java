/*
 * Drives a native frame processor through a handle that Denoise creates lazily from the stored
 * background and model paths. A new native instance replaces the old one whenever the rotated
 * frame size changes. Frames go back null when native creation returned 0. Release frees the
 * handle, and changeBackGround reloads the background only while an instance exists.
 */
package org.webrtc;

public class VideoDenoise {
	private String backGroundFile;
	private String TFModelFile;
	private long denoise_id = 0;
	private int height;
	private int width;
	public void Init(String bgFile,String modelFile){
		backGroundFile = bgFile;
		TFModelFile    = modelFile;
	}
	
	public void changeBackGround()
	{
		if(denoise_id != 0)
			nativereloadBackGround(denoise_id);
	}
	
	public void Release(){
		if(denoise_id != 0){
			nativeRelease(denoise_id);
			denoise_id = 0;
		}
	}
	
	/**
	 * Releases the old handle before creating the new one, so a size change never leaks a native
	 * instance.
	 */
	public VideoFrame Denoise(VideoFrame frame) {
		if(denoise_id==0 
	       || width!=frame.getRotatedWidth() 
	       || height!=frame.getRotatedHeight()){
			Release();
			width           = frame.getRotatedWidth();
			height          = frame.getRotatedHeight();
			denoise_id      = nativeInit(width,height,backGroundFile,TFModelFile,frame.getRotation());
		}
		if(denoise_id!=0){
		    return nativeDenoise(denoise_id,frame);
		}
		
		return null;
	}

    static native long nativeInit(int width,int height,String backGroundFile,String modelFile,int orientation);

    static native void nativereloadBackGround(long denoise_id);
    static native VideoFrame nativeDenoise(long denoise_id,VideoFrame frame);

    static native void nativeRelease(long denoise_id);	
}
