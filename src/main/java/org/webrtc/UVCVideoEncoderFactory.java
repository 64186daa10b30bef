/*
 * Supplies WebRTC video encoders and relays H.264 NAL units from a UVC camera that encodes on the
 * device. createEncoder returns a camera-backed encoder when the codec parameters carry has_ssrc
 * "1000" and the camera encoder is enabled; otherwise it returns hardware and/or software
 * encoders. Consumers register through Subscribe, and a Subscribe made while the camera is closed
 * queues open_camera_encoder on a shared single-thread executor. The camera calls OnH264Nal, which
 * fans each unit out to every consumer or substitutes a stored image stream. openLock and the
 * closes counter make open and close exclusive, and a close ends a retrying open; for internally
 * created cameras a watchdog thread reopens the camera after 5 s without data.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UVCVideoEncoderFactory implements VideoEncoderFactory, RawH264Provider, UVCConsumer {

    private static final String TAG = "UVCVideoEncoderFactory(default)";

    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();

    /**
     * For an internally created camera this is set to null on close or on a failed Start, and
     * open_camera_encoder builds it again; a camera passed in from outside is kept.
     */
    private @Nullable IUVCInterface mCamera;
    /**
     * A copy-on-write list, so OnH264Nal can iterate it while Subscribe or Unsubscribe change it
     * from other threads without a ConcurrentModificationException.
     */
    private List<RawH264Consumer> m_consumers;
    private String camera_name;
    private boolean camera_opened;
    private byte bunit_id;

    private int width;
    private int height;
    private int framerate;
    private final int rateControlMode = 2;
    private int bitrate;
    private final int iFramePeroid = 15;
    private int profile;

    /**
     * Counts NAL callbacks so that only one in every 200 is logged.
     */
    private int sums;

    private static final int h264_gop = 20;
    private boolean force_soft;

    private final String mimeType = "video/avc";

    /**
     * Set on every NAL and on a successful Start; the watchdog compares it with the current time.
     */
    private long lastPreviewTime;

    /**
     * Gates both the camera encoder branch in createEncoder and the open retry loop; an exception
     * in Start clears it, and close_camera_encoder sets it again.
     */
    private boolean enableCameraEncoder = true;
    /**
     * Failed Start attempts within one open_camera_encoder call; it is reset at the start of each
     * call.
     */
    private int tried;

    private @Nullable byte [] image_h264_content;
    private boolean use_image_h264 = false; 
    private boolean need_pause = false;
    private long last_keyframe_time = 0; 
    private int idxs;
    /**
     * True only for the constructor taking an IUVCInterface: the camera is then never set to null,
     * no watchdog is started, and resetCamera resets the camera itself.
     */
    private boolean use_outside = false;
    private boolean checker_running = false;
    private @Nullable Thread checkThread = null;
    private final Object handlerLock = new Object();
    private final Object openLock = new Object();
    // Counts closes, under openLock; an open stops retrying once a close has come since it began.
    private int closes;

    /**
     * Create encoder factory using default hardware encoder factory.
     */
    public UVCVideoEncoderFactory(EglBase.Context eglContext, String camera_name, int width, int height, int framerate, int bitrate, byte unit_id) {

        m_consumers = new CopyOnWriteArrayList<RawH264Consumer>(); 

        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
        this.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;

        // A bitrate of 0 or less becomes 1800, which is the lowest value that
        // change_encoder_bitrate maps to 1920x1080.
        if (bitrate <= 0)
        {
            this.bitrate = 1800;
        }
        if (camera_name != null)
        {
            this.camera_name = camera_name;

        }
        else
        {
            // With no name given, the first existing /dev/videoN node is used.
            this.camera_name = getDefaultH264Camera(); 
        }

        this.bunit_id = unit_id;

        // The camera is only constructed here; it is started later by open_camera_encoder, after
        // the first Subscribe.
        mCamera = new UVCH264Camera(this.camera_name, unit_id, this);
        camera_opened = false;

        hardwareVideoEncoderFactory =
                new HardwareVideoEncoderFactory(eglContext, true, true, true);

        use_image_h264 = false;
        need_pause = false; 

        sums = 0;
        tried = 0;
        last_keyframe_time = 0;
        checker_running = false;
        checkThread = null;
    }

    /**
     * handlerLock guards only the submission. Ordering comes from the executor's single thread,
     * which runs queued opens one after another.
     */
    private void postToRenderThread(Runnable runnable) {
        synchronized (handlerLock) {

            runOnExecutor(runnable);
        }
    }
    /**
     * Affects only encoders created afterwards: createEncoder then skips the hardware factory.
     */
    public void set_forcesoft()
    {
        force_soft = true; 
    }

    public UVCVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, int width, int height, int framerate, int bitrate) {
        this(eglContext, null, enableIntelVp8Encoder, width, height, framerate, bitrate);
    }

    public UVCVideoEncoderFactory(EglBase.Context eglContext, String name, boolean enableIntelVp8Encoder, int width, int height, int framerate, int bitrate) {
        this(eglContext, name, width, height, framerate, bitrate, (byte) 0);
    }

    /**
     * Registers this factory as the camera's consumer, so the supplied camera reports its NAL
     * units to OnH264Nal.
     */
    public UVCVideoEncoderFactory(EglBase.Context eglContext, 
            IUVCInterface camera, int width, int height, int framerate, int bitrate)
    {
        m_consumers = new CopyOnWriteArrayList<RawH264Consumer>(); 

        this.use_outside = true; 
        this.mCamera = camera;
        this.mCamera.setUVCConsumer(this);
        this.enableCameraEncoder = true; 

        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
        this.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;

        if (bitrate <= 0)
        {
            this.bitrate = 1800;
        }

        this.camera_name = getDefaultH264Camera();
        this.bunit_id = 0;
        camera_opened = false;

        hardwareVideoEncoderFactory =
            new HardwareVideoEncoderFactory(eglContext, true, true, true);

        use_image_h264 = false;
        need_pause = false; 
        sums = 0;
        tried = 0;
        last_keyframe_time = 0;
        checker_running = false;
        checkThread = null;

        force_soft = false; 
    }

    /**
     * Polls every 100 ms while checker_running is set and ignores interrupts. The second check
     * keeps it from probing once dispose has cleared the flag during the sleep.
     */
    private Thread createCheckerThread()
    {
        return new Thread("uvcalive-checker") {
            @Override
            public void run() {
                while (checker_running)
                {
                    try {
                        TimeUnit.MILLISECONDS.sleep(100); 
                    } 
                    catch (InterruptedException e)
                    {
                    }
                    if (checker_running)
                    {
                        CheckUVCCameraAlive();
                    }
                }
            }
        };
    }
    /**
     * Runs on the checker thread, and the reopen there happens synchronously, retries included.
     * For example, with the last NAL at t=0 a check at t=5100 ms closes and reopens. Resetting
     * lastPreviewTime afterwards allows another 5 s before the next reopen, even if this one
     * failed.
     */
    private void CheckUVCCameraAlive() {
        long now = System.currentTimeMillis();
        if (now - lastPreviewTime > 5000)
        {
            Logging.e(TAG, "uvc camera is dead? reopen it!");
            close_camera_encoder();
            try { 
                TimeUnit.MILLISECONDS.sleep(100); 
            } 
            catch (InterruptedException e) 
            {
            }

            // Checked again so that a dispose during the 100 ms pause does not lead to a reopen.
            if (checker_running) open_camera_encoder();
            
            lastPreviewTime = System.currentTimeMillis();
        }
    }

    /**
     * Static, so every instance shares this single thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static void runOnExecutor(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Checks /dev/video0 through /dev/video9 in order and returns the first one that exists and is
     * not a directory. If none qualifies, it falls back to /dev/video0.
     */
    private String getDefaultH264Camera()
    {
        for (int i = 0; i < 10; i++)
        {
            String dev = "/dev/video" + i; 
            File f = new File(dev); 
            if (f.exists() && !f.isDirectory())
            {
                return dev; 
            }
        }
        return "/dev/video0"; 
    }
    /**
     * From the next OnH264Nal on, the stored content is sent in place of each camera NAL.
     */
    @Override
    public void switchToUseImage(byte [] content) {
        Logging.w(TAG, "switch to use image !");
        use_image_h264 = true;
        image_h264_content = content;
    }

    /**
     * need_pause is set only when image mode was active, so that camera output resumes at the next
     * SPS rather than partway through the stream.
     */
    @Override
    public void switchBackToCamera() {

        if (use_image_h264)
        {
            need_pause = true; 
        }
        use_image_h264 = false;
        Logging.w(TAG, "switch back to camera:" + need_pause); 
    }

    /**
     * idx is ignored; all streams share one configured size.
     */
    @Override
    public int getWidth(byte idx)
    {
        return width; 
    }

    @Override
    public int getHeight(byte idx)
    {
        return height; 
    }

    /**
     * Returns false only when no camera exists; true does not show that the camera accepted the
     * command.
     */
    public boolean PTZCommand(int direction, int speed)
    {
        if (mCamera == null) return false; 

        mCamera.PTZControl(direction, speed);
        return true;
    }
    public boolean PTZCommand(int direction)
    {
        int speed = 15; 
        return PTZCommand(direction, speed); 
    }

    /**
     * Returns -1 when no camera exists.
     */
    public int getPTZPosition(int type)
    {
        if (mCamera == null) return -1; 
        return mCamera.getPTZPosition(type);
    }
    public void setPTZPosition(int type, int position, int param)
    {
        if (mCamera == null) return; 
        mCamera.setPTZPosition(type, position, param);

    }
    public boolean PTZPreset(int cmd, int idx)
    {
        if (mCamera == null) return false; 
        mCamera.PTZPreset(cmd, idx);
        return true; 
    }
    /**
     * For an internal camera, a temporary UVCH264Camera on the same device with unit id 0 is reset
     * and then released, leaving mCamera untouched. open_camera_encoder calls this while holding
     * openLock.
     */
    public boolean resetCamera()
    {
        if (this.use_outside)
        {
            return mCamera.Reset(); 
        }

        UVCH264Camera cam = new UVCH264Camera(this.camera_name, (byte)0, this);
        boolean ret = cam.Reset();

        cam.Release();

        return ret;
    }

    /**
     * Maps the requested bitrate to a resolution tier. For example, 2000 gives 1920x1080; 1100
     * gives 1280x720; 900 gives 960x540 at 900; 600 gives 960x540 raised to 768; and 400 or 512
     * gives 640x360 at 512.
     */
    @Override
    public void change_encoder_bitrate(int new_bitrate, byte idx)
    {
        if (mCamera == null)
        {
            Logging.w(TAG, "camera not opened, error to change bitrate:" + bitrate); 
            return; 
        }

        int nwidth; 
        int nheight; 
        if (new_bitrate >= 1800) {
            nwidth = 1920;
            nheight = 1080;
        } else if (new_bitrate >= 1024) {
            nwidth = 1280;
            nheight = 720;
        } else if (new_bitrate > 512) {
            nwidth = 960;
            nheight = 540;
            if (new_bitrate < 768)
                new_bitrate = 768;
        } else {
            nwidth = 640;
            nheight = 360;
            new_bitrate = 512;
        }

        // Comparing width alone is enough because every tier has a distinct width.
        if (nwidth != width) {
            this.change_encoder_resolution(nwidth, nheight, idx);
        }
        bitrate = new_bitrate;

        Logging.w(TAG, "change bitrate:" + bitrate); 
        mCamera.change_bitrate(bitrate);
    }

    /**
     * Updates the stored size first, since the next Start also uses it, and then tells the camera
     * and each consumer.
     */
    @Override
    public void change_encoder_resolution(int width, int height, byte idx)
    {
        if (mCamera == null) return;
        this.width = width;
        this.height = height;
        Logging.w(TAG, "change resolution:" + this.width);

        mCamera.change_resolution(width, height);
        for (RawH264Consumer consumer : m_consumers)
        {
            consumer.change_resolution(width, height); 
        }
    }
    @Override
    public void requestKeyFrame(boolean sip_request)
    {
        Logging.w(TAG, "ask keyframe from sip!");
        this.requestKeyFrame((byte)0); 
    }
    /**
     * Does nothing while the camera is closed, and sends at most one request per 60 ms; idx
     * appears only in the log.
     */
    @Override
    public void requestKeyFrame(byte idx) {

        if (!camera_opened) return;

        long now = System.currentTimeMillis();
        if (now - last_keyframe_time > 60)
        {
            Logging.w(TAG, "ask keyframe for h264 camera stream:" + idx); 
            mCamera.request_keyframe(true);
            last_keyframe_time = System.currentTimeMillis();
        }
    }

    @Override
    public void OnH264Nal(byte[] nal) {

        // Updated even while the image is substituted, so the watchdog still sees the camera as
        // alive.
        lastPreviewTime = System.currentTimeMillis();
        // The image stream is used only when it is longer than 10 bytes; otherwise camera data
        // passes through.
        if (use_image_h264 && image_h264_content != null && image_h264_content.length > 10)
        {
            for (RawH264Consumer consumer : m_consumers) {
                consumer.OnH264Nal(image_h264_content); 
            }
            return; 
        } 
        if (need_pause)
        {
            // Resume only on an SPS (NAL type 7); otherwise ask for a new keyframe
            int nut = (nal[4] & 0x1f); 
            if (nut == 7)
            {
                need_pause = false;
            } 
            else 
            {
                // Repeats for every dropped NAL, but requestKeyFrame throttles these calls to one
                // per 60 ms.
                requestKeyFrame((byte)0xff);
                return;
            }
        }
        if (m_consumers.size() > 0) { 

            for (RawH264Consumer consumer : m_consumers)
            {
                consumer.OnH264Nal(nal); 
            }
        }

        // The check uses the count before the increment, so the 1st, 201st, 401st and later units
        // are logged, with sums shown as 1, 201 and so on.
        if (sums++ % 200 == 0 && nal != null)
        {
           Logging.w(TAG, "total previews=" + sums + " settings framerate="+framerate+" size="+nal.length);
        }
    }

    @Override
    public void OnCameraCapturedData(byte[] image, int width, int height)
    {
    }

    /**
     * Returns null because data is pushed through OnH264Nal rather than pulled.
     */
    @Override
    public @Nullable byte [] poll(){ 
        return null; 
    }

    /**
     * A duplicate subscription is ignored. Each Subscribe while the camera is closed queues an
     * open; a queued open that finds the camera already open does nothing, because its loop
     * condition fails.
     */
    @Override
    public void Subscribe(RawH264Consumer consumer, byte idx) {
        if (!m_consumers.contains(consumer))
        {
            m_consumers.add(consumer); 
        }

        if (!camera_opened)
        {
            postToRenderThread(this::open_camera_encoder);
        }
    }
    /**
     * The camera stays open even after the last consumer leaves; only dispose closes it.
     */
    @Override
    public void Unsubscribe(RawH264Consumer consumer, byte idx) {
        if (consumer != null)
        {
            m_consumers.remove(consumer);
        }

    }

    public void dispose()
    {
        // The checker is stopped first so it cannot reopen the camera while it is being closed.
        // The join waits at most 1 s. openLock keeps an open attempt from starting the checker
        // again in between.
        synchronized (openLock) {
            checker_running = false;
            if (checkThread != null  
            && !ThreadUtils.joinUninterruptibly(checkThread, 1000)) {
                Logging.e(TAG, "checkThread release timeout!"); 
            }
            checkThread = null;
            close_camera_encoder();
        }
    }

    @Override
    public @Nullable VideoEncoder createEncoder(VideoCodecInfo info) {

        // A profile-level-id beginning with hex 64 (profile_idc 100) means High profile. Any other
        // value switches later Starts to profile 0, and this change persists for the factory's
        // lifetime.
        if (info.issip)
        {
            String profile_level_id = info.params.get("profile-level-id");
            if (profile_level_id != null && !profile_level_id.startsWith("64"))
            {
                Logging.w(TAG, "change profile to base for sip!");
                profile = 0;
            }
        }
        if (enableCameraEncoder && info.params != null && info.params.get("has_ssrc") != null &&
            info.params.get("has_ssrc").equals("1000")) {

            // The camera encoder is given framerate + 8 rather than the stored framerate.
            return new UT12CameraVideoEncoder(info.params, this, (byte)0, width, height, framerate + 8);

        } else {

            final VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
            // When both encoders exist, the hardware one is primary and the software one is the
            // fallback; otherwise whichever is non-null is returned.
            final VideoEncoder hardwareEncoder = force_soft ? null : hardwareVideoEncoderFactory.createEncoder(info);
            if (hardwareEncoder != null && softwareEncoder != null) {
                // Both hardware and software supported, wrap it in a software fallback
                return new VideoEncoderFallback(
                    /* fallback= */ softwareEncoder, /* primary= */ hardwareEncoder);
            } else {
                return hardwareEncoder == null ? softwareEncoder : hardwareEncoder;
            }
        }
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // LinkedHashSet keeps insertion order and drops codecs equal to ones already added, so the
        // extra H264 entry is appended only when it is not already present.
        final LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

        // Hardware codecs first, then software codecs.
        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));

        // Always advertise H.264 with the default parameters.
        Map<String, String> h264Params = H264Utils.getDefaultH264Params_0(false);
        supportedCodecInfos.add(new VideoCodecInfo("H264", h264Params));

       return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }

    public void close_camera_encoder()
    {
        // openLock: a close waits for an open attempt in progress, and ends its retries.
        synchronized (openLock) {
            // Incrementing closes makes any open loop that started earlier stop at its next check.
            closes++;
            try {
                // Resetting the flag lets a later open retry after an earlier exception disabled
                // the encoder.
                enableCameraEncoder = true; 
                if (camera_opened)
                {
                    Logging.w(TAG, "UVC camera is closing...");
                    // Stop is called only for a started camera, but Release runs whenever a camera
                    // object exists. Exceptions are swallowed, leaving the camera marked closed.
                    mCamera.Stop();
                }
                camera_opened = false;

                if (mCamera != null)
                {
                    mCamera.Release(); 
                }
                if (!use_outside)
                {
                    mCamera = null;
                }
            }
            catch (Exception e)
            {
                camera_opened = false;
            }
        }

    }
    /**
     * Each failed Start releases the camera and retries. Without a successful reset, the sixth
     * failure breaks the loop (tried 5 > rescue 4). A successful reset on the first failure sets
     * tried to 4 and rescue to 18, so the loop ends at the 17th failure.
     */
    private void open_camera_encoder() {

        int rescue = 4;
        tried = 0;
        synchronized(openLock){
            // Captures the close count when the attempt begins; any close during the waits ends
            // the loop.
            final int closed = closes;

            Logging.w(TAG, "begin to open camera..."); 

            // Retries until Start succeeds, an exception disables the camera encoder, the
            // failure cap is hit, or the camera is closed. Each failed round waits about 3.1 s,
            // without openLock, before trying again.
            while (enableCameraEncoder && !camera_opened && closed == closes) {

                if (mCamera == null)
                {
                    mCamera = new UVCH264Camera(this.camera_name, this.bunit_id, this);
                }

                if (mCamera != null && !camera_opened)
                {
                    try {
                        if (!mCamera.Start(this.width, this.height, framerate, bitrate, profile))
                        {
                            Logging.e(TAG, "native start error");
                            mCamera.Release();
                            if (!use_outside)
                            {
                                mCamera = null;
                            }
                            if (tried > rescue) break;

                            if (tried++ < 2) {
                                if (resetCamera())
                                {
                                    tried += 3;
                                    rescue = 18;
                                }
                                else if (tried >= 3)
                                {
                                    Logging.e(TAG, "uvc camera can not be reset, disable it!");
                                    enableCameraEncoder = false;
                                    return;
                                }
                            }
                            
                        }
                        else 
                        {
                            // Restarting the timer gives the watchdog a fresh 5 s. Only one
                            // checker thread is created, and only for an internal camera.
                            lastPreviewTime = System.currentTimeMillis();
                            checker_running = true;
                            if (!use_outside && checkThread == null)
                            {
                                checkThread = createCheckerThread();
                                checkThread.start(); 
                            }    

                            camera_opened = true;
                        }
                    }
                    catch (Exception e) {
                        enableCameraEncoder = false;
                        Logging.e(TAG, "UVC Camera H264 encoder open failed!", e);
                    }

                    if (camera_opened) {
                        Logging.w(TAG, "UVC Camera H264 encoder open succeeded!");
                        break;
                    }
                }
                try { 
                    // Object.wait releases openLock while waiting, so close_camera_encoder and
                    // dispose can run between attempts.
                    openLock.wait(100); 
                    } 
                catch (InterruptedException e) {
                    
                }
                
                if (!camera_opened) {
                    try {
                        openLock.wait(3000);
                    } catch (InterruptedException ie) {
                    }
                }
                // The device node is looked up again before each retry of an internal camera,
                // because the first existing /dev/videoN may have changed.
                if (!camera_opened && !use_outside) { 
                    camera_name = this.getDefaultH264Camera(); 
                }
                
            }
        }

    }

    /**
     * Releases nothing: the camera and the checker thread are freed only through dispose.
     */
    @Override
    protected void finalize()
    {

    }
}
