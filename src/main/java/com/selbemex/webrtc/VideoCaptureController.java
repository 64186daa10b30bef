package com.selbemex.webrtc;

import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.selbemex.faceunity.FaceUnityUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.FileVideoCapturer;
import org.webrtc.ImageFileCapturer;
import org.webrtc.RawH264Capturer;
import org.webrtc.RawH264Provider;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.UT12H264Capturer;
import org.webrtc.VideoCapturer;

/**
 * Builds and runs the capturer for one capture kind (the id) at the size and rate of the video
 * constraints' "mandatory" map (width, height, fps; 1280x720 at 30 by default):
 * <ul>
 * <li>"camera", "cameraPresentation", "HDZ3_HDMI_IN": a camera of the enumerator, by "sourceId"
 * (index or name) or "facingMode" ("user" front, "environment" back). The camera route also gets
 * the image at filePath, shown while the camera is stopped with showImage;</li>
 * <li>"image", "cast": the bitmap (else the file); "imageCamera": the file (else the bitmap);</li>
 * <li>"screen": the screen, with the last consent given; "videoFile": the Y4M file;</li>
 * <li>"rawH264": RTCManager's raw H.264 queue; "custom": the app's VCVideoCapturer;</li>
 * <li>"...Preview": the decoded H.264 of a device (camera encoder, UT12 or MT130 HDMI-in, NST),
 * the camera previews with a second capturer for the sub stream in videoCapturerSmall;</li>
 * <li>"...Output": a black picture at the frame rate, which only drives a device's pass-through
 * encoder (started and stopped by start/stopFakeCapture).</li>
 * </ul>
 */
public class VideoCaptureController {
    private static final String TAG = RTCManager.TAG;
    private static final byte MAIN_STREAM = 0;
    private static final byte SUB_STREAM = 1;

    private final CameraEnumerator cameraEnumerator;
    private final String id;
    private int width = 1280;
    private int height = 720;
    private int fps = 30;
    private VideoCapturer videoCapturer;
    /** Second capturer of a camera preview: the camera's sub stream. Built, not started. */
    public VideoCapturer videoCapturerSmall;
    /** The image of the camera route, shown while the camera is off. */
    public ImageFileCapturer imageFileCapturer;
    private boolean showingImage;

    public VideoCaptureController(CameraEnumerator cameraEnumerator, Map videoConstraints, String id, Bitmap bitmap,
                                  String filePath) {
        this.cameraEnumerator = cameraEnumerator;
        this.id = id;
        Map mandatory = videoConstraints == null ? null : (Map) videoConstraints.get("mandatory");
        if (mandatory != null) {
            width = number(mandatory.get("width"), width);
            height = number(mandatory.get("height"), height);
            fps = number(mandatory.get("fps"), fps);
        }
        RTCManager rtc = RTCManager.getInstance();
        try {
            switch (id) {
                case "camera":
                case "cameraPresentation":
                case "HDZ3_HDMI_IN":
                    videoCapturer = createCameraCapturer(videoConstraints);
                    if ("camera".equals(id) && filePath != null && !filePath.isEmpty()) {
                        imageFileCapturer = image(null, filePath);
                    }
                    break;
                case "image":
                case "cast":
                    videoCapturer = image(bitmap, filePath);
                    break;
                case "imageCamera":
                    videoCapturer = filePath != null && !filePath.isEmpty() ? image(null, filePath) : image(bitmap, null);
                    break;
                case "screen":
                    videoCapturer = new ScreenCapturerAndroid(PermissionUtils.getMediaProjectionPermissionResultData(),
                            new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    Log.d(TAG, "screen capture stopped");
                                }
                            });
                    break;
                case "videoFile":
                    videoCapturer = new FileVideoCapturer(filePath);
                    break;
                case "rawH264":
                    videoCapturer = new RawH264Capturer(EglUtils.getRootEglBaseContext(), rtc.getRawH264Queue());
                    break;
                case "custom":
                    videoCapturer = rtc.getVCVideoCapturer();
                    break;
                case "UT12CameraPreview":
                case "VHDCameraPreview":
                    videoCapturer = preview(rtc.getCameraProvider(), MAIN_STREAM, false);
                    if (id.startsWith("UT12")) {
                        videoCapturerSmall = preview(rtc.getCameraProvider(), SUB_STREAM, false);
                    }
                    break;
                case "MT130_HDMI_IN_Camera_Preview":
                    videoCapturer = preview(rtc.getCameraProvider(), MAIN_STREAM, true);
                    videoCapturerSmall = preview(rtc.getCameraProvider(), SUB_STREAM, true);
                    break;
                case "UT12_HDMI_IN_Preview":
                    videoCapturer = preview(rtc.ut12HdmiFactory, MAIN_STREAM, false);
                    break;
                case "MT130_HDMI_IN_Preview":
                    videoCapturer = preview(rtc.mt130HdmiFactory, MAIN_STREAM, true);
                    break;
                case "NST_HDMI_IN_Preview":
                    videoCapturer = preview(rtc.nstFactory, SUB_STREAM, false);
                    break;
                default:
                    if (id.endsWith("Output")) {
                        videoCapturer = new ImageFileCapturer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
                    } else {
                        videoCapturer = createCameraCapturer(videoConstraints);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "no capturer for " + id, e);
        }
    }

    private static int number(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static ImageFileCapturer image(Bitmap bitmap, String filePath) {
        try {
            if (bitmap != null) {
                return new ImageFileCapturer(bitmap);
            }
            if (filePath != null && !filePath.isEmpty()) {
                return new ImageFileCapturer(filePath);
            }
            return new ImageFileCapturer(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        } catch (IOException e) {
            Log.e(TAG, "image not loaded: " + filePath, e);
            return null;
        }
    }

    private static VideoCapturer preview(RawH264Provider provider, byte stream, boolean mt130Decoder) throws Exception {
        return provider == null ? null : new UT12H264Capturer(EglUtils.getRootEglBaseContext(), provider, stream, mt130Decoder);
    }

    /** The camera named by sourceId (an index or a name), else the first facing as asked, else the first. */
    private String cameraName(Object sourceId, Object facingMode) {
        String[] names = cameraEnumerator.getDeviceNames();
        if (sourceId != null) {
            String source = sourceId.toString();
            if (Arrays.asList(names).contains(source)) {
                return source;
            }
            try {
                int index = Integer.parseInt(source);
                if (index >= 0 && index < names.length) {
                    return names[index];
                }
            } catch (NumberFormatException e) {
                // not an index
            }
        }
        boolean front = !"environment".equals(facingMode);
        for (String name : names) {
            if (front ? cameraEnumerator.isFrontFacing(name) : cameraEnumerator.isBackFacing(name)) {
                return name;
            }
        }
        return names.length > 0 ? names[0] : null;
    }

    private VideoCapturer createCameraCapturer(Map videoConstraints) {
        String name = cameraName(videoConstraints == null ? null : videoConstraints.get("sourceId"),
                videoConstraints == null ? null : videoConstraints.get("facingMode"));
        if (name == null) {
            Log.e(TAG, "no camera");
            return null;
        }
        return cameraEnumerator.createCapturer(name, new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String errorDescription) {
                Log.e(TAG, "camera error: " + errorDescription);
            }

            @Override
            public void onCameraDisconnected() {
                Log.w(TAG, "camera disconnected");
            }

            @Override
            public void onCameraFreezed(String errorDescription) {
                Log.e(TAG, "camera froze: " + errorDescription);
            }

            @Override
            public void onCameraOpening(String cameraName) {
                Log.d(TAG, "opening camera " + cameraName);
            }

            @Override
            public void onFirstFrameAvailable() {
                Log.d(TAG, "first camera frame");
            }

            @Override
            public void onCameraClosed() {
                Log.d(TAG, "camera closed");
            }
        });
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    private static void stop(VideoCapturer capturer) {
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the capturer, putting away the image shown instead of it. */
    public void startCapture(boolean bBig) {
        if (showingImage) {
            stop(imageFileCapturer);
            showingImage = false;
        }
        if (videoCapturer != null) {
            videoCapturer.startCapture(width, height, fps);
        }
    }

    /**
     * Stops the capturer. With showImage, the camera route's image goes out instead; the
     * controller then still captures and false is returned. True means it may be disposed.
     */
    public boolean stopCapture(boolean showImage) {
        stop(videoCapturer);
        if (showImage && imageFileCapturer != null) {
            imageFileCapturer.startCapture(width, height, fps);
            showingImage = true;
            return false;
        }
        if (showingImage) {
            stop(imageFileCapturer);
            showingImage = false;
        }
        return true;
    }

    public void dispose() {
        for (VideoCapturer capturer : new VideoCapturer[]{videoCapturer, videoCapturerSmall, imageFileCapturer}) {
            if (capturer != null) {
                stop(capturer);
                capturer.dispose();
            }
        }
    }

    public void setVirtualBackGroundEnable(boolean enable) {
        FaceUnityUtil.isOpenVirtualBackground = enable;
    }

    public void reloadVirtualBackGround() {
        Log.d(TAG, "virtual background " + FaceUnityUtil.vbg_image);
    }

    public void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

    public void switchCamera(String deviceId) {
        if (videoCapturer instanceof CameraVideoCapturer) {
            String name = cameraName(deviceId, null);
            if (name != null) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null, name);
            }
        }
    }

    /** Starts (bBig) or stops the second capturer of a camera preview. */
    public void switchCapture(boolean bBig) {
        if (videoCapturerSmall == null) {
            return;
        }
        if (bBig) {
            videoCapturerSmall.startCapture(width, height, fps);
        } else {
            stop(videoCapturerSmall);
        }
    }

    public void startFakeCapture() {
        startCapture(false);
    }

    public void stopFakeCapture() {
        stop(videoCapturer);
    }

    /**
     * An image capturer takes the new picture. On the camera route, isStart puts the picture out
     * in place of the camera.
     */
    public void updateImageCapture(Bitmap bitmap, boolean isStart) {
        ImageFileCapturer target = videoCapturer instanceof ImageFileCapturer ? (ImageFileCapturer) videoCapturer
                : imageFileCapturer;
        if (target == null || bitmap == null) {
            return;
        }
        try {
            target.setNewBitmap(bitmap);
        } catch (IOException e) {
            Log.e(TAG, "image not updated", e);
            return;
        }
        if (isStart && target == imageFileCapturer && !showingImage) {
            stop(videoCapturer);
            imageFileCapturer.startCapture(width, height, fps);
            showingImage = true;
        }
    }
}
