/*
 * Turns a stream of raw H.264 NAL units into decoded VideoFrames and passes them to every
 * registered CapturerObserver. OnH264Nal queues each NAL that arrives while capture runs. A
 * fixed-rate timer calls tick, which creates and initializes an Android hardware decoder on first
 * use, feeds it one queued NAL, and reacts to the status: it counts errors and releases the
 * decoder at a limit, or on NO_OUTPUT asks for a key frame and skips ahead in the queue. Decoded
 * output returns through onDecodedFrame. startCapture must run first, clearing the stopped flag,
 * scheduling the timer and subscribing to the provider; stopCapture and dispose undo all three so
 * a later start works again.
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

public class HDZ3H264Capturer implements VideoCapturer, VideoDecoder.Callback,RawH264Consumer{
    private static final String TAG = "HDZ3H264Capturer";
    //dec
    @Nullable
    private VideoDecoder decoder;
    /**
     * True only after initDecode returned OK on the current decoder; the error limit in tick and
     * myrelease clear it, so the next tick initializes again.
     */
    private boolean decoder_initialized;
    @Nullable
    private final EglBase.Context sharedContext;
    /**
     * Adders append without a duplicate check, so an observer added twice receives each frame
     * twice.
     */
    private List<CapturerObserver> capturerObservers;
    private int width;
    private int height;
    private int framerate;
    /**
     * Starts true so NALs offered before startCapture are dropped and early ticks return at once.
     */
    private boolean stopped;
    private boolean scheduled;
    private byte stream_id;
    private RawH264Provider provider;
    //timer
    private Timer timer;
    /**
     * Counts decode calls that returned OK, used only for the log every 1000.
     */
    private int ticked;
    //queue from net
    private ConcurrentLinkedQueue<byte[]> nal_queue;
    //stat
    private boolean subscribed;
    /**
     * Shared by decode errors in tick and null frames in onDecodedFrame, so both push toward the
     * reset limit in tick.
     */
    private int sum_errors;
    private int frame_decoded;
    private boolean decoding;
    private TimerTask tickTask;
    /**
     * One DecodeInfo instance is passed to every decode call.
     */
    private VideoDecoder.DecodeInfo decodeinfo;

    public HDZ3H264Capturer(@Nullable EglBase.Context sharedContext,RawH264Provider mprovider,byte mstream_id) throws Exception {
        capturerObservers = new ArrayList<CapturerObserver>();
        this.tickTask = new TimerTask() {
            public void run() {
                tick();
            }
        };
        // Daemon timer so it never keeps the process alive. Its single thread runs every tick, so
        // decoder setup, decode and error recovery never overlap; tick and myrelease hold the
        // capturer's lock, so a stop never releases the decoder in the middle of a decode.
        timer = new Timer("HDZ3H264Capture", true);

        this.sharedContext = sharedContext;
        stopped = true;
        scheduled = false;
        this.ticked = 0;

        this.nal_queue = new ConcurrentLinkedQueue<byte[]>();

        this.provider = mprovider;
        this.stream_id = mstream_id;

        this.sum_errors = 0;
        this.frame_decoded = 0;
        this.decoding = false;
        this.subscribed = false;
        this.decodeinfo = new VideoDecoder.DecodeInfo(false,0);
    }

    @Override
    public void OnH264Nal(byte[] nal) {
        // While stopped, incoming NALs are discarded rather than queued, so nothing stale waits in
        // the queue for the next start.
        if(nal_queue!=null&&!stopped) {
            nal_queue.add(nal);
        }
    }

    private void reset_decoder(){
        // Cleared first so a failed lookup leaves decoder null, which tick reports and retries on
        // its next run.
        decoder = null;
        VideoCodecMimeType type = VideoCodecMimeType.H264;
        MediaCodecInfo codecInfo = this.findCodecForType(type);
        if(codecInfo==null)return;
        MediaCodecInfo.CodecCapabilities decodeCaps = codecInfo.getCapabilitiesForType(type.mimeType());
        // selectColorFormat has a value to unwrap here, because findCodecForType only accepts
        // codecs for which isSupportedCodec found a color format.
        decoder = new AndroidVideoDecoder(new MediaCodecWrapperFactoryImpl(), codecInfo.getName(), type, MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, decodeCaps).intValue(), this.sharedContext,true);
        decoder_initialized = false;
    }
    @Nullable
    private MediaCodecInfo findCodecForType(VideoCodecMimeType type) {
        // Returns the first listed codec that is a decoder, is not named with the OMX.google.
        // prefix and passes isSupportedCodec; an entry whose info can't be read is logged and
        // skipped.
        for(int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e(TAG, "Cannot retrieve decoder codec info", e);
            }
            if (info != null && !info.isEncoder() && !info.getName().startsWith("OMX.google.") && isSupportedCodec(info, type)) {
                return info;
            }
        }
        return null;
    }
    /**
     * A codec qualifies only when it supports the H.264 type and offers a color format from
     * DECODER_COLOR_FORMATS; any exception while reading capabilities counts as unsupported.
     */
    private boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type) {
        String name = info.getName();
        if (MediaCodecUtils.codecSupportsType(info, type)) {
            Integer colorFormat = null;
            try {
                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());
                colorFormat = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities);
            } catch (Exception ex) {
                Logging.e(TAG, "Can not retrieve decoder capabilities", ex);
                return false;
            }
            if (colorFormat == null) {
                return false;
            }else{
                Logging.d(TAG, "the decoder " + name+" will be used!");
                return true;
            }
        }
        return false;
    }
    @Override
    public void onDecodedFrame(VideoFrame videoFrame, Integer decodeTimeMs, Integer qp) {
        // A null frame counts as an error; the log fires when the count is a multiple of 10 before
        // incrementing, so on errors 0, 10, 20 and so on.
        if(videoFrame==null){
            if(sum_errors%10==0)Logging.e(TAG, "Hardware decoder (capture) got null video frames. errors="+sum_errors);
            sum_errors = sum_errors+1;
            return;
        }
        frame_decoded = frame_decoded + 1;
        if(frame_decoded%1000==0){
            Logging.d(TAG, "Hardware decoder 1000 video frames decoded="+ frame_decoded +" ts="+videoFrame.getTimestampNs());
        }
        // Observers see the frame before it is released below; one that keeps it past the call has
        // to retain it, as VideoFrame reference counting requires.
        for (int i = 0;i<capturerObservers.size();i++){
            capturerObservers.get(i).onFrameCaptured(videoFrame);
        }
        videoFrame.release();
    }

    private VideoCodecStatus decode() {
        // Each call consumes at most one queue entry, so a key frame sent as separate SPS, PPS and
        // IDR entries takes three ticks.
        byte[] nal = nal_queue.poll();
        // Entries shorter than five bytes are removed and dropped without decoding, and the call
        // reports TIMEOUT just as for an empty queue.
        if (nal!=null&&nal.length>=5) {
            // The NAL type is the low five bits of the byte after a four-byte start code; types 5
            // (IDR slice), 7 (SPS) and 8 (PPS) mark a key frame. Example: 0x65 & 0x1F = 5.
            int type = nal[4] & (0x0000001F);
            boolean isKeyFrame = false;
            if (type == 5 || type == 7 || type == 8) {
                isKeyFrame = true;
            }
            // Capture time is the elapsed realtime clock converted to nanoseconds, for example
            // 1234 ms becomes 1234000000 ns.
            long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            EncodedImage.FrameType frameType =isKeyFrame ? EncodedImage.FrameType.VideoFrameKey: EncodedImage.FrameType.VideoFrameDelta;
            // The NAL is copied into a direct buffer and rewound so the decoder reads it from
            // offset 0.
            ByteBuffer buffer = ByteBuffer.allocateDirect(nal.length);
            buffer.put(nal);
            ((Buffer) buffer).rewind();
            EncodedImage.Builder builder = EncodedImage.builder().setCompleteFrame(true).setEncodedWidth
                    (width).setEncodedHeight(height);

            builder.setBuffer(buffer, null).setFrameType(frameType);

            builder.setCaptureTimeNs(captureTimeNs);

            return decoder.decode(builder.createEncodedImage(),this.decodeinfo);
        }
        // With no usable entry the thread pauses briefly before returning, and tick treats TIMEOUT
        // as neither success nor error.
        try {
            TimeUnit.NANOSECONDS.sleep(15);
        }catch (InterruptedException ex){
        }
        return VideoCodecStatus.TIMEOUT;
    }
    /**
     * Returns at once when stopped, so a tick that was waiting on the lock behind myrelease does
     * nothing.
     */
    public synchronized void tick() {
        if(stopped)return;
        //decode one frame
        if(!this.decoder_initialized){
            //decoder may be not initilized!
            if(decoder==null)
                reset_decoder();
            if(decoder==null){
                Logging.e(TAG, "hardware decoder can not be initilized!");
                return;
            }
            VideoDecoder.Settings decoderSettings = new VideoDecoder.Settings(4,width,height);
            VideoCodecStatus initdcode_stat = decoder.initDecode(decoderSettings,this);
            // A failed initDecode leaves decoder_initialized false, so every later tick retries
            // initialization with the current width and height.
            if(initdcode_stat!= VideoCodecStatus.OK) {
                Logging.e(TAG, "RawH264 (capture) decoder can not be initilized !");
                return;
            }
            this.decoder_initialized = true;
        }

        this.decoding = true;
        VideoCodecStatus decode_stat = decode();
        this.decoding = false;

        if(decode_stat== VideoCodecStatus.OK){
            this.ticked = this.ticked+1;
            if(this.ticked%1000==0){
                Logging.d(TAG, "Hardware decoder 1000 frame ticked="+this.ticked);
            }
        }
        // The limit is hit on the sixth counted error (count above 5); the decoder is released and
        // marked uninitialized so the next tick calls initDecode again, and the count restarts at
        // 0.
        if(decode_stat==VideoCodecStatus.ERROR){
            this.sum_errors = this.sum_errors + 1;
            if(this.sum_errors>5){
                Logging.d(TAG, "Hardware decoder decoder error reached limit,reset it! errors="+ sum_errors);
                this.decoder_initialized = false;
                this.decoder.release();
                this.sum_errors = 0;
            }
        }
        // NO_OUTPUT requests a key frame, then skips ahead. Example: a queue of P, P, SPS, PPS,
        // IDR loses P, P and SPS, leaving PPS and IDR for later ticks; if no key type turns up,
        // the queue ends empty.
        if(decode_stat==VideoCodecStatus.NO_OUTPUT){
            this.provider.requestKeyFrame(stream_id);
            //drop queued NALs up to and including the next key frame
            while(true){
                byte[] nal = nal_queue.poll();
                if (nal==null) {
                    return;
                }
                int type = nal.length>=5 ? nal[4] & (0x0000001F) : 0;
                if(type==5||type==7||type==8){
                    return;
                }
            }
        }
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        if(capturerObserver!=null)
            this.capturerObservers.add(capturerObserver);
    }

    @Override
    public void change_resolution(int w,int h) {
        // Only changes the size stamped on later EncodedImages and used by the next initDecode; an
        // already initialized decoder keeps running as before.
        this.width = w;
        this.height = h;
    }


    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        // A framerate of zero or less becomes 5, giving a 200 ms tick period; 30 gives 1000/30 =
        // 33 ms.
        if(framerate<=0)
            framerate = 5;
        this.framerate = framerate;
        // stopped is cleared before scheduling so the first tick, which runs with no delay, is not
        // skipped.
        this.stopped = false;
        // Once scheduled, a repeat call updates the size and framerate fields but keeps the
        // original tick period.
        if (!this.scheduled) {
            this.timer.schedule(this.tickTask, 0L, (long) (1000 / framerate));
            this.scheduled = true;
        }
        // Subscribes once per start-stop cycle; myrelease clears the flag.
        if(!this.subscribed) {
            this.provider.Subscribe(this, this.stream_id);
            this.subscribed = true;
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        this.myrelease();
    }

    public void addCaptureObserver(CapturerObserver capturerObserver) {
        if(capturerObserver!=null)
            this.capturerObservers.add(capturerObserver);
    }

    public void deleteCaptureObserver(CapturerObserver capturerObserver) {
        if(capturerObserver!=null)
            this.capturerObservers.remove(capturerObserver);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    private synchronized void myrelease() {
        // Set first so OnH264Nal stops queuing before the queue is drained below.
        this.stopped = true;
        if (subscribed) {
            this.provider.Unsubscribe(this, this.stream_id);
            subscribed = false;
            //clear data
            while(this.nal_queue.poll()!=null){}
        }
        // The decoder is released but the object is kept; clearing decoder_initialized makes the
        // first tick after the next start run initDecode on it again.
        if(this.decoder_initialized){
            this.decoder_initialized = false;
            this.decoder.release();
        }
        if(this.scheduled) {
            this.timer.cancel();
            // A cancelled Timer and TimerTask can't be scheduled again: the next startCapture
            // takes new ones.
            this.timer = new Timer("HDZ3H264Capture", true);
            this.tickTask = new TimerTask() {
                public void run() {
                    tick();
                }
            };
            this.scheduled = false;
        }
    }
    @Override
    public void dispose() {
        // Same teardown as stopCapture; because myrelease replaces the timer and task, the
        // capturer can still be started afterwards.
        this.myrelease();
    }
    @Override
    public boolean isScreencast() {
        return false;
    }

}
