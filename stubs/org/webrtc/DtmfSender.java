// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

/**
 * Sends DTMF tones on an audio sender once the peer has agreed to telephone-event; the tones
 * queued run out one by one, each after its duration and gap.
 */
public class DtmfSender {
    private final RtpSender sender;
    private String tones = "";
    private long startMs;
    private int duration = 100;
    private int interToneGap = 50;

    DtmfSender(RtpSender sender) {
        this.sender = sender;
    }

    public boolean canInsertDtmf() {
        return sender.telephoneEvent;
    }

    public synchronized boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!canInsertDtmf() || duration < 40 || duration > 6000 || interToneGap < 30
                || !tones.matches("[0-9A-Da-d#*,]*")) {
            return false;
        }
        this.tones = tones.toUpperCase(java.util.Locale.US);
        this.duration = duration;
        this.interToneGap = interToneGap;
        this.startMs = System.currentTimeMillis();
        return true;
    }

    /** The tones not yet played. */
    public synchronized String tones() {
        int played = (int) ((System.currentTimeMillis() - startMs) / (duration + interToneGap));
        return played >= tones.length() ? "" : tones.substring(played);
    }

    public synchronized int duration() {
        return duration;
    }

    public synchronized int interToneGap() {
        return interToneGap;
    }

    public void dispose() {
    }
}
