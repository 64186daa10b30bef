/*
 * Receives H.264 NAL units and AAC audio data from native code.
 */
package org.webrtc;

public interface RTSPConsumer {
	@CalledByNative
	public void OnH264Nal(byte[] sps_pps);
	@CalledByNative
	public void OnAudioData(byte[] aac);
}
