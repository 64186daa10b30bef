/*
 * Acts as the callback of an inner MT130NativeDecoder and buffers its decoded frames in a deque,
 * which a caller drains one frame at a time through deliverDecodedImage. getInstance keeps at most
 * two shared instances, one per is_conference value. shared_flag tags the current session: decode
 * ignores images carrying another flag, and deliverDecodedImage forwards only frames tagged with
 * the current flag, releasing each one it forwards.
 */
package org.webrtc;

import android.support.annotation.Nullable;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

class MT130VideoDecoder implements VideoDecoder.Callback {
	private static final String TAG = "MT130VideoDecoder";
	private final BlockingDeque<MyFrameInfo> frameinfos;
	@Nullable
	private VideoDecoder.Callback callback;
	@Nullable
	private static MT130VideoDecoder instance1080;
	@Nullable
	private static MT130VideoDecoder instancePresentation;
	private Integer current_decodeTimeMs;
	private boolean initialized;
	private int width;
	private int height;
	private long shared_flag;
	private int frame_received;
	private int frame_decoded;
	private final MT130NativeDecoder real_decoder;
	/**
	 * Lazily creates one instance per flag value; synchronization makes concurrent first calls
	 * share one.
	 */
	@Nullable
	public static synchronized MT130VideoDecoder getInstance(boolean is_conference)
	{
		if(is_conference)
		{
			if(instancePresentation==null)
			{
				instancePresentation=new MT130VideoDecoder();
			}
			return instancePresentation;
		}else{
			if(instance1080==null)
			{
				instance1080=new MT130VideoDecoder();
			}
			return instance1080;
		}
	}
	private MT130VideoDecoder() {
		this.real_decoder=new MT130NativeDecoder(false);
		this.frameinfos=new LinkedBlockingDeque<MyFrameInfo>();
	}
	public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback,long flag,int remote_ssrc) {
		VideoCodecStatus status=VideoCodecStatus.OK;
		// While the inner decoder initializes, onDecodedFrame drops frames. If that init fails,
		// initialized stays false and the previous flag and callback remain.
		initialized=false;
		Logging.d(TAG,"initDecode new width:"+settings.width+" origin width:"+width+" frame buffered="+frameinfos.size());
		if((status=real_decoder.initDecode(settings, this))!=VideoCodecStatus.OK)
			return status;
		
		shared_flag=flag;
		real_decoder.set_ssrc(remote_ssrc);
		width=settings.width;
		height=settings.height;
		// Frames buffered before re-init are removed from the queue.
		frameinfos.clear();
		initialized=true;
		callback=decodeCallback;
		frame_decoded=0;
		frame_received=0;
		return status;
	}
	@Override
	public void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp)
	{
		if(frame==null)
			return;
		if(!initialized||callback==null)
		{
			return;
		}
		// Each frame is tagged with the flag current when the inner decoder outputs it.
		frameinfos.offer(new MyFrameInfo(frame,shared_flag,decodeTimeMs));
	}
	public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info,final long sharedFlag) {
		// An image for a different session is reported as OK without being decoded.
		if(sharedFlag!=shared_flag)
		{
			Logging.w(TAG,"decoder not matched!");
			return VideoCodecStatus.OK;
		}
		if(!initialized)
		{
			Logging.w(TAG,"decoder not initialized!");
			return VideoCodecStatus.ERROR;
		}
		frame_received++;
		return real_decoder.decode(frame, info);
	}

	public VideoCodecStatus release() {
		return VideoCodecStatus.OK;
	}
	private VideoCodecStatus releaseInternal()
	{
		initialized=false;
		real_decoder.release();
		callback = null;
		return VideoCodecStatus.OK;
	}
	@Override
	protected void finalize() {
		this.releaseInternal();
	}

	public void deliverDecodedImage(final long flag)
	{
		MyFrameInfo frameinfo=frameinfos.poll();
		if(!initialized||frameinfo==null||callback==null)
		{
			// nothing to deliver, back off briefly
			try {
				TimeUnit.MILLISECONDS.sleep(2);
			} catch ( InterruptedException e ) {
			}
			
			return;
		}

	        // A frame tagged by an earlier session is released without being delivered.
	        if(frameinfo!=null&&callback!=null&&frameinfo.shared_flag==this.shared_flag)
	        	callback.onDecodedFrame(frameinfo.vframe, frameinfo.decodeTimeMs, null);
	        if(frameinfo!=null&&frameinfo.vframe!=null)
	        	frameinfo.vframe.release();
	}

	private static class MyFrameInfo
	{
		public VideoFrame vframe;
		public long shared_flag;
		Integer decodeTimeMs;
		MyFrameInfo(VideoFrame vframe,long shared_flag,Integer decodeTimeMs)
		{
			this.vframe=vframe;
			this.shared_flag=shared_flag;
			this.decodeTimeMs=decodeTimeMs;
		}
	}
}
