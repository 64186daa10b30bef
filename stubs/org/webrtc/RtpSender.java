// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.Collections;
import java.util.UUID;

/** Sends one local track. Its SSRC is the one the applied local description gives the track. */
public class RtpSender {
    private final MediaStreamTrack track;
    private final DtmfSender dtmfSender;
    private RtpParameters parameters;
    volatile long ssrc;
    volatile boolean telephoneEvent;
    /** The encoder path of a video track, once negotiated. */
    volatile VideoSendStream sendStream;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        this.dtmfSender = track instanceof AudioTrack ? new DtmfSender(this) : null;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters.Encoding encoding = new RtpParameters.Encoding(ssrc == 0 ? null : ssrc);
        if (parameters != null && !parameters.encodings.isEmpty()) {
            RtpParameters.Encoding old = parameters.encodings.get(0);
            encoding.active = old.active;
            encoding.maxBitrateBps = old.maxBitrateBps;
            encoding.maxFramerate = old.maxFramerate;
        }
        return new RtpParameters(UUID.randomUUID().toString(), Collections.singletonList(encoding));
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        VideoSendStream stream = sendStream;
        if (stream != null && !parameters.encodings.isEmpty()) {
            stream.setLimits(parameters.encodings.get(0));
        }
        return true;
    }

    synchronized RtpParameters.Encoding limits() {
        return parameters == null || parameters.encodings.isEmpty() ? null : parameters.encodings.get(0);
    }

    public DtmfSender dtmf() {
        return dtmfSender;
    }
}
