/*
 * Serves WebRTC either a camera-side H.264 encoder or a hardware/software encoder pair, and also
 * works as a raw H.264 source for subscribed consumers. The first Subscribe schedules a daemon
 * timer that calls tick a little faster than the frame rate. Each tick opens the camera if needed,
 * polls one NAL packet, or a copy of a stored image stream, and hands it to every consumer.
 * Bitrate and resolution changes go straight to the camera parameters, and resolution changes are
 * also pushed to consumers. Removing the last consumer closes the camera and turns ticks into
 * no-ops, while dispose also cancels the timer.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.support.annotation.Nullable;

import com.vhd.camera.Parameter;
import com.vhd.camera.VHDDeviceInfo;
import com.vhd.camera.VHDVideoDevice;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class VHDVideoEncoderFactory implements VideoEncoderFactory,RawH264Provider {
    private final static String TAG = "VHDVideoEncoderFactory(default)";
    private final static int camera_id=1;
    private final static int h264_gop=20;

    private int framerate;
    private int bitrate;
    private int width,height;
    private int profile;
    private int open_errors;
    private final int rateControlMode= 2;
    /**
     * Keyframe period given to the camera: 20 * 15 = 300 frames.
     */
    private final int iFramePeroid=h264_gop*15;
    private final String mimeType = "video/avc";
    private @Nullable VHDVideoDevice mCamera;
    private int idxs;
    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    private boolean camera_opened;
    private boolean enableCameraEncoder;
    private boolean use_image_h264;
    private boolean need_pause;
    private @Nullable byte[] image_h264_content;
    private int sums;
    public VHDVideoEncoderFactory(EglBase.Context eglContext, @Nullable String pathDeviceName,boolean enableEncoder,int w,int h,int _framerate,int _bitrate) {
        this(eglContext,pathDeviceName,enableEncoder,w,h,_framerate,_bitrate,false);
    }

    /**
     * Picks the first listed device that reports H.264 support; otherwise the first of /dev/video0
     * to /dev/video9 that exists as a file, and finally /dev/video0 even if absent.
     */
    private String getDefaultH264Camera() {
        VHDDeviceInfo[] infos = VHDVideoDevice.getDeviceInfoList();
        if(infos != null) {
            for(int t = 0; t < infos.length; ++t) {
                Logging.e(TAG, "device name:" + infos[t].getDeviceName());
                if(infos[t].isSupportH264()) {
                    Logging.e(TAG, "the default camera is gotten:" + infos[t].getDeviceName());
                    return infos[t].getDeviceName();
                }
            }
        }

        for(int i = 0; i < 10; ++i) {
            String camera_str = "/dev/video" + i;
            File camera_dev = new File(camera_str);
            if(camera_dev.exists() && !camera_dev.isDirectory()) {
                return camera_str;
            }
        }
        return "/dev/video0";
    }


    /**
     * Bitrate is in kbps, and zero or negative becomes 1800. A null path auto-selects a camera.
     * The camera handle is created here but not opened, and ticks stay stopped until a consumer
     * subscribes.
     */
    public VHDVideoEncoderFactory(EglBase.Context eglContext,@Nullable String pathDeviceName,boolean enableEncoder, int w, int h, int _framerate, int _bitrate,boolean _is_master) {
        enableCameraEncoder       = enableEncoder;
        width                     = w;
        height                    = h;
        framerate                 = _framerate;
        bitrate                   = _bitrate;
        profile                   = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        monitors                  = new CopyOnWriteArrayList<RawH264Consumer>();
        open_errors               = 0;
        if( bitrate<=0){
            bitrate = 1800;
        }
        if (pathDeviceName!=null){
            path_deviceName = pathDeviceName;
        }else{
            path_deviceName = getDefaultH264Camera();
        }
        mCamera                 = VHDVideoDevice.createVHDCamera(path_deviceName);
        should_stop = true;
        scheduled = false;
        camera_opened = false;
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(eglContext, true,true,true);
        use_image_h264              = false;
        need_pause                  = false;
        sums                        = 0;
    }

    public VHDVideoEncoderFactory(EglBase.Context eglContext, boolean enableEncoder, int w, int h, int _framerate, int _bitrate) {
        this(eglContext,null,enableEncoder,w,h,_framerate,_bitrate,false);
    }

    /**
     * The native checks return a negative value when no usable camera exists, so any non-negative
     * result counts as valid.
     */
    public static boolean hasValidCamera(int[] formats){
        return VHDVideoDevice.hasValidCamera(formats)>=0;
    }
    public static boolean hasValidDualStreamCamera(int[] formats){
        return VHDVideoDevice.hasValidDualStreamCamera(formats)>=0;
    }

    /**
     * Opens the camera first, because PTZ commands need an open device; if opening drops the
     * handle, -1 is returned.
     */
    public int startPTZ(int pan, int tilt){
        if (!camera_opened)
            open_camera_encoder();

        if(mCamera!=null)
            return mCamera.startPTZ(pan,tilt);
        else
            return -1;
    }

    public int stopPTZ(int dir){
        if(mCamera!=null)
            return mCamera.stopPTZ(dir);
        else
            return -1;
    }

    /**
     * While set, poll returns a fresh copy of this buffer on every tick instead of camera data,
     * provided it holds at least 10 bytes.
     */
    public void switchToUseImage(byte[] h264_content){
        use_image_h264 = true;
        image_h264_content = h264_content;
    }

    /**
     * need_pause makes poll discard camera packets until an IDR, SPS or PPS arrives, so consumers
     * resume on a decodable frame.
     */
    public void switchBackToCamera(){
        need_pause = true;
        use_image_h264 = false;
    }

    public int getWidth(byte idx) { return width;}

    public int getHeight(byte idx){ return height;}

    /**
     * Maps kbps to a resolution tier: 2000 and above gives 1920x1080; 1024 to 1999 gives 1280x720;
     * 513 to 1023 gives 960x540 with at least 768 (e.g. 600 becomes 768); 512 or less gives
     * 640x360 at a fixed 512. The camera takes bits per second, hence the multiplication by 1000.
     */
    public void change_encoder_bitrate(int kbps,byte idx){
        if ( mCamera==null) return;
        int dw,dh;
        int remain = kbps;
        dw = 1280;
        dh = 720;
        if ( kbps>=2000 ){
            dw = 1920;
            dh = 1080;
        }else if( kbps<1024  ){
            if ( kbps>512 ) {
                dw = 960;
                dh = 540;
                remain = Math.max(768,kbps);
            }else{
                dw = 640;
                dh = 360;
                remain = 512;
            }
        }

        // Checking only the width is enough because every tier has a distinct width.
        if (dw!=width){
            change_encoder_resolution(dw,dh,idx);
        }
        bitrate = remain;
        mCamera.updateParameter("bitrate",remain*1000);
    }

    /**
     * Width and height are stored only after the camera accepts the call, then every consumer is
     * told the new size.
     */
    public void change_encoder_resolution(int dw,int dh,byte idx){
        if ( mCamera==null ) return;
        Parameter.PixelSize ps = new Parameter.PixelSize();
        ps.width = dw;
        ps.height = dh;
        mCamera.updateParameter("size", ps);
        width = dw;
        height = dh;

        for(RawH264Consumer monitor : monitors){
            monitor.change_resolution(width,height);
        }
    }

    public void requestKeyFrame(boolean isMain) {
        requestKeyFrame((byte)0);
    }
    /**
     * Keyframe requests are sent only to an open camera; otherwise they are dropped.
     */
    public void requestKeyFrame(byte idx){
        if ( camera_opened ) {
            Logging.e(TAG, "ask keyframe for h264 camera stream!");
            mCamera.sendCommand(0);
        }
    }

    private List<RawH264Consumer> monitors;
    /**
     * Daemon thread, so the timer never keeps the process alive.
     */
    private final Timer timer = new Timer("VHDVideoEncoderFactory", true);
    private String path_deviceName;
    private boolean should_stop,scheduled;
    private final TimerTask tickTask = new TimerTask(){
        public void run() { tick(); }
    };

    /**
     * Runs on the timer thread. It returns at once while stopped, retries opening when closed, and
     * counts each packet, logging on the 1st, 51st, 101st and so on.
     */
    public void tick(){
        if ( should_stop ) return;
        if (!camera_opened)
            open_camera_encoder();
        if( mCamera == null)  return;
        if( camera_opened ){
            byte[] nal = poll();
            if( nal != null ){
                if( (sums++)%50==0 ) Logging.w(TAG, "total nals got="+sums+" width="+width);
            }
            if (nal!=null && monitors.size()>0){
                for(RawH264Consumer monitor : monitors){
                    monitor.OnH264Nal(nal);
                }
            }
        }
    }

    @Override
    public void Subscribe(RawH264Consumer consumer,byte idx){
          if(!monitors.contains(consumer)) {
              monitors.add(consumer);
              consumer.change_resolution(width,height);
          }

        if(!scheduled) {
            Logging.d(TAG, "FakeCapture framerate="+framerate+ " width="+width+ " height="+height);
            timer.schedule(tickTask, 0, 1000 / (framerate+2));
            scheduled = true;
        }

        should_stop=false;
    }

    @Override
    public void Unsubscribe(RawH264Consumer consumer,byte idx){
        if(consumer != null) {
            monitors.remove(consumer);
        }

        if(monitors.size()==0){
            close_camera_encoder();
            should_stop = true;
        }
    }

    @Override
    protected void finalize() {
        dispose();
    }

    /**
     * Uses a separate UVCH264Camera on the same path to reset the device, called after a failed
     * startCapture.
     */
    public void resetCamera(){
        UVCH264Camera camera = new UVCH264Camera(path_deviceName,(byte)0,null);
        camera.Reset();
        camera.Release();
    }

    /**
     * Stops ticks before closing so that a running tick does not reopen the camera.
     */
    public void dispose(){
        should_stop = true;
        if(scheduled){
             timer.cancel();
             scheduled=false;
        }
        close_camera_encoder();
    }

    /**
     * Image mode takes precedence over the camera. Camera packets shorter than 5 bytes are
     * dropped, and read errors are logged and return null.
     */
    public @Nullable byte[] poll(){
        if (use_image_h264 && image_h264_content!=null && image_h264_content.length>=10) {
            byte[] pkg = new byte[image_h264_content.length];
            System.arraycopy(image_h264_content, 0, pkg, 0, image_h264_content.length);
            return pkg;
        }

        if(!camera_opened) return null;
        try{
            byte[] pkg = mCamera.readByteData();
            if (pkg==null) return null;
            if (pkg.length<5) return null;
            if (need_pause){
                // Byte 4 is the NAL header after a 4-byte start code; e.g. 00 00 00 01 65 gives
                // 0x65 & 0x1F = 5 (IDR), and 7 and 8 are SPS and PPS. Any other type asks for a
                // keyframe and drops the packet.
                int nal_type = pkg[4]&0x1F;
                if ( nal_type!=5 && nal_type!=7 && nal_type!=8){
                    requestKeyFrame((byte) 0);
                    return null;
                }else{
                   need_pause = false;
                }
            }
            return pkg;
        }catch(Exception e) {
            Logging.e(TAG,"HDZ3 failed to get data from HDZ3 H264 encoder!",e);
            return null;
        }
    }

    @Nullable
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        if( enableCameraEncoder && info.params!=null && info.params.get("has_ssrc")!=null &&
            info.params.get("has_ssrc").equals("1000")){
            //build h264 info
            if(info.issip ) {
                String profile_level_id = info.params.get("profile-level-id");
                if (profile_level_id!=null && !profile_level_id.startsWith("64"))
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            }
            return new UT12CameraVideoEncoder(info.params,this,(byte)0, width, height, framerate+12);
        }else {
            VideoEncoder softwareVideoEncoder       = this.softwareVideoEncoderFactory.createEncoder(info);
            VideoEncoder hardwareVideoEncoder       = this.hardwareVideoEncoderFactory.createEncoder(info);
            if (hardwareVideoEncoder != null && softwareVideoEncoder != null) {
                return new VideoEncoderFallback(softwareVideoEncoder, hardwareVideoEncoder);
            }
            return (hardwareVideoEncoder != null) ? hardwareVideoEncoder : softwareVideoEncoder;
        }
    }

    public VideoCodecInfo[] getSupportedCodecs() {
        // Insertion order puts hardware codecs first, and the set drops duplicates.
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();
        supportedCodecInfos.addAll(Arrays.asList(this.hardwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(this.softwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params_0(false)));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

    /**
     * Capture is stopped before the device is closed. If either call throws, camera_opened keeps
     * its value and the error is only logged.
     */
    public void close_camera_encoder(){
        try {
            if (camera_opened ) {
                //先停采集
                mCamera.stopCapture();
                //关闭镜头
                mCamera.closeDevice();
                Logging.d(TAG, "VHD Camera H264 encoder released finally!");
            }
            camera_opened = false;
        }catch(Exception e){
            Logging.e(TAG,"VHD camera release failed!",e);
        }
    }

    /**
     * Closes any leftover session before reconfiguring, ignoring errors from a device that was not
     * running.
     */
    private void force_stop_camera() {
        try {
            mCamera.stopCapture();
            mCamera.closeDevice();
        } catch ( Exception e){
        }
    }

    /**
     * Makes up to three attempts, and each sets every parameter before openDevice. A failed open
     * or start drops the handle, and a failed start also resets the device. Between attempts the
     * path is picked again and the handle rebuilt. The loop stops on success or when the camera
     * encoder is disabled.
     */
    public void open_camera_encoder(){
        open_errors = 0;
        for (int i=0;i<3;i++) {
            if ((mCamera != null) && enableCameraEncoder && !camera_opened) {
                try {
                    force_stop_camera();
                    mCamera.updateParameter("pixfmt", 875967048);

                    Parameter.PixelSize ps = new Parameter.PixelSize();
                    ps.width = width;
                    ps.height = height;
                    mCamera.updateParameter("size", ps);

                    mCamera.updateParameter("framerate", framerate);
                    mCamera.updateParameter("profile", profile);
                    mCamera.updateParameter("rate control mode", rateControlMode);
                    mCamera.updateParameter("i-frame peroid", iFramePeroid);
                    // kbps to bits per second.
                    mCamera.updateParameter("bitrate", bitrate * 1000);

                    int ret = mCamera.openDevice();
                    if (ret < 0) {
                        Logging.e(TAG, "native_open error");
                        mCamera = null;
                    } else {
                        ret = mCamera.startCapture();
                        if (ret < 0) {
                            Logging.e(TAG, "native start capture failed!");
                            mCamera.stopCapture();
                            mCamera.closeDevice();
                            resetCamera();
                            mCamera = null;
                        } else {
                            camera_opened = true;
                            // Bitrate is applied again after capture starts, in addition to the
                            // setting made before opening.
                            if (null != mCamera)
                                mCamera.updateParameter("bitrate", bitrate * 1000);
                        }
                    }
                } catch (Exception e) {
                    Logging.e(TAG, "VHD Camera H264 encoder open failed!", e);
                }

                if (camera_opened)
                    Logging.w(TAG, "VHD Camera H264 encoder open succeeded!");
            }

            if (camera_opened || !enableCameraEncoder){
                break;
            }

            try {
                // Sleeps 1 s, 2 s, 3 s, counted afresh on each call. It also runs after the last
                // attempt, so the next call waits before it tries again.
                TimeUnit.SECONDS.sleep(++open_errors);//休息一会儿
            } catch ( InterruptedException e) {
            }

            //重新获取1个可用的路径
            path_deviceName = getDefaultH264Camera();
            Logging.w(TAG, "reset VHD Camera H264 encoder and try open again:"+path_deviceName);
            // A new handle is built only if the failed attempt dropped the old one.
            if( mCamera == null)
                mCamera = VHDVideoDevice.createVHDCamera(path_deviceName);
        }
    }
}
