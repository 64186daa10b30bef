/*
 * Wraps a native hardware decoder as a WebRTC VideoDecoder that also receives its own output
 * frames back through OnCameraCapturedData. initDecode creates the native instance once, may send
 * small resolutions to software fallback, and then arms the decoder. decode queues per-image
 * metadata in frameInfos before each nativeDecode call. The callback drains that queue to pair
 * each returned frame with its rotation, capture time and decode duration. A size change in the
 * encoded stream triggers release followed by initDecode, and the running flag gates delivery.
 */
package org.webrtc;

import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MT130NativeDecoder implements VideoDecoder,MTDecoderConsumer {
	private static final String TAG = "MT130NativeDecoder";
	private final Object renderedTextureMetadataLock = new Object();
	@Nullable
	private VideoDecoder.Callback _callback;

	private boolean keyFrameRequired;
	private int width;
	private int height;
	private int rotation;
	private long captureTimeNs;
	private long start_time;
	private long frame_rendered;
	private long native_ins;
	private boolean force_hard;
	private boolean running;
	// {pts in us, start_time, rotation, captureTimeNs} of each image given to nativeDecode, in order.
	private final ConcurrentLinkedQueue<long[]> frameInfos = new ConcurrentLinkedQueue<>();
	/**
	 * remote_ssrc is only read by log messages in this class.
	 */
	public MT130NativeDecoder(boolean force_hard,int remote_ssrc) {
		this.force_hard=force_hard;
		running=false;
		this.remote_ssrc=remote_ssrc;
	}
	public MT130NativeDecoder(boolean force_hard) {
		this(force_hard,0);
	}
	@Override
	public void OnCameraCapturedData(VideoFrame frame) {
		// Frames that arrive before a callback is stored, or after release has zeroed native_ins,
		// are not delivered but are still released below.
		if (_callback != null&&native_ins!=0) {
			Integer DecodeTimeMs;
			// The decoder hands frames back later than their decode call, stamped with its pts:
			// the frame's own image is found by it, skipping images that gave no frame (the latest
			// image when none matches).
			long[] in;
			while ((in = frameInfos.poll()) != null && in[0] != frame.getTimestampNs() / 1000) {
			}
			if (in == null)
				in = new long[]{0, start_time, rotation, captureTimeNs};
			// The time is measured from that image's start_time, set just before nativeDecode. A
			// negative gap is clamped to 0, and anything over 25 ms is logged but still delivered.
			DecodeTimeMs = (int) (SystemClock.elapsedRealtime() - in[1]);
			if (DecodeTimeMs < 0)
				DecodeTimeMs = 0;
			else if (DecodeTimeMs > 25)
				Logging.e(TAG, "decode() - take too long time to decode:" + DecodeTimeMs+" width="+width+" remote_ssrc="+remote_ssrc);
			// The post-increment makes the first frame (count 0) log, then every hundredth; every
			// frame logs while not running.
			if ((frame_rendered++ % 100 == 0)||!running) {
				Logging.d(TAG, "frame in rendering:" + frame_rendered+" running="+running+" remote_ssrc="+remote_ssrc);
			}
			if (native_ins != 0&&running) {
		          // Rotation and capture time come from the decode call of the frame being delivered.
		          VideoFrame mframe = new VideoFrame(frame.getBuffer(), (int) in[2], in[3]); 
		          if(running)
		         _callback.onDecodedFrame(mframe, DecodeTimeMs, null); 
			}
		}
		// The incoming frame is released on every path, including when nothing was delivered.
		frame.release();
	}

	static native long nativeCreateDecoder(MTDecoderConsumer consumer);

	static native int nativeInitDecode(long inst, int width, int height);

	static native int nativeDecode(long inst, long pts, ByteBuffer buf);

	static native void nativeRelease(long inst);
	private int remote_ssrc;
	public void set_ssrc(int ssrc)
	{
		this.remote_ssrc=ssrc;
	}
	@Override
	public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
		// The native instance is created once and reused across re-inits; release zeroes it, so
		// the next initDecode creates a new one.
		if(native_ins==0)
		native_ins = nativeCreateDecoder(this);
		running=false;
		frame_rendered = 0;
		width = settings.width;
		height = settings.height;
		// Unless force_hard is set, streams of at most 57,600 pixels (240x240, or 320x180) fall
		// back to software before the callback is stored or running is set.
		if(!force_hard)
		{
			if(width*height<=240*240)
			{
				Logging.w(TAG, " Low resolution,will fallback to soft decoder :  width="+width+" height="+height);
				return VideoCodecStatus.FALLBACK_SOFTWARE;
			}
		}
		// On a negative native result, _callback keeps whatever value it had before.
		if (nativeInitDecode(native_ins, width, height) < 0) {
			Logging.w(TAG, "initDecode native error, will fallback to soft decoder :  width="+width + " callback="+(_callback!=null));
			return VideoCodecStatus.FALLBACK_SOFTWARE;
		}else{
			Logging.w(TAG,"initDecode success width="+width+" remote_ssrc="+remote_ssrc);
		}
		this._callback = decodeCallback;
		// After each successful init, decode passes nothing to the native decoder until a key
		// frame arrives.
		keyFrameRequired = true;
		running=true;
		return VideoCodecStatus.OK;
	}
	/**
	 * The new size is paired with the existing callback; a fallback result from initDecode is
	 * returned by decode to its caller.
	 */
	private VideoCodecStatus reInitDecode(int newWidth,int newHeight)
	{
		Logging.w(TAG,"reinitDecode:  newWidth="+newWidth);
		release();
		return initDecode(new Settings(4, newWidth, newHeight), _callback);
	}
	@Override
	public VideoCodecStatus decode(EncodedImage image, DecodeInfo info) {
		if(!running)
		{
			Logging.w(TAG, "illegal state, decoder is not running? Width="+width);
			return VideoCodecStatus.NO_OUTPUT;
		}
		// A 0 in either reported dimension skips this check. For example, a 1280x720 image
		// reaching a decoder set up for 1920x1080 re-initializes it at 1280x720.
		if(image.encodedWidth*image.encodedHeight>0&&(image.encodedWidth!=width||image.encodedHeight!=height))
		{
			VideoCodecStatus status=this.reInitDecode(image.encodedWidth,image.encodedHeight);
			if(status!=VideoCodecStatus.OK)
				return status;
		}
		if (native_ins == 0 || _callback == null) {
			Logging.d(TAG, "decode uninitalized, codec: " + (native_ins != 0) + ", callback: " + _callback);
			return VideoCodecStatus.NO_OUTPUT; 
		}else if(keyFrameRequired&&image.frameType != EncodedImage.FrameType.VideoFrameKey){
			Logging.e(TAG, "decode() - key frame required first");
			return VideoCodecStatus.NO_OUTPUT;
		}
		rotation = image.rotation;
		captureTimeNs = image.captureTimeNs;
		start_time=SystemClock.elapsedRealtime();
		// The same microsecond pts keys the queue entry and goes to nativeDecode, so
		// OnCameraCapturedData can match it against frame.getTimestampNs() / 1000.
		frameInfos.offer(new long[]{captureTimeNs / 1000, start_time, rotation, captureTimeNs});
		int result = nativeDecode(native_ins, captureTimeNs / 1000, image.buffer);
		// Only a 0 result clears keyFrameRequired; -10 maps to ERROR and any other value to
		// NO_OUTPUT.
		if(result == 0){
			if(keyFrameRequired){
				keyFrameRequired = false;
			}
			return VideoCodecStatus.OK;
		}else if(result == -10){
			return VideoCodecStatus.ERROR;
		}
		else{
			return VideoCodecStatus.NO_OUTPUT;
		}
	}

	@Override
	public VideoCodecStatus release() {
		running=false;
		// Pending metadata is dropped so a later session cannot match stale pts values.
		frameInfos.clear();
		Logging.d(TAG,"native decoder is releasing, remote_ssrc="+remote_ssrc+" native id="+native_ins);
		if (native_ins != 0) {
			nativeRelease(native_ins);
			native_ins = 0;
		}
		Logging.d(TAG,"native decoder is released,remote_ssrc="+remote_ssrc);
		return VideoCodecStatus.OK;
	}

	@Override
	public String getImplementationName() {
		return "MT130-nativedecoder";
	}
	@Override
	public boolean getPrefersLateDecoding() {
		return true;
	}
}
