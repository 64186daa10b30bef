/*
 * Exposes a UVC camera that encodes H.264 itself both as a WebRTC encoder factory and as a source
 * of raw H.264 frames for subscribed consumers. createEncoder and Subscribe open the camera on
 * demand, then initStream configures stream 0 (main, adjustable size) or stream 1 (sub, 320x180).
 * The camera's preview callback, onPreviewFrame, routes each frame to the consumer list of its
 * stream, using the stream bits in the frame's first byte. After a SIP main-stream encoder is
 * requested, use_thread moves camera opening, main-stream setup and closing onto one shared
 * executor, and the caller polls shared fields for up to 200 ms. switchToUseImage and
 * switchBackToCamera swap the delivered data between a stored image and live camera output.
 */
package org.webrtc;

import android.support.annotation.Nullable;

import com.mingri.uvc.Uvc;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UT12VideoEncoderFactory implements VideoEncoderFactory, Uvc.PreviewCallback, RawH264Provider{
  @Nullable private Uvc mCamera;
  /**
   * When true, onPreviewFrame sends image_h264_content in place of camera frames; switchToUseImage
   * sets it and switchBackToCamera clears it.
   */
  private boolean use_image_h264;
  @Nullable private byte [] image_h264_content;
  //single thread executor
  private final static ExecutorService executor=Executors.newSingleThreadExecutor();
  public static void runOnExecutor(final Runnable runnable)
  {
    executor.execute(runnable);
  }
  private int  framerate;
  private int bitrate;
  private int width;
  private int height;

  private boolean ready_state;
  private int cameraId;
  /**
   * Only a fully successful initStream sets these, and close_camera_encoder clears them; the
   * polling loops read them to see when executor work has finished.
   */
  private boolean main_stream_opened;
  private boolean sub_stream_opened;
  /**
   * switchBackToCamera sets these when it leaves image mode while consumers are attached;
   * onPreviewFrame then drops that stream's frames until one starts with an SPS.
   */
  private boolean main_need_pause,sub_need_pause;
  /**
   * Starts false and is set only on createEncoder's SIP main-stream path. From then on, camera
   * open and close and main-stream setup go through the executor, and bit rate, size and main key
   * frame calls use the Sync variants.
   */
  private boolean use_thread;
  /**
   * When false, Subscribe refuses every id other than 0, so it never opens the sub stream.
   */
  private boolean small_use_substream;
  /**
   * These hold main-stream (m_) and sub-stream (s_) consumers. Copy-on-write lists let
   * onPreviewFrame iterate a snapshot while Subscribe and Unsubscribe change them from other
   * threads.
   */
  private List<RawH264Consumer> m_consumers=new CopyOnWriteArrayList<RawH264Consumer>();
  private List<RawH264Consumer> s_consumers=new CopyOnWriteArrayList<RawH264Consumer>();
  // The profile initStream gives the main stream: High (0x02), or Base (0x00) for a SIP peer.
  private byte main_profile=0x02;
  private static final String TAG = "UT12VideoEncoderFactory";
  // This is a softwareVideoEncoderFactory to use for unsupported codec types.
  private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
  private final VideoEncoderFactory hardwareVideoEncoderFactory;
  /**
   * open_camera_encoder holds this lock, so an open on the executor and one on a caller thread
   * cannot both call Uvc.open.
   */
  private final Object handlerLock = new Object();
  /**
   * Counts delivered main-stream frames; it is used only for the periodic log in onPreviewFrame.
   */
  private int total_previews=0;
  private void postToRenderThread(Runnable runnable) {

    runOnExecutor((runnable));
  }
  /**
   * Defaults small_use_substream to true, so Subscribe accepts stream 1.
   */
  public UT12VideoEncoderFactory(int camid,int width,int height,int fps,int bitrate) {
    this(camid,width,height,fps,bitrate,true);
  }
  public UT12VideoEncoderFactory(int camid,int width,int height,int fps,int bitrate,boolean small_use_substream) {
    cameraId=camid;
    mCamera=null;
    this.width=width;
    this.height=height;
    this.framerate=fps;
    this.bitrate=bitrate;
    ready_state=false;
    // A bitrate of zero or less falls back to 1800, in the same units that are passed to
    // setStreamBitRate.
    if (bitrate<=0)
    {
      this.bitrate=1800;
    }
    use_image_h264=false;
    main_stream_opened=false;
    sub_stream_opened=false;
    total_previews=0;
    main_need_pause=false;
    sub_need_pause=false;
    // Its codecs are only listed by getSupportedCodecs; createEncoder never returns its encoders.
    hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(null, true, true, true);
    this.small_use_substream=small_use_substream;
    use_thread =false;
  }

  @Override
  public int getWidth(byte id)
  {
    // Stream 0 reports the current main size, which change_encoder_resolution updates; every other
    // id reports the fixed 320x180 sub-stream size.
    if(id==0 )
      return width;
    else if(id==1)
      return 320;
    else
      return 320;
  }

  @Override
  public int getHeight(byte id)
  {
    if(id==0 )
      return height;
    else if(id==1)
      return 180;
    else
      return 180;
  }
  @Override
  public  void change_encoder_bitrate(int bitrate,byte streamid)
  {
    // Only stream 0 is adjusted and other ids are ignored. The bit rate picks a resolution tier
    // and a clamped rate: 3000 gives 1920x1080 at 3000, 12000 gives 1920x1080 at 8192, 1500 gives
    // 1280x720 at 1500, 600 gives 960x540 at 768, and 512 or less gives 640x360 at 512.
    if(streamid == 0 )
    {
      int new_bitrate=0;
      int scale_height=720;
      int scale_width = 1280;
      if(bitrate>=2000)
      {
        scale_height = 1080;
        scale_width = 1920;
        new_bitrate=bitrate>=10000? 8192:bitrate;
      }
      else if(bitrate>=1024){
        scale_height = 720;
        scale_width = 1280;
        new_bitrate=bitrate > 2000 ? 2048 : bitrate;
      }
      else if(bitrate < 1024)
      {
        if(bitrate > 512)
        {
          scale_height = 540;
          scale_width = 960;
          new_bitrate= bitrate<768 ? 768 :bitrate;
        }else{
          scale_height = 360;
          scale_width = 640;
          new_bitrate=512;
        }
      }
      // Only the width is compared, so a new size is sent only when the tier's width differs from
      // the current main width.
      if(scale_width!=this.width)
      {
        change_encoder_resolution(scale_width, scale_height,(byte)0);
      }
      // The rate is stored even when no camera is open, so a later initStream or requestKeyFrame
      // applies it.
      this.bitrate = new_bitrate;
      if(mCamera!=null&&(new_bitrate< 10000))
      {
        if(!this.use_thread )
          this.mCamera.setStreamBitRate(streamid,(byte)0x05,(byte)0x00,(byte)20,(byte)40,this.bitrate);
        else
          this.mCamera.setStreamBitRateSync(streamid,(byte)0x05,(byte)0x00,(byte)20,(byte)40,this.bitrate);
      }
    }
  }
  @Override
  public void change_encoder_resolution(int width,int heigh,byte streamid)
  {
    // Without a camera, the new size is still recorded and passed to consumers.
    if(mCamera!=null)
    {
      if(!this.use_thread )
        mCamera.setStreamVideoSize(streamid, width, heigh);
      else
        mCamera.setStreamVideoSizeSync(streamid, width, heigh);
    }
    // Only stream 0's size is stored, because getWidth and getHeight report a fixed size for every
    // other id.
    if(streamid==0) {
      this.width = width;
      this.height = heigh;
    }
    // Consumers of the changed stream are told the new size; ids other than 0 and 1 reach no
    // consumer.
    if(streamid==0) {
      for (RawH264Consumer consumer : m_consumers)
        consumer.change_resolution(width, heigh);
    }else if(streamid==1) {//maybe substream
      for (RawH264Consumer consumer : s_consumers)
        consumer.change_resolution(width, heigh);
    }
  }
  @Nullable
  @Override
  public VideoEncoder createEncoder(VideoCodecInfo info) {
    // The camera is opened lazily. Only a SIP request whose has_ssrc is "1000" puts this factory
    // into executor mode, and it stays there; every other request opens the camera on the calling
    // thread.
    if(mCamera==null)
    {
      if(info.issip&&info.params!=null&&info.params.get("has_ssrc")!=null
              &&info.params.get("has_ssrc").equals("1000"))//main mStream
      {
        this.use_thread =true;

        //Open the camera on the executor thread
        postToRenderThread(() -> {
          open_camera_encoder();
        });
        //Wait until the camera is opened
        for(int i=0;i< 20 && this.mCamera==null;++i){ //waiting up to 200 ms
          try {
            TimeUnit.MILLISECONDS.sleep(10);
          } catch (InterruptedException e) {}
        }

        if (this.mCamera==null) {
          Logging.e(TAG,"failed to open camera:"+cameraId);
          return null;
        }
      }else {
        open_camera_encoder();
      }
    }
    // If opening failed, no encoder can be built.
    if(mCamera==null)
      return null;
    if(info.issip)
    {
      String profile_id=info.params.get("profile-level-id");
      // A profile-level-id that does not start with "64" selects Base Profile on stream 0, now or
      // when initStream opens it. A missing profile-level-id leaves the profile unchanged.
      if(profile_id!=null&&!profile_id.startsWith("64")) {
        //not for high profile!
        main_profile=0x00;
        if (!this.use_thread )
          this.mCamera.setStreamProfile((byte) 0, (byte) 0x00, (byte) 0x00);//set to Base Profile
        else
          postToRenderThread(() -> mCamera.setStreamProfile((byte) 0, (byte) 0x00, (byte) 0x00));
      }
    }
    // has_ssrc chooses the stream: "1000" and "10000" build a main-stream encoder and "1001" a
    // sub-stream one. Any other value, or missing params, ends in null.
    if(info.params!=null&&info.params.get("has_ssrc")!=null
            &&info.params.get("has_ssrc").equals("1000"))// need init main mStream
    {
      if(!main_stream_opened) {
        // If init fails, main_stream_opened stays false and the method ends in null. In executor
        // mode it runs there, behind any queued camera work, while this thread polls for 200 ms.
        if(!this.use_thread )
          initStream((byte) 0);
        else{
          postToRenderThread(() -> initStream((byte) 0));
          for(int i=0;i< 20 && !main_stream_opened;++i){ //200 ms
            try {
              TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {}
          }
        }
      }
      //open major mStream ok
      if(main_stream_opened) {

        // The encoder receives the current main size and framerate+10, so a 30 fps setting gives
        // 40.
        return new UT12CameraVideoEncoder(info.params, this,(byte) 0,width,height,framerate+10);
      }
    }
    if(info.params!=null&&info.params.get("has_ssrc")!=null
            &&info.params.get("has_ssrc").equals("1001"))// need init sub mStream
    {

      if(!sub_stream_opened) {
        // The sub stream is always set up on the calling thread, even in executor mode.
        initStream((byte) 1);
      }
      //open sub mStream ok
      if(sub_stream_opened) {

        //sub mStream is fixed at 320x180
        return new UT12CameraVideoEncoder(info.params, this,(byte) 1,320,180,24);
      }
    }
    if(info.params!=null&&info.params.get("has_ssrc")!=null
            &&info.params.get("has_ssrc").equals("10000"))
    {
      if (!main_stream_opened) {
        if(!this.use_thread )
          initStream((byte) 0);
        else{
          postToRenderThread(() -> initStream((byte) 0));
          for(int i=0;i< 20 && !main_stream_opened;++i){ //200 ms
            try {
              TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {}
          }
          // Unlike the "1000" path, this path logs a timeout before it returns null.
          if (!main_stream_opened) {
            Logging.e(TAG,"failed to open camera main stream:"+cameraId);
            return null;
          }
        }

      }
      if (main_stream_opened) {

        return new UT12CameraVideoEncoder(info.params, this,(byte) 0,width,height,framerate+10);
      }
    }
    return null;
  }
  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    // A LinkedHashSet keeps hardware codecs first, then software ones, then the extra H264 entry,
    // and drops any entry equal to one already added.
    LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();
    supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
    supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
    // This H264 entry, built from the H264Utils default params, is always added, so H264 is
    // offered whatever the two factories list.
    java.util.Map<String, String> params=H264Utils.getDefaultH264Params_0(false);
    supportedCodecInfos.add(new VideoCodecInfo("H264", params));
    return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
  }


  @Override
  protected void finalize() {
    // Closes the camera the same way dispose does; in executor mode the close waits behind queued
    // camera work, and this thread stops waiting after 200 ms.
    if(this.use_thread ) {
      //Close the camera on the executor thread
      postToRenderThread(() -> {
          close_camera_encoder();
      });
      //Wait until the camera is closed
      for(int i=0;i< 20 && this.mCamera!=null;++i){ //waiting up to 200 ms
        try {
          TimeUnit.MILLISECONDS.sleep(10);
        } catch (InterruptedException e) {}
      }
    }else{
      close_camera_encoder();
    }
  }
  /**
   * In executor mode the close runs on the shared executor behind any queued tasks, and this
   * method returns after 200 ms even if the close has not run yet.
   */
  public void dispose() {
    if(this.use_thread ) {
      //Close the camera on the executor thread
      postToRenderThread(() -> {
        close_camera_encoder();
      });
      //Wait until the camera is closed
      for(int i=0;i< 20 && this.mCamera!=null;++i){ //waiting up to 200 ms
        try {
          TimeUnit.MILLISECONDS.sleep(10);
        } catch (InterruptedException e) {}
      }
    }else{
      close_camera_encoder();
    }
  }

  public void close_camera_encoder() {
    // Errors from stopPreview or release are swallowed. The fields below are reset either way, so
    // a later open_camera_encoder and initStream start from scratch.
    try {
      if(mCamera!=null)
      {
        mCamera.stopPreview();
        mCamera.release();
        Logging.d(TAG, "UT12 Camera H264 encoder released finally!");
      }
      mCamera=null;
    }catch(Exception ex)
    {

    }
    mCamera =null;
    main_stream_opened =false;
    sub_stream_opened=false;
  }
  /**
   * Requires a non-null mCamera. Each setting is sent in order, and the first nonzero result
   * returns false with the opened flag still unset, so the next caller retries from openStream.
   * Main gets the current size, framerate and bitrate; sub gets 320x180, 20 fps and 200.
   */
  private boolean initStream(byte streamid)
  {
    if (mCamera.openStream(streamid) != 0) {
      Logging.e(TAG, "open mCamera stream failed:"+streamid);
      return false;
    }
    if (mCamera.setStreamEncodeType(streamid,(byte)0x05) != 0) {// set to H264
      Logging.e(TAG, "set UT12 Camera encode type failed");
      return false;
    }
    if(streamid==0) {
      if (mCamera.setStreamVideoSize(streamid,width, height) != 0) {
        Logging.e(TAG, "set UT12 Camera video size failed,stream=" + streamid);
        return false;
      }
    }else
    {
      if (mCamera.setStreamVideoSize(streamid,320, 180) != 0) {
        Logging.e(TAG, "set UT12 Camera video size failed,stream=" + streamid);
        return false;
      }

    }
    if(streamid==0) {
      // For any camera id other than 0, the main stream runs 2 fps below the setting (30 becomes
      // 28); the value is cast to byte.
      if(cameraId==0) {
        if (mCamera.setStreamFrameRate(streamid,(byte) framerate) != 0) {
          Logging.e(TAG, "set UT12 Camera frame rate failed,stream_type=" + streamid);
          return false;
        }
      }else{
        if (mCamera.setStreamFrameRate(streamid,(byte) (framerate-2)) != 0) {
          Logging.e(TAG, "set UT12 Camera frame rate failed,stream_type=" + streamid);
          return false;
        }
      }
    }else
    {
      if (mCamera.setStreamFrameRate(streamid,(byte) 20) != 0) {
        Logging.e(TAG, "set UT12 Camera frame rate failed,stream_type=" + streamid);
        return false;
      }
    }
    if(streamid==0) {
      if (mCamera.setStreamBitRate(streamid,(byte) 0x05, (byte) 0x00, (byte) 20, (byte) 40, bitrate) != 0) {
        Logging.e(TAG, "set UT12 Camera bit rate failed,bitrate=" + bitrate);
        return false;
      }
    }else
    {
      if (mCamera.setStreamBitRate(streamid,(byte) 0x05, (byte) 0x00, (byte) (20), (byte) (40), 200) != 0) {
        Logging.e(TAG, "set UT12 Camera bit rate failed,bitrate=" + bitrate);
        return false;
      }
    }
    Logging.e(TAG, "set UT12 Camera bit rate,bitrate=" + bitrate );
    // 400 is the IDR value that requestKeyFrame restores after briefly setting 0.
    if(mCamera.setStreamIDR(streamid,400)!=0){
      Logging.e(TAG, "set UT12 Camera I Frame Interval failed: 30s!");
      return false;
    }
    if (mCamera.setStreamProfile(streamid,streamid==0?main_profile:(byte) 0x02, (byte) 0x00) != 0) {//High Profile, or main_profile on stream 0
      Logging.e(TAG, "set UT12 Camera profile failed!");
      return false;
    }
   // The flag is set only after every step has succeeded; the executor-mode callers poll it.
   if(streamid==0)
   {
     main_stream_opened =true;
   }else{
     sub_stream_opened =true;
   }
    return true;
  }
  @Override
  public void requestKeyFrame(boolean immediate) {
    requestKeyFrame((byte) 0);
  }

  @Override
  public void requestKeyFrame(byte streamid) {
    if(mCamera!=null) {
      Logging.w(TAG,"ask keyframe for stream:"+streamid);
      try {
        // Sets the IDR value to 0, re-sends the stored bit rate, then restores 400, the value
        // initStream uses. An id whose stream is not open does nothing, and camera exceptions are
        // logged rather than thrown.
        if (streamid==0&&main_stream_opened) {//maybe stream main
          if(!this.use_thread ) {
            mCamera.setStreamIDR(streamid, 0);
            mCamera.setStreamBitRate(streamid,(byte) 0x05, (byte) 0x00, (byte) 20, (byte) 40, bitrate);
            mCamera.setStreamIDR(streamid, 400);
          }else {
            mCamera.setStreamIDRSync(streamid, 0);
            mCamera.setStreamBitRateSync(streamid,(byte) 0x05, (byte) 0x00, (byte) 20, (byte) 40, bitrate);
            mCamera.setStreamIDRSync(streamid, 400);
          }
        }
        if(streamid==1&&sub_stream_opened)//maybe substream
        {
          // The sub stream always uses the non-Sync calls and its fixed rate of 200.
          mCamera.setStreamIDR(streamid, 0);
          mCamera.setStreamBitRate(streamid,(byte) 0x05, (byte) 0x00, (byte) 20, (byte) (40), 200);
          mCamera.setStreamIDR(streamid, 400);

        }
      }catch(Exception e)
      {
        Logging.w(TAG,"Somthing is wrong with request keyframe!");
        e.printStackTrace();
      }
    }
  }

  private void open_camera_encoder() {
    // Returns early if the camera is already open, so concurrent openers on the executor and a
    // caller thread open it only once.
    synchronized (handlerLock) {
      if(mCamera!=null)
      {
        Logging.e(TAG,"Camera is alread opened,id="+cameraId);
        return;
      }
      mCamera = Uvc.open(cameraId);
      if (mCamera== null)
      {
        Logging.e(TAG, "init UT12 Camera Encoder failed,id="+cameraId);
      }else{
        // This object becomes the preview callback, so after startPreview the frames of both
        // streams arrive in onPreviewFrame.
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
      }
    }
  }
  @Override
  public void Subscribe(RawH264Consumer consumer,byte id) {
    // Opens the camera the same way createEncoder does, in executor mode only if use_thread is
    // already set. If the camera still cannot open, the consumer is not added.
    if(mCamera==null)
    {
      if(this.use_thread )
      {
        //Open the camera on the executor thread
        postToRenderThread(() -> {
            open_camera_encoder();
        });
        //Wait until the camera is opened
        for(int i=0;i< 20 && this.mCamera ==null;++i){ //waiting up to 200 ms
          try {
            TimeUnit.MILLISECONDS.sleep(10);
          } catch (InterruptedException e) {}
        }
      }else{
        open_camera_encoder();
      }
    }
    if(mCamera==null)
      return;
    Logging.w(TAG,"subscribe streamid:"+id+" "+this.m_consumers.size()+" "+this.s_consumers.size()+" cameraid="+this.cameraId);
    if(id==0)
    {
      if(!main_stream_opened) {
        // A failed main-stream setup or a 200 ms timeout is not reported, and the consumer is
        // still added.
        if(!this.use_thread )
          initStream((byte) 0);
        else{
          postToRenderThread(() -> initStream((byte) 0));
          //Wait until the main stream is opened
          for(int i=0;i< 20 && !main_stream_opened;++i){ //waiting up to 200 ms
            try {
              TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {}
          }
        }
      }
      // Each consumer is added once, and a new one is told the current main size.
      if(!this.m_consumers.contains(consumer)) {
        this.m_consumers.add(consumer);
        consumer.change_resolution(width,height);
      }
    }else{//maybe substream
      // Any id other than 0 is treated as the sub stream.
      if (this.small_use_substream) {
        if(!this.sub_stream_opened)
          this.initStream((byte) 1);
        if(!this.s_consumers.contains(consumer)) {
          this.s_consumers.add(consumer);
        }
      }else{
        Logging.e(TAG,"not support substream for small send video!");
      }
    }
    Logging.w(TAG,"after subscribe streamid:"+id+" "+this.m_consumers.size()+" "+this.s_consumers.size()+" cameraid="+this.cameraId+" use thread="+this.use_thread );
  }
  @Override
  public void Unsubscribe(RawH264Consumer consumer,byte id) {
    Logging.w(TAG,"unsubscribe streamid:"+id+" "+this.m_consumers.size()+" "+this.s_consumers.size()+" cameraid="+this.cameraId);

    // Ids other than 0 and 1, or a null consumer, change nothing. The camera and its streams stay
    // open after the last consumer leaves.
    if(id==0 &&consumer!=null)//maybe main stream
    {
      this.m_consumers.remove(consumer);
    }
    if(id==1 &&consumer!=null)//maybe subs stream
    {
      this.s_consumers.remove(consumer);
    }
    Logging.w(TAG,"after unsubscribe streamid:"+id+" "+this.m_consumers.size()+" "+this.s_consumers.size()+" cameraid="+this.cameraId+" usethread="+this.use_thread);
  }
  @Nullable
  @Override
  public byte[] poll()
  {
    return null;
  }
  @Override
  public void switchToUseImage(byte[] content) {
    this.use_image_h264=true;
    Logging.d(TAG,"switch to  image!");
    image_h264_content=content;
    //lower the frame rate while the image is sent
    if(main_stream_opened) {

        mCamera.setStreamFrameRate((byte) 0,(byte) 3);

    }
    if(sub_stream_opened) {

      mCamera.setStreamFrameRate((byte) 1,(byte) 3);

    }
  }
  @Override
  public void switchBackToCamera() {
    // Only streams that have consumers and were in image mode wait for an SPS, so the first live
    // frame those consumers receive carries one.
    if(m_consumers.size()>0 &&this.use_image_h264==true) {
      this.main_need_pause = true;
    }
    if(s_consumers.size()>0 &&this.use_image_h264==true) {
      this.sub_need_pause = true;
    }
    // Main returns to the stored framerate as given, and sub returns to 20.
    if(main_stream_opened) {

      mCamera.setStreamFrameRate((byte) 0,(byte) this.framerate);

    }
    if(sub_stream_opened) {

      mCamera.setStreamFrameRate((byte) 1,(byte) 20);

    }
    this.use_image_h264=false;
    Logging.d(TAG,"switch back to  Camera!");
  }
  @Override
  public void onPreviewFrame(byte[] frame, Uvc camera)
  {
    // The low two bits of the first byte give the stream number, so a first byte of 0x01 marks a
    // sub-stream frame. The byte is then overwritten with 0x00 when the second byte is 0, and with
    // 0xFF otherwise.
    int size = frame.length;
    byte sync=frame[0];
    byte flag=frame[1];
    if(flag==0x00)
    {
      frame[0]=(byte)0x00;
    }else
    {
      frame[0]=(byte)0xFF;
    }
    int mStream_type=sync & 0x03;//0 mStream type is MAJOR,1 mStream type is MINOR!
    // In image mode, camera frames are discarded and the stored content is sent instead. Content
    // of 10 bytes or fewer leaves camera frames flowing.
    if(this.use_image_h264 ==true&&image_h264_content!=null&&image_h264_content.length>10)
    {
      if(mStream_type==0) {

        for (RawH264Consumer consumer : m_consumers) {
          consumer.OnH264Nal(image_h264_content);
        }
      }
      if(mStream_type==1) {

        for (RawH264Consumer consumer : s_consumers) {
          consumer.OnH264Nal(image_h264_content);
        }
      }
      return;
    }
    if (frame == null )
      return;
    // Frames too short to hold index 4 are dropped.
    if(frame.length<5)
    {
      return;
    }
    if(mStream_type==0)
    {
      if(this.main_need_pause)
      {
        // The byte at index 4 is read as the H.264 NAL header; its low five bits give the type,
        // and 7 is SPS. Until an SPS arrives, each frame is dropped and another key frame is
        // requested.
        int _nal=frame[4]&0x1f;
        int _framerate=this.framerate;
        Logging.w(TAG,"ut12 need pause framerate="+_framerate+" nal header="+_nal);
        if(_nal!=7){//none SPS Header
          this.requestKeyFrame((byte) 0);
          return;
        }else
        {
          this.main_need_pause = false;
        }
      }
      if(m_consumers.size()>0) {
        for (RawH264Consumer consumer : m_consumers) {
          consumer.OnH264Nal(frame);
        }
      }
      // Logs on the 1st, 101st, 201st and so on main frame; because of the post-increment, the
      // printed total is one more than the value tested.
      if(((total_previews++)%100)==0)
      {
        Logging.w(TAG,"total previews="+total_previews+" settings framerate="+this.framerate);
      }
    }
    else if(mStream_type==1)//maybe substream
    {
      // The same SPS wait as the main stream, applied to the sub stream.
      if(this.sub_need_pause)
      {
        if((frame[4] & 0x1f)!=7){//none SPS Header
          this.requestKeyFrame((byte) 1);
          return;
        }else
        {
          this.sub_need_pause = false;
        }
      }
      if(s_consumers.size()>0) {
        for (RawH264Consumer consumer : s_consumers) {
          consumer.OnH264Nal(frame);
        }
      }
    }
  }
}
