/*
 * Builds WebRTC peer connection factories from the stored settings and routes the SDK's calls to
 * them. Capture and track control go to GetUserMediaImpl. Peer connections are kept by the
 * caller's number, and both local streams by id and remote streams by generated key can be drawn
 * to a sink. Every factory shares one audio device module; all but the software one share one
 * decoder factory and the root EGL context. init must run before getInstance returns anything.
 */
package com.selbemex.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.selbemex.SELBEMEXPreferences;
import com.selbemex.VCVideoCapturer;
import com.selbemex.callbacks.AudioSamplesCallback;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.listeners.PCListener;
import com.selbemex.nsthdmi.HdmiInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.HDZ3VideoEncoderFactory;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.MT130HDMIVideoFactory;
import org.webrtc.MT130VideoDecoderFactory;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NSTHDMIVideoEncoderFactory;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTSPVideoEncoderFactory;
import org.webrtc.RawH264Provider;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SIPVideoEncoderFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SwitchVideoEncoderFactory;
import org.webrtc.UT12VideoEncoderFactory;
import org.webrtc.UVCVideoEncoderFactory;
import org.webrtc.VHDVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The SDK's media engine front: the peer connection factories (one per capture device kind),
 * the local streams by id, the peer connections by number, and getUserMedia through
 * GetUserMediaImpl. Results go to VCCallbacks; peer connection events go to PCListeners, on the
 * connection's signaling thread.
 *
 * Video SSRCs pick the encoder (see SIPVideoEncoderFactory): 1000 the camera's, 10000 the
 * presentation's, which the switch factory turns to the cast encoder while casting.
 */
public class RTCManager {
    public static final String TAG = "RTCManager";
    public static boolean AUDIO_MODE_NORMAL = false;
    public static String DEVICE_TYPE = "Android";
    public static String OEM = "";

    private static boolean isShitongPlatform;
    private static RTCManager instance;

    /** Registry of every local stream, by stream id. */
    public final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();

    /**
     * mFactory encodes through sipEncoderFactory and is the fallback for every peer connection
     * whose chosen factory is null. The UT12, MT130 HDMI and NST factories stay null unless their
     * setting was on at construction.
     */
    PeerConnectionFactory mFactory;
    PeerConnectionFactory mFactoryCast;
    PeerConnectionFactory mFactoryUT12;
    PeerConnectionFactory mFactoryMT130HDMI;
    PeerConnectionFactory nstHDMIFactory;
    SwitchVideoEncoderFactory switchVideoEncoderFactory;
    private PeerConnectionFactory mFactorySoftware;

    private final Context context;
    private final GetUserMediaImpl getUserMediaImpl;
    /**
     * Keyed by the caller's pcId; peerConnectionInit closes and replaces any connection already
     * under that id.
     */
    private final Map<Integer, Connection> peerConnections = new ConcurrentHashMap<>();
    /** Remote streams by the key given to PCListener.onAddStream. */
    private final Map<String, MediaStream> remoteStreams = new ConcurrentHashMap<>();
    /** The camera's own H.264 encoder (UT12, HDZ3, VHD, UVC, RTSP, MT130), when a setting picks one. */
    private VideoEncoderFactory cameraEncoderFactory;
    private SIPVideoEncoderFactory sipEncoderFactory;
    private VideoEncoderFactory castEncoderFactory;
    UT12VideoEncoderFactory ut12HdmiFactory;
    MT130HDMIVideoFactory mt130HdmiFactory;
    NSTHDMIVideoEncoderFactory nstFactory;
    /**
     * These three are volatile because setters may run on any thread, while readers such as the
     * audio samples callback run on media threads.
     */
    private volatile VCVideoCapturer vcVideoCapturer;
    private volatile AudioSamplesCallback audioSamplesCallback;
    private volatile ConcurrentLinkedQueue<byte[]> rawH264Queue;

    /** Builds the factories the settings ask for; no device is opened here. */
    public static void init(Context context) {
        // Keeps the application context, so the instance holds no activity; a later call builds a
        // new instance in place of the old one.
        instance = new RTCManager(context.getApplicationContext());
    }

    public static RTCManager getInstance() {
        // Null until init has been called.
        return instance;
    }

    public static boolean isIsShitongPlatform() {
        return isShitongPlatform;
    }

    public static void setIsShitongPlatform(boolean isShitongPlatform) {
        RTCManager.isShitongPlatform = isShitongPlatform;
    }

    private RTCManager(Context context) {
        this.context = context;
        SELBEMEXPreferences prefs = new SELBEMEXPreferences(context);
        // PeerConnectionFactory.initialize has to run before any of the factories below is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        EglBase.Context egl = EglUtils.getRootEglBaseContext();
        // One audio device module serves every factory. Its samples callback copies the volatile
        // field once, so a concurrent setAudioSamplesCallback(null) cannot clear it between the
        // null check and the call.
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(context).setSamplesReadyCallback(samples -> {
            AudioSamplesCallback callback = audioSamplesCallback;
            if (callback != null) {
                callback.onAudioSamplesReady(samples.getAudioFormat(), samples.getChannelCount(),
                        samples.getSampleRate(), samples.getData());
            }
        }).createAudioDeviceModule();
        // This decoder factory serves every factory except the software one, which builds its own.
        VideoDecoderFactory decoders = prefs.isMT130VideoDecoder() ? new MT130VideoDecoderFactory(egl)
                : new HardwareVideoDecoderFactory(egl);
        // Camera values feed the camera encoder. The presentation values feed the UT12, MT130 and
        // NST HDMI encoders further down. Bitrates are in kbps.
        int width = prefs.getVideoWidthUp();
        int height = prefs.getVideoHeightUP();
        int fps = prefs.getFpsUp();
        int kbps = prefs.getBandwidthUp();
        int presWidth = prefs.getVideoPresentationWidthUp();
        int presHeight = prefs.getVideoPresentationHeightUp();
        int presFps = prefs.getFpsPresentationUp();
        int presKbps = prefs.getBandwidthPresentation();

        // The same order of settings as GetUserMediaImpl's camera routes.
        if (prefs.isUT12CameraEncoder()) {
            cameraEncoderFactory = new UT12VideoEncoderFactory(0, width, height, fps, kbps);
        } else if (prefs.isHDZ3CameraEncoder()) {
            cameraEncoderFactory = new HDZ3VideoEncoderFactory(egl, true, width, height, fps, kbps);
        } else if (prefs.getVHDCameraEncoder() != 0) {
            cameraEncoderFactory = new VHDVideoEncoderFactory(egl, true, width, height, fps, kbps);
        } else if (prefs.isUVCCameraEncoder()) {
            cameraEncoderFactory = new UVCVideoEncoderFactory(egl, null, width, height, fps, kbps, (byte) 0);
        } else if (prefs.isRtspEncoder()) {
            cameraEncoderFactory = new RTSPVideoEncoderFactory(egl, prefs.getRtspUrl(), width, height, fps);
        } else if (prefs.isMT130HdmiIn()) {
            cameraEncoderFactory = new MT130HDMIVideoFactory(width, height, fps, kbps);
        }
        // With no camera encoder set, the main path uses the library's default encoder factory;
        // its two true arguments turn on the Intel VP8 encoder and H.264 High profile.
        VideoEncoderFactory main = cameraEncoderFactory != null ? cameraEncoderFactory
                : new DefaultVideoEncoderFactory(egl, true, true);
        // One cast encoder instance sits behind both mFactoryCast and the switch factory, so
        // requestCastKeyFrame addresses the encoder object that both paths use.
        castEncoderFactory = new DefaultVideoEncoderFactory(egl, true, true);
        switchVideoEncoderFactory = new SwitchVideoEncoderFactory(new DefaultVideoEncoderFactory(egl, true, true), castEncoderFactory);
        sipEncoderFactory = new SIPVideoEncoderFactory(main, switchVideoEncoderFactory);
        mFactory = factory(adm, sipEncoderFactory, decoders);
        mFactoryCast = factory(adm, castEncoderFactory, decoders);
        // The software factory gets software decoders as well, so nothing in it uses the EGL
        // context.
        mFactorySoftware = factory(adm, new SoftwareVideoEncoderFactory(), new SoftwareVideoDecoderFactory());
        // The UT12 setting is read again: besides the camera encoder, it builds a second UT12
        // encoder at the presentation settings, with a first argument of 1 where the camera's used
        // 0.
        if (prefs.isUT12CameraEncoder()) {
            ut12HdmiFactory = new UT12VideoEncoderFactory(1, presWidth, presHeight, presFps, presKbps);
            mFactoryUT12 = factory(adm, ut12HdmiFactory, decoders);
        }
        // This MT130 HDMI factory follows the MT130 decoder setting, not isMT130HdmiIn, which
        // picks the camera encoder above.
        if (prefs.isMT130VideoDecoder()) {
            mt130HdmiFactory = new MT130HDMIVideoFactory(presWidth, presHeight, presFps, presKbps);
            mFactoryMT130HDMI = factory(adm, mt130HdmiFactory, decoders);
        }
        if (prefs.isNSTHdmiIn()) {
            nstFactory = new NSTHDMIVideoEncoderFactory(egl, prefs.getRtspUrl(), new HdmiInterface(context),
                    presWidth, presHeight, presFps, presKbps);
            nstHDMIFactory = factory(adm, nstFactory, decoders);
        }
        getUserMediaImpl = new GetUserMediaImpl(context);
    }

    /**
     * Each factory is built with the single audio device module passed in, so all of them capture
     * and play audio through the same module.
     */
    private static PeerConnectionFactory factory(JavaAudioDeviceModule adm, VideoEncoderFactory encoders,
                                                 VideoDecoderFactory decoders) {
        return PeerConnectionFactory.builder().setAudioDeviceModule(adm).setVideoEncoderFactory(encoders)
                .setVideoDecoderFactory(decoders).createPeerConnectionFactory();
    }

    /** The camera's H.264 source, or null when no camera encoder is set. */
    RawH264Provider getCameraProvider() {
        // instanceof is false for a null field, so having no camera encoder gives null without a
        // separate check.
        return cameraEncoderFactory instanceof RawH264Provider ? (RawH264Provider) cameraEncoderFactory : null;
    }

    VCVideoCapturer getVCVideoCapturer() {
        return vcVideoCapturer;
    }

    /** The queue of raw H.264 that putRawH264Data fills, made when missing. */
    synchronized ConcurrentLinkedQueue<byte[]> getRawH264Queue() {
        if (rawH264Queue == null) {
            rawH264Queue = new ConcurrentLinkedQueue<>();
        }
        return rawH264Queue;
    }

    // ---------------------------------------------------------------- context and callbacks

    public void setActivityContext(Context activityContext) {
        getUserMediaImpl.setActivity(activityContext);
    }

    public void clearActivityContext() {
        getUserMediaImpl.setActivity(null);
    }

    public void setVCVideoCapturer(VCVideoCapturer vcVideoCapturer) {
        this.vcVideoCapturer = vcVideoCapturer;
    }

    public void setAudioSamplesCallback(AudioSamplesCallback audioSamplesCallback) {
        this.audioSamplesCallback = audioSamplesCallback;
    }

    // ---------------------------------------------------------------- local media

    /** Reads {mandatory: {key: value}, optional: [{key: value}]}. */
    MediaConstraints parseMediaConstraints(Map constraints) {
        // Keys and values go through String.valueOf; for example, {mandatory: {maxWidth: 1280}}
        // gives the mandatory pair maxWidth=1280.
        MediaConstraints mediaConstraints = new MediaConstraints();
        Object mandatory = constraints.get("mandatory");
        if (mandatory instanceof Map) {
            for (Object e : ((Map) mandatory).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
            }
        }
        Object optional = constraints.get("optional");
        // An optional value that is not a List is ignored, and so is any item in it that is not a
        // Map.
        if (optional instanceof List) {
            for (Object item : (List) optional) {
                if (item instanceof Map) {
                    for (Object e : ((Map) item).entrySet()) {
                        Map.Entry entry = (Map.Entry) e;
                        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
                    }
                }
            }
        }
        return mediaConstraints;
    }

    public void getUserMedia(Map constraints, VCCallback successCallback, VCCallback errorCallback) {
        // Each call makes a new stream with a random UUID as its id; GetUserMediaImpl fills it and
        // answers one of the two callbacks.
        MediaStream stream = mFactory.createLocalMediaStream(UUID.randomUUID().toString());
        getUserMediaImpl.getUserMedia(constraints, successCallback, errorCallback, stream);
    }

    public String[] getCameraDevices() {
        return getUserMediaImpl.getCameraDevices();
    }

    public void mediaStreamTrackGetSources(VCCallback callback) {
        callback.invoke(getUserMediaImpl.mediaStreamTrackGetSources());
    }

    /** Drops the stream from the registry and the peer connections and disposes its tracks. */
    public void mediaStreamRelease(String streamId) {
        // A null or unknown id returns without touching anything.
        MediaStream stream = streamId == null ? null : localStreams.remove(streamId);
        if (stream == null) {
            return;
        }
        // The stream leaves every peer connection before its tracks are disposed, so no connection
        // still holds it when its tracks go.
        for (Connection connection : peerConnections.values()) {
            connection.pc.removeStream(stream);
        }
        // Audio and video tracks are gathered into one list and disposed by id through
        // GetUserMediaImpl.
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            getUserMediaImpl.disposeTrack(track.id());
        }
    }

    public void mediaStreamReleaseAll() {
        // Works over a snapshot of the ids, so a stream added during the loop is not released.
        for (String id : new ArrayList<>(localStreams.keySet())) {
            mediaStreamRelease(id);
        }
    }

    /** Audio tracks have no capture controller: the track itself is enabled or disabled. */
    public void mediaStreamTrackSetEnabled(String trackId, boolean enabled, boolean bBig) {
        MediaStreamTrack track = getUserMediaImpl.getTrack(trackId);
        if (track != null) {
            track.setEnabled(enabled);
        }
        // Both steps run for any id. Whatever the track kind, it is enabled or disabled directly
        // first, and then GetUserMediaImpl is told, with bBig passed on.
        getUserMediaImpl.mediaStreamTrackSetEnabled(trackId, enabled, bBig);
    }

    public void mediaStreamTrackSwitchCamera(String trackId) {
        getUserMediaImpl.switchCamera(trackId);
    }

    public void mediaStreamTrackSwitchCamera(String trackId, String deviceId) {
        getUserMediaImpl.switchCamera(trackId, deviceId);
    }

    /** Takes a stream id (the second capture stream of getUserMedia) and switches its video track. */
    public void mediaStreamTrackSwitchCapture(String streamId, boolean bBig) {
        MediaStream stream = streamId == null ? null : localStreams.get(streamId);
        if (stream != null && !stream.videoTracks.isEmpty()) {
            // Only the stream's first video track is switched; a stream without video tracks is
            // ignored.
            getUserMediaImpl.switchCapture(stream.videoTracks.get(0).id(), bBig);
        }
    }

    public void setVirtualBackGroundEnable(String trackId, boolean enable) {
        getUserMediaImpl.setVirtualBackGroundEnable(trackId, enable);
    }

    public void reloadVirtualBackGround(String trackId) {
        getUserMediaImpl.reloadVirtualBackGround(trackId);
    }

    public void mediaStreamTrackUpdateImage(String trackId, Bitmap bitmap, boolean isStart) {
        getUserMediaImpl.mediaStreamTrackUpdateImage(trackId, bitmap, isStart);
    }

    public void adaptVideoSourceOutputFormat(String key, int width, int height, int fps) {
        getUserMediaImpl.adaptVideoSourceOutputFormat(key, width, height, fps);
    }

    public void startSipPresentationCapture(String type, Object... params) {
        getUserMediaImpl.startSipPresentationCapture(type, params);
    }

    public void stopSipPresentationCapture() {
        getUserMediaImpl.stopSipPresentationCapture();
    }

    // ---------------------------------------------------------------- raw H.264

    public synchronized void initRawH264Queue() {
        // Replaces any current queue, so units not yet read are dropped, and getRawH264Queue
        // returns the new queue from now on.
        rawH264Queue = new ConcurrentLinkedQueue<>();
    }

    /** One Annex-B unit (start code included), as RawH264Capturer decodes them. */
    public void putRawH264Data(byte[] data) {
        // Copies the volatile field once, so a concurrent releaseRawH264Queue cannot null it
        // between the check and add. Units put while no queue exists, and null units, are dropped.
        ConcurrentLinkedQueue<byte[]> queue = rawH264Queue;
        if (queue != null && data != null) {
            queue.add(data);
        }
    }

    public synchronized void releaseRawH264Queue() {
        // After this, putRawH264Data drops its input until initRawH264Queue or getRawH264Queue
        // makes a new queue.
        if (rawH264Queue != null) {
            rawH264Queue.clear();
            rawH264Queue = null;
        }
    }

    // ---------------------------------------------------------------- display

    private MediaStream stream(String streamURL) {
        if (streamURL == null) {
            return null;
        }
        // Local ids are looked up first, so a local id wins over a remote key with the same
        // string.
        MediaStream stream = localStreams.get(streamURL);
        return stream != null ? stream : remoteStreams.get(streamURL);
    }

    /** Renders the first video track of the local stream with that id, or of the remote stream with that key. */
    public boolean addDisplaySink(String streamURL, VideoSink sink) {
        MediaStream stream = stream(streamURL);
        // False tells the caller that nothing will be drawn: unknown key, no video track, or no
        // sink.
        if (stream == null || stream.videoTracks.isEmpty() || sink == null) {
            return false;
        }
        stream.videoTracks.get(0).addSink(sink);
        return true;
    }

    public void removeDisplaySink(String streamURL, VideoSink sink) {
        MediaStream stream = stream(streamURL);
        if (stream != null) {
            // The sink is removed from all of the stream's video tracks, including the first one,
            // which addDisplaySink used.
            for (VideoTrack track : stream.videoTracks) {
                track.removeSink(sink);
            }
        }
    }

    public void remoteMediaStreamTrackSetEnabled(String streamKey, boolean enabled) {
        MediaStream stream = streamKey == null ? null : remoteStreams.get(streamKey);
        if (stream != null) {
            // Only the remote stream's audio tracks are switched; its video tracks are left as
            // they are.
            for (MediaStreamTrack track : stream.audioTracks) {
                track.setEnabled(enabled);
            }
        }
    }

    // ---------------------------------------------------------------- peer connections

    /** One peer connection and its listener; remote streams get a key each. */
    private class Connection implements PeerConnection.Observer {
        final PCListener listener;
        /**
         * Maps each remote stream to its key, so onRemoveStream and peerConnectionClose can find
         * the entries to drop from remoteStreams.
         */
        final Map<MediaStream, String> keys = new ConcurrentHashMap<>();
        PeerConnection pc;

        Connection(PCListener listener) {
            this.listener = listener;
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (listener != null) {
                listener.onIceConnectionChange(newState.name());
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            if (listener != null) {
                listener.onICEGatheringState(newState.name());
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // A fresh random key per stream keeps two remote streams with the same id from
            // different connections apart in remoteStreams.
            String key = UUID.randomUUID().toString();
            keys.put(stream, key);
            remoteStreams.put(key, stream);
            if (listener != null) {
                listener.onAddStream(stream.getId(), key);
                // One call per track; for example, a stream with one audio and two video tracks
                // gives one audio call and two video calls, all with the same key.
                for (int i = 0; i < stream.audioTracks.size(); i++) {
                    listener.onAddRemoteTrack(key, MediaStreamTrack.AUDIO_TRACK_KIND);
                }
                for (int i = 0; i < stream.videoTracks.size(); i++) {
                    listener.onAddRemoteTrack(key, MediaStreamTrack.VIDEO_TRACK_KIND);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            // A stream with no key, for example one whose connection was already closed, is
            // neither removed nor reported.
            String key = keys.remove(stream);
            if (key != null) {
                remoteStreams.remove(key);
                if (listener != null) {
                    listener.onRemoveStream(stream.getId(), key);
                }
            }
        }
    }

    private void peerConnectionInit(PeerConnectionFactory factory, Map<String, Object> config, int pcId, PCListener listener) {
        // Closing first means that a second init with the same pcId replaces the earlier
        // connection.
        peerConnectionClose(pcId);
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // iceServers is read as a plain list of URLs, each made into a server through
        // String.valueOf with no credentials. A missing or non-List value leaves the list empty.
        Object urls = config == null ? null : config.get("iceServers");
        if (urls instanceof List) {
            for (Object url : (List) urls) {
                iceServers.add(PeerConnection.IceServer.builder(String.valueOf(url)).createIceServer());
            }
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // Plan B is the semantics under which the stream-based calls of this class apply:
        // addStream, removeStream and onAddStream.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        Connection connection = new Connection(listener);
        // A null factory, such as mFactoryUT12 when the UT12 setting was off at construction,
        // falls back to mFactory.
        connection.pc = (factory != null ? factory : mFactory).createPeerConnection(rtcConfig, connection);
        peerConnections.put(pcId, connection);
    }

    public void peerConnectionInit(Map<String, Object> config, int pcId, PCListener listener) {
        peerConnectionInit(mFactory, config, pcId, listener);
    }

    /** Software video encoders and decoders only. */
    public void peerConnectionInitSoftware(Map<String, Object> config, int pcId, PCListener listener) {
        peerConnectionInit(mFactorySoftware, config, pcId, listener);
    }

    public void peerConnectionInitUT12(Map<String, Object> config, int pcId, PCListener listener) {
        peerConnectionInit(mFactoryUT12, config, pcId, listener);
    }

    public void peerConnectionInitMT130HDMI(Map<String, Object> config, int pcId, PCListener listener) {
        peerConnectionInit(mFactoryMT130HDMI, config, pcId, listener);
    }

    public void peerConnectionInitNST(Map<String, Object> config, int pcId, PCListener listener) {
        peerConnectionInit(nstHDMIFactory, config, pcId, listener);
    }

    public void peerConnectionInitCast(boolean flag, Map<String, Object> config, int pcId, PCListener listener) {
        peerConnectionInit(mFactoryCast, config, pcId, listener);
    }

    /** Unknown or closed ids are ignored. */
    public void peerConnectionClose(int pcId) {
        Connection connection = peerConnections.remove(pcId);
        if (connection != null) {
            // Closing also drops the connection's remote streams from remoteStreams, so their keys
            // no longer resolve in addDisplaySink or remoteMediaStreamTrackSetEnabled.
            connection.pc.close();
            for (String key : connection.keys.values()) {
                remoteStreams.remove(key);
            }
        }
    }

    private PeerConnection pc(int pcId) {
        Connection connection = peerConnections.get(pcId);
        return connection == null ? null : connection.pc;
    }

    public void peerConnectionAddStream(String streamId, int pcId) {
        MediaStream stream = streamId == null ? null : localStreams.get(streamId);
        PeerConnection pc = pc(pcId);
        if (stream != null && pc != null) {
            pc.addStream(stream);
        }
    }

    /** Answers a HashMap {type: "offer", sdp}; constraint values are the strings "true"/"false". */
    public void peerConnectionCreateOffer(int pcId, Map<String, ?> constraints, VCCallback callback) {
        PeerConnection pc = pc(pcId);
        if (pc == null) {
            callback.invoke("peerConnection " + pcId + " not found");
            return;
        }
        // Every entry becomes a mandatory constraint through String.valueOf; for example,
        // {OfferToReceiveVideo: true} gives OfferToReceiveVideo=true.
        MediaConstraints mediaConstraints = new MediaConstraints();
        if (constraints != null) {
            for (Map.Entry<String, ?> e : constraints.entrySet()) {
                mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(e.getKey(), String.valueOf(e.getValue())));
            }
        }
        pc.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                HashMap<String, String> description = new HashMap<>();
                description.put("type", sdp.type.canonicalForm());
                description.put("sdp", sdp.description);
                // The same callback receives either this map or an error string, so the caller
                // tells success from failure by the argument's type.
                callback.invoke(description);
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                callback.invoke(error);
            }

            @Override
            public void onSetFailure(String error) {
            }
        }, mediaConstraints);
    }

    private void setDescription(Map<String, ?> sdp, int pcId, VCCallback callback, boolean local) {
        PeerConnection pc = pc(pcId);
        // A missing connection, description or type gets the same false answer, and nothing is
        // set.
        if (pc == null || sdp == null || sdp.get("type") == null) {
            callback.invoke(false, "peerConnection " + pcId + " not found or no description");
            return;
        }
        SessionDescription description = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(sdp.get("type").toString()), String.valueOf(sdp.get("sdp")));
        SdpObserver observer = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onSetSuccess() {
                callback.invoke(true);
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                callback.invoke(false, error);
            }
        };
        if (local) {
            pc.setLocalDescription(observer, description);
        } else {
            pc.setRemoteDescription(observer, description);
        }
    }

    /** Answers (Boolean ok[, String error]). */
    public void peerConnectionSetLocalDescription(Map<String, ?> sdp, int pcId, VCCallback callback) {
        setDescription(sdp, pcId, callback, true);
    }

    /** Answers (Boolean ok[, String error]). */
    public void peerConnectionSetRemoteDescription(Map<String, ?> sdp, int pcId, VCCallback callback) {
        setDescription(sdp, pcId, callback, false);
    }

    /** Answers the stats by id, or nothing when there is no such connection. */
    public void peerConnectionGetStats(int pcId, VCCallback callback) {
        PeerConnection pc = pc(pcId);
        if (pc == null) {
            // Invoked with no arguments, so a caller must handle an empty call as the sign of a
            // missing connection.
            callback.invoke();
            return;
        }
        // Passes on the report's map from stats id to stats object, as produced on the library's
        // side.
        pc.getStats(report -> callback.invoke(report.getStatsMap()));
    }

    /** Limits the sender of that SSRC to kbps and maxFps. */
    public void setRtpSenderParameters(int pcId, long ssrc, int kbps, int maxFps) {
        PeerConnection pc = pc(pcId);
        if (pc == null) {
            return;
        }
        for (RtpSender sender : pc.getSenders()) {
            RtpParameters parameters = sender.getParameters();
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                // encoding.ssrc is a Long and may be null, in which case the encoding is skipped.
                // With 10000, for example, the sender of the presentation is limited.
                if (encoding.ssrc != null && encoding.ssrc == ssrc) {
                    // Integer arithmetic: 2048 kbps gives 2048000 bps, and values above about
                    // 2147483 kbps overflow int.
                    encoding.maxBitrateBps = kbps * 1000;
                    encoding.maxFramerate = maxFps;
                    // The sender's whole parameter set is written back once for each matching
                    // encoding.
                    sender.setParameters(parameters);
                }
            }
        }
    }

    public DtmfSender getCurrentDTMFSender(int pcId) {
        PeerConnection pc = pc(pcId);
        if (pc != null) {
            for (RtpSender sender : pc.getSenders()) {
                // The first sender that offers a DTMF sender wins; the result is null when there
                // is none or no such connection.
                if (sender.dtmf() != null) {
                    return sender.dtmf();
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- audio processing dump

    /** Writes the echo canceller's dump to files/audio.aecdump. */
    public void startAecDump() {
        try {
            File file = new File(context.getFilesDir(), "audio.aecdump");
            // MODE_TRUNCATE empties any earlier dump, so each start writes a fresh file.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
            // detachFd hands ownership of the descriptor to the native side, and -1 sets no size
            // limit on the dump.
            mFactory.startAecDump(descriptor.detachFd(), -1);
        } catch (Exception e) {
            // A failure is only logged; no dump runs and the caller is not told.
            Log.e(TAG, "startAecDump failed", e);
        }
    }

    public void stopAecDump() {
        mFactory.stopAecDump();
    }

    // ---------------------------------------------------------------- encoders

    public void changeCameraEncoderBitrate(int kbps) {
        RawH264Provider provider = getCameraProvider();
        if (provider != null) {
            // Does nothing when the camera encoder is not a RawH264Provider, for example when the
            // default encoder is in use.
            provider.change_encoder_bitrate(kbps, (byte) 0);
        }
    }

    /** From the SIP peer: true for the presentation's encoder, false for the camera's. */
    public void requestSipKeyFrame(boolean presentation) {
        sipEncoderFactory.requestKeyFrame(presentation);
    }

    public void requestCastKeyFrame() {
        castEncoderFactory.requestKeyFrame(true);
    }

    /** Later UVC encoders are software ones. */
    public void forceSoftwareVideoEncode() {
        // Only a UVC camera encoder is affected; with any other encoder, this call does nothing.
        if (cameraEncoderFactory instanceof UVCVideoEncoderFactory) {
            ((UVCVideoEncoderFactory) cameraEncoderFactory).set_forcesoft();
        }
    }
}
