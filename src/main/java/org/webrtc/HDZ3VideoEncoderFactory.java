/*
 * Supplies WebRTC video encoders and also serves as the RawH264Provider for a camera H.264 path
 * driven through NativeFuc. createEncoder returns an HDZ3CameraVideoEncoder, built with this
 * factory as provider, for codec infos tagged has_ssrc=1000 when the camera encoder is enabled,
 * and otherwise stock software or hardware encoders. Subscribe opens the camera pipeline and
 * Unsubscribe closes it; while open, poll copies each encoded chunk out of a shared direct buffer,
 * and bitrate, resolution and key frame calls take effect. switchToUseImage makes poll return a
 * stored H.264 image, and switchBackToCamera then holds camera data back until a key NAL arrives.
 */
package org.webrtc;

import android.support.annotation.Nullable;

import com.example.test.h264.NativeFuc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;

public class HDZ3VideoEncoderFactory implements VideoEncoderFactory,RawH264Provider {

    private static final String TAG = "HDZ3VideoEncoderFactory(default)";
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    private final VideoEncoderFactory hardwareVideoEncoderFactory;

    private int width;
    private int height;
    private int framerate;
    private int bitrate;
    private int camera_id;
    /**
     * Set only after the whole NativeFuc open sequence succeeds; the rate, resolution, key frame
     * and camera poll paths do nothing while it is false.
     */
    private boolean camera_opened;
    private   static final int h264_gop = 20;
    /**
     * Cleared for good if opening the camera pipeline throws, after which createEncoder stops
     * handing out camera encoders.
     */
    private boolean enableCameraEncoder;

    /**
     * Direct buffer that preview fills, 1920*1080*3 = 6220800 bytes, reused by every poll.
     */
    @Nullable private ByteBuffer myinputBuffers;
    private boolean use_image_h264;
    @Nullable private byte[] image_h264_content;
    @Nullable private HDZ3CameraVideoEncoder camera_encoder;

    public HDZ3VideoEncoderFactory(EglBase.Context sharedContext,boolean enableCameraEncoder, int w, int h, int fps, int bitrate,int camera_id) {
        this.enableCameraEncoder = enableCameraEncoder;
        this.width = w;
        this.height = h;
        this.framerate = fps;
        this.bitrate = bitrate;
        this.camera_encoder = null;
        // A bitrate of zero or less becomes 1800, which open_camera_encoder sends as 1800 * 1000 =
        // 1800000.
        if(bitrate<=0){
            this.bitrate = 1800;
        }
        this.camera_opened = false;
        this.hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(sharedContext, true, true,true);
        this.myinputBuffers = ByteBuffer.allocateDirect(1920*1080*3);
        this.use_image_h264 = false;
        this.idxs = 0;
        this.need_pause = false;
        this.camera_id = camera_id;
    }
    /**
     * Shorter form that uses camera id 1.
     */
    public HDZ3VideoEncoderFactory(EglBase.Context sharedContext,boolean enableCameraEncoder, int w, int h, int fps, int bitrate) {
        this(sharedContext,enableCameraEncoder,w, h, fps, bitrate,1);
    }

    @Override
    public int getWidth(byte stream_id) {
        // The stream id is ignored; every stream reports the single stored size.
        return this.width;
    }

    @Override
    public int getHeight(byte stream_id) {
        return this.height;
    }
    @Override
    public void switchToUseImage(byte[] h264_img) {
        this.use_image_h264 = true;
        // The array is stored by reference; poll copies it on each call.
        this.image_h264_content = h264_img;
    }
    @Override
    public void switchBackToCamera() {
        // need_pause makes poll drop camera data until a NAL of type 5, 7 or 8 appears, so the
        // switch back starts on a key frame.
        this.need_pause = true;
        this.use_image_h264 = false;
    }

    @Override
    public void change_encoder_bitrate(int bitrate,byte stream_id) {
        // Ignored while the pipeline is closed, and the stored bitrate then stays unchanged, so
        // the next open uses the old value. Once open, 2000 is sent as 2000000.
        if(!this.camera_opened)return;
        NativeFuc.setBitRate(bitrate*1000);
        this.bitrate = bitrate;
    }

    @Override
    public void change_encoder_resolution(int w, int h,byte stream_id) {
        // Dropped entirely before the pipeline opens; once open, the new size also goes to the
        // most recently created camera encoder.
        if(!this.camera_opened)return;
        NativeFuc.setH264Res(w,h);
        this.width = w;
        this.height = h;
        if(this.camera_encoder!=null){
            this.camera_encoder.change_resolution(w,h);
        }
    }

    @Override
    public void requestKeyFrame(boolean video) {
        // The boolean is ignored and stream 0 is used.
        this.requestKeyFrame((byte)0);
    }
    @Override
    public void requestKeyFrame(byte stream_id) {
        if(!camera_opened)return;
        Logging.e(TAG, "ask keyframe for h264 camera stream!");
        NativeFuc.setH264IF();
    }
    @Override
    public void Subscribe(RawH264Consumer consumer,byte stream_id) {
        this.open_camera_encoder();
    }

    @Override
    public void Unsubscribe(RawH264Consumer consumer,byte stream_id) {
        this.close_camera_encoder();
    }
    private boolean need_pause;
    @Nullable
    @Override
    public byte[] poll() {
        // Image mode wins over the camera even when the camera is closed; images shorter than 10
        // bytes are ignored, and each call returns a fresh copy so callers can't alter the stored
        // image.
        if(use_image_h264&&image_h264_content!=null&&image_h264_content.length>=10){
            byte[] data = new byte[image_h264_content.length];
            System.arraycopy(image_h264_content, 0, data, 0, image_h264_content.length);return data;
        }
        if(!camera_opened)return null;
        if(this.myinputBuffers==null)return null;

        try {
            ((Buffer) myinputBuffers).clear();
            int bufsize = NativeFuc.preview(this.myinputBuffers);
            // More than four bytes are required so that data[4], the NAL header after a four-byte
            // start code, exists.
            if(bufsize>4){
                byte[] data = new byte[bufsize];
                myinputBuffers.get(data,0,bufsize);
                // While paused, each non-key chunk is discarded and triggers another key frame
                // request; the first chunk of type 5, 7 or 8 ends the pause and is returned.
                if(need_pause) {
                    int nal_type = data[4] & 0x1F;
                    if(nal_type==5||nal_type==7||nal_type==8){
                        need_pause = false;
                    }else{
                        this.requestKeyFrame((byte) 0);
                        return null;
                    }
                }
                return data;
            }
        }catch (Exception e){
            Logging.e(TAG, "HDZ3 failed to get data from HDZ3 H264 encoder!", e);
        }
        return null;
    }

    @Nullable
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        //streams tagged has_ssrc=1000 use the camera H264 encoder
        if(this.enableCameraEncoder){
            // Only the exact string 1000 under has_ssrc selects the camera encoder; it is
            // remembered so change_encoder_resolution can forward to it.
            if(info.params!=null) {
                if (info.params.get("has_ssrc")!=null&&info.params.get("has_ssrc").equals("1000")) {
                    HDZ3CameraVideoEncoder res = new HDZ3CameraVideoEncoder(info.params, this, this.width, this.height, this.framerate+2);
                    this.camera_encoder = res;
                    return res;
                }
            }
        }
        VideoEncoder softwareEncoder = this.softwareVideoEncoderFactory.createEncoder(info);
        VideoEncoder hardwareEncoder = this.hardwareVideoEncoderFactory.createEncoder(info);
        // With both encoders available, the software one serves as fallback for the hardware one.
        if (hardwareEncoder != null && softwareEncoder != null) {
            return new VideoEncoderFallback(softwareEncoder, hardwareEncoder);
        } else {
            return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
        }
    }
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // LinkedHashSet drops codecs reported by both factories and keeps software entries ahead
        // of hardware ones.
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<>();
        supportedCodecInfos.addAll(Arrays.asList(this.softwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(this.hardwareVideoEncoderFactory.getSupportedCodecs()));
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

    private int idxs;
    public void close_camera_encoder(){
        try{
            // camera_opened is cleared only after stop returns; if stop throws, the flag stays
            // true and a later call tries again.
            if(this.camera_opened) {
                NativeFuc.stop();
                Logging.d(TAG,"HDZ3 Camera H264 encoder released finally!");
            }
            this.camera_opened = false;
        }catch (Exception e){
            Logging.e(TAG,"HDZ3 camera release failed!",e);
        }
    }
    private void open_camera_encoder(){
        if(this.enableCameraEncoder) {
            if (!this.camera_opened) {
                //force open H264 cam!
                try {
                    NativeFuc.open(this.camera_id);
                    NativeFuc.init(this.framerate, this.bitrate * 1000, this.width, this.height);
                    NativeFuc.setH264Gop(h264_gop);
                    NativeFuc.start(this.framerate);
                    NativeFuc.setBitRate(this.bitrate * 1000);
                    this.camera_opened = true;
                    Logging.w(TAG, "HDZ3 Camera H264 encoder open succeeded!");
                } catch (Exception e) {
                    // Any failure disables the camera path for this factory: later Subscribe calls
                    // do nothing and createEncoder uses the stock encoders.
                    this.enableCameraEncoder = false;
                    Logging.e(TAG, "HDZ3 Camera H264 encoder open failed!", e);
                }
            }
        }
    }
}
