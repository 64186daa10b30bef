/*
 * Turns a still image, decoded from a file or taken from a Bitmap, into I420 bytes once, then
 * replays it as a WebRTC video stream. A Timer calls tick at the requested rate. tick builds a
 * VideoFrame from the stored bytes on first use or after the image changes; otherwise it re-wraps
 * the cached frame's buffer with a fresh timestamp. It then hands the frame to each registered
 * observer. The lock keeps the image fields consistent between the setters and frame building,
 * while tick and dispose synchronize on the instance.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageFileCapturer implements VideoCapturer {

    private int frameWidth;
    private int frameHeight;
    /**
     * Holds the Y, U and V planes back to back; it is swapped whole under the lock when the image
     * changes.
     */
    private byte [] yuv;
    private static final String TAG= "ImageFileCapturer";
    /**
     * Stays true until startCapture and is set again by stopCapture; while it is set, tick returns
     * at once.
     */
    private boolean stopped;
    /**
     * Lets the timer be scheduled once; later startCapture calls only clear stopped.
     */
    private boolean scheduled;
    private List<CapturerObserver> capturerObservers = new ArrayList<>();

    private final Timer timer = new Timer();
    /**
     * ticked counts ticks since the last progress log line.
     */
    private int total, ticked;
    private Lock lock = new ReentrantLock();
    /**
     * Holds the frame from the last conversion, reused while vframe_validated is true and released
     * when rebuilt or on dispose.
     */
    private VideoFrame lastVideoFrame;
    /**
     * The setters clear this so the next tick rebuilds the frame from the new bytes.
     */
    private boolean vframe_validated;
    /**
     * Runs on the Timer's own thread, so tick and the observer callbacks happen off the thread
     * that called startCapture.
     */
    private final TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            tick();
        }
    };


    /**
     * Decodes the file as ARGB_8888 and converts it once; a null decode result becomes an
     * IOException that is logged and rethrown.
     */
    public ImageFileCapturer(String src_file) throws IOException {

        try {
            BitmapFactory.Options decode_opt=new BitmapFactory.Options();
            decode_opt.inPreferredConfig= Bitmap.Config.ARGB_8888;
            Bitmap bitmap= BitmapFactory.decodeFile(src_file, decode_opt);

            if(bitmap==null){
                throw new IOException("load image map failed!");
            }

            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
            int framesize = frameWidth*frameHeight;
            // Y plane of w*h bytes, then U and V planes of ((w+1)/2)*((h+1)/2) bytes each, plus
            // 1024 spare bytes; 640x480 gives 307200 + 76800 + 76800 + 1024 = 461824.
            yuv = new byte[framesize + 2*((frameWidth+1)/2)*((frameHeight+1)/2) + 1024];
            for(int i = 0 ; i < yuv.length; i++){
                yuv[i] = 0;
            }
            int [] pixel=new int[frameWidth*frameHeight];
            // Fills one packed ARGB int per pixel in row-major order with stride frameWidth, the
            // order the converter reads.
            bitmap.getPixels(pixel, 0, frameWidth, 0,0, frameWidth, frameHeight);
            conver_argb_to_i420(yuv, pixel, frameWidth, frameHeight);
        } catch (IOException e) {
            Logging.d(TAG, "Could not open image file: " + src_file);
            throw e;
        }

        this.stopped = true;
        this.scheduled=false;
        this.total = 0;
        this.ticked = 0;
        this.lastVideoFrame = null;
        this.vframe_validated = false;
    }

    /**
     * Same conversion as the file constructor, starting from a caller-supplied Bitmap; null is
     * rejected with an IOException.
     */
    public ImageFileCapturer(Bitmap bitmap) throws IOException {
        try {

            if(bitmap==null){
                throw new IOException("bitmap can not be null!");
            }

            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
            int framesize = frameWidth*frameHeight;
            yuv = new byte[framesize + 2*((frameWidth+1)/2)*((frameHeight+1)/2) + 1024];
            for(int i = 0 ; i < yuv.length; i++){
                yuv[i] = 0;
            }
            int [] pixel=new int[frameWidth*frameHeight];
            bitmap.getPixels(pixel, 0, frameWidth, 0,0, frameWidth, frameHeight);
            conver_argb_to_i420(yuv, pixel, frameWidth, frameHeight);
        } catch (Exception e) {
            throw e;
        }

        this.stopped = true;
        this.scheduled=false;
        this.total = 0;
        this.ticked = 0;
        this.lastVideoFrame = null;
        this.vframe_validated = false;
    }

    /**
     * Builds the whole new buffer in locals before touching the fields, so a failed decode leaves
     * the previous image and size in place. Holding the lock means bitmap2vframe never pairs one
     * image's size with another image's bytes.
     */
    public void setNewImage(String src_file) throws IOException {
        lock.lock();
        try {
            BitmapFactory.Options decode_opt=new BitmapFactory.Options();
            decode_opt.inPreferredConfig= Bitmap.Config.ARGB_8888;
            Bitmap bitmap= BitmapFactory.decodeFile(src_file, decode_opt);

            if(bitmap==null){
                throw new IOException("load image map failed!");
            }

            int new_frame_width = bitmap.getWidth();
            int new_frame_height = bitmap.getHeight();
            int framesize = new_frame_width*new_frame_height;
            byte [] new_yuv = new byte[framesize + 2*((new_frame_width+1)/2)*((new_frame_height+1)/2) + 1024];
            for(int i = 0 ; i < new_yuv.length; i++){
                new_yuv[i] = 0;
            }
            int [] pixel=new int[framesize];
            bitmap.getPixels(pixel, 0, new_frame_width, 0,0, new_frame_width, new_frame_height);
            conver_argb_to_i420(new_yuv, pixel, new_frame_width, new_frame_height);
            /* Do set */
            frameWidth = new_frame_width;
            frameHeight = new_frame_height;
            yuv = new_yuv;
            this.vframe_validated = false;
        } catch (Exception e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same as setNewImage but takes an already decoded Bitmap, rejecting null.
     */
    public void setNewBitmap(Bitmap bitmap) throws IOException {
        lock.lock();
        try {
            if(bitmap==null){
                throw new IOException("bitmap can not be null!");
            }

            int new_frame_width = bitmap.getWidth();
            int new_frame_height = bitmap.getHeight();
            int framesize = new_frame_width*new_frame_height;
            byte [] new_yuv = new byte[framesize + 2*((new_frame_width+1)/2)*((new_frame_height+1)/2) + 1024];
            for(int i = 0 ; i < new_yuv.length; i++){
                new_yuv[i] = 0;
            }
            int [] pixel=new int[framesize];

            bitmap.getPixels(pixel, 0, new_frame_width, 0,0, new_frame_width, new_frame_height);
            conver_argb_to_i420(new_yuv, pixel, new_frame_width, new_frame_height);
            /* Do set */
            frameWidth = new_frame_width;
            frameHeight = new_frame_height;
            yuv = new_yuv;
            this.vframe_validated = false;
        } catch (Exception e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }



    /**
     * Uses integer BT.601 studio-range formulas: white (255,255,255) gives
     * y=((220*255+128)>>8)+16=235 and u=v=128. Each chroma sample comes from the top-left pixel of
     * its 2x2 block rather than an average. For odd widths, (w+1)/2 even columns per row fits the
     * plane size.
     */
    public static void conver_argb_to_i420(byte[] yuv_i420, int[] pixel, int frameWidth, int frameHeight) {
        // U starts right after Y, and V after a U plane of ((w+1)/2)*((h+1)/2) bytes, one sample
        // per 2x2 block, matching the allocation; for 640x480 U starts at 307200 and V at 384000.
        int argb_loc = 0, yuv_y_loc=0, yuv_u_loc=frameHeight*frameWidth, yuv_v_loc=yuv_u_loc+((frameWidth+1)/2)*((frameHeight+1)/2);
        int r, g, b, y, u, v;

        for(int j = 0 ; j < frameHeight; j++){
            for (int i = 0; i < frameWidth; i++) {
                // The alpha byte is dropped; transparency has no effect on the output.
                r = (pixel[argb_loc] & 0x00ff0000 ) >> 16 ;
                g = (pixel[argb_loc] & 0x0000ff00 ) >> 8 ;
                b = (pixel[argb_loc] & 0x000000ff ) >> 0 ;

                y = ( (66 * r + 129 * g + 25 * b + 128) >> 8) + 16 ;
                u = ( (-38 * r - 74 * g + 112 * b + 128) >> 8) + 128 ;
                v = ( (112 * r - 94 * g - 18 * b + 128) >> 8) + 128 ;

                // Clamps before the cast, since (byte) alone would wrap, for example 256 to 0.
                yuv_i420[yuv_y_loc++] = (byte)(y<0?0:y>255?255:y) ;
                // chroma planes are subsampled 2x2
                if(j%2 == 0 && i%2 == 0 ){
                    yuv_i420[yuv_u_loc++] = (byte)(u<0?0:u>255?255:u);
                    yuv_i420[yuv_v_loc++] = (byte)(v<0?0:v>255?255:v) ;
                }
                argb_loc++ ;
            }
        }
    }

    /**
     * Copies the stored planes into a freshly allocated JavaI420Buffer under the lock. On any
     * exception it logs and returns null, and tick then skips that tick.
     */
    @Nullable private VideoFrame bitmap2vframe() {
        lock.lock();
        try {
            // Timestamps use elapsedRealtime in milliseconds converted to nanoseconds.
            long timestampNS = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            JavaI420Buffer buffer = JavaI420Buffer.allocate(this.frameWidth, this.frameHeight);

            ByteBuffer dataY = buffer.getDataY();
            ByteBuffer dataU = buffer.getDataU();
            ByteBuffer dataV = buffer.getDataV();
            int chromaHeight = (this.frameHeight + 1) / 2;
            int sizeY = buffer.getStrideY() * this.frameHeight;
            int sizeU = buffer.getStrideU() * chromaHeight;
            int sizeV = buffer.getStrideV() * chromaHeight;
            // The V offset is U's start plus sizeU. With strides equal to the plane widths,
            // 640x480 gives sizeU=320*240=76800 and a V offset of 384000, the same offset the
            // converter used.
            int yuv_u_loc=this.frameHeight*this.frameWidth, yuv_v_loc=yuv_u_loc+sizeU;

            Logging.d(TAG, "bitmap2vframe: sizeY=" + sizeY + " sizeU=" + sizeU
             + " sizeV=" + sizeV + " framesize=" + yuv_u_loc + " "
             + this.frameHeight + "*" + this.frameWidth);

            // put advances each buffer's position, so rewind leaves it readable from the start. U
            // and V each copy their plane's size from their offsets.
            dataY.put(this.yuv, 0, yuv_u_loc);
            dataY.rewind();
            dataU.put(this.yuv, yuv_u_loc, sizeU);
            dataU.rewind();
            dataV.put(this.yuv, yuv_v_loc, sizeV);
            dataV.rewind();

            return new VideoFrame(buffer, 0 /* rotation */, timestampNS);
        } catch (Exception e) {
            Logging.e(TAG, "Something is wrong with image capture:" + e.getMessage());
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Synchronized with dispose so the cached frame cannot be released partway through a tick.
     */
    public synchronized void tick(){
        if(stopped)
            return;

        ticked ++;
        VideoFrame vframe = null;

        if(vframe_validated && lastVideoFrame != null){
            long timestampNS = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            // Wraps the cached frame's buffer with a new timestamp instead of copying the planes
            // again.
            vframe = new VideoFrame(lastVideoFrame.getBuffer(), lastVideoFrame.getRotation(), timestampNS);
        } else {
            if(lastVideoFrame != null){
                // Releases the stale frame before rebuilding.
                lastVideoFrame.release();
            }
            lastVideoFrame = null;
            vframe = bitmap2vframe();
            if(vframe != null){
                vframe_validated = true;
                lastVideoFrame = vframe;
            }
        }

        // Logs once per 100 ticks when that tick produced a frame, then resets the counter.
        if(ticked % 100 == 0 && vframe != null){
            Logging.d(TAG, "RawH264 (image) 100 frame ticked!");
            ticked = 0;
        }

        if(vframe == null){
            return;
        } else {
            for(int i = 0 ; i < capturerObservers.size(); i++){
                capturerObservers.get(i).onFrameCaptured(vframe);
            }
        }
    }

    /**
     * Only the observer is used; the texture helper and context are ignored, and a null observer
     * is not added.
     */
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                            Context applicationContext, CapturerObserver capturerObserver) {

        if(capturerObserver != null)
            this.capturerObservers.add(capturerObserver);
    }

    /**
     * width and height are ignored because frames keep the image's own size. The period is
     * 1000/fps ms in integer math, so 30 fps gives 33 ms. An fps of 0 throws ArithmeticException,
     * and above 1000 the period becomes 0, which Timer rejects.
     */
    @Override
    public void startCapture(int width, int height, int fps) {
        if(!scheduled){
            Logging.d(TAG, "RawH264 (image) 100 framerate=" + fps);
            timer.schedule(tickTask, 0, 1000 / fps);
            scheduled = true;
        }
        stopped = false;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        stopped = true;
    }

    /**
     * Does nothing: frame size follows the image, and the rate is fixed at the first schedule.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public synchronized void dispose() {
        if(scheduled){
            timer.cancel();
            scheduled = false;
        }

        if(lastVideoFrame != null){
            lastVideoFrame.release();
            lastVideoFrame = null;
        }
    }

    @Override
    public boolean isScreencast() {
        // Reports the source as a screencast.
        return true;
    }

    /**
     * Adds an extra receiver beside the one passed to initialize; null is ignored and duplicates
     * are kept.
     */
    public void addCaptureObserver(CapturerObserver observer){
        if(observer != null)
            this.capturerObservers.add(observer);
    }

    /**
     * Removes one matching registration; null is ignored.
     */
    public void deleteCaptureObserver(CapturerObserver observer){
        if(observer != null)
            this.capturerObservers.remove(observer);
    }

}
