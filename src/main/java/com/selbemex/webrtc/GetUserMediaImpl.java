/*
 * Turns getUserMedia-style constraint maps into local WebRTC tracks, choosing one capture path
 * from the requested media source and from device preferences. getUserMedia parses the
 * constraints, asks for permission on the branches that need it, and hands off to one builder.
 * That builder creates sources and tracks through an RTCManager factory, records the tracks in the
 * tracks map, stores its streams in localStreams and reports stream ids to the success callback.
 * Later per-track calls find a TrackPrivate by track id and drive its VideoCaptureController.
 * getSipPresentation creates sources with no capturer, which startSipPresentationCapture and
 * stopSipPresentationCapture later feed and release.
 */
package com.selbemex.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.VCVideoCapturer;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.faceunity.FaceUnityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraCapturer;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ImageFileCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaSource;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RawH264Capturer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.UT12H264Capturer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Holds per-instance capture state: the enumerator chosen at construction, the context used for
 * permission prompts, the tracks map, and one VideoSource handle per capture kind. The handles let
 * adaptVideoSourceOutputFormat reach a source by name after the builder that created it has
 * returned. Each builder overwrites its handle, so a later build of the same kind replaces the
 * earlier one.
 */
class GetUserMediaImpl {
    /**
     * Shares RTCManager's log tag so messages from both classes can be filtered together.
     */
    private final static String TAG = RTCManager.TAG;

    /**
     * Static, so every instance shares it. It starts as "camera" and is overwritten only when a
     * video constraint map carries mandatory.mediaSource. A request with video: true, or with no
     * mediaSource, keeps whatever an earlier request set. For example, after a "screen" request, a
     * later {video: true} call still routes to the screen branch in getUserMedia.
     */
    static private String videoFrom="camera";
    /**
     * Set only through setActivity. requestPermissions and the screen-permission prompts pass
     * whatever is stored here, null included.
     */
    private Context activity;
    /**
     * Chosen once in the constructor and passed to every VideoCaptureController built here, so all
     * capture paths enumerate cameras through the same Camera1 or Camera2 API.
     */
    private final CameraEnumerator cameraEnumerator;//类名,创建视频采集者
    /**
     * Static like videoFrom, and replaced only when the mandatory map has a filePath key. A
     * request that omits the key therefore hands an earlier path to later controllers. Every
     * builder passes it to VideoCaptureController, whatever the source type.
     */
    private static String filePath;
    /**
     * Static, and replaced only when the mandatory map has a bitmap key. The cast, image,
     * video-file and raw H264 builders pass it to their controllers; the other builders pass null.
     */
    private static Bitmap bitmap;
    /**
     * Built in the constructor and read by getUserMedia, mediaStreamTrackSetEnabled and
     * startSipPresentationCapture. Most builders create their own local SELBEMEXPreferences
     * instead of reading this one.
     */
    private SELBEMEXPreferences vcPrefs;

    /**
     * Maps each generated track id to its TrackPrivate. Builders add the entries and only
     * disposeTrack removes them. Several entries can share one VideoCaptureController, for example
     * the preview and small tracks of getUserCamera.
     */
    private final Map<String, TrackPrivate> tracks = new HashMap<>();

    private final Context context;

    /**
     * Constraint map from the last getSipPresentation call. startSipPresentationCapture reads its
     * "video" entry for every presentation controller it builds, so getSipPresentation has to run
     * first.
     */
    private Map sipConstraints;
    /**
     * Handles for adaptVideoSourceOutputFormat. Each is set by the builder of its kind and cleared
     * by setActivity(null). Several camera builders set videoSourceBig and videoSourceSmall, so
     * those two point at whichever builder ran last.
     */
    private VideoSource videoSourceBig;
    private VideoSource videoSourceSmall;
    /**
     * Set by getUserPresentationCamera, which caps it at 30 fps.
     */
    private VideoSource videoSourceCamera;
    private VideoSource videoSourceBitmap;
    private VideoSource videoSourceScreen;
    private VideoSource videoSourceFile;
    /**
     * Set by getUserRawH264 to the H264 source, which receives frames through addCaptureObserver.
     * It does not hold the raw source.
     */
    private VideoSource videoSourceH264;
    /**
     * Reassigned by every HDMI builder. In the two-controller HDMI paths it holds the output
     * source, not the preview source.
     */
    private VideoSource videoSourceHDMI;
    private VideoSource videoSourceCast;
    /**
     * Created by getSipPresentation without a capturer. Their observers receive frames only after
     * startSipPresentationCapture binds a controller to them.
     */
    private VideoSource videoSourceSIP;
    private VideoSource videoSourceSIPPreview;

    /**
     * Controllers that feed the SIP sources. Each startSipPresentationCapture call replaces them
     * and stopSipPresentationCapture sets them to null. Only the hdmiin branch sets the preview
     * controller.
     */
    private VideoCaptureController sipPreviewVideoCaptureController;
    private VideoCaptureController sipVideoCaptureController;

    /**
     * Main preview source of the UT12, HDZ3, VHD and MT130 camera builders, reached through the
     * "video" name.
     */
    private VideoSource videoSource;

    /**
     * Applies the optional audio mode once, then picks the camera API. Nothing is captured until
     * getUserMedia runs.
     */
    GetUserMediaImpl(Context context){
        this.context=context;
        vcPrefs=new SELBEMEXPreferences(context);

        // Gated by a static RTCManager flag, so the speakerphone and the audio mode are set only
        // at construction, not for each request.
        if (RTCManager.AUDIO_MODE_NORMAL){
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            audioManager.setSpeakerphoneOn(false);//关闭免提
            audioManager.setMode(AudioManager.MODE_NORMAL);//设置音频模式
        }

        // Camera2 is used when the platform supports it or the preference forces it. For example,
        // a device that fails isSupported but has isForceCamera2 set still gets a
        // Camera2Enumerator. Otherwise Camera1 is used.
        if (Camera2Enumerator.isSupported(context)||vcPrefs.isForceCamera2()){
            Log.d(TAG,"Creating video capturer using Camera2 API.");
            cameraEnumerator=new Camera2Enumerator(context);
        }else {
            Log.d(TAG,"Creating video capturer using Camera1 API.");
            cameraEnumerator=new Camera1Enumerator();
        }
    }

    /**
     * Stores the context used for permission prompts. Passing null drops the references kept for
     * adaptVideoSourceOutputFormat but disposes nothing: entries in the tracks map keep their own
     * source references, and disposeTrack can still release them.
     */
    void setActivity(Context activity){
        this.activity=activity;

        if (activity==null){
            videoSource=null;
            videoSourceBig = null;
            videoSourceSmall = null;
            videoSourceCamera = null;
            videoSourceBitmap = null;
            videoSourceScreen = null;
            videoSourceH264 = null;
            videoSourceHDMI = null;
            videoSourceFile = null;
            videoSourceCast = null;
        }
    }

    /**
     * Looks up a source by name and adapts its output. Unknown names, and sources that have not
     * been built, are ignored without error. Example: ("bigVideo", 1280, 720, 15) adapts
     * videoSourceBig. After getUserCamera takes its else branch, that field is the same object as
     * the preview source, so the caller's preview track changes too.
     */
    void adaptVideoSourceOutputFormat(String track, int width, int height, int fps) {
        switch (track){
            case "video":
                if (videoSource!=null){
                    videoSource.adaptOutputFormat(width,height,fps);
                }
                break;
            case "bigVideo":
                if (videoSourceBig != null){
                    videoSourceBig.adaptOutputFormat(width,height,fps);
                }
                break;
            case "smallVideo":
                if (videoSourceSmall != null){
                    videoSourceSmall.adaptOutputFormat(width,height,fps);
                }
                break;
            case "cameraVideo":
                if (videoSourceCamera != null){
                    videoSourceCamera.adaptOutputFormat(width,height,fps);
                }
                break;
            case "bitmapVideo":
                if (videoSourceBitmap != null){
                    videoSourceBitmap.adaptOutputFormat(width,height,fps);
                }
                break;
            case "screenVideo":
                if (videoSourceScreen != null){
                    videoSourceScreen.adaptOutputFormat(width,height,fps);
                }
                break;
            case "H264Video":
                if (videoSourceH264 != null){
                    videoSourceH264.adaptOutputFormat(width,height,fps);
                }
                break;
            case "HDMIVideo":
                if (videoSourceHDMI != null){
                    videoSourceHDMI.adaptOutputFormat(width,height,fps);
                }
                break;
            case "fileVideo":
                if (videoSourceFile != null){
                    videoSourceFile.adaptOutputFormat(width,height,fps);
                }
                break;
            case "castVideo":
                if (videoSourceCast != null){
                    videoSourceCast.adaptOutputFormat(width,height,fps);
                }
                break;
        }
    }
    /**
     * Returns the enumerator's device names. mediaStreamTrackGetSources reports this array's
     * positions as its camera ids.
     */
    String[] getCameraDevices(){
        return this.cameraEnumerator.getDeviceNames();
    }
    /**
     * Builds a device list with one video map per camera, followed by a single fixed audio entry.
     * Ids are array positions written as strings. With two cameras the list holds ids "0", "1" and
     * "audio-1" in that order; with no cameras it holds only the audio entry.
     */
    List mediaStreamTrackGetSources(){
        List sources=new ArrayList<>();

        String[] deviceNames=this.cameraEnumerator.getDeviceNames();
        for (int i=0;i<deviceNames.length;i++){
            Map<Object,Object> info=new HashMap<>();

            // Facing is reduced to front or back: whenever isFrontFacing is false, the entry
            // reports back.
            boolean isFront=this.cameraEnumerator.isFrontFacing(deviceNames[i]);
            String facing=isFront?"front":"back";

            info.put("label", deviceNames[i]);
            info.put("id", "" + i);
            info.put("facing", facing);
            info.put("kind", "video");

            sources.add(info);
        }

        // Appended unconditionally, so the list has at least one entry even when no camera exists.
        Map<Object,Object> info=new HashMap<>();

        info.put("label", "Audio");
        info.put("id", "audio-1");
        info.put("facing", "");
        info.put("kind", "audio");

        sources.add(info);
        return sources;
    }
    /**
     * Adds an explicit true or false optional pair for each processing switch, so no setting is
     * left to the factory's defaults. Every call adds exactly seven pairs: four echo keys from the
     * one AEC preference, then one pair each for gain control, noise suppression and the second
     * noise-suppression key. With AEC disabled, AGC and ANS not disabled and RNN off, the result
     * is four "false" echo keys, gain "true", noise "true" and NS2 "false".
     */
    private void addAudioConstraints(MediaConstraints audioConstraints){
        // Shadows the field of the same name.
        SELBEMEXPreferences vcPrefs = new SELBEMEXPreferences(context);

        // One preference drives all four echo-cancellation keys, so they are never a mix of true
        // and false.
        if (vcPrefs.isDisableAEC()){
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "false"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "false"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "false"));
        } else {
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
        }

        //禁止AGC
        if (vcPrefs.isDisableAGC()){
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        }
        else {
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        }

        //禁止ANS
        if(vcPrefs.isDisableANS()){
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }
        else {
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        }

        //RNN降噪
        if (vcPrefs.isEnableRNN()) {
            // Independent of the ANS switch above. With ANS disabled and RNN enabled,
            // googNoiseSuppression is "false" while googNoiseSuppression2 is "true".
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
        } else {
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "false"));
        }
    }
    /**
     * Fills permissions from the audio and video constraints. As a side effect it updates the
     * static videoFrom, filePath and bitmap. Audio counts when it is true or a map, and video
     * counts the same way. A video map must contain a "mandatory" map. When that map has no
     * "mediaSource", nothing is reassigned and no camera permission is added. A video map adds
     * CAMERA only when mediaSource is "camera" or "cameraPresentation", while a bare true always
     * adds it.
     */
    private void constraint2permission(Map constraints, List<String> permissions){

        if ((constraints.get("audio") instanceof Boolean && (Boolean) (constraints.get("audio")))
                || (constraints.get("audio") instanceof Map)) {
            permissions.add(android.Manifest.permission.RECORD_AUDIO);
        }

        if ((constraints.get("video") instanceof Boolean && (Boolean) constraints.get("video"))
                || (constraints.get("video") instanceof Map)) {

            if(constraints.get("video") instanceof  Map){
                Map mandatory =(Map) ((Map)constraints.get("video")).get("mandatory");
                if (mandatory.containsKey("mediaSource")){
                    // toString accepts a value of any type. A mediaSource that matches none of
                    // getUserMedia's names ends up on its final camera branch.
                    videoFrom = mandatory.get("mediaSource").toString();
                    if (mandatory.containsKey("filePath"))
                        filePath = mandatory.get("filePath").toString();
                    if (mandatory.containsKey("bitmap"))
                        bitmap = (Bitmap) mandatory.get("bitmap");

                    if (videoFrom.equals("camera") || videoFrom.equals("cameraPresentation")) {
                        permissions.add(android.Manifest.permission.CAMERA);
                    }
                }
            } else {
                permissions.add(android.Manifest.permission.CAMERA);
            }

        }
    }
    /**
     * Routes one request. constraint2permission runs first, so videoFrom reflects this request,
     * when the request names a mediaSource, before any branch is chosen. Only the custom,
     * cameraPresentation, audio-only and plain camera paths go through requestPermissions; screen
     * uses its own prompt and the other branches build at once. The caller supplies
     * localMediaStream, which receives the main tracks.
     */
    void getUserMedia(final Map constraints, final VCCallback successCallback, final VCCallback errorCallback,MediaStream localMediaStream){
        ArrayList<String> permissions=new ArrayList<>();

        constraint2permission(constraints,permissions);

        // Checked first. This path never requests permission and creates its sources without
        // starting any capture.
        if ("sipPresentation".equals(videoFrom)) {
            getSipPresentation(constraints,successCallback, errorCallback, localMediaStream);
            return;
        }

        if ("custom".equals(videoFrom)){
            // The lambda arguments are ignored. On denial the error callback gets "DOMException"
            // and "NotAllowedError", the same pair the other permission branches report.
            requestPermissions(permissions, os -> getCustomMedia(constraints,successCallback, errorCallback, localMediaStream), os -> errorCallback.invoke("DOMException", "NotAllowedError"));
            return;
        }

        if ("image".equals(videoFrom)) {//图片
            getUserBitmap(constraints,successCallback,errorCallback,localMediaStream);
        } else if ("screen".equals(videoFrom)) {//屏幕采集
            // The result arrives through a ResultReceiver bound to the main looper, so
            // getUserScreen runs on the main thread once the prompt returns.
            PermissionUtils.requestScreenPermission(activity, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only RESULT_OK starts capture, and RESULT_CANCELED reports "canceled".
                    // Any other code calls neither callback.
                    if (resultCode == Activity.RESULT_OK) {
                        getUserScreen(constraints,successCallback,errorCallback,localMediaStream);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        errorCallback.invoke("canceled");
                    }
                }
            });
        } else if ("videoFile".equals(videoFrom)) {//视频文件
            getUserVideoFile(constraints,successCallback,errorCallback,localMediaStream);
        } else if ("rawH264".equals(videoFrom)) {
            getUserRawH264(constraints,successCallback,errorCallback,localMediaStream);
        } else if ("HDMI_IN".equals(videoFrom)) {
            // The preferences are tested in the order UT12, MT130, HDZ3, NST, and the first match
            // wins. When none is set, no builder runs and neither callback is invoked.
            if (vcPrefs.isUT12CameraEncoder())
                getUT12HDMI(constraints,successCallback,errorCallback,localMediaStream);
            else if (vcPrefs.isMT130VideoDecoder()){
                getMT130HDMI(constraints,successCallback,errorCallback,localMediaStream);
            } else if (vcPrefs.isHDZ3CameraEncoder()) {
                getHDZ3HDMI(constraints,successCallback,errorCallback,localMediaStream);
            } else if (vcPrefs.isNSTHdmiIn()) {
                getNSTHDMI(constraints,successCallback,errorCallback,localMediaStream);
            }
        } else if ("cameraPresentation".equals(videoFrom)) {
            requestPermissions(permissions, os -> getUserPresentationCamera(constraints,successCallback, errorCallback, localMediaStream), os -> errorCallback.invoke("DOMException", "NotAllowedError"));
        } else if ("imageCamera".equals(videoFrom)) {
            getUserImageCamera(constraints,successCallback, errorCallback, localMediaStream);
        } else if ("cast".equals(videoFrom)) {
            getUserCast(constraints,successCallback, errorCallback, localMediaStream);
        } else {
            // An audio-only request has exactly one permission, RECORD_AUDIO. For {audio: true,
            // video: false} the list is [RECORD_AUDIO] and this branch runs. Adding video: true
            // makes the list two long, and the request moves on to the device and camera checks.
            if (permissions.size() == 1 && permissions.contains(android.Manifest.permission.RECORD_AUDIO)) {
                requestPermissions(permissions, os -> getUserAudio(constraints,successCallback, errorCallback, localMediaStream), os -> errorCallback.invoke("DOMException", "NotAllowedError"));
            } else if (vcPrefs.isUT12CameraEncoder()) {
                getUT12Camera(constraints, successCallback, errorCallback, localMediaStream);
            } else if (vcPrefs.isHDZ3CameraEncoder()) {
                getHDZ3Camera(constraints, successCallback, errorCallback, localMediaStream);
            } else if (vcPrefs.getVHDCameraEncoder() != 0 || vcPrefs.isUVCCameraEncoder() || vcPrefs.isRtspEncoder()) {
                getVHDCamera(constraints, successCallback, errorCallback, localMediaStream);
            } else if (vcPrefs.isMT130HdmiIn()) {
                getMT130HDMICamera(constraints, successCallback, errorCallback, localMediaStream);
            }
            else {
                // FaceUnity initialization sits inside the success lambda, so it runs only after
                // the permissions are granted and before getUserCamera builds the capturer.
                requestPermissions(permissions, os -> {
                    // 使用美颜与虚拟背景功能，需要初始化faceunity，否则不生效
                    FaceUnityUtil.init(context, vcPrefs.isOpenFaceBeautification(), vcPrefs.isOpenVirtualBackground(), vcPrefs.getVirtualBackgroundImage());
                    getUserCamera(constraints, successCallback, errorCallback, localMediaStream);
                }, os -> errorCallback.invoke("DOMException", "NotAllowedError"));
            }
        }
    }
    /**
     * Returns null for unknown ids and for disposed ones, since disposeTrack removes the entry.
     */
    MediaStreamTrack getTrack(String id) {
        TrackPrivate tp = tracks.get(id);
        if (tp == null) {
            return null;
        } else {
            return tp.track;
        }
    }
    /**
     * Creates and registers an audio track, or returns null when audio is absent, false or of
     * another type. Boolean true builds the constraints from preferences through
     * addAudioConstraints. A map goes to RTCManager.parseMediaConstraints instead, and
     * addAudioConstraints is not called. The track is stored with no controller, so per-track
     * capture calls on its id do nothing.
     */
    private AudioTrack getUserAudio(Map<Object,Object> constraints){
        MediaConstraints audioConstraints;

        if (constraints.get("audio") instanceof Boolean
                && (boolean) constraints.get("audio")) {
            audioConstraints=new MediaConstraints();
            addAudioConstraints(audioConstraints);
        }else if(constraints.get("audio") instanceof Map){
            audioConstraints=RTCManager.getInstance().parseMediaConstraints((Map)constraints.get("audio"));
        }else{
            return null;
        }

        Log.i(TAG,"getUserMedia(audio): "+audioConstraints);
        // One random UUID serves as both the track id and the key in the tracks map.
        String trackId=UUID.randomUUID().toString();

        PeerConnectionFactory mFactory=RTCManager.getInstance().mFactory;
        AudioSource audioSource=mFactory.createAudioSource(audioConstraints);
        AudioTrack audioTrack=mFactory.createAudioTrack(trackId,audioSource);
        tracks.put(trackId,new TrackPrivate(audioTrack,audioSource,null));
        return audioTrack;
    }

    /**
     * Completes an audio-only request. The stream is stored and success is invoked even when
     * getUserAudio returned null. The result map then has no "audio" key, so the caller gets the
     * stream id and an empty map.
     */
    private void getUserAudio(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        Map<Object, Object> resMap =new HashMap<>();
        AudioTrack audioTrack=getUserAudio(constraints);
        if(audioTrack!=null){
            audioTrack.setEnabled(true);//启用的音频轨道
            resMap.put("audio",audioTrack.id());
            localMediaStream.addTrack(audioTrack);//添加到本地的媒体流中
        }
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(),localMediaStream );
        successCallback.invoke(localMediaStream.getId(),resMap);
    }

    /**
     * Cast capture. It is built on RTCManager's mFactoryCast rather than mFactory, and its source
     * is flagged as screencast whatever the capturer reports. The capturer is initialized without
     * a SurfaceTextureHelper, the output is sized by the presentation preferences, and the
     * callback gets only the stream id.
     */
    private void getUserCast(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactoryCast;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,bitmap,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        videoSourceCast = mFactory.createVideoSource(true);
        videoSourceCast.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),vcPrefs.getFpsPresentationUp());
        // Has to follow source creation, because it binds the capturer to this source's observer.
        // startCapture then begins delivery.
        videoCapturer.initialize(null, this.context,videoSourceCast.getCapturerObserver());//初始化为摄像头采集工具类
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceCast);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceCast, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流
        successCallback.invoke(localMediaStream.getId());//流Id回调
    }

    /**
     * Camera used as a presentation source. Like getUserScreen it gets a SurfaceTextureHelper.
     * Unlike getUserScreen, its frame rate is capped at a fixed 30 instead of
     * getFpsPresentationUp, and it passes null rather than the static bitmap.
     */
    private void getUserPresentationCamera(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        // The screencast flag comes from the capturer itself rather than being fixed as in
        // getUserCast.
        videoSourceCamera = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSourceCamera.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),30);
        videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread",  EglUtils.getRootEglBaseContext()), this.context,videoSourceCamera.getCapturerObserver());//初始化为摄像头采集工具类
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceCamera);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceCamera, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流
        successCallback.invoke(localMediaStream.getId());//流Id回调
    }

    /**
     * Still-image capture from the static bitmap. Unlike its siblings, its callback receives both
     * the stream id and the video track id.
     */
    private void getUserBitmap(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,bitmap,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        videoSourceBitmap = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSourceBitmap.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),vcPrefs.getFpsPresentationUp());
        videoCapturer.initialize(null, this.context,videoSourceBitmap.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceBitmap);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceBitmap, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流
        // mediaStreamTrackUpdateImage needs a track id, and this result supplies it.
        successCallback.invoke(new Object[]{localMediaStream.getId(),videoTrack.id()});//流Id回调
    }

    /**
     * Screen capture, reached only after RESULT_OK from the screen permission prompt. The
     * capturer's isScreencast sets the source flag, and the presentation preferences bound the
     * output.
     */
    private void getUserScreen(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        videoSourceScreen = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSourceScreen.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),vcPrefs.getFpsPresentationUp());
        videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread",  EglUtils.getRootEglBaseContext()), this.context,videoSourceScreen.getCapturerObserver());//初始化为摄像头采集工具类
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceScreen);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceScreen, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流
        successCallback.invoke(localMediaStream.getId());//流Id回调
    }

    /**
     * Video-file playback used as a source. It takes the static filePath and bitmap, and no
     * SurfaceTextureHelper is given.
     */
    private void getUserVideoFile(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,bitmap,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        videoSourceFile = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSourceFile.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),vcPrefs.getFpsPresentationUp());
        videoCapturer.initialize(null, this.context,videoSourceFile.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceFile);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceFile, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流
        successCallback.invoke(localMediaStream.getId());//流Id回调
    }

    /**
     * One RawH264Capturer feeds two sources. The raw source gets frames through initialize and
     * goes into a new stream. The H264 source gets them through addCaptureObserver and goes into
     * the caller's stream. Both TrackPrivate entries share one controller, so disposing either
     * track calls stopCapture on that shared controller. The callback returns the raw stream id
     * first, then the caller's stream id.
     */
    private void getUserRawH264(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,bitmap,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        // Not adapted, so this source keeps whatever format the capturer delivers. Only the H264
        // source is bounded by the presentation preferences.
        VideoSource videoSourceRaw = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(null, this.context,videoSourceRaw.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrackRaw=mFactory.createVideoTrack(videoTrackId, videoSourceRaw);
        videoTrackRaw.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrackRaw, videoSourceRaw, videoCaptureController));
        //获得自己的本地视频流
        String streamIdRaw = UUID.randomUUID().toString();
        MediaStream localMediaStreamRaw=mFactory.createLocalMediaStream(streamIdRaw);//创建本地媒体流
        localMediaStreamRaw.addTrack(videoTrackRaw);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStreamRaw.getId(), localMediaStreamRaw);//以流的形式存放本地流

        //创建H264的视频源
        videoSourceH264 = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSourceH264.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),vcPrefs.getFpsPresentationUp());
        ((RawH264Capturer)videoCapturer).addCaptureObserver(videoSourceH264.getCapturerObserver());
        String videoTrackIdH264=UUID.randomUUID().toString();
        VideoTrack videoTrackH264=mFactory.createVideoTrack(videoTrackIdH264, videoSourceH264);
        videoTrackH264.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdH264,new TrackPrivate(videoTrackH264, videoSourceH264, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrackH264);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        successCallback.invoke(streamIdRaw,localMediaStream.getId());//流Id回调
    }
    /**
     * Two controllers on RTCManager's mFactoryUT12. A preview capture puts its track into the
     * caller's stream. An output capture goes into a new stream, and its source becomes
     * videoSourceHDMI. Neither source is adapted. The callback array is [caller stream id, output
     * stream id].
     */
    private void getUT12HDMI(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        PeerConnectionFactory mFactoryUT12 = RTCManager.getInstance().mFactoryUT12;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"UT12_HDMI_IN_Preview",null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        VideoSource videoSourcePreview = mFactoryUT12.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(null, this.context,videoSourcePreview.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackIdPreview=UUID.randomUUID().toString();
        VideoTrack videoTrackPreview=mFactoryUT12.createVideoTrack(videoTrackIdPreview, videoSourcePreview);
        videoTrackPreview.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdPreview,new TrackPrivate(videoTrackPreview, videoSourcePreview, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrackPreview);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        //创建输出的视频源
        VideoCaptureController videoCaptureControllerOutput = new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"UT12_HDMI_IN_Output",null,filePath);
        VideoCapturer videoCapturerOutput = videoCaptureControllerOutput.getVideoCapturer();
        videoSourceHDMI = mFactoryUT12.createVideoSource(videoCapturerOutput.isScreencast());
        videoCapturerOutput.initialize(null, this.context,videoSourceHDMI.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureControllerOutput.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrackNew=mFactoryUT12.createVideoTrack(videoTrackId,videoSourceHDMI);
        videoTrackNew.setEnabled(true);//启用

        String streamId = UUID.randomUUID().toString();
        MediaStream localMediaStreamNew=mFactoryUT12.createLocalMediaStream(streamId);//创建本地媒体流
        localMediaStreamNew.addTrack(videoTrackNew);//媒体流中添加轨迹

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrackNew, videoSourceHDMI, videoCaptureControllerOutput));
        RTCManager.getInstance().localStreams.put(streamId, localMediaStreamNew);//以流的形式存放本地流

        successCallback.invoke(new Object[]{localMediaStream.getId(),streamId});//流Id回调
    }
    /**
     * Same two-controller layout as getUT12HDMI, on mFactoryMT130HDMI with the MT130 preview and
     * output ids. The callback array has the same shape.
     */
    private void getMT130HDMI(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        PeerConnectionFactory mFactoryMT130HDMI = RTCManager.getInstance().mFactoryMT130HDMI;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"MT130_HDMI_IN_Preview",null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        VideoSource videoSourcePreview = mFactoryMT130HDMI.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(null, this.context,videoSourcePreview.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackIdPreview=UUID.randomUUID().toString();
        VideoTrack videoTrackPreview=mFactoryMT130HDMI.createVideoTrack(videoTrackIdPreview, videoSourcePreview);
        videoTrackPreview.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdPreview,new TrackPrivate(videoTrackPreview, videoSourcePreview, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrackPreview);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        //创建输出的视频源
        VideoCaptureController videoCaptureControllerOutput = new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"MT130_HDMI_IN_Output",null,filePath);
        VideoCapturer videoCapturerOutput = videoCaptureControllerOutput.getVideoCapturer();
        videoSourceHDMI = mFactoryMT130HDMI.createVideoSource(videoCapturerOutput.isScreencast());
        videoCapturerOutput.initialize(null, this.context,videoSourceHDMI.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureControllerOutput.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrackNew=mFactoryMT130HDMI.createVideoTrack(videoTrackId,videoSourceHDMI);
        videoTrackNew.setEnabled(true);//启用

        String streamId = UUID.randomUUID().toString();
        MediaStream localMediaStreamNew=mFactoryMT130HDMI.createLocalMediaStream(streamId);//创建本地媒体流
        localMediaStreamNew.addTrack(videoTrackNew);//媒体流中添加轨迹

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrackNew, videoSourceHDMI, videoCaptureControllerOutput));
        RTCManager.getInstance().localStreams.put(streamId, localMediaStreamNew);//以流的形式存放本地流

        successCallback.invoke(new Object[]{localMediaStream.getId(),streamId});//流Id回调
    }
    /**
     * Single-source HDMI path on the main factory. One controller with a SurfaceTextureHelper,
     * sized by the presentation preferences, and only the caller's stream id in the callback.
     */
    private void getHDZ3HDMI(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"HDZ3_HDMI_IN",null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        videoSourceHDMI = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSourceHDMI.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),vcPrefs.getFpsPresentationUp());
        videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread",  EglUtils.getRootEglBaseContext()), this.context,videoSourceHDMI.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceHDMI);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceHDMI, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流
        successCallback.invoke(localMediaStream.getId());//流Id回调
    }
    /**
     * Same layout as getUT12HDMI, on RTCManager's nstHDMIFactory with the NST preview and output
     * ids.
     */
    private void getNSTHDMI(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        PeerConnectionFactory nstHDMIFactory = RTCManager.getInstance().nstHDMIFactory;

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"NST_HDMI_IN_Preview",null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        VideoSource videoSourcePreview = nstHDMIFactory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(null, this.context,videoSourcePreview.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackIdPreview=UUID.randomUUID().toString();
        VideoTrack videoTrackPreview=nstHDMIFactory.createVideoTrack(videoTrackIdPreview, videoSourcePreview);
        videoTrackPreview.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdPreview,new TrackPrivate(videoTrackPreview, videoSourcePreview, videoCaptureController));
        localMediaStream.addTrack(videoTrackPreview);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        //创建输出的视频源
        VideoCaptureController videoCaptureControllerOutput = new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"NST_HDMI_IN_Output",null,filePath);
        VideoCapturer videoCapturerOutput = videoCaptureControllerOutput.getVideoCapturer();
        videoSourceHDMI = nstHDMIFactory.createVideoSource(videoCapturerOutput.isScreencast());
        videoCapturerOutput.initialize(null, this.context,videoSourceHDMI.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureControllerOutput.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrackNew=nstHDMIFactory.createVideoTrack(videoTrackId,videoSourceHDMI);
        videoTrackNew.setEnabled(true);//启用

        String streamId = UUID.randomUUID().toString();
        MediaStream localMediaStreamNew = nstHDMIFactory.createLocalMediaStream(streamId);//创建本地媒体流
        localMediaStreamNew.addTrack(videoTrackNew);//媒体流中添加轨迹

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrackNew, videoSourceHDMI, videoCaptureControllerOutput));
        RTCManager.getInstance().localStreams.put(streamId, localMediaStreamNew);//以流的形式存放本地流

        successCallback.invoke(new Object[]{localMediaStream.getId(),streamId});//流Id回调
    }
    /**
     * Builds up to four video paths. An adapted preview goes into the caller's stream. A medium
     * source sits on the preview controller's small capturer. An output capture goes into a new
     * stream that also carries any audio. With multistream on, a separately started small capture
     * is added. The callback array is [caller stream, track map, output stream, small stream or
     * "", medium stream]; with multistream off and audio requested it looks like [callerId,
     * {audio, video: outputTrackId}, outputId, "", mediumId].
     */
    private void getUT12Camera(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        // Created before any video so it can be attached to the output stream. It is null when
        // audio was not requested, and then the output stream and the track map carry video only.
        AudioTrack audioTrack=getUserAudio(constraints);

        //创建Preview大图像的视频源
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"UT12CameraPreview",null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();
        videoSource = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSource.adaptOutputFormat(vcPrefs.getVideoWidthUp(),vcPrefs.getVideoHeightUP(),vcPrefs.getFpsUp());
        videoCapturer.initialize(null, this.context,videoSource.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSource);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        //创建Preview小图像的视频源，并不启动采集
        VideoSource videoSourceMidium = mFactory.createVideoSource(videoCaptureController.videoCapturerSmall.isScreencast());
        videoSourceMidium.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
        videoCaptureController.videoCapturerSmall.initialize(null, this.context,videoSourceMidium.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize

        String videoTrackIdMidium = UUID.randomUUID().toString();
        VideoTrack videoTrackMidium = mFactory.createVideoTrack(videoTrackIdMidium, videoSourceMidium);
        videoTrackMidium.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdMidium,new TrackPrivate(videoTrackMidium, videoSourceMidium, videoCaptureController));
        //获得自己的本地视频流
        String streamIdMidium = UUID.randomUUID().toString();
        MediaStream localMediaStreamMidium = mFactory.createLocalMediaStream(streamIdMidium);//创建本地媒体流
        localMediaStreamMidium.addTrack(videoTrackMidium);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStreamMidium.getId(), localMediaStreamMidium);//以流的形式存放本地流

        //创建输出的视频源
        VideoCaptureController videoCaptureControllerOutput = new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"UT12CameraOutput",null,filePath);
        VideoCapturer videoCapturerOutput = videoCaptureControllerOutput.getVideoCapturer();
        VideoSource videoSourceOutput = mFactory.createVideoSource(videoCapturerOutput.isScreencast());
        videoCapturerOutput.initialize(null, this.context,videoSourceOutput.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureControllerOutput.startCapture(false);//启动图像采集工具

        String videoTrackIdOutput = UUID.randomUUID().toString();
        VideoTrack videoTrackOutput = mFactory.createVideoTrack(videoTrackIdOutput, videoSourceOutput);
        videoTrackOutput.setEnabled(true);//启用

        //获得自己的本地视频流
        String streamId = UUID.randomUUID().toString();
        MediaStream localMediaStreamOutput=mFactory.createLocalMediaStream(streamId);//创建本地媒体流
        localMediaStreamOutput.addTrack(videoTrackOutput);//媒体流中添加轨迹

        // Audio goes only into the output stream, not into the caller's preview stream.
        if (audioTrack!=null){
            localMediaStreamOutput.addTrack(audioTrack);
        }

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdOutput,new TrackPrivate(videoTrackOutput, videoSourceOutput, videoCaptureControllerOutput));
        RTCManager.getInstance().localStreams.put(localMediaStreamOutput.getId(), localMediaStreamOutput);//以流的形式存放本地流

        MediaStream localMediaStreamSmall = null;
        // The small path gets its own controller, built with the same "UT12CameraOutput" id as the
        // output path. Its local videoSourceSmall shadows the field, so "smallVideo" in
        // adaptVideoSourceOutputFormat does not reach this source.
        if (vcPrefs.isMultistream()) {
            //获得自己的本地视频流
            VideoCaptureController videoCaptureControllerSmall = new VideoCaptureController(cameraEnumerator, (Map) constraints.get("video"), "UT12CameraOutput", null, filePath);
            VideoCapturer videoCapturerSmall = videoCaptureControllerSmall.getVideoCapturer();
            VideoSource videoSourceSmall = mFactory.createVideoSource(videoCapturerSmall.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());
            videoCapturerSmall.initialize(null, this.context, videoSourceSmall.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
            videoCaptureControllerSmall.startCapture(false);//启动图像采集工具

            String videoTrackIdSmall = UUID.randomUUID().toString();
            VideoTrack videoTrackSmall = mFactory.createVideoTrack(videoTrackIdSmall, videoSourceSmall);
            videoTrackSmall.setEnabled(true);//启用

            String streamIdSmall = UUID.randomUUID().toString();
            localMediaStreamSmall = mFactory.createLocalMediaStream(streamIdSmall);
            localMediaStreamSmall.addTrack(videoTrackSmall);//媒体流中添加轨迹
            tracks.put(videoTrackIdSmall, new TrackPrivate(videoTrackSmall, videoSourceSmall, videoCaptureControllerSmall));
            RTCManager.getInstance().localStreams.put(localMediaStreamSmall.getId(), localMediaStreamSmall);//以流的形式存放本地流
        }

        Map trackMap = new HashMap();
        if (audioTrack!=null){
            trackMap.put("audio",audioTrack.id());
        }
        // The reported video track is the output track, not the preview track in the caller's
        // stream.
        trackMap.put("video", videoTrackOutput.id());

        successCallback.invoke(new Object[]{localMediaStream.getId(),trackMap,localMediaStreamOutput.getId(),localMediaStreamSmall!=null?localMediaStreamSmall.getId():"",streamIdMidium});//流Id回调
    }

    /**
     * Three parts: a preview capture with a SurfaceTextureHelper and no format adaptation, an
     * output capture in a new stream that carries any audio, and an optional small source fed by
     * the preview capturer itself. The callback array has four elements, leaving out the medium id
     * that getUT12Camera reports.
     */
    private void getHDZ3Camera(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        AudioTrack audioTrack=getUserAudio(constraints);
        //创建Preview大图像的视频源
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();
        videoSource = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread",  EglUtils.getRootEglBaseContext()), this.context,videoSource.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSource);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        //创建输出的视频源
        VideoCaptureController videoCaptureControllerOutput = new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"HDZ3CameraOutput",null,filePath);
        VideoCapturer videoCapturerOutput = videoCaptureControllerOutput.getVideoCapturer();
        VideoSource videoSourceOutput = mFactory.createVideoSource(videoCapturerOutput.isScreencast());
        videoCapturerOutput.initialize(null, this.context,videoSourceOutput.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureControllerOutput.startCapture(false);//启动图像采集工具

        String videoTrackIdOutput = UUID.randomUUID().toString();
        VideoTrack videoTrackOutput = mFactory.createVideoTrack(videoTrackIdOutput, videoSourceOutput);
        videoTrackOutput.setEnabled(true);//启用

        //获得自己的本地视频流
        String streamId=UUID.randomUUID().toString();
        MediaStream localMediaStreamOutput=mFactory.createLocalMediaStream(streamId);//创建本地媒体流
        localMediaStreamOutput.addTrack(videoTrackOutput);//媒体流中添加轨迹
        if (audioTrack!=null){
            localMediaStreamOutput.addTrack(audioTrack);
        }
        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdOutput,new TrackPrivate(videoTrackOutput, videoSourceOutput, videoCaptureControllerOutput));
        RTCManager.getInstance().localStreams.put(localMediaStreamOutput.getId(), localMediaStreamOutput);//以流的形式存放本地流

        MediaStream localMediaStreamSmall = null;
        if (vcPrefs.isMultistream()) {
            //获得自己的本地视频流
            videoSourceSmall = mFactory.createVideoSource(videoCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());
            ((CameraVideoCapturer) videoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver());//添加采集者
            String videoTrackIdSmall1 = UUID.randomUUID().toString();
            VideoTrack videoTrackSmall1 = mFactory.createVideoTrack(videoTrackIdSmall1, videoSourceSmall);
            videoTrackSmall1.setEnabled(true);//启用

            String streamIdSmall = UUID.randomUUID().toString();
            localMediaStreamSmall = mFactory.createLocalMediaStream(streamIdSmall);
            localMediaStreamSmall.addTrack(videoTrackSmall1);//媒体流中添加轨迹
            // Shares the preview controller, so disposing either the preview track or the small
            // track calls stopCapture on it.
            tracks.put(videoTrackIdSmall1, new TrackPrivate(videoTrackSmall1, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(localMediaStreamSmall.getId(), localMediaStreamSmall);//以流的形式存放本地流
        }

        Map trackMap = new HashMap();
        if (audioTrack!=null){
            trackMap.put("audio",audioTrack.id());
        }
        trackMap.put("video", videoTrackOutput.id());

        successCallback.invoke(new Object[]{localMediaStream.getId(),trackMap,localMediaStreamOutput.getId(),localMediaStreamSmall!=null?localMediaStreamSmall.getId():""});//流Id回调
    }

    /**
     * Same four-element layout as getHDZ3Camera, but preferences decide the preview id and
     * surface. Encoder 1, UVC or RTSP selects "VHDCameraPreview"; otherwise videoFrom is used. A
     * SurfaceTextureHelper is created only when the encoder value is 2. For example, encoder 2
     * alone gives videoFrom with a helper, while UVC with encoder 0 gives "VHDCameraPreview"
     * without one.
     */
    private void getVHDCamera(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        AudioTrack audioTrack=getUserAudio(constraints);
        //创建Preview大图像的视频源
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"), vcPrefs.getVHDCameraEncoder() == 1 || vcPrefs.isUVCCameraEncoder() || vcPrefs.isRtspEncoder()? "VHDCameraPreview" :videoFrom,null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();
        videoSource = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(vcPrefs.getVHDCameraEncoder() == 2?SurfaceTextureHelper.create("CaptureThread",  EglUtils.getRootEglBaseContext()):null, this.context,videoSource.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSource);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        //创建输出的视频源
        VideoCaptureController videoCaptureControllerOutput = new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"VHDCameraOutput",null,filePath);
        VideoCapturer videoCapturerOutput = videoCaptureControllerOutput.getVideoCapturer();
        VideoSource videoSourceOutput = mFactory.createVideoSource(videoCapturerOutput.isScreencast());
        videoCapturerOutput.initialize(null, this.context,videoSourceOutput.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureControllerOutput.startCapture(false);//启动图像采集工具

        String videoTrackIdOutput = UUID.randomUUID().toString();
        VideoTrack videoTrackOutput = mFactory.createVideoTrack(videoTrackIdOutput, videoSourceOutput);
        videoTrackOutput.setEnabled(true);//启用

        //获得自己的本地视频流
        String streamId=UUID.randomUUID().toString();
        MediaStream localMediaStreamOutput=mFactory.createLocalMediaStream(streamId);//创建本地媒体流
        localMediaStreamOutput.addTrack(videoTrackOutput);//媒体流中添加轨迹
        if (audioTrack!=null){
            localMediaStreamOutput.addTrack(audioTrack);
        }

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdOutput,new TrackPrivate(videoTrackOutput, videoSourceOutput, videoCaptureControllerOutput));
        RTCManager.getInstance().localStreams.put(localMediaStreamOutput.getId(), localMediaStreamOutput);//以流的形式存放本地流

        MediaStream localMediaStreamSmall = null;
        if (vcPrefs.isMultistream()) {
            //获得自己的本地视频流
            videoSourceSmall = mFactory.createVideoSource(videoCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());
            // The cast follows the same test as the preview id. "VHDCameraPreview" capturers are
            // treated as UT12H264Capturer and all others as CameraVideoCapturer; a capturer of
            // another type throws here.
            if (vcPrefs.getVHDCameraEncoder() == 1 || vcPrefs.isUVCCameraEncoder() || vcPrefs.isRtspEncoder())
                ((UT12H264Capturer)videoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver());//添加采集者
            else
                ((CameraVideoCapturer) videoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver());//添加采集者
            String videoTrackIdSmall1 = UUID.randomUUID().toString();
            VideoTrack videoTrackSmall1 = mFactory.createVideoTrack(videoTrackIdSmall1, videoSourceSmall);
            videoTrackSmall1.setEnabled(true);//启用

            String streamIdSmall = UUID.randomUUID().toString();
            localMediaStreamSmall = mFactory.createLocalMediaStream(streamIdSmall);
            localMediaStreamSmall.addTrack(videoTrackSmall1);//媒体流中添加轨迹
            tracks.put(videoTrackIdSmall1, new TrackPrivate(videoTrackSmall1, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(localMediaStreamSmall.getId(), localMediaStreamSmall);//以流的形式存放本地流
        }

        Map trackMap = new HashMap();
        if (audioTrack!=null){
            trackMap.put("audio",audioTrack.id());
        }
        trackMap.put("video", videoTrackOutput.id());

        successCallback.invoke(new Object[]{localMediaStream.getId(),trackMap,localMediaStreamOutput.getId(),localMediaStreamSmall!=null?localMediaStreamSmall.getId():""});//流Id回调
    }
    /**
     * Same layout and callback array as getUT12Camera, using the MT130 ids. The fifth element is
     * the medium stream id, not the multistream small stream.
     */
    private void getMT130HDMICamera(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        AudioTrack audioTrack=getUserAudio(constraints);

        //创建Preview大图像的视频源
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"MT130_HDMI_IN_Camera_Preview",null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();
        videoSource = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSource.adaptOutputFormat(vcPrefs.getVideoWidthUp(),vcPrefs.getVideoHeightUP(),vcPrefs.getFpsUp());
        videoCapturer.initialize(null, this.context,videoSource.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureController.startCapture(false);//启动图像采集工具

        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSource);
        videoTrack.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSource, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        //创建Preview小图像的视频源，并不启动采集
        VideoSource videoSourceMidium = mFactory.createVideoSource(videoCaptureController.videoCapturerSmall.isScreencast());
        videoSourceMidium.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
        videoCaptureController.videoCapturerSmall.initialize(null, this.context,videoSourceMidium.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize

        String videoTrackIdMidium = UUID.randomUUID().toString();
        VideoTrack videoTrackMidium = mFactory.createVideoTrack(videoTrackIdMidium, videoSourceMidium);
        videoTrackMidium.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdMidium,new TrackPrivate(videoTrackMidium, videoSourceMidium, videoCaptureController));
        //获得自己的本地视频流
        String streamIdMidium = UUID.randomUUID().toString();

        MediaStream localMediaStreamMidium = mFactory.createLocalMediaStream(streamIdMidium);//创建本地媒体流
        localMediaStreamMidium.addTrack(videoTrackMidium);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStreamMidium.getId(), localMediaStreamMidium);//以流的形式存放本地流

        //创建输出的视频源
        VideoCaptureController videoCaptureControllerOutput = new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),"MT130_HDMI_IN_Output",null,filePath);
        VideoCapturer videoCapturerOutput = videoCaptureControllerOutput.getVideoCapturer();
        VideoSource videoSourceOutput = mFactory.createVideoSource(videoCapturerOutput.isScreencast());
        videoCapturerOutput.initialize(null, this.context,videoSourceOutput.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
        videoCaptureControllerOutput.startCapture(false);//启动图像采集工具

        String videoTrackIdOutput = UUID.randomUUID().toString();
        VideoTrack videoTrackOutput = mFactory.createVideoTrack(videoTrackIdOutput, videoSourceOutput);
        videoTrackOutput.setEnabled(true);//启用

        //获得自己的本地视频流
        String streamId = UUID.randomUUID().toString();
        MediaStream localMediaStreamOutput=mFactory.createLocalMediaStream(streamId);//创建本地媒体流
        localMediaStreamOutput.addTrack(videoTrackOutput);//媒体流中添加轨迹
        if (audioTrack!=null){
            localMediaStreamOutput.addTrack(audioTrack);
        }
        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackIdOutput,new TrackPrivate(videoTrackOutput, videoSourceOutput, videoCaptureControllerOutput));
        RTCManager.getInstance().localStreams.put(localMediaStreamOutput.getId(), localMediaStreamOutput);//以流的形式存放本地流

        MediaStream localMediaStreamSmall = null;
        if (vcPrefs.isMultistream()) {
            //获得自己的本地视频流
            VideoCaptureController videoCaptureControllerSmall = new VideoCaptureController(cameraEnumerator, (Map) constraints.get("video"), "MT130_HDMI_IN_Output", null, filePath);
            VideoCapturer videoCapturerSmall = videoCaptureControllerSmall.getVideoCapturer();
            VideoSource videoSourceSmall = mFactory.createVideoSource(videoCapturerSmall.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(), vcPrefs.getVideoHeightSmall(), vcPrefs.getFpsSmall());
            videoCapturerSmall.initialize(null, this.context, videoSourceSmall.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
            videoCaptureControllerSmall.startCapture(false);//启动图像采集工具

            String videoTrackIdSmall = UUID.randomUUID().toString();
            VideoTrack videoTrackSmall = mFactory.createVideoTrack(videoTrackIdSmall, videoSourceSmall);
            videoTrackSmall.setEnabled(true);//启用

            String streamIdSmall = UUID.randomUUID().toString();
            localMediaStreamSmall = mFactory.createLocalMediaStream(streamIdSmall);
            localMediaStreamSmall.addTrack(videoTrackSmall);//媒体流中添加轨迹
            tracks.put(videoTrackIdSmall, new TrackPrivate(videoTrackSmall, videoSourceSmall, videoCaptureControllerSmall));
            RTCManager.getInstance().localStreams.put(localMediaStreamSmall.getId(), localMediaStreamSmall);//以流的形式存放本地流
        }

        Map trackMap = new HashMap();
        if (audioTrack!=null){
            trackMap.put("audio",audioTrack.id());
        }
        trackMap.put("video", videoTrackOutput.id());

        successCallback.invoke(new Object[]{localMediaStream.getId(),trackMap, localMediaStreamOutput.getId(), localMediaStreamSmall!=null?localMediaStreamSmall.getId():"",streamIdMidium});//流Id回调
    }

    private void getUserImageCamera(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        Map trackMap = new HashMap();
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        ArrayList<String> permissions=new ArrayList<>();
        constraint2permission(constraints,permissions);
        // RECORD_AUDIO is present exactly when audio is true or a map, the same cases in which
        // getUserAudio returns a track.
        if (permissions.contains(android.Manifest.permission.RECORD_AUDIO)) {
            AudioTrack audioTrack=getUserAudio(constraints);
            localMediaStream.addTrack(audioTrack);//媒体流中添加轨迹
            trackMap.put("audio",audioTrack.id());
        }

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        videoSourceBig = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoSourceBig.adaptOutputFormat(vcPrefs.getVideoWidthUp(),vcPrefs.getVideoHeightUP(),vcPrefs.getFpsUp());
        videoCapturer.initialize(null, this.context,videoSourceBig.getCapturerObserver());//初始化为摄像头采集工具类
        videoCaptureController.startCapture(false);//启动图像采集工具

        //创建一个视频轨迹
        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceBig);
        videoTrack.setEnabled(true);//可用
        trackMap.put("video", videoTrack.id());

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceBig, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        MediaStream localMediaStreamSmall = null;
        if (vcPrefs.isMultistream()) {
            videoSourceSmall = mFactory.createVideoSource(videoCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());

            ((ImageFileCapturer)videoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver()); //添加采集者

            String videoTrackIdSmall = UUID.randomUUID().toString();
            VideoTrack videoTrackSmall = mFactory.createVideoTrack(videoTrackIdSmall, videoSourceSmall);
            videoTrackSmall.setEnabled(true);//可用

            String localStreamIdSmall = UUID.randomUUID().toString();
            localMediaStreamSmall = mFactory.createLocalMediaStream(localStreamIdSmall);
            localMediaStreamSmall.addTrack(videoTrackSmall);//媒体流中添加轨迹

            //将视频轨迹放入内部的map中,后面会使用移除
            tracks.put(videoTrackIdSmall,new TrackPrivate(videoTrackSmall, videoSourceSmall, videoCaptureController));
            //获得自己的本地视频流
            RTCManager.getInstance().localStreams.put(localMediaStreamSmall.getId(), localMediaStreamSmall);//以流的形式存放本地流
        }

        successCallback.invoke(new Object[]{localMediaStream.getId(),trackMap,localMediaStream.getId(),localMediaStreamSmall!=null?localMediaStreamSmall.getId():""});//流Id回调
    }

    /**
     * Plain camera path. One origin source carries the capture resolution. A separate big source
     * is added only when the capture width and height both exceed the upload size; otherwise the
     * origin source is adapted to the upload size and serves as the big stream. Multistream, when
     * on, adds a small source on the same capturer. The callback array is [caller stream, track
     * map, big stream, small stream or ""].
     */
    private void getUserCamera(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        Map trackMap = new HashMap();
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;
        AudioTrack audioTrack=getUserAudio(constraints);
        if (audioTrack!=null){
            audioTrack.setEnabled(true);
            trackMap.put("audio",audioTrack.id());
        }

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        // When the controller yields no capturer, the method returns before creating any source,
        // and neither callback is invoked.
        if (videoCapturer == null) {
            return;
        }

        VideoSource originVideoSource = mFactory.createVideoSource(videoCapturer.isScreencast());
        // One helper is shared by the main capturer and, when present, the controller's
        // imageFileCapturer. Both are bound to the origin source's observer.
        final SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",  EglUtils.getRootEglBaseContext());
        videoCapturer.initialize(surfaceTextureHelper, this.context,originVideoSource.getCapturerObserver());//初始化为摄像头采集工具类
        if (videoCaptureController.imageFileCapturer != null)
            videoCaptureController.imageFileCapturer.initialize(surfaceTextureHelper, this.context,originVideoSource.getCapturerObserver());//初始化为摄像头采集工具类
        videoCaptureController.startCapture(false);//启动图像采集工具

        //创建一个视频轨迹
        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, originVideoSource);
        videoTrack.setEnabled(true);//启用
        trackMap.put("video", videoTrack.id());

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, originVideoSource, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        MediaStream localMediaStreamBig = localMediaStream;
        // Strictly greater in both dimensions. A 1920x1080 capture with a 1280x720 upload creates
        // the big source. A 1280x720 capture against the same upload, or a 1920x720 one, falls to
        // the else branch.
        if(vcPrefs.getVideoWidthCapture() > vcPrefs.getVideoWidthUp() && vcPrefs.getVideoHeightCapture() > vcPrefs.getVideoHeightUP()){
            videoSourceBig = mFactory.createVideoSource(videoCapturer.isScreencast());
            videoSourceBig.adaptOutputFormat(vcPrefs.getVideoWidthUp(),vcPrefs.getVideoHeightUP(),vcPrefs.getFpsUp());
            ((CameraCapturer)videoCapturer).addCaptureObserver(videoSourceBig.getCapturerObserver());//添加采集者
            if (videoCaptureController.imageFileCapturer != null)
                videoCaptureController.imageFileCapturer.addCaptureObserver(videoSourceBig.getCapturerObserver());//添加采集者

            //将视频轨迹放入内部的map中,后面会使用移除
            String videoTrackIdBig1 = UUID.randomUUID().toString();
            VideoTrack videoTrackBig1 = mFactory.createVideoTrack(videoTrackIdBig1, videoSourceBig);
            videoTrackBig1.setEnabled(true);//启用

            String streamIdBig = UUID.randomUUID().toString();
            // In this branch audio goes only to the new big stream, so the caller's stream holds
            // just the full-size video.
            localMediaStreamBig = mFactory.createLocalMediaStream(streamIdBig);//创建本地媒体流
            localMediaStreamBig.addTrack(videoTrackBig1);//媒体流中添加轨迹
            if (audioTrack != null) {
                localMediaStreamBig.addTrack(audioTrack);//大码流也有音频
            }
            tracks.put(videoTrackIdBig1, new TrackPrivate(videoTrackBig1, videoSourceBig, videoCaptureController));
            RTCManager.getInstance().localStreams.put(localMediaStreamBig.getId(), localMediaStreamBig);//以流的形式存放本地流
        } else {
            // With no separate big source, the origin itself is bounded to the upload size. Audio
            // joins the caller's stream, which is then reported as the big stream.
            originVideoSource.adaptOutputFormat(vcPrefs.getVideoWidthUp(),vcPrefs.getVideoHeightUP(),vcPrefs.getFpsUp());
            // From here on, "bigVideo" and the caller's preview track share one source.
            videoSourceBig = originVideoSource;
            if (audioTrack != null) {
                localMediaStream.addTrack(audioTrack);//大码流也有音频
            }
        }

        MediaStream localMediaStreamSmall = null;
        if (vcPrefs.isMultistream()) {
            videoSourceSmall = mFactory.createVideoSource(videoCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
            ((CameraCapturer)videoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver());//添加采集者
            if (videoCaptureController.imageFileCapturer != null)
                videoCaptureController.imageFileCapturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());//添加采集者
            String videoTrackIdSmall1 = UUID.randomUUID().toString();
            VideoTrack videoTrackSmall1 = mFactory.createVideoTrack(videoTrackIdSmall1, videoSourceSmall);
            videoTrackSmall1.setEnabled(true);//启用

            String streamIdSmall = UUID.randomUUID().toString();
            localMediaStreamSmall = mFactory.createLocalMediaStream(streamIdSmall);
            localMediaStreamSmall.addTrack(videoTrackSmall1);//媒体流中添加轨迹
            tracks.put(videoTrackIdSmall1, new TrackPrivate(videoTrackSmall1, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(localMediaStreamSmall.getId(), localMediaStreamSmall);//以流的形式存放本地流
        }
        // The big stream id equals the caller's stream id when the else branch ran.
        successCallback.invoke(new Object[]{localMediaStream.getId(),trackMap,localMediaStreamBig.getId(),localMediaStreamSmall!=null?localMediaStreamSmall.getId():""});//流Id回调
    }

    /**
     * Custom capturer path, entered after permission. The main source is not adapted. With
     * multistream on, the small source is attached through a VCVideoCapturer cast, and any
     * imageFileCapturer feeds it too. The callback array is [caller stream, track map, small
     * stream or ""], with no big stream entry.
     */
    private void getCustomMedia(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        Map trackMap = new HashMap();
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        AudioTrack audioTrack=getUserAudio(constraints);
        if (audioTrack!=null){
            audioTrack.setEnabled(true);
            localMediaStream.addTrack(audioTrack);//媒体流中添加轨迹
            trackMap.put("audio",audioTrack.id());
        }

        //真正开始创建视频摄像头了
        VideoCaptureController videoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)constraints.get("video"),videoFrom,null,filePath);
        VideoCapturer videoCapturer=videoCaptureController.getVideoCapturer();

        VideoSource videoSourceCustom = mFactory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(null, this.context,videoSourceCustom.getCapturerObserver());//初始化为摄像头采集工具类
        videoCaptureController.startCapture(false);//启动图像采集工具

        //创建一个视频轨迹
        String videoTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrack=mFactory.createVideoTrack(videoTrackId, videoSourceCustom);
        videoTrack.setEnabled(true);//启用
        trackMap.put("video", videoTrack.id());

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(videoTrackId,new TrackPrivate(videoTrack, videoSourceCustom, videoCaptureController));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrack);//媒体流中添加轨迹
        RTCManager.getInstance().localStreams.put(localMediaStream.getId(), localMediaStream);//以流的形式存放本地流

        MediaStream localMediaStreamSmall = null;
        if (vcPrefs.isMultistream()) {
            videoSourceSmall = mFactory.createVideoSource(videoCapturer.isScreencast());
            videoSourceSmall.adaptOutputFormat(vcPrefs.getVideoWidthSmall(),vcPrefs.getVideoHeightSmall(),vcPrefs.getFpsSmall());
            ((VCVideoCapturer)videoCapturer).addCaptureObserver(videoSourceSmall.getCapturerObserver());//添加采集者
            if (videoCaptureController.imageFileCapturer != null)
                videoCaptureController.imageFileCapturer.addCaptureObserver(videoSourceSmall.getCapturerObserver());
            String videoTrackIdSmall1 = UUID.randomUUID().toString();
            VideoTrack videoTrackSmall1 = mFactory.createVideoTrack(videoTrackIdSmall1, videoSourceSmall);
            videoTrackSmall1.setEnabled(true);//启用

            String streamIdSmall = UUID.randomUUID().toString();
            localMediaStreamSmall = mFactory.createLocalMediaStream(streamIdSmall);
            localMediaStreamSmall.addTrack(videoTrackSmall1);//媒体流中添加轨迹
            tracks.put(videoTrackIdSmall1, new TrackPrivate(videoTrackSmall1, videoSourceSmall, videoCaptureController));
            RTCManager.getInstance().localStreams.put(localMediaStreamSmall.getId(), localMediaStreamSmall);//以流的形式存放本地流
        }
        successCallback.invoke(new Object[]{localMediaStream.getId(),trackMap,localMediaStreamSmall!=null?localMediaStreamSmall.getId():""});//流Id回调
    }

    /**
     * Creates presentation sources and tracks with no capturer attached, and keeps the constraints
     * for startSipPresentationCapture, which later binds controllers to them. A preview stream is
     * added only under the UT12 or MT130 preference. The callback gets [caller stream id, preview
     * stream id or null]. Both tracks are stored without a controller, so per-track capture calls
     * do nothing on them and disposeTrack releases only the source and the track.
     */
    private void getSipPresentation(Map<Object,Object> constraints, VCCallback successCallback, VCCallback errorCallback,MediaStream localMediaStream){
        sipConstraints = constraints;
        SELBEMEXPreferences vcPrefs=new SELBEMEXPreferences(context);
        PeerConnectionFactory mFactory = RTCManager.getInstance().mFactory;

        videoSourceSIP = mFactory.createVideoSource(true);
        videoSourceSIP.adaptOutputFormat(vcPrefs.getVideoPresentationWidthUp(),vcPrefs.getVideoPresentationHeightUp(),vcPrefs.getFpsPresentationUp());
        String sipTrackId=UUID.randomUUID().toString();
        VideoTrack videoTrackSIP=mFactory.createVideoTrack(sipTrackId,videoSourceSIP);
        videoTrackSIP.setEnabled(true);//启用

        //将视频轨迹放入内部的map中,后面会使用移除
        tracks.put(sipTrackId,new TrackPrivate(videoTrackSIP, videoSourceSIP, null));
        //获得自己的本地视频流
        localMediaStream.addTrack(videoTrackSIP);//媒体流中添加轨迹
        String streamId= localMediaStream.getId();
        RTCManager.getInstance().localStreams.put(streamId, localMediaStream);//以流的形式存放本地流

        //创建UT12和MT130的推界面
        String streamIdSIPPreview=null;
        // The hdmiin branch of startSipPresentationCapture feeds videoSourceSIPPreview, and it
        // tests the same two preferences as this check.
        if (vcPrefs.isUT12CameraEncoder() || vcPrefs.isMT130VideoDecoder()) {
            streamIdSIPPreview = UUID.randomUUID().toString();
            // This fresh stream id is what the callback returns.
            MediaStream localMediaStreamPreview = mFactory.createLocalMediaStream(streamIdSIPPreview);

            videoSourceSIPPreview = mFactory.createVideoSource(true);

            String trackIdSIPPreview = UUID.randomUUID().toString();
            VideoTrack videoTrackSIPPreview = mFactory.createVideoTrack(trackIdSIPPreview, videoSourceSIPPreview);
            videoTrackSIPPreview.setEnabled(true);//启用

            tracks.put(trackIdSIPPreview, new TrackPrivate(videoTrackSIPPreview, videoSourceSIPPreview, null));
            //获得自己的本地视频流
            localMediaStreamPreview.addTrack(videoTrackSIPPreview);//媒体流中添加轨迹
            RTCManager.getInstance().localStreams.put(streamIdSIPPreview, localMediaStreamPreview);//以流的形式存放本地流
        }

        successCallback.invoke(new Object[]{streamId,streamIdSIPPreview});//流Id回调
    }
    /**
     * Asks PermissionUtils for the listed permissions and reduces the answer to one outcome.
     * Success receives the granted list only when every requested permission appears among the
     * granted results; otherwise error receives the denied list. Example: requesting
     * [RECORD_AUDIO, CAMERA] with only audio granted calls error with [CAMERA]. An empty request
     * list passes the check and goes to success.
     */
    private void requestPermissions(final ArrayList<String> permissions, final VCCallback successCallback, final VCCallback errorCallback){
        PermissionUtils.Callback o = new PermissionUtils.Callback() {
            // Guards against a second delivery of results. Later deliveries are logged and
            // ignored.
            private boolean invoked = false;// 标记回调方法是否被调用

            @Override
            public void invoke(String[] permissionsNew, int[] grantResults) {
                if (invoked) {
                    Log.w(TAG, "GetUserMediaImpl.PermissionUtils.Callback invoked more than once!");
                } else {
                    invoked = true;

                    // Reject permissions which are not granted and approve permissions which are already granted.
                    // 如果该权限未被授予，则加入错误界面，如果已获授予，则加入成功界面
                    final List<String> deniedPermissions = new ArrayList<>();
                    final List<String> grantedPermissions=new ArrayList<>();
                    for (int i = 0; i < permissionsNew.length; i++) {
                        final String permission = permissionsNew[i];
                        // grantResults is read at the same index as permissionsNew, so the two
                        // arrays are treated as parallel.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            grantedPermissions.add(permission);
                        else
                            deniedPermissions.add(permission);
                    }

                    // A specific permission is denied if it is not granted by the
                    // user.
                    // 检测是否全部授权
                    for (String permission: permissions) {
                        // Checked against the original request, not the result arrays. A requested
                        // permission missing from the result counts as denied even though it is
                        // not in deniedPermissions. So requesting [CAMERA] and receiving empty
                        // arrays calls error with an empty list.
                        if (!grantedPermissions.contains(permission)) {
                            errorCallback.invoke(deniedPermissions);
                            return;
                        }
                    }
                    // All permissions are granted.
                    successCallback.invoke(grantedPermissions);
                }
            }
        };
        // Passes the stored activity, which is null until setActivity sets it. The list is copied
        // into an array of the same size.
        PermissionUtils.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), o);
    }
    /**
     * The per-track controls share one pattern: look up the TrackPrivate by id and forward to its
     * controller. Unknown ids, and tracks without a controller such as audio or SIP tracks, are
     * ignored.
     */
    void setVirtualBackGroundEnable(String id, boolean isEnable) {
        TrackPrivate trackPrivate = tracks.get(id);
        if (trackPrivate!=null && trackPrivate.videoCaptureController != null){
            trackPrivate.videoCaptureController.setVirtualBackGroundEnable(isEnable);
        }
    }

    /**
     * Same lookup. The reload is left entirely to the controller.
     */
    void reloadVirtualBackGround(String id) {
        TrackPrivate trackPrivate = tracks.get(id);
        if (trackPrivate!=null && trackPrivate.videoCaptureController != null){
            trackPrivate.videoCaptureController.reloadVirtualBackGround();
        }
    }
    /**
     * Forwards to the controller, so tracks that share it, like a preview and its small track, are
     * affected together.
     */
    void switchCamera(String id){
        TrackPrivate trackPrivate = tracks.get(id);
        if (trackPrivate!=null && trackPrivate.videoCaptureController != null){
            trackPrivate.videoCaptureController.switchCamera();
        }
    }
    void switchCamera(String id, String deviceId){
        TrackPrivate trackPrivate = tracks.get(id);
        if (trackPrivate!=null && trackPrivate.videoCaptureController != null){
            trackPrivate.videoCaptureController.switchCamera(deviceId);
        }
    }
    void switchCapture(String id, boolean bBig){
        TrackPrivate trackPrivate = tracks.get(id);
        if (trackPrivate!=null && trackPrivate.videoCaptureController != null){
            trackPrivate.videoCaptureController.switchCapture(bBig);
        }
    }
    /**
     * Enables or disables by starting or stopping capture, not by setting the track's enabled
     * flag. When any device encoder preference in the test is set, it uses fake capture and
     * ignores bBig; otherwise bBig goes to startCapture or stopCapture. Because controllers are
     * shared, disabling a small track id calls stopCapture on the same controller its preview
     * uses.
     */
    void mediaStreamTrackSetEnabled(String id, boolean isEnabled,boolean bBig){
        TrackPrivate trackPrivate = tracks.get(id);
        if (trackPrivate!=null && trackPrivate.videoCaptureController != null){
            if (vcPrefs.isUT12CameraEncoder() || vcPrefs.isHDZ3CameraEncoder() || vcPrefs.getVHDCameraEncoder() != 0 || vcPrefs.isUVCCameraEncoder() || vcPrefs.isMT130HdmiIn()) {
                if (isEnabled) {
                    trackPrivate.videoCaptureController.startFakeCapture();
                } else {
                    trackPrivate.videoCaptureController.stopFakeCapture();
                }
            } else{
                if (isEnabled) {
                    trackPrivate.videoCaptureController.startCapture(bBig);
                } else {
                    trackPrivate.videoCaptureController.stopCapture(bBig);
                }
            }

        }
    }
    /**
     * Forwards the new bitmap and isStart to the controller. Unknown ids are ignored.
     */
    void mediaStreamTrackUpdateImage(String id, Bitmap bitmap,boolean isStart) {
        TrackPrivate trackPrivate = tracks.get(id);
        if (trackPrivate!=null && trackPrivate.videoCaptureController != null){
            trackPrivate.videoCaptureController.updateImageCapture(bitmap, isStart);
        }
    }

    /**
     * Always tears down the previous presentation capture first, so calling it again switches the
     * source. getSipPresentation must have run before, because this reads sipConstraints and
     * feeds videoSourceSIP. The videoFrom parameter shadows the static field and leaves it
     * unchanged. Only "cast" selects the second encoder factory. An unknown type, or "hdmiin"
     * without the UT12 or MT130 preference, starts nothing and leaves the encoder choice as it
     * was.
     */
    void startSipPresentationCapture(final String videoFrom, Object... params) {
        Log.d(TAG, "startSipPresentationCapture type:" + videoFrom);

        // stopSipPresentationCapture clears both controller fields, so any start other than hdmiin
        // leaves sipPreviewVideoCaptureController null.
        stopSipPresentationCapture();

        switch (videoFrom) {
            case "cameraPresentation":
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);

                // A new controller on every call, bound to videoSourceSIP's observer with its own
                // SurfaceTextureHelper.
                sipVideoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)sipConstraints.get("video"),videoFrom, null,filePath);
                SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", EglUtils.getRootEglBaseContext());
                sipVideoCaptureController.getVideoCapturer().initialize(surfaceTextureHelper, context, videoSourceSIP.getCapturerObserver());
                sipVideoCaptureController.startCapture(false);
                break;
            case "image":
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);

                // params[0] must be a Bitmap. With no params this throws
                // ArrayIndexOutOfBoundsException, and a value of another type throws
                // ClassCastException. The static bitmap field is not used on this branch.
                sipVideoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)sipConstraints.get("video"), videoFrom, (Bitmap)params[0], filePath);
                sipVideoCaptureController.getVideoCapturer().initialize(null, context, videoSourceSIP.getCapturerObserver());
                sipVideoCaptureController.startCapture(false);
                break;
            case "screen":
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);

                // The encoder is switched before the prompt, but the controller is created only on
                // RESULT_OK. Any other result leaves no presentation capture running, because the
                // previous one was already stopped.
                PermissionUtils.requestScreenPermission(activity, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == Activity.RESULT_OK) {
                            sipVideoCaptureController=new VideoCaptureController(cameraEnumerator,(Map)sipConstraints.get("video"), videoFrom, null,filePath);
                            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",  EglUtils.getRootEglBaseContext());
                            sipVideoCaptureController.getVideoCapturer().initialize(surfaceTextureHelper, context, videoSourceSIP.getCapturerObserver());
                            sipVideoCaptureController.startCapture(false);
                        }
                    }
                });
                break;
            case "cast":
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(true);

                sipVideoCaptureController = new VideoCaptureController(cameraEnumerator, (Map) sipConstraints.get("video"), videoFrom, null, filePath);
                sipVideoCaptureController.getVideoCapturer().initialize(null, context, videoSourceSIP.getCapturerObserver());
                sipVideoCaptureController.startCapture(false);
                break;
            case "hdmiin":
                String presentationIdPreview;
                String presentationIdOutput;
                if (vcPrefs.isUT12CameraEncoder()) {
                    presentationIdPreview = "UT12_HDMI_IN_Preview";
                    presentationIdOutput = "UT12_HDMI_IN_Output";
                } else if (vcPrefs.isMT130VideoDecoder()) {
                    presentationIdPreview = "MT130_HDMI_IN_Preview";
                    presentationIdOutput = "MT130_HDMI_IN_Output";
                } else
                    break;
                RTCManager.getInstance().switchVideoEncoderFactory.useSecond(false);
                //真正开始创建视频摄像头了
                sipVideoCaptureController = new VideoCaptureController(cameraEnumerator,(Map)sipConstraints.get("video"),presentationIdOutput,null,filePath);
                sipVideoCaptureController.getVideoCapturer().initialize(null, context,videoSourceSIP.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
                sipVideoCaptureController.startCapture(false);//启动图像采集工具

                // Only this branch sets the second controller field. stopSipPresentationCapture
                // releases it together with the main one.
                sipPreviewVideoCaptureController = new VideoCaptureController(cameraEnumerator,(Map)sipConstraints.get("video"),presentationIdPreview,null,filePath);
                sipPreviewVideoCaptureController.getVideoCapturer().initialize(null, context,videoSourceSIPPreview.getCapturerObserver());//初始化为摄像头采集工具类imageFileCapturer.initialize
                sipPreviewVideoCaptureController.startCapture(false);//启动图像采集工具
                break;
            default:
                break;
        }
    }

    /**
     * Calling it with nothing running only logs. dispose is called only when stopCapture(false)
     * returns true, but the field is cleared either way, so a later start never reuses an old
     * controller.
     */
    void stopSipPresentationCapture() {
        Log.d(TAG, "stopSipPresentationCapture");

        if (sipVideoCaptureController != null) {
            if (sipVideoCaptureController.stopCapture(false)) {
                sipVideoCaptureController.dispose();
            }
            sipVideoCaptureController = null;
        }

        if (sipPreviewVideoCaptureController != null) {
            if (sipPreviewVideoCaptureController.stopCapture(false)) {
                sipPreviewVideoCaptureController.dispose();
            }
            sipPreviewVideoCaptureController = null;
        }
    }

    /**
     * Removes the entry before disposing, so a repeated call with the same id finds nothing. Other
     * entries that share the controller stay in the map, though stopCapture has already been
     * called on it.
     */
    void disposeTrack(String id){
        TrackPrivate track = tracks.remove(id);
        //还是判空
        if (track != null) {
            track.dispose();
        }
    }
    /**
     * Bundles a track with the source it reads and the controller that feeds that source, if there
     * is one. The disposed flag guards only this holder; two holders that share a controller each
     * call stopCapture on it.
     */
    private static class TrackPrivate{
        public final MediaStreamTrack track;
        public final MediaSource mediaSource;
        public final VideoCaptureController videoCaptureController;

        private boolean disposed;

        public TrackPrivate(MediaStreamTrack track, MediaSource mediaSource, VideoCaptureController videoCaptureController) {
            this.track = track;
            this.mediaSource = mediaSource;//媒体资源为视频源
            this.videoCaptureController = videoCaptureController;
            this.disposed = false;
        }

        public void dispose() {
            if (!disposed) {
                if (videoCaptureController != null) {
                    // The controller is disposed only when stopCapture reports true. The source
                    // and the track are disposed after this in every case.
                    if (videoCaptureController.stopCapture(false)) {//停止下来了
                        videoCaptureController.dispose();
                    }
                }
                // Source before track, after the capturer has been stopped. Every builder here
                // stores a non-null source, and audio tracks get their AudioSource.
                mediaSource.dispose();
                track.dispose();//释放track
                disposed = true;
            }
        }
    }
}
