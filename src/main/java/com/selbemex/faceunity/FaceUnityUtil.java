/*
 * Holds process-wide static settings for face beautification and virtual background, and runs
 * WebRTC video frames through a byte-array pass. init records the flags and the background image,
 * builds the model path under the app files directory, copies the model asset only when virtual
 * background is on, and loads the beauty item once, guarded by isInited. getBeautyVideoFrame packs
 * a frame into a direct I420 ByteBuffer with fillBuffer, copies it out with buffer2byte, hands the
 * array to fuRenderToI420Image, and rebuilds a frame with i420ToVideoframe. If that rebuild fails,
 * it returns the input frame.
 */
package com.selbemex.faceunity;

import android.content.Context;
import android.util.Log;

import com.selbemex.utils.VCUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class FaceUnityUtil {
    /**
     * Set only by init and read from anywhere, since all state here is static.
     */
    public static String vbg_image;
    public static String tflitePath;
    public static boolean isOpenFaceBeautification;
    public static boolean isOpenVirtualBackground;
    private static final String TAG = FaceUnityUtil.class.getName();
    /**
     * The same name is used for the asset copied by init and for the file name in tflitePath.
     */
    public static String tfliteName = "body-pix-float-050-8.tflite";
    public static final int ITEM_ARRAYS_FACE_BEAUTY_INDEX = 0;

    /**
     * Becomes true only after the beauty bundle load returns without an exception, so a failed
     * load lets a later init try again.
     */
    private static boolean isInited = false;
    private static boolean isCreatedEGL;


    // api接口
    public static void load() {
    }

    public static int loadAiModel(Context context, String aiModelPath, int aiType) {
        return 0;
    }

    public static int loadItem(Context context, String bundlePath) {
        return 0;
    }


    public static void setFilter() {
    }
    private static void prepareDrawFrame() {
        return;
    }


    public static void init(Context context, boolean isOpenFaceBeautification, boolean isOpenVirtualBackground, String vbg_image) {
        FaceUnityUtil.isOpenFaceBeautification = isOpenFaceBeautification;
        FaceUnityUtil.isOpenVirtualBackground = isOpenVirtualBackground;
        FaceUnityUtil.vbg_image = vbg_image;

        // The path is built on every init, even when virtual background is off, so tflitePath is
        // never left null after init.
        tflitePath = context.getFilesDir() + File.separator + tfliteName;
        if (isOpenVirtualBackground) {
            VCUtil.copyAssetsFileToFilesDir(context, tfliteName);
        }

        // 加载美颜道具/数据
        if (isOpenFaceBeautification && !isInited) {
            // The frame counter restarts whenever the beauty item is (re)loaded.
            mFrameId = 0;
            try {
                Log.d(TAG, "FaceUnityUtil: setup");
                sFaceBeautyItemHandle = loadItem(context, "face_beautification.bundle"); //加载美颜道具
                isInited = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static void release() {
    }
    public static VideoFrame getBeautyVideoFrame(final VideoFrame videoFrame) {
        final VideoFrame.Buffer videoBuffer = videoFrame.getBuffer();
        int width = videoBuffer.getWidth();
        int height = videoBuffer.getHeight();
        // Rotation and timestamp are carried unchanged into the rebuilt frame.
        int rotation = videoFrame.getRotation();
        long timestampNs = videoFrame.getTimestampNs();

        // I420 needs width*height bytes of Y plus a quarter of that each for U and V; for 640x480
        // that is 307200 + 76800 + 76800 = 460800.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
        fillBuffer(byteBuffer, videoBuffer);
        byte[] bytes = buffer2byte(byteBuffer);
        // The render call gets the packed array itself, and i420ToVideoframe reads the same array
        // afterwards.
        fuRenderToI420Image(bytes, width, height);

        VideoFrame newVideoFrame = i420ToVideoframe(bytes, width, height, rotation, timestampNs);
        // A null comes from i420ToVideoframe catching an exception; the source frame is then
        // passed on untouched.
        if (newVideoFrame == null)
            return videoFrame;
        return newVideoFrame;
    }

    /**
     * Fill a given ByteBuffer with i420 data from a videoFrameBuffer.
     */
    private static void fillBuffer(ByteBuffer dstByteBuffer, VideoFrame.Buffer videoFrameBuffer) {
        // toI420 hands back a buffer that the caller must release, which the last line does after
        // the copy.
        VideoFrame.I420Buffer i420Buffer = videoFrameBuffer.toI420();

        // I420Copy drops stride padding and writes Y, U and V back to back into the destination,
        // the layout i420ToVideoframe expects.
        YuvHelper.I420Copy(i420Buffer.getDataY(), i420Buffer.getStrideY(),
                i420Buffer.getDataU(), i420Buffer.getStrideU(),
                i420Buffer.getDataV(), i420Buffer.getStrideV(),
                dstByteBuffer,
                i420Buffer.getWidth(), i420Buffer.getHeight());

        i420Buffer.release();
    }

    private static VideoFrame i420ToVideoframe(byte[] nv21Byte, int width, int height, int rotation, long timestampNs) {
        try {
            JavaI420Buffer bufferI420 = JavaI420Buffer.allocate(width, height);

            ByteBuffer bufferY = bufferI420.getDataY();
            ByteBuffer bufferU = bufferI420.getDataU();
            ByteBuffer bufferV = bufferI420.getDataV();

            // For 640x480, capacityY is 307200 and capacityU is 76800.
            int capacityY = (width) * (height);
            int capacityU = capacityY / 4;
            // V plane starts after the rounded-up U plane
            int offsetV = (capacityY + 3) / 4 + capacityY;

            bufferY.put(nv21Byte, 0, capacityY);
            // Each plane is rewound after its put so readers of the frame start at offset 0.
            bufferY.rewind();
            bufferU.put(nv21Byte, capacityY, capacityU);
            bufferV.put(nv21Byte, offsetV, capacityU);
            bufferU.rewind();
            bufferV.rewind();

            return new VideoFrame(bufferI420, rotation, timestampNs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static byte[] buffer2byte(ByteBuffer byteBuffer) {
        // Resetting to 0 copies everything up to the limit, whatever was read before; get then
        // leaves the position at the limit.
        byteBuffer.position(0);
        byte[] data = new byte[byteBuffer.limit() - byteBuffer.position()];
        if (byteBuffer.isReadOnly()) {
            return null;
        }
        byteBuffer.get(data);
        return data;
    }

    public static ByteBuffer byte2buffer(ByteBuffer buffer, byte[] data) {
        // clear restores the limit to capacity; data longer than capacity makes put throw
        // BufferOverflowException; the limit stays at capacity, not data.length.
        buffer.clear();
        buffer.position(0);
        buffer.put(data, 0, data.length);
        buffer.position(0);
        return buffer;
    }

    /**
     * Default beauty parameters. The volatile ones make a write on one thread visible to reads on
     * another; the s-prefixed micro parameters below are plain fields.
     */
    private static volatile float mFilterLevel = 0.4f;
    private static volatile String sFilterName = "ziran2";

    private static volatile float mColorLevel = 0.3f;
    private static volatile float mBlurLevel = 0.7f;
    private static volatile float mRedLevel = 0.3f;
    private static volatile float mBlurType = 2.0f;

    private static volatile float mFaceShapeLevel = 1.0f; //美型

    private static volatile float mFaceShape = 4.0f;

    private static volatile float mEyeEnlarging = 0.4f; //大眼

    private static volatile float mCheekThinning; //瘦脸
    private static volatile float mCheekV = 0.5f; //V脸
    private static volatile float mCheekNarrow;
    private static volatile float mCheekSmall;

    private static volatile float mIntensityChin = 0.3f; //下巴
    private static volatile float mIntensityForehead = 0.3f; //额头
    private static volatile float mIntensityNose = 0.5f; //鼻子
    private static volatile float mIntensityMouth = 0.4f; //嘴巴

    private static float sMicroPouch; //去眼袋
    private static float sMicroNasolabialFolds;
    private static volatile float mEyeBright; //亮眼
    private static volatile float mToothWhiten; //美牙

    private static float sMicroLongNose = 0.5f;

    private static float sMicroPhiltrum = 0.5f;

    private static float sMicroSmile;

    private static float sMicroEyeSpace = 0.5f; //瞳距

    private static float sMicroEyeRotate = 0.5f;

    private static float sMicroCanthus;

    /**
     * Holds one item handle; ITEM_ARRAYS_FACE_BEAUTY_INDEX (0) is its only valid index.
     */
    public static int[] mItemsArray = new int[1];


    /**
     * Receives the value returned by loadItem in init.
     */
    private static int sFaceBeautyItemHandle;
    private static byte[] beautyData;
    private static volatile boolean isNeedUpdateFaceBeauty = true;

    private static int mFrameId = 0;

    /**
     * Works in place on the packed Y-U-V array built by getBeautyVideoFrame.
     */
    public static void fuRenderToI420Image(byte[] i420image, int w, int h) {
    }

    public static void fuRenderToI420Image(byte[] nv21byte, int w, int h, final byte[] i420byte) {
    }
    public static void fuRenderToYUVImage(final byte[] Y, final byte[] U, final byte[] V,
                                          final int w, final int h, final int y_stride, final int u_stride,
                                          final int v_stride) {
    }
}
