/*
 * Passes on H.264 NAL units that a RawH264Provider pushes in through OnH264Nal, sending them to
 * WebRTC as encoded frames instead of encoding the VideoFrames it is given. Data moves in three
 * stages. The provider fills nal_queue, each encode() call takes at most one NAL unit from it and
 * queues an EncodedImage builder in outputBuilders, and a daemon Timer started by the first
 * encode() after initEncode hands one builder per tick to the callback. The first encode() also
 * subscribes to the provider, and the first timer tick after that sets running, which is what lets
 * OnH264Nal start queueing. initEncode resets the queue and timer state, and release()
 * unsubscribes, stops the timer and detaches the thread checker so the encoder can be initialized
 * again.
 */
package org.webrtc;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Encoder that forwards raw H.264 NAL units delivered by a RawH264Provider.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class UT12CameraVideoEncoder implements VideoEncoder, RawH264Consumer{
  private static final String TAG = "UT12CameraVideoEncoder";

  // Timeout for codec releasing.
  private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;
  
  private static final int MAX_VIDEO_FRAMERATE = 32;

  // --- Initialized on construction.
  private final BitrateAdjuster bitrateAdjuster;
  private final int keyFrameIntervalSec;
  // Interval for forced key frames; 0 disables forcing.
  private final long forcedKeyFrameNs;

  /**
   * Time of the last delivered frame or backlog flush; OnH264Nal flushes the NAL backlog only when
   * more than 3000 ms have passed since it.
   */
  private long current_time;
  // NAL units received from the provider, waiting to be encoded.
  private ConcurrentLinkedQueue<byte[]> nal_queue;

  // Whether collection of output frames is running.
  private volatile boolean running ;
  // Any exception thrown during shutdown.
  @Nullable
  private volatile Exception shutdownException;

  @Nullable
  private ByteBuffer configBuffer;
  // Max number of output buffers queued before starting to drop.
  private static final int MAX_ENCODER_Q_SIZE = 6;

  /**
   * Bits per second the adjuster reports after initEncode sets its start targets.
   */
  private int adjustedBitrate;

  // Whether automatic scaling is enabled.
  private boolean automaticResizeOn;
  /**
   * While true, change_resolution keeps the current size, and change_encoder_settings may send
   * init_bitrate to the provider and clear the flag.
   */
  private boolean need_change_resolution;

  // Presentation timestamp of the last requested (or forced) key frame.
  private long lastKeyFrameNs;
  /**
   * Set by GetDataFromQueue when the NAL unit it returns is an SPS, PPS or IDR slice; encode()
   * then tags that frame as a key frame.
   */
  private boolean must_keyframe;

  /**
   * Detached in the constructor and in release(), so whichever thread next calls initEncode or
   * encode becomes the only valid one.
   */
  private final ThreadUtils.ThreadChecker encodeThreadChecker = new ThreadUtils.ThreadChecker();

  private  RawH264Provider provider;
  private byte stream_id ; // 0-main  1-presentation
  private boolean scheduled;
  private boolean stopped;
  private boolean starting;
  private int encode_count;
  private int capture_frames;
  /**
   * Taken from the has_ssrc codec parameter, "0" when absent; initEncode compares it with "1000"
   * and the timer thread name includes it.
   */
  private String ssrc ;
  /**
   * Set by the first encode() that subscribes; until then OnH264Nal queues nothing and timer ticks
   * deliver nothing.
   */
  private boolean subscribed;
  /**
   * False until GetDataFromQueue first finds an SPS; while false, each encode() scans the queue
   * for an SPS instead of taking the head.
   */
  private boolean start_encoding;
  private int width,height;
  private int init_bitrate;
  private int init_framerate;
  /**
   * Sets the timer period in encode() and the frame rate that initEncode gives the bitrate
   * adjuster.
   */
  private int  framerate;
  private long start_time;
  @Nullable
  private Timer timer;
  @Nullable
  private TimerTask tickTask;
  private final Map<String, String> params;
  private VideoEncoder.Callback callback;
  
  // Queue of encoded frames waiting to be delivered.
  private final BlockingDeque<EncodedImage.Builder> outputBuilders = new LinkedBlockingDeque<>();
  public UT12CameraVideoEncoder(Map<String, String> params,RawH264Provider prov, byte stream_id,
		  int width,int height,int fr){
	  this.params = params;
	  this.provider = prov;
	  this.stream_id  = stream_id;
	  this.keyFrameIntervalSec = 20;
      this.forcedKeyFrameNs = 0;
      this.bitrateAdjuster = new BaseBitrateAdjuster();
	  encodeThreadChecker.detachThread();
	  this.width = width;
	  this.height = height;
	  this.starting =false;
	  this.stopped =false;
	  this.scheduled = false;
	  this.encode_count = 0;
	  this.ssrc = "0"; // 0 means not sip
	  this.subscribed = false;
	  this.timer = null;
	  this.capture_frames = 0;
	  this.must_keyframe = false;
	  this.tickTask = null;
	  this.framerate =  fr;
	  // A floor of 5 keeps the timer period 1000 / framerate at 200 ms or less and rules out
	  // division by zero.
	  if(this.framerate<5) this.framerate = 5;
      if(this.params.get("has_ssrc")!=null){
    	 	ssrc = this.params.get("has_ssrc");
      }
      this.need_change_resolution = false;
  }
  // creates a new task that calls tick()
  @Nullable
  private TimerTask createTickTask() {
      // Cancelling an earlier task keeps one tick task per encoder; the new one stays in tickTask
      // so release() and initEncode can cancel it.
      if (null != tickTask) {
          tickTask.cancel();
      }
      tickTask = null;
      tickTask = new TimerTask() {
          @Override
          public void run() {
              tick();
          }
      };
      return tickTask;
  }

  // timer tick: deliver pending encoded frames
  public void tick() {
  	// After release() or initEncode set stopped, ticks still pending deliver nothing.
  	if(stopped) return ;
  	this.deliverEncodedImage();
  }
  @Override
  public VideoCodecStatus initEncode(VideoEncoder.Settings settings, VideoEncoder.Callback callback) {
    encodeThreadChecker.checkIsOnValidThread();

    this.callback = callback;
    this.automaticResizeOn = false;

    

    // startBitrate is in kbps, so 1000 becomes 1,024,000 bps; the provider frame rate, not
    // settings.maxFramerate, goes to the adjuster.
    if (settings.startBitrate != 0 && settings.maxFramerate != 0) {
    	this.bitrateAdjuster.setTargets(settings.startBitrate * 1024, framerate); // in bps
    }
    this.adjustedBitrate = this.bitrateAdjuster.getAdjustedBitrateBps();
    // For the main SIP stream (id 0, ssrc "1000") at any rate but 60 fps, a width is picked from
    // the start bitrate and logged if it differs: 2500 kbps gives 1920, 1500 keeps 1280, 600 gives
    // 960 with the bitrate raised to 768, and 400 gives 640 with it set to 512.
    if(settings.maxFramerate!=60){
	    if(stream_id ==0 && ssrc.equals("1000")){
		    int temp_width = 1280;
		    int startBitrate = settings.startBitrate;
		    if(startBitrate>=2000) temp_width = 1920;
		    else if(startBitrate<1024) {
		    	if(startBitrate>512) {
		    		temp_width = 960;
		    		if(startBitrate<768) startBitrate = 768;
		    	}else{
		    		temp_width = 640;		    		
		    		startBitrate = 512;
		    	}
		    }
		    
		    if(temp_width!= width)  Logging.d(TAG, "initEncode may try to  change bitrate=" + startBitrate);
	    }
    }
    Logging.d(TAG, "initEncode: " + width + " x " + height +". @ "
            + settings.startBitrate + "kbps. Fps: " + settings.maxFramerate + " ssrc=" + ssrc);

    // Resets the SPS search, so the first NAL unit sent after re-initialization is an SPS.
    this.start_encoding = false;
    return initEncodeInternal(settings);
  }

  private VideoCodecStatus initEncodeInternal(VideoEncoder.Settings settings) {
	// Only the thread check can fail here; calling from the wrong thread returns
	// FALLBACK_SOFTWARE.
	try{
		encodeThreadChecker.checkIsOnValidThread();
		lastKeyFrameNs = -1;
		
	}catch(IllegalStateException  e){
		Logging.e(TAG, "initEncodeInternal failed", e);
		return VideoCodecStatus.FALLBACK_SOFTWARE;
	}
	// The old timer is cancelled and stopped and scheduled are reset so the next encode() starts a
	// fresh one; clearing running makes OnH264Nal drop data until that timer ticks.
	if(this.timer!=null){
		// stop the timer for encoding
		this.timer.cancel();
		timer = null;
		if(tickTask!=null){
			tickTask.cancel();
			tickTask = null;
		}
		this.scheduled = false;
	}
	this.stopped = true;
	this.scheduled = false;
	this.running = false;

	// Stale NAL units from an earlier session are discarded; the queue is created on first init.
	if(this.nal_queue!=null){
		while(this.nal_queue.poll()!=null){
			;
		}
	}else{
		this.nal_queue = new ConcurrentLinkedQueue<byte[]>();
	}
	// start_time times the every-100-calls log in encode(); current_time times the backlog flush
	// in OnH264Nal.
	this.start_time =System.currentTimeMillis();
	this.current_time = System.currentTimeMillis();
    return VideoCodecStatus.OK;
  }

  /**
   * Queues a NAL unit only after subscribing and after a tick has set running. When more than 30
   * are waiting and nothing has been delivered or flushed for over 3000 ms, the whole backlog is
   * dropped.
   */
  @Override
  //called by the provider when a NAL unit arrives
  public void OnH264Nal(byte[] data){
  	if((nal_queue!=null)  && subscribed && running){
  		nal_queue.add(data);
  	}
  	if((nal_queue.size()>30) &&  (System.currentTimeMillis()-this.current_time)>3000){
	  	while(this.nal_queue.poll()!=null){
  			;
  		}
  		this.current_time = System.currentTimeMillis();
  	}
  }

  /**
   * Records the provider's new frame size, which encode() stamps on later frames, unless
   * need_change_resolution is set.
   */
  @Override
  public void change_resolution(int width,int height){
  	if(!need_change_resolution) {
  		this.width = width;
  		this.height = height;
  	}
  }
  
  
  
  /**
   * Acts only for the subscribed main stream (id 0): it sends init_bitrate to the provider and
   * clears the flag; for other streams the flag stays set.
   */
  private void change_encoder_settings(){
  	if(!this.need_change_resolution) return ;
  	
    if(!subscribed) return;
    if(provider==null) return ;
    if(this.stream_id==0){
    	provider.change_encoder_bitrate(init_bitrate, this.stream_id);
    	need_change_resolution = false;
    }
  }


  /**
   * Unsubscribes first, then drops queued NAL units and pending frames, stops the timer and clears
   * running; the next encode() subscribes again.
   */
  @Override
  public VideoCodecStatus release() {
		Logging.w(TAG, "release encoder:" + this);
       if(subscribed){
      	Logging.w(TAG, "release unsubscribe:" + this );
       	provider.Unsubscribe(this , stream_id);
       	subscribed = false;
       	this.starting = false;
       }
       
       if(nal_queue!=null){
		while(this.nal_queue.poll()!=null){
			;
		}
       }
       // Frames still waiting would reach the next session's callback ahead of its key frame.
       this.outputBuilders.clear();
		this.stopped = true;
		if(this.timer!=null){
			// stop the timer for encoding
			this.timer.cancel();
			timer = null;
			if(tickTask!=null){
				tickTask.cancel();
				tickTask = null;
			}
			this.scheduled = false;
		}
    	this.running = false;

       
      VideoCodecStatus status = VideoCodecStatus.OK;
      encodeThreadChecker.detachThread();
      return status;
  }
  
  
  /**
   * Each call sends at most one queued NAL unit; the VideoFrame supplies only the timestamp and
   * rotation.
   */
  @Override
  public VideoCodecStatus encode(VideoFrame videoFrame, EncodeInfo encodeInfo) {
	  	encodeThreadChecker.checkIsOnValidThread();
	 	
	    // Seven or more waiting builders means the timer is not keeping up, so the frame is
	    // dropped with NO_OUTPUT.
	    if(this.outputBuilders.size()>MAX_ENCODER_Q_SIZE){
	      Logging.e(TAG, "Dropped frame, encoder queue full:" + this.stream_id);
	      return VideoCodecStatus.NO_OUTPUT;
	    }

	    // The first call after initEncode starts a daemon timer that ticks every 1000 / framerate
	    // ms, e.g. 33 ms at 30 fps; clearing stopped re-enables tick().
	    if(!this.scheduled){
	    	timer = new Timer("ut12encoder_" + this.ssrc, true);
	    	createTickTask();
	    	final int delay = 1000 /framerate ;
	    	timer.schedule(tickTask, 0, delay);
	    	this.scheduled = true;
	    	this.stopped = false;
	    }
	    // Subscribes on the first call and asks for a key frame at once; timestamp 0 leaves
	    // lastKeyFrameNs unchanged.
	    if(!this.subscribed){
	      	this.subscribed=true;
	      	Logging.w(TAG, "subscribe:" + this + " stream_id=" + this.stream_id);
	      	provider.Subscribe(this,stream_id);
	      	this.requestKeyFrame(0);
	      	Logging.d(TAG, "begin to get data from camera stream=" +  this.stream_id);
	    }
	    // encode_count counts encode calls. Every 100 calls it logs the count and the ms elapsed
	    // since the previous log.
	    if(this.encode_count++ % 100 ==0){
	    	long now = System.currentTimeMillis();
	    	long diff = now - this.start_time;
	    	Logging.d(TAG, "frames got from camera:" + this.encode_count + " streamid=" + this.stream_id + " diff=" + diff);
	    	start_time =  System.currentTimeMillis();
	    }
	    // A key-frame request from WebRTC asks the provider for one and, through forceSync, makes
	    // GetDataFromQueue skip ahead to the next SPS.
	    boolean keyFrameRequired = false; 
	    for (EncodedImage.FrameType frameType : encodeInfo.frameTypes) {
	      if (frameType == EncodedImage.FrameType.VideoFrameKey) {
	        keyFrameRequired = true;
	      }
	    }
	    if (keyFrameRequired || shouldForceKeyFrame(videoFrame.getTimestampNs())) {
	    	this.requestKeyFrame(videoFrame.getTimestampNs());
	    }
   
	 	byte[] data = GetDataFromQueue(keyFrameRequired);

	    // get from queue and send it out.
	    if(data==null) return VideoCodecStatus.OK;
	    // The size is the provider's last reported resolution, not the input frame's.
	    EncodedImage.Builder builder =  EncodedImage.builder()
	        .setCaptureTimeNs(videoFrame.getTimestampNs())
	        .setCompleteFrame(true)
	        .setEncodedWidth(this.width)
	        .setEncodedHeight(this.height)
	        .setRotation(videoFrame.getRotation());
	    EncodedImage.FrameType frametype = EncodedImage.FrameType.VideoFrameDelta;
	    if(this.must_keyframe)    frametype = EncodedImage.FrameType.VideoFrameKey;
	  
	    // here use directBuffer
	    ByteBuffer dbuf = ByteBuffer.allocateDirect(data.length);
	    // rewind sets the position back to 0 so the reader sees the whole NAL unit.
	    dbuf.put(data);
	    dbuf.rewind();
	    builder.setBuffer(dbuf, null).setFrameType(frametype);
	    // Delivery happens later on the timer thread; the encode thread only queues.
	    this.outputBuilders.offer(builder);
	    return VideoCodecStatus.OK;
  }
  
  
  // Channel parameters are ignored.
  public VideoCodecStatus setChannelParameters(short packetLoss, long rtt) {
    encodeThreadChecker.checkIsOnValidThread();
    return VideoCodecStatus.OK;
  }
  

  /**
   * Caps the rate at 32 fps before updating the adjuster, so 60 becomes 32.
   */
  @Override
  public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
    encodeThreadChecker.checkIsOnValidThread();
    
    if (framerate > MAX_VIDEO_FRAMERATE) {
       framerate = MAX_VIDEO_FRAMERATE;
    }

    this.bitrateAdjuster.setTargets(allocation.getSum(), framerate);
    return VideoCodecStatus.OK;
  }

  /**
   * Returns thresholds 20 and 35 only when automatic resizing is on; initEncode turns it off.
   */
  @Override
  public ScalingSettings getScalingSettings() {
    encodeThreadChecker.checkIsOnValidThread();
    if (automaticResizeOn) {
      return new ScalingSettings(20, 35);
    } else {
      return ScalingSettings.OFF;
    }
  }
  

  /**
   * True only when the forcing interval is positive and the timestamp is past the last key frame
   * plus that interval: with a 2 s interval and the last key at 1 s, a frame at 3.5 s forces one.
   * The constructor sets the interval to 0.
   */
  private boolean shouldForceKeyFrame(long presentationTimestampNs) {
    encodeThreadChecker.checkIsOnValidThread();
    return forcedKeyFrameNs > 0 && presentationTimestampNs > lastKeyFrameNs + forcedKeyFrameNs;
  }

  // Asks the provider for a key frame and remembers the request time.
  private void requestKeyFrame(long presentationTimestampNs) {
  	// An IllegalStateException from the provider is logged and the timestamp is not recorded.
  	try{
    	if(provider!=null)
      		provider.requestKeyFrame(this.stream_id);
  	}catch(IllegalStateException e){
  		Logging.e(TAG, "requestKeyFrame failed", e);
  		return;
  	}
    // Internal requests pass 0, so only frame timestamps above 10 ns update lastKeyFrameNs.
    if(presentationTimestampNs>10)
    this.lastKeyFrameNs = presentationTimestampNs;
  }

  

  // Takes the next NAL unit to send. Until encoding has started (or when a key frame is
  // requested), NAL units are skipped until an SPS is found.
  @Nullable
  private byte[]  GetDataFromQueue(boolean forceSync){	  
	// More than 15 waiting NAL units means encode() has fallen behind: all are dropped, a key
	// frame is requested and nothing is sent this call.
	if(nal_queue.size()>15){
		Logging.w(TAG, "uvc too many nals queued,stream=" + this.stream_id + " size=" + nal_queue.size() + " framerate=" + this.framerate);
		byte[] data=null;
	    while((data=this.nal_queue.poll())!=null){
			;
	    }
	    this.requestKeyFrame(0);
		return null;
	}
	byte[] data;
	boolean alive = false;
	// Normal path takes the head of the queue. The low five bits of the byte after a four-byte
	// start code give the H.264 NAL type; 5 (IDR), 7 (SPS) and 8 (PPS) mark a key frame.
	if(this.start_encoding && !forceSync){
		if(nal_queue!=null)
	    	data = nal_queue.poll();
		else
			data = null;
	    if(data==null) return null;
	    int type = data[4] & 0x1f;
	    if( type ==5 || type ==7 || type==8) alive = true;
	}else{
	    // Sync path, used before the first SPS and on key-frame requests: NAL units are discarded
	    // until an SPS (type 7), which is returned. If the queue runs out first, a key frame is
	    // requested and nothing is sent; IDR and PPS units are only logged.
	    while((data=this.nal_queue.poll())!=null){
			int type = data[4] & 0x1f;
			if( type ==5 || type ==7 || type==8) {
				Logging.w(TAG, "got the sps/pps/idr=" + type);
			}
			if( type ==7){
				alive = true;
				break;
			}
	    }
	   	if(!alive) {
   		   	this.requestKeyFrame(0);
	    	return null;
	    }

	}
    // From here on the head of the queue is taken directly until the next forced sync.
    start_encoding = true;
		    
	must_keyframe =  alive;
	return data;
  } 
 

  // Deliver one pending encoded frame to the callback.
  protected void deliverEncodedImage() {
	  
	  // Before subscribing it only waits and logs. Afterwards it sets running, which opens
	  // OnH264Nal, and hands at most one builder per tick to the callback, refreshing current_time
	  // so the backlog flush fires only when delivery stalls.
	  try{
		  
		if(nal_queue==null) return;
		if(!this.subscribed) {
			try{
				TimeUnit.NANOSECONDS.sleep(50);
				Logging.w(TAG, "Encoder is not ready for reading,stream=" + this.stream_id);
			}catch(InterruptedException e){
			}
			return ;
		}
		this.running  =true;
		EncodedImage.Builder builder = this.outputBuilders.poll();
	    if(builder==null) return;
	    current_time = System.currentTimeMillis();
	    callback.onEncodedFrame(builder.createEncodedImage(), new CodecSpecificInfo());
	  } catch (Exception e) {
	    // Every exception is caught here because one escaping a TimerTask would end the Timer
	    // thread and stop delivery.
	    Logging.w(TAG, "deliverEncodedImage failed: " + e.getMessage());
		return;
	  }
  }

  // Clears the cached config buffer.
  private void releaseCodecOnOutputThread() {
    Logging.d(TAG, "Releasing UT12 camera on output thread");
    configBuffer = null;
    Logging.d(TAG, "Release on output thread done");
  }

  
  private VideoCodecStatus updateBitrate() {
    return VideoCodecStatus.OK;
  }

  // Returns the name of the implementation.
  @Override
  public String getImplementationName() {
    return "UT12HWEncoder";
  }

}
