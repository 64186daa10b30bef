/*
 * Turns H.264 NAL units taken from a shared queue into WebRTC video frames for the registered
 * capturer observers. startCapture or changeCaptureFormat starts one thread that calls tick while
 * scheduled is true. tick creates and initializes the native decoder on first use, and decode
 * polls one NAL per pass and feeds it in. Decoded frames return through onDecodedFrame, which
 * restamps them, drops some and keeps a copy for replay when the queue runs dry. myrelease stops
 * and joins the thread before freeing the decoder, then empties the queue and releases the kept
 * frame.
 */
package org.webrtc;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes raw H264 NAL units from a queue with a native decoder.
 */
public class RawH264Capturer implements VideoCapturer,MyDecoderCallback {
	
    private static final String TAG = "RawH264Capturer";
    
	/**
	 * Filled outside this class; the decode thread takes one NAL per tick, and myrelease empties
	 * it.
	 */
	private ConcurrentLinkedQueue<byte[]> nal_queue;
    private List<CapturerObserver> capturerObservers=new ArrayList<CapturerObserver>();
    
    @Nullable private Thread outputThread;
    
    private volatile boolean stopped;
    private volatile boolean scheduled;
    /**
     * True only from just before decoder.Decode until decode returns to tick, so only frames
     * reported during a decode call are backed up.
     */
    private boolean need_backup;
    
    private int ticked;
    private int sum_errors;
    private int frame_decoded;
    
    private long last_frame_time;
    
    private boolean decoder_initialized;
    private boolean decoding;
    
    private long nativedecoder;
    private long decodercallback;
    
    private int width;
    private int height;
    private int framerate;    
    

    @Nullable private final EglBase.Context sharedContext;
    
	@Nullable private H264Decoder decoder;
    
	@Nullable private VideoFrame last_frame;
    
    public RawH264Capturer(@Nullable EglBase.Context eglContext,
    		ConcurrentLinkedQueue<byte[]> cache) throws Exception{        
        sharedContext = eglContext;
        nal_queue=cache;
        stopped=false;
        scheduled=false;
        ticked=0;
        sum_errors=0;
        frame_decoded=0;
        nativedecoder=0;
        decodercallback=0;
        decoding = false;
        need_backup = false;
        last_frame_time=System.currentTimeMillis();
        last_frame=null;

    }
    
    /**
     * Each loop pass decodes at most one queued NAL; with an empty queue, the only pause per pass
     * is the 50 ns sleep in decode.
     */
    private Thread createOutputThread() {
    	return new Thread("RawH264Capture.decodeThread") {
            @Override
            public void run() {
                while (scheduled) {
                    tick();
                }
            }
        };
    }
    
    /**
     * Waits for the thread to finish its current tick(), so no decode outlives this call.
     */
    private void stopOnOutputThread() {
        scheduled = false;
        if (outputThread != null) {
            try {
                outputThread.join();
            } catch (InterruptedException e) {
            }
        }
        outputThread = null;
    }
    
    /**
     * Releases any existing native decoder first; the new one stays uninitialized until the next
     * tick calls initDecode with the current width and height.
     */
    private void reset_decoder() {    		
    	if(nativedecoder!=0) {
    		decoder.Release(nativedecoder, decodercallback);
    		decoder=null;
    		nativedecoder=0;
    		decodercallback=0;
    	}    		
    	decoder = new H264Decoder();
    	nativedecoder = decoder.createNativeVideoDecoder();
    	Logging.d(TAG, "create Raw FFmpeg decoder ="+nativedecoder);
    	decoder_initialized=false;    	    	
    }
    
    @Override @CalledByNative public void onDecodedFrame(VideoFrame frame) {
    	VideoFrame videoframe;
    	if(frame==null) {
    		if(sum_errors%10==0)
    			Logging.e(TAG, "Raw FFmpeg (capture) got null video frames. errors="+sum_errors);
    		sum_errors++;
    		return;
    	}        	
    	long timestamp = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
    	videoframe = new VideoFrame(
    			frame.getBuffer(),
                frame.getRotation(),
                timestamp);
    	if(frame_decoded++%100==0)
    		Logging.d(TAG, "Raw FFmpeg 100 video frames decoded="+frame_decoded+" ts="+videoframe.getTimestampNs());
    	// frame_decoded is already incremented, so frames 6, 12, 18 and so on are dropped when the
    	// previous delivery was within 200 ms. At 30 frames per second, about one frame in six is
    	// skipped, giving roughly 25.
    	if((frame_decoded%6)==0 
    			&& System.currentTimeMillis()-last_frame_time<=200) {
    		//skip every 6th frame unless more than 200ms have passed
    	}
    	else {
    		last_frame_time=System.currentTimeMillis();
	    	for(int i=0;i<capturerObservers.size();i++)
	    		capturerObservers.get(i).onFrameCaptured(videoframe);    		
    	}
    	if(need_backup) {
    		//reset last frame from current video frame
    		if(last_frame!=null) {
    			last_frame.release();
    			last_frame=null;
    		}
    		last_frame=new VideoFrame(
        			videoframe.getBuffer(),
                    videoframe.getRotation(),
                    videoframe.getTimestampNs());
    	}
    }
    
    
    /**
     * Returns the decoder's result for a usable NAL, 0 after replaying last_frame, or -8 when the
     * queue gave nothing usable and no replay was due.
     */
    private  int decode() {
    	boolean resolution_changed=false;
    	byte[] nal=nal_queue.poll();
    	if(nal!=null && nal.length>=5) {
    		// Byte 4 is read as the NAL header, assuming a four-byte start code; type 5 is an IDR
    		// slice, 7 an SPS and 8 a PPS.
    		int type = (nal[4] & 0x1f);
    		boolean key_frame = (type==5||type==7||type==8);
    		if(key_frame)
    			Logging.d(TAG, "Raw FFmpeg got the new keyframe:"+type);
    		if(type==7) {
    			//SPS data
    			try {
    				ByteBuffer bb=ByteBuffer.allocateDirect(nal.length);
    				bb.put(nal,5,nal.length-5);
    				bb.rewind();
    				SeqParameterSet sps=SeqParameterSet.read(bb);
    				int[] pic=sps.getPicSize();
    				if(pic!=null) {
	    				// The new size only matters when initDecode runs again, since this decoder
	    				// was initialized before decode was called.
	    				if(pic[0]!=this.width) {
	    					resolution_changed=true;
	    					this.width=pic[0];
	    				}
	    				if(pic[1]!=this.height) {
	    					resolution_changed=true;
	    					this.height=pic[1];
	    				}
    				}
    				if(resolution_changed) {
    					Logging.d(TAG, "Raw FFmpeg got the new width/height:"+this.width+"*"+this.height);
    				}
    			}catch(Exception e) {
    				Logging.e(TAG, "Raw FFmpeg failed to get sps",e);
    			}
    		}
    		need_backup=true;
    		return decoder.Decode(nativedecoder, key_frame, SystemClock.elapsedRealtime(), nal);
    	}
    	else {
    		try {
    			TimeUnit.NANOSECONDS.sleep(50);
    		} catch (InterruptedException e) {
    		}
    		//no data avaiable,check if it's await for timeout ,if so
    		//:deliver the last frame from the camera again!
    		if(last_frame!=null && 
    				System.currentTimeMillis()-last_frame_time>=300) {    			
    			// Cleared so the replay is not copied back into last_frame, which would release
    			// the frame being passed.
    			need_backup=false;
    			Logging.d(TAG,"Raw FFmpeg no data avaiable\u001a deliver last frame:ts="+(last_frame.getTimestampNs()/(1000*1000)));    			
    			onDecodedFrame(last_frame);
    			return 0;
    		}    			
    		return -8;
    	}    	
    }
    
    
    
    /**
     * Called by the output thread's loop and not synchronized; myrelease joins that thread before
     * freeing the decoder.
     */
    public  void  tick() {
        if (stopped) {
            return;
        }
        if(!decoder_initialized) {
            if(nativedecoder==0)
            	reset_decoder();
        	if(nativedecoder==0) {
        		Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
        		return;
        	}        	
    		// A zero callback leaves the decoder uninitialized, so the next pass retries
    		// initDecode on the same native decoder.
    		long callback=decoder.initDecode(nativedecoder,width,height,this);
    		if(callback==0) {
    			Logging.e(TAG, "Raw FFmpeg decoder can not be initilized!");
        		return;
    		}        		
    		decodercallback=callback;
    		Logging.e(TAG, "Raw FFmpeg decoder initilaized with callback="+callback);
    		decoder_initialized=true;        		
        }
    	// myrelease() ends this thread before it frees the native decoder, so no decode is in
    	// progress then.
    	decoding= true;
    	int ret=decode();
    	decoding = false;
    	need_backup=false; 
    	if(ret==0) {
    		ticked++;
    		if(ticked%100==0)
    			Logging.d(TAG, "Raw FFmpeg 100 frame ticked="+ticked);
    	}
    	else if(ret==-8) {
    		//no data available
    	}
    	else {
    		Logging.e(TAG, "Raw FFmpeg decode error! ret="+ret);
    		sum_errors++;    		
    		if(sum_errors%10==0) {
    			Logging.d(TAG, "Raw FFmpeg decoder error reached limit,errors="+sum_errors);
    		}
    	}    	
    }    
    
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                           Context applicationContext, CapturerObserver capturerObserver) {
    	if(capturerObserver!=null) {
    		capturerObservers.add(capturerObserver);
    	}        
    }

    /**
     * A new thread starts only when none is scheduled; stopped is cleared last so the thread's
     * ticks begin decoding.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
    	this.width=width;
    	this.height=height;
    	this.framerate=framerate<=0?5:framerate;
    	if(!scheduled) {
    		scheduled=true;
            outputThread = createOutputThread();
    		outputThread.start();
    	}           	
        stopped = false;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        myrelease();
    }
    
    public void addCaptureObserver(CapturerObserver capturerObserver) {
    	if(capturerObserver!=null) {
    		capturerObservers.add(capturerObserver);
    	}
    }
    
    public void deleteCaptureObserver(CapturerObserver capturerObserver) {
    	if(capturerObserver!=null) {
    		capturerObservers.remove(capturerObserver);
    	}
    }    

    /**
     * Width and height are ignored. After non-positive values are mapped to 5, a changed rate
     * triggers a full myrelease (thread joined, decoder freed, queue emptied) before the thread
     * restarts. For example, going from 15 to 0 gives 5, which differs, so everything restarts; an
     * equal rate only makes sure the thread runs.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        if (framerate <= 0) {
            framerate = 5;
        }
        if (this.framerate != framerate) {
            myrelease();            		
            this.framerate = framerate;
        }
        if (!scheduled) {
    		scheduled=true;
            outputThread = createOutputThread();
    		outputThread.start();
    	}           	
        stopped = false;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
    
    /**
     * Because the thread is joined first, the wait on decoding normally ends at once, and it gives
     * up after 100 one-millisecond sleeps. Leaving nativedecoder at zero makes the next tick build
     * a new decoder.
     */
    private void myrelease() {
    	 // stopped is set first so that tick() returns at once. Then the output thread is ended
    	 // (joined) before the native decoder is freed.
    	 stopped = true;                
         stopOnOutputThread();
         if(decoder_initialized) {
 			int c=0;
         	while(decoding && c++<100) {
         		try {
         			TimeUnit.NANOSECONDS.sleep(1000000);
         		} catch (InterruptedException e) {
         		}
         	}
         	decoder_initialized = false;
         	decoder.Release(nativedecoder, decodercallback);
         	nativedecoder=0;
         	decodercallback=0;
         }        
         // Queued NALs are discarded so a restart does not decode stale data.
         while(nal_queue.poll()!=null) {} 
         if(last_frame!=null) {
 			last_frame.release();
 			last_frame = null;
 		}
    }

    @Override
    public void dispose() {
        myrelease();
    }
}
