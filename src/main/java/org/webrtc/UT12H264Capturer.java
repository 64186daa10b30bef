/*
 * Turns H.264 NAL units that a RawH264Provider pushes for one stream id into decoded VideoFrames,
 * which go to every registered CapturerObserver. startCapture subscribes to the provider and
 * starts a daemon Timer. OnH264Nal queues NALs from any thread. Each timer run of tick lazily
 * builds and initializes a decoder, either an AndroidVideoDecoder over a platform MediaCodec
 * decoder or an MT130NativeDecoder, and feeds it at most one NAL. Decoded frames come back through
 * onDecodedFrame. stopCapture and dispose both end in myrelease, which unsubscribes, drains the
 * queue, cancels the timer and releases the decoder.
 */
package org.webrtc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bridges raw H.264 NALs from a RawH264Provider stream into decoded VideoFrames for the capturer
 * observers. A daemon Timer calls tick(), which decodes at most one queued NAL per run. tick()
 * and myrelease() hold the capturer's lock, so a stop never releases the decoder mid-decode.
 */
public class UT12H264Capturer implements VideoCapturer, VideoDecoder.Callback, RawH264Consumer {
	private static final String TAG = "UT12H264Capturer";
	/**
	 * Plain ArrayList, so duplicates are kept: an observer added twice receives each frame twice,
	 * and deleteCaptureObserver removes only one occurrence.
	 */
	private List<CapturerObserver> capturerObservers = new ArrayList<CapturerObserver>();

    @Nullable private final EglBase.Context sharedContext;
	/**
	 * Starts true, so NALs are dropped and tick returns at once until startCapture schedules the
	 * timer.
	 */
	private boolean stopped;
	
    @Nullable private Timer timer;
	private boolean scheduled;
    @Nullable private TimerTask tickTask;
	/**
	 * Counts consecutive ERROR results. Only an OK result resets it, so ERROR, TIMEOUT, ERROR
	 * still reaches the reset limit of two.
	 */
	private int sum_errors;
	
	private int frame_decoded;
	private boolean decoding;
	
	/**
	 * One shared DecodeInfo object is passed to every decode call.
	 */
	private VideoDecoder.DecodeInfo decodeinfo;
	private boolean need_reinit;
	private int width;
	private int height;
	private int framerate;
	/**
	 * Timestamps of the last periodic log lines, used to print the interval between them.
	 */
	private long current_time, decoded_time;
	private boolean use_mt130_decoder;

    
	private boolean subscribed;
	private int ticked;
	private RawH264Provider provider;
	@Nullable private VideoDecoder decoder;
	private byte stream_id;
	/**
	 * ConcurrentLinkedQueue lets provider threads add NALs while the timer thread polls them
	 * without extra locking.
	 */
	private ConcurrentLinkedQueue<byte[]> nal_queue;
	private boolean decoder_initialized;
    @Nullable
    private TimerTask createTickTask() {
        // Cancels any previous task so a restarted schedule never runs two tick tasks at once.
        if(tickTask != null) 
            tickTask.cancel();
        tickTask = null;
        tickTask = new TimerTask() {
            public void run() {
                tick();
            }
        };
        return tickTask;
    }
	
	public UT12H264Capturer(@Nullable EglBase.Context sharedContext, RawH264Provider provider, byte streamid) throws Exception {
		this(sharedContext,provider,streamid,false);
	}
	
	public UT12H264Capturer(@Nullable EglBase.Context sharedContext, RawH264Provider provider, byte streamid, boolean useMt130Decoder) throws Exception {

		this.sharedContext = sharedContext;

		stopped = true;
		scheduled = false;
		tickTask = null;
		sum_errors = 0;
		frame_decoded = 0;
		
		decoding = false;
		subscribed = false;
		ticked = 0;
		nal_queue = new ConcurrentLinkedQueue<byte[]>();
		
		this.provider = provider;
		stream_id = streamid;
		// Daemon thread, so a forgotten capturer does not keep the JVM alive. startCapture
		// replaces this timer with a new one.
		timer = new Timer("ut12capture_"+streamid, true);
		
		decodeinfo = new VideoDecoder.DecodeInfo(false, 0);
		
		
		need_reinit = false;
		width = 0;
		height = 0;
		
		use_mt130_decoder =useMt130Decoder;
	}
	
	@Override 
	public void  OnH264Nal(byte[] nal){//may be called from different threads
		// Reads stopped without the lock, so a NAL racing with myrelease may still be queued. The
		// next startCapture polls it like any other NAL.
		if(nal_queue == null || stopped) {
			return;
		}
		nal_queue.add(nal);
		
	}
	
	
	
	private void reset_decoder(){
		// Clearing first means a failed codec lookup leaves decoder null. tick then logs and
		// retries on its next run.
		decoder = null;
		
		if(use_mt130_decoder == false) {
            VideoCodecMimeType type = VideoCodecMimeType.H264;
            MediaCodecInfo codecInfo = findCodecForType(type);
            if (codecInfo == null) {
                return;   
            }
            final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type.mimeType());
			
            final Integer surfaceColorFormat = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities);
			
 
			decoder = new AndroidVideoDecoder(new MediaCodecWrapperFactoryImpl(), codecInfo.getName() ,type, surfaceColorFormat, sharedContext, true);
		}else {
			decoder = new MT130NativeDecoder(true);
		}
		
		// Forces tick to call initDecode on the new instance before any decode.
		decoder_initialized = false;
	}
	//NOTE:below for decoder
    @Nullable
    private MediaCodecInfo findCodecForType(VideoCodecMimeType type) {
        // Returns the first decoder that passes isSupportedCodec, in MediaCodecList order. It
        // skips entries whose info cannot be read, all encoders, and names starting with
        // "OMX.google.".
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve decoder codec info", e);
            }

            if (info == null || info.isEncoder()) {
                continue;
            }

            String name = info.getName();

            if ( !(name.startsWith("OMX.google."))) {
                if(isSupportedCodec(info, type)) 
                    return info;
                else 
                    continue;
            }
        }
        return null; // No support for this type.
    }

    // Returns true if the given MediaCodecInfo indicates a supported decoder for the given type.
	private boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type) {
        // A codec qualifies only if it declares the MIME type and offers one of
        // DECODER_COLOR_FORMATS. Any exception while reading capabilities counts as unsupported.
        String name = info.getName();
        if(MediaCodecUtils.codecSupportsType(info, type) == false)
            return false;

        final Integer surfaceColorFormat;
        try {
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());
            surfaceColorFormat = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities);
        } catch (Exception e) {
            Logging.e(TAG, "Can not retrieve decoder capabilities", e);
            return false;
        }

        if (surfaceColorFormat == null) {
            return false;
        }
	

        Logging.d(TAG, "the decoder " + name +" will be used!");

        return true;
	}
	

	
	
	@Override
	public void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs,
			Integer qp) {
		
		if(frame==null){
			return;
		}
		// Postfix increment means the check sees the old count, so it logs on the 1st, 101st,
		// 201st… frame. It also re-reads the provider's size there, and the next initDecode uses
		// that size.
		if(frame_decoded++ %100 == 0){
			Logging.d(TAG, "Hardware decoder 100 video frames decoded="+frame_decoded+" diff="+(System.currentTimeMillis()-decoded_time));
			decoded_time = System.currentTimeMillis();
			
			if( provider.getWidth(stream_id) != width || provider.getHeight(stream_id) != height) {
				Logging.w(TAG,"something is wrong with width and height, re-configure it!");
				width = provider.getWidth(stream_id);
				height = provider.getHeight(stream_id);

			}
		}
		
		for(int k=0;k<capturerObservers.size();k++) {
			capturerObservers.get(k).onFrameCaptured(frame);
		}
	}
	
	private VideoCodecStatus decode(){
		// Takes one NAL per call. A missing NAL, or one shorter than five bytes, reports TIMEOUT
		// without touching the decoder.
		byte[] nal=nal_queue.poll();
		if(nal==null || nal.length<5)
			return VideoCodecStatus.TIMEOUT;
		
		// Reads the header at index 4, so each NAL must carry four bytes ahead of its header. In
		// H.264, types 5, 7 and 8 are an IDR slice, SPS and PPS, and all three are marked as key.
		int nal_type = (0x1F)&nal[4];
		
		boolean iskey = false;
		if (nal_type == 5 || nal_type == 7 || nal_type == 8)
			iskey = true;
		
		// Checked after the poll. If 16 or more NALs remain, the current NAL and the whole backlog
		// are dropped and a key frame is requested, because delta frames cannot be decoded after
		// the gap.
		if(nal_queue.size()>15){
			Logging.w(TAG,"too many nals queued stream="+stream_id+" size="+nal_queue.size() + " framerate="+framerate+" ask keyframe later!");
			while((nal = nal_queue.poll())!=null){
			}
			provider.requestKeyFrame(stream_id);
			return VideoCodecStatus.TIMEOUT;
		}
		
		// Capture time comes from the monotonic elapsedRealtime clock, converted from milliseconds
		// to nanoseconds.
		long cap_time =TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
		
		
		EncodedImage.Builder builder;
		
		EncodedImage.FrameType frame_type;
		if(iskey)
			frame_type = EncodedImage.FrameType.VideoFrameKey;
		else 
			frame_type = EncodedImage.FrameType.VideoFrameDelta;
		// Copies the NAL into a direct buffer, then rewinds it so the decoder reads from position
		// 0.
		ByteBuffer frame_data = ByteBuffer.allocateDirect(nal.length);
	    frame_data.put(nal);
	    ((Buffer) frame_data).rewind();
	    builder = EncodedImage.builder().setCompleteFrame(true).setEncodedWidth(provider.getWidth(stream_id)).setEncodedHeight(provider.getHeight(stream_id));

		if (frame_data != null)
			builder.setBuffer(frame_data, null);
		
		builder.setFrameType(frame_type);
		builder.setCaptureTimeNs(cap_time);
		
		EncodedImage unityImage = builder.createEncodedImage();
		
	    return  decoder.decode(unityImage, decodeinfo);
	}
	
	public synchronized void tick() {
		if(stopped) 
			return;
		// Decoder setup is lazy and repeats on later ticks after a failure or an error reset.
		// Width and height come from startCapture, change_resolution or onDecodedFrame.
		if( ! decoder_initialized) {
			if(decoder == null){
				reset_decoder();
			}
			if(decoder==null){
				Logging.e(TAG, "hardware decoder can not be initilized!");
				return;
			}
			VideoDecoder.Settings codec_settings = new VideoDecoder.Settings(4,width,height);
			if(decoder.initDecode(codec_settings, this) != VideoCodecStatus.OK){
				Logging.e(TAG, "RawH264 (capture) decoder can not be initilized !");
				return;
			}
			decoder_initialized = true;
		}
		
		if(decoder == null)
			return;
		decoding = true;
		VideoCodecStatus ret = decode();
		decoding = false;
		if(ret == VideoCodecStatus.OK){
			sum_errors = 0;
			if(ticked++ % 100==0) {
				Logging.d(TAG,"Hardware decode f frames ticked="+ticked + " diff time="+(System.currentTimeMillis()-current_time));
				current_time= System.currentTimeMillis();
			}
		}else if(ret == VideoCodecStatus.ERROR){
			sum_errors++;
			// Two consecutive errors release the decoder and clear it, so the next tick rebuilds
			// it through reset_decoder.
			if(sum_errors >=2){
				Logging.d(TAG,"Hardware decoder error reached limit,reset it! errors="+sum_errors);
				decoder_initialized = false;
				decoder.release();
				decoder = null;
				sum_errors = 0;	
			}
		}
	
		// On NO_OUTPUT it requests a key frame and discards queued NALs up to and including the
		// first SPS (type 7). A NAL under five bytes counts as type 0 and is discarded.
		if(ret==VideoCodecStatus.NO_OUTPUT){
			Logging.d(TAG,"Hardware decoder ask for keyframe!");
			provider.requestKeyFrame(stream_id);
			
			byte[] nal;
			while((nal = nal_queue.poll())!=null) {
				int nal_type = nal.length >= 5 ? (0x1F) & nal[4] : 0;
				if(nal_type != 7) //SPS
					continue;
				break;
			}
		}
		
		
	}
	
	
	
	@Override
	public void initialize( SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
			CapturerObserver capturerObserver) {
		// The helper and context are not used. Only a non-null observer is recorded.
		if(capturerObserver != null){
			capturerObservers.add(capturerObserver);
		}
	}

	@Override
	public void change_resolution(int w, int h){
		// Only stores the size for the next initDecode. A decoder that is already initialized
		// keeps running at its old size.
		if(width != w || height != h){
			width = w;
			height = h;
			need_reinit = false;
			Logging.d(TAG,"hardware decoder resolution changed to width="+width);
		}
	}
	@Override
	public void startCapture(int width, int height, int fps) {
		current_time = System.currentTimeMillis();
		decoded_time = System.currentTimeMillis();
		this.width = provider.getWidth(stream_id);//use the orig value, instead of the parameter that was provided;
		this.height = provider.getHeight(stream_id);
		this.framerate = fps;
		
		// Example: fps 30 gives framerate 31 and a period of 1000/35 = 28 ms. fps 0 becomes 5,
		// then 6, giving a period of 1000/10 = 100 ms.
		if(framerate <= 0)
			framerate = 5;
		framerate +=1;
		
		if(scheduled == false) {
			// A cancelled java.util.Timer cannot schedule again, so a restart after myrelease
			// needs a fresh Timer.
			timer = new Timer("ut12capture_"+stream_id, true);
			tickTask = createTickTask();
			timer.schedule(tickTask, 0, (1000/(framerate+4)));
			scheduled = true;
			stopped = false;
		}	

		if(subscribed == false) {
			subscribed = true;
			provider.Subscribe(this, stream_id);
			Logging.d(TAG, "begin to get data from camera stream="+stream_id +" width="+width + " orig_width="+this.width + " ask keyframe later!");
			
			// The decoder needs a key frame before it can output anything, so one is requested as
			// soon as data starts to flow.
			provider.requestKeyFrame(stream_id);
		}
		
		
	}
	@Override
	public void stopCapture() throws InterruptedException {
		myrelease();
	}
	
	@Override
	public void changeCaptureFormat(int width, int height, int framerate) {
		
	}

	@Override
	public void dispose() {
		myrelease();
	}

	
	public void addCaptureObserver(CapturerObserver e){
		if( e != null){
			capturerObservers.add(e);
		}
	}
	
    public void deleteCaptureObserver(CapturerObserver e){
		if( e != null) {
			capturerObservers.remove(e);
		}
	}
	
	private synchronized void myrelease(){
		// Set first so OnH264Nal stops queueing and any later tick returns. Unsubscribing before
		// draining keeps the provider from refilling the queue.
		stopped = true;
		if(subscribed) {
			provider.Unsubscribe(this, stream_id);
			subscribed = false;
			//drop all nals in the queue;
			while(nal_queue.poll() != null);
		}
		if(scheduled) {
			timer.cancel();
			if(tickTask!=null){
				tickTask.cancel();
	        	tickTask = null;
	        }
	        timer = null;
	        scheduled = false;
		}
        // The decoder is released only after initDecode succeeded. A built but uninitialized
        // decoder stays referenced, and a later startCapture reuses it.
        if(decoder_initialized){
	        decoder_initialized= false;
	        decoder.release();
	        decoder = null;
        }

        
	}
	@Override
	public boolean isScreencast() {
		return false;
	}
}
