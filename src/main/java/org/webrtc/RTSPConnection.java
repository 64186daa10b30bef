/*
 * Holds the id of a native RTSP session that reports media to an RTSPConsumer.
 */
package org.webrtc;

public class RTSPConnection {
	private String url;
	private RTSPConsumer callback;
	private long native_rtspid;
	private boolean connected;
	public RTSPConnection(final String url, RTSPConsumer callback) {
		this.url = url;
		this.callback = callback;
		// The native session is created here; if the id is 0, Start returns false without calling
		// native code.
		native_rtspid=nativeInitRTSP(this.url,this.callback);
		connected=false;
	}

	/**
	 * Starts the native connection; returns true on success.
	 */
	public boolean Start() {
		if(native_rtspid==0){
			return false;
		}
		// connected is set only when the native connection succeeds.
		boolean status=nativeCreateRTSPConnection(native_rtspid);
		if(status){
			connected=true;
		}
		return status;
	}
	public void Stop(){
		nativeStop(native_rtspid);
	}
	public void Release(){
		nativeRelease(native_rtspid);
	}
	// jni routines
	static native long nativeInitRTSP(String url, RTSPConsumer callback);
	static native boolean nativeCreateRTSPConnection(long rtspid);
	static native void nativeRelease(long rtspid);
	static native void nativeStop(long rtspid);
}
