// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A peer connection in Plan B form. It writes its offers from the streams added (one audio
 * section, then a video section per stream with video, in the order added, the video codecs
 * being those of the factory's encoder factory), gathers host candidates once a local
 * description is set, takes remote streams from the remote description, and once both
 * descriptions are set feeds each local video track through the encoder that the encoder factory
 * makes for the SSRC of the local description, as the remote section in the same place takes it.
 * No packet leaves the device. Observers are called on the connection's signaling thread.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * Only these four callbacks exist here, while the SDK's Observer also declares
     * onSignalingChange, onIceCandidate, onRenegotiationNeeded, onDataChannel and more, so no
     * candidate or signaling change is ever reported to the observer.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private static final String CRLF = "\r\n";
    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, RtpSender> senders = new LinkedHashMap<>();
    private final Map<String, long[]> trackSsrcs = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, Long> remoteSsrcs = new LinkedHashMap<>();
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);
    private final String fingerprint;
    private final String cname = token(16);
    private final long sessionId = Math.abs(RANDOM.nextLong() >> 2);
    private final int port = 50000 + RANDOM.nextInt(10000);
    private int version = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean recording;

    /**
     * The configuration is not kept, so ICE servers are never contacted and sdpSemantics has no
     * effect. The SDK honours both, and under Unified Plan it refuses addStream.
     */
    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        // The DTLS fingerprint is 32 random bytes, unlike the SDK, which hashes the certificate it
        // generates, so no handshake could ever verify it.
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fp.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", RANDOM.nextInt(256)));
        }
        fingerprint = fp.toString();
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private void post(Runnable task) {
        if (!signaling.isShutdown()) {
            signaling.execute(task);
        }
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            return !localStreams.contains(stream) && localStreams.add(stream);
        }
    }

    public void removeStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.remove(stream);
        }
        post(this::negotiate);
    }

    /** A sender per track of the local streams, in stream order. */
    public List<RtpSender> getSenders() {
        synchronized (localStreams) {
            List<RtpSender> list = new ArrayList<>();
            for (MediaStream stream : localStreams) {
                List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
                tracks.addAll(stream.videoTracks);
                for (MediaStreamTrack track : tracks) {
                    RtpSender sender = senders.get(track.id());
                    if (sender == null) {
                        sender = new RtpSender(track);
                        senders.put(track.id(), sender);
                    }
                    list.add(sender);
                }
            }
            return list;
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    offer(!"false".equals(constraints.get("OfferToReceiveAudio")),
                            !"false".equals(constraints.get("OfferToReceiveVideo")))));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            try {
                Sdp.parse(sdp.description);
            } catch (IllegalArgumentException e) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: " + e.getMessage());
                return;
            }
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: closed");
                return;
            }
            localDescription = sdp;
            // A description of any type is taken in any signaling state here, and any type other
            // than an offer leaves the state STABLE. The SDK checks the transition: it fails a
            // local answer with no remote offer, and it moves to HAVE_LOCAL_PRANSWER for a
            // provisional answer.
            signalingState = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
            negotiate();
            sdpObserver.onSetSuccess();
            // Gathering jumps from NEW to COMPLETE at once, and only the first time. No
            // onIceCandidate follows, and host candidates appear only in offers created
            // afterwards, whereas the SDK trickles each candidate to the observer.
            if (iceGatheringState == IceGatheringState.NEW) {
                iceGatheringState = IceGatheringState.GATHERING;
                observer.onIceGatheringChange(iceGatheringState);
                iceGatheringState = IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(iceGatheringState);
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            Sdp remote;
            try {
                remote = Sdp.parse(sdp.description);
            } catch (IllegalArgumentException e) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: " + e.getMessage());
                return;
            }
            // Only an answer is checked against the state. A remote offer is taken even while a
            // local offer is pending, where the SDK reports a wrong-state failure.
            if (sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdpObserver.onSetFailure("Failed to set remote answer sdp: Called in wrong state: "
                        + signalingState.name().toLowerCase(Locale.US));
                return;
            }
            remoteDescription = sdp;
            signalingState = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
            updateRemoteStreams(remote);
            negotiate();
            sdpObserver.onSetSuccess();
            // The connection is reported CHECKING and then CONNECTED straight away, without any
            // connectivity check, and COMPLETED, DISCONNECTED and FAILED are never reached. The
            // SDK moves through these states by real ICE results.
            if (iceConnectionState == IceConnectionState.NEW) {
                iceConnectionState = IceConnectionState.CHECKING;
                observer.onIceConnectionChange(iceConnectionState);
                iceConnectionState = IceConnectionState.CONNECTED;
                observer.onIceConnectionChange(iceConnectionState);
            }
        });
    }

    // ---------------------------------------------------------------- offers

    private List<String[]> candidates() {
        List<String[]> list = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        list.add(new String[]{address.getHostAddress(), String.valueOf(nif.getIndex())});
                    }
                }
            }
        } catch (Exception e) {
            Logging.w("PeerConnection", "no network interfaces: " + e);
        }
        if (list.isEmpty()) {
            list.add(new String[]{"127.0.0.1", "1"});
        }
        return list;
    }

    private String offer(boolean receiveAudio, boolean receiveVideo) {
        List<String[]> audio = new ArrayList<>();
        // one video section per stream with video, in the order the streams were added
        List<List<String[]>> videos = new ArrayList<>();
        List<String> streamIds = new ArrayList<>();
        synchronized (localStreams) {
            for (MediaStream stream : localStreams) {
                streamIds.add(stream.getId());
                for (AudioTrack t : stream.audioTracks) {
                    audio.add(new String[]{stream.getId(), t.id()});
                }
                List<String[]> video = new ArrayList<>();
                for (VideoTrack t : stream.videoTracks) {
                    video.add(new String[]{stream.getId(), t.id()});
                }
                if (!video.isEmpty()) {
                    videos.add(video);
                }
            }
        }
        if (videos.isEmpty() && receiveVideo) {
            videos.add(new ArrayList<>());
        }
        boolean gathered = iceGatheringState == IceGatheringState.COMPLETE;
        List<String[]> candidates = gathered ? candidates() : null;
        StringBuilder sb = new StringBuilder();
        sb.append("v=0").append(CRLF)
                .append("o=- ").append(sessionId).append(' ').append(version++).append(" IN IP4 127.0.0.1").append(CRLF)
                .append("s=-").append(CRLF).append("t=0 0").append(CRLF);
        boolean hasAudio = !audio.isEmpty() || receiveAudio;
        sb.append("a=group:BUNDLE").append(hasAudio ? " audio" : "");
        for (int i = 0; i < videos.size(); i++) {
            sb.append(' ').append(videoMid(i));
        }
        sb.append(CRLF);
        sb.append("a=msid-semantic: WMS");
        for (String id : streamIds) {
            sb.append(' ').append(id);
        }
        sb.append(CRLF);
        if (hasAudio) {
            media(sb, "audio", "audio", "111 103 9 0 8 126", direction(!audio.isEmpty(), receiveAudio), candidates);
            sb.append("a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level").append(CRLF);
            sb.append(direction(!audio.isEmpty(), receiveAudio)).append(CRLF).append("a=rtcp-mux").append(CRLF);
            sb.append("a=rtpmap:111 opus/48000/2").append(CRLF)
                    .append("a=rtcp-fb:111 transport-cc").append(CRLF)
                    .append("a=fmtp:111 minptime=10;useinbandfec=1").append(CRLF)
                    .append("a=rtpmap:103 ISAC/16000").append(CRLF)
                    .append("a=rtpmap:9 G722/8000").append(CRLF)
                    .append("a=rtpmap:0 PCMU/8000").append(CRLF)
                    .append("a=rtpmap:8 PCMA/8000").append(CRLF)
                    .append("a=rtpmap:126 telephone-event/8000").append(CRLF);
            for (String[] t : audio) {
                ssrcLines(sb, ssrcs(t[1])[0], t[0], t[1]);
            }
        }
        for (int i = 0; i < videos.size(); i++) {
            List<String[]> video = videos.get(i);
            Map<String, String[]> codecs = videoCodecs();
            StringBuilder pts = new StringBuilder();
            for (Map.Entry<String, String[]> c : codecs.entrySet()) {
                pts.append(pts.length() == 0 ? "" : " ").append(c.getKey());
            }
            media(sb, "video", videoMid(i), pts.toString(), direction(!video.isEmpty(), receiveVideo), candidates);
            sb.append("a=extmap:2 urn:ietf:params:rtp-hdrext:toffset").append(CRLF)
                    .append("a=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time").append(CRLF)
                    .append("a=extmap:4 urn:3gpp:video-orientation").append(CRLF);
            sb.append(direction(!video.isEmpty(), receiveVideo)).append(CRLF)
                    .append("a=rtcp-mux").append(CRLF).append("a=rtcp-rsize").append(CRLF);
            for (Map.Entry<String, String[]> c : codecs.entrySet()) {
                String pt = c.getKey();
                String[] codec = c.getValue();
                sb.append("a=rtpmap:").append(pt).append(' ').append(codec[0]).append("/90000").append(CRLF);
                if (!codec[0].equals("rtx") && !codec[0].equals("ulpfec")) {
                    for (String fb : new String[]{"goog-remb", "transport-cc", "ccm fir", "nack", "nack pli"}) {
                        sb.append("a=rtcp-fb:").append(pt).append(' ').append(fb).append(CRLF);
                    }
                }
                if (!codec[1].isEmpty()) {
                    sb.append("a=fmtp:").append(pt).append(' ').append(codec[1]).append(CRLF);
                }
            }
            for (String[] t : video) {
                long[] ssrc = ssrcs(t[1]);
                sb.append("a=ssrc-group:FID ").append(ssrc[0]).append(' ').append(ssrc[1]).append(CRLF);
                ssrcLines(sb, ssrc[0], t[0], t[1]);
                ssrcLines(sb, ssrc[1], t[0], t[1]);
            }
        }
        return sb.toString();
    }

    /** The mid of the i-th video section (from 0): video, video2, video3... */
    private static String videoMid(int i) {
        return i == 0 ? "video" : "video" + (i + 1);
    }

    private static String direction(boolean send, boolean receive) {
        return "a=" + (send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive"));
    }

    private void media(StringBuilder sb, String kind, String mid, String payloads, String direction, List<String[]> candidates) {
        String address = candidates == null ? "0.0.0.0" : candidates.get(0)[0];
        sb.append("m=").append(kind).append(' ').append(candidates == null ? 9 : port)
                .append(" UDP/TLS/RTP/SAVPF ").append(payloads).append(CRLF)
                .append("c=IN IP4 ").append(address).append(CRLF)
                .append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
        if (candidates != null) {
            int foundation = 1;
            for (String[] c : candidates) {
                sb.append("a=candidate:").append(foundation++).append(" 1 udp 2122260223 ").append(c[0]).append(' ')
                        .append(port).append(" typ host generation 0 network-id ").append(c[1]).append(CRLF);
            }
        }
        sb.append("a=ice-ufrag:").append(iceUfrag).append(CRLF)
                .append("a=ice-pwd:").append(icePwd).append(CRLF)
                .append("a=ice-options:trickle").append(CRLF)
                .append("a=fingerprint:sha-256 ").append(fingerprint).append(CRLF)
                .append("a=setup:actpass").append(CRLF)
                .append("a=mid:").append(mid).append(CRLF);
    }

    private void ssrcLines(StringBuilder sb, long ssrc, String streamId, String trackId) {
        sb.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append(CRLF)
                .append("a=ssrc:").append(ssrc).append(" msid:").append(streamId).append(' ').append(trackId).append(CRLF)
                .append("a=ssrc:").append(ssrc).append(" mslabel:").append(streamId).append(CRLF)
                .append("a=ssrc:").append(ssrc).append(" label:").append(trackId).append(CRLF);
    }

    /** The SSRC and RTX SSRC that a track keeps in every offer. */
    private long[] ssrcs(String trackId) {
        synchronized (trackSsrcs) {
            return trackSsrcs.computeIfAbsent(trackId, k -> new long[]{1 + RANDOM.nextInt(Integer.MAX_VALUE - 1),
                    1 + RANDOM.nextInt(Integer.MAX_VALUE - 1)});
        }
    }

    /** Payload type to {name, fmtp}: the encoder factory's codecs, each with its RTX, then RED and FEC. */
    private Map<String, String[]> videoCodecs() {
        Map<String, String[]> codecs = new LinkedHashMap<>();
        List<String[]> rtx = new ArrayList<>();
        VideoEncoderFactory encoders = factory.encoderFactory;
        VideoCodecInfo[] supported = encoders == null ? new VideoCodecInfo[0] : encoders.getSupportedCodecs();
        for (VideoCodecInfo info : supported) {
            String[] pts = payloadTypes(info);
            if (pts == null || codecs.containsKey(pts[0])) {
                continue;
            }
            StringBuilder fmtp = new StringBuilder();
            for (Map.Entry<String, String> p : new java.util.TreeMap<>(info.params).entrySet()) {
                fmtp.append(fmtp.length() == 0 ? "" : ";").append(p.getKey()).append('=').append(p.getValue());
            }
            codecs.put(pts[0], new String[]{info.name, fmtp.toString()});
            rtx.add(new String[]{pts[1], "apt=" + pts[0]});
        }
        for (String[] r : rtx) {
            codecs.put(r[0], new String[]{"rtx", r[1]});
        }
        codecs.put("106", new String[]{"red", ""});
        codecs.put("109", new String[]{"rtx", "apt=106"});
        codecs.put("124", new String[]{"ulpfec", ""});
        return codecs;
    }

    /** WebRTC's payload types for a codec and its RTX, or null for a codec it does not offer. */
    private static String[] payloadTypes(VideoCodecInfo info) {
        switch (info.name.toUpperCase(Locale.US)) {
            case "VP8":
                return new String[]{"96", "107"};
            case "VP9":
                return new String[]{"98", "108"};
            case "H264":
                String profile = info.params.get("profile-level-id");
                if (profile != null && profile.startsWith("64")) {
                    return new String[]{"99", "111"};
                }
                if (profile != null && profile.startsWith("42")) {
                    return "0".equals(info.params.get("packetization-mode")) ? new String[]{"101", "102"}
                            : new String[]{"100", "110"};
                }
                return null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- remote streams

    private void updateRemoteStreams(Sdp remote) {
        Map<String, Map<String, String>> found = new LinkedHashMap<>();
        Map<String, Long> ssrcs = new LinkedHashMap<>();
        Map<String, Integer> kinds = new LinkedHashMap<>();
        for (Sdp.Media m : remote.media) {
            if (!m.sends() || !(m.kind.equals("audio") || m.kind.equals("video"))) {
                continue;
            }
            int index = kinds.merge(m.kind, 1, Integer::sum);
            List<Long> rtx = m.rtxSsrcs();
            boolean any = false;
            for (Map.Entry<Long, Map<String, String>> s : m.ssrcs().entrySet()) {
                String msid = s.getValue().get("msid");
                String stream = msid != null ? msid.split(" ")[0] : s.getValue().get("mslabel");
                String track = msid != null && msid.contains(" ") ? msid.split(" ")[1] : s.getValue().get("label");
                if (stream == null || rtx.contains(s.getKey())) {
                    continue;
                }
                any = true;
                track = track != null ? track : stream + m.kind;
                if (!ssrcs.containsKey(track)) {
                    found.computeIfAbsent(stream, k -> new LinkedHashMap<>()).put(track, m.kind);
                    ssrcs.put(track, s.getKey());
                }
            }
            String msid = m.attr("msid");
            if (!any) {
                String stream = msid != null ? msid.split(" ")[0] : index == 1 ? "default" : "default" + index;
                String track = msid != null && msid.contains(" ") ? msid.split(" ")[1] : stream + m.kind + index;
                found.computeIfAbsent(stream, k -> new LinkedHashMap<>()).put(track, m.kind);
                ssrcs.put(track, m.ssrcs().isEmpty() ? 0L : m.ssrcs().keySet().iterator().next());
            }
        }
        for (String id : new ArrayList<>(remoteStreams.keySet())) {
            if (!found.containsKey(id)) {
                MediaStream gone = remoteStreams.remove(id);
                observer.onRemoveStream(gone);
                gone.dispose();
            }
        }
        remoteSsrcs.clear();
        remoteSsrcs.putAll(ssrcs);
        for (Map.Entry<String, Map<String, String>> s : found.entrySet()) {
            if (remoteStreams.containsKey(s.getKey())) {
                continue;
            }
            MediaStream stream = new MediaStream(s.getKey());
            for (Map.Entry<String, String> t : s.getValue().entrySet()) {
                if (t.getValue().equals("audio")) {
                    stream.addTrack(new AudioTrack(t.getKey()));
                } else {
                    stream.addTrack(new VideoTrack(t.getKey(), null));
                }
            }
            remoteStreams.put(s.getKey(), stream);
            observer.onAddStream(stream);
        }
    }

    // ---------------------------------------------------------------- sending

    /** With both descriptions set, gives each local track its SSRC and each video track its encoder. */
    private void negotiate() {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        Sdp local = Sdp.parse(localDescription.description);
        Sdp remote = Sdp.parse(remoteDescription.description);
        boolean sendsAudio = false;
        List<RtpSender> current = getSenders();
        synchronized (localStreams) {
            for (RtpSender sender : senders.values()) {
                if (!current.contains(sender) && sender.sendStream != null) {
                    sender.sendStream.stop();
                    sender.sendStream = null;
                    sender.ssrc = 0;
                }
            }
        }
        for (RtpSender sender : current) {
            MediaStreamTrack track = sender.track();
            Sdp.Media[] pair = sections(local, remote, track.id());
            Sdp.Media localMedia = pair[0];
            Sdp.Media remoteMedia = pair[1];
            long ssrc = localMedia == null ? 0 : localSsrc(localMedia, track.id());
            boolean accepted = ssrc != 0 && remoteMedia != null && remoteMedia.receives() && track.state() == MediaStreamTrack.State.LIVE;
            sender.ssrc = accepted ? ssrc : 0;
            if (track instanceof AudioTrack) {
                sender.telephoneEvent = accepted && remoteMedia.hasCodec("telephone-event");
                sendsAudio |= accepted;
                continue;
            }
            VideoSendStream stream = sender.sendStream;
            String pt = accepted ? remoteMedia.firstCodec() : null;
            VideoCodecInfo codec = pt == null ? null : codec(localMedia, remoteMedia, pt, ssrc);
            if (stream != null && codec != null && stream.ssrc == ssrc && stream.codec.equals(codec)) {
                continue;
            }
            if (stream != null) {
                stream.stop();
                sender.sendStream = null;
            }
            VideoEncoder encoder = codec == null || factory.encoderFactory == null ? null : factory.encoderFactory.createEncoder(codec);
            if (encoder instanceof WrappedNativeVideoEncoder) {
                encoder = org.webrtc.engine.NativeHandles.get(((WrappedNativeVideoEncoder) encoder).createNativeVideoEncoder());
            }
            if (encoder != null) {
                int kbps = remoteMedia.bandwidth() > 0 ? remoteMedia.bandwidth() : 1000;
                sender.sendStream = new VideoSendStream((VideoTrack) track, ssrc, codec, pt, encoder, kbps, sender.limits());
            } else if (codec != null) {
                Logging.w("PeerConnection", "no encoder for " + codec);
            }
        }
        if (sendsAudio != recording && factory.audioDeviceModule != null) {
            recording = sendsAudio;
            factory.audioDeviceModule.setRecording(this, sendsAudio);
        }
    }

    /** The local section that names a track, and the remote section of its kind in the same place. */
    private static Sdp.Media[] sections(Sdp local, Sdp remote, String trackId) {
        Map<String, Integer> kinds = new LinkedHashMap<>();
        for (Sdp.Media m : local.media) {
            int n = kinds.merge(m.kind, 1, Integer::sum);
            if (localSsrc(m, trackId) != 0) {
                for (Sdp.Media r : remote.media) {
                    if (r.kind.equals(m.kind) && --n == 0) {
                        return new Sdp.Media[]{m, r};
                    }
                }
                return new Sdp.Media[]{m, null};
            }
        }
        return new Sdp.Media[2];
    }

    /** The SSRC that the local description gives a track: the first one naming it. */
    private static long localSsrc(Sdp.Media media, String trackId) {
        for (Map.Entry<Long, Map<String, String>> s : media.ssrcs().entrySet()) {
            String msid = s.getValue().get("msid");
            if ((msid != null && msid.endsWith(" " + trackId)) || trackId.equals(s.getValue().get("label"))) {
                return s.getKey();
            }
        }
        return 0;
    }

    /** The negotiated codec, as the encoder factory is asked for it: its parameters and has_ssrc. */
    private static VideoCodecInfo codec(Sdp.Media local, Sdp.Media remote, String pt, long ssrc) {
        String map = remote.rtpmap(pt) != null ? remote.rtpmap(pt) : local.rtpmap(pt);
        if (map == null) {
            return null;
        }
        String fmtp = !remote.fmtp(pt).isEmpty() ? remote.fmtp(pt) : local.fmtp(pt);
        Map<String, String> params = Sdp.fmtpParams(fmtp);
        params.put("has_ssrc", String.valueOf(ssrc));
        return new VideoCodecInfo(map.split("/")[0], params);
    }

    // ---------------------------------------------------------------- stats

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(stats()));
    }

    private RTCStatsReport stats() {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> map = new LinkedHashMap<>();
        Sdp local = localDescription == null ? null : Sdp.parse(localDescription.description);
        Sdp remote = remoteDescription == null ? null : Sdp.parse(remoteDescription.description);
        int index = 0;
        for (RtpSender sender : getSenders()) {
            index++;
            MediaStreamTrack track = sender.track();
            if (sender.ssrc == 0 || local == null || remote == null) {
                continue;
            }
            boolean video = track instanceof VideoTrack;
            VideoSendStream stream = sender.sendStream;
            String trackStatsId = "RTCMediaStreamTrack_sender_" + index;
            Map<String, Object> t = trackMembers(track, false);
            if (video) {
                t.put("framesSent", stream == null ? 0L : (long) stream.framesEncoded);
                if (stream != null && stream.width > 0) {
                    t.put("frameWidth", (long) stream.width);
                    t.put("frameHeight", (long) stream.height);
                }
            } else {
                // Audio levels, echo figures and voice detection are fixed values here, not
                // measurements as the SDK reports them.
                t.put("audioLevel", 0.0);
                t.put("RTPAudioLevel", 0L);
                t.put("VoiceDetected", false);
                t.put("echoReturnLoss", -100.0);
                t.put("echoReturnLossEnhancement", -100.0);
                t.put("EchoDelayMs", 0L);
            }
            map.put(trackStatsId, new RTCStats(now, "track", trackStatsId, t));
            Sdp.Media media = sections(local, remote, track.id())[1];
            String pt = video ? (stream == null ? null : stream.payloadType) : media.firstCodec();
            String codecId = codecStats(map, now, media, pt, "Outbound");
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("ssrc", sender.ssrc);
            o.put("kind", track.kind());
            o.put("trackId", trackStatsId);
            o.put("codecId", codecId);
            o.put("bytesSent", stream == null ? 0L : stream.bytesSent);
            o.put("packetsSent", stream == null ? 0L : stream.packetsSent);
            o.put("packetsLost", 0L);
            if (video && stream != null) {
                o.put("framesEncoded", (long) stream.framesEncoded);
                o.put("keyFramesEncoded", (long) stream.keyFramesEncoded);
                o.put("encoderImplementation", stream.implementation());
            }
            String id = (video ? "RTCOutboundRTPVideoStream_" : "RTCOutboundRTPAudioStream_") + sender.ssrc;
            map.put(id, new RTCStats(now, "outbound-rtp", id, o));
        }
        index = 0;
        for (MediaStream stream : remoteStreams.values()) {
            List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack track : tracks) {
                index++;
                Long ssrc = remoteSsrcs.get(track.id());
                if (ssrc == null || ssrc == 0 || local == null) {
                    continue;
                }
                boolean video = track instanceof VideoTrack;
                String trackStatsId = "RTCMediaStreamTrack_receiver_" + index;
                Map<String, Object> t = trackMembers(track, true);
                if (video) {
                    // Every inbound counter is fixed at zero: frames here, and bytes, packets,
                    // loss and jitter below. The SDK fills them from received packets.
                    t.put("framesReceived", 0L);
                    t.put("framesDecoded", 0L);
                }
                map.put(trackStatsId, new RTCStats(now, "track", trackStatsId, t));
                Sdp.Media media = remote.first(track.kind());
                String codecId = codecStats(map, now, media, media == null ? null : media.firstCodec(), "Inbound");
                Map<String, Object> in = new LinkedHashMap<>();
                in.put("ssrc", ssrc);
                in.put("kind", track.kind());
                in.put("trackId", trackStatsId);
                in.put("codecId", codecId);
                in.put("bytesReceived", 0L);
                in.put("packetsReceived", 0L);
                in.put("packetsLost", 0L);
                in.put("jitter", 0.0);
                String id = (video ? "RTCInboundRTPVideoStream_" : "RTCInboundRTPAudioStream_") + ssrc;
                map.put(id, new RTCStats(now, "inbound-rtp", id, in));
            }
        }
        return new RTCStatsReport(now, map);
    }

    private static Map<String, Object> trackMembers(MediaStreamTrack track, boolean remote) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("trackIdentifier", track.id());
        t.put("kind", track.kind());
        t.put("remoteSource", remote);
        t.put("ended", track.state() == MediaStreamTrack.State.ENDED);
        return t;
    }

    private static String codecStats(Map<String, RTCStats> map, long now, Sdp.Media media, String pt, String direction) {
        if (media == null || pt == null || media.rtpmap(pt) == null) {
            return null;
        }
        String id = "RTCCodec_" + media.mid() + "_" + direction + "_" + pt;
        String[] rtpmap = media.rtpmap(pt).split("/");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("payloadType", Long.parseLong(pt));
        c.put("mimeType", media.kind + "/" + rtpmap[0]);
        c.put("clockRate", rtpmap.length > 1 ? Long.parseLong(rtpmap[1]) : 90000L);
        if (!media.fmtp(pt).isEmpty()) {
            c.put("sdpFmtpLine", media.fmtp(pt));
        }
        map.put(id, new RTCStats(now, "codec", id, c));
        return id;
    }

    // ---------------------------------------------------------------- closing

    public void close() {
        // Closing runs later on the signaling thread, so this returns before the senders stop,
        // whereas the SDK's close blocks until the connection is closed.
        post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            for (RtpSender sender : senders.values()) {
                if (sender.sendStream != null) {
                    sender.sendStream.stop();
                    sender.sendStream = null;
                }
            }
            if (recording && factory.audioDeviceModule != null) {
                factory.audioDeviceModule.setRecording(this, false);
            }
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(iceConnectionState);
            signaling.shutdown();
        });
    }

    public void dispose() {
        // Only closes, whereas the SDK's dispose also disposes the local streams, senders and
        // receivers and frees the native connection, after which any call on it is invalid.
        close();
    }
}
