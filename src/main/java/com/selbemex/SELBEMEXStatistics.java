/*
 * Polls WebRTC statistics from up to three peer connections through RTCManager and folds them into
 * one map of per-stream records, keyed by a direction and media prefix plus the SSRC. updateStats
 * chains three asynchronous getStats requests, for the main connection, presentation sending and
 * presentation receiving, so each starts only after the previous callback completes. At the end it
 * drops entries that were not reported in that round. Each pass derives an interval from report
 * timestamps, and VCStreamStats turns the difference between new cumulative counters and the
 * stored ones into bitrate, frame rate and loss fraction. getAudioStats is a separate one-shot
 * lookup of the audio sender track.
 */
package com.selbemex;

import android.util.Log;

import com.selbemex.callbacks.VCCallback;
import com.selbemex.webrtc.RTCManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.RTCStats;

public class SELBEMEXStatistics {
    /**
     * Peer connection ids handed to RTCManager: the main call, the presentation sender and the
     * presentation receiver. Each has its own timestamp and duration trio below.
     */
    private int pcID = 0;
    private int pcSubID = 1;
    private int pcSubID2 = 2;
    private double lastTimestamp = 0.0;
    private double currentTimestamp = 0.0;
    /**
     * Milliseconds between the latest report and the previous one on the main connection. For
     * example, timestamps of 5,000,000 and 6,000,000 microseconds give 1000.
     */
    private double duration = 0.0;

    private double lastTimestampSub = 0.0;
    private double currentTimestampSub = 0.0;
    private double durationSub = 0.0;

    private double lastTimestampSub2 = 0.0;
    private double currentTimestampSub2 = 0.0;
    private double durationSub2 = 0.0;

    /**
     * Set while an update round is running, so updateStats ignores new calls until the chained
     * callbacks finish.
     */
    private boolean mediaStatsUpdating = false;

    private Map<String, VCStreamStats>  streamStats = new ConcurrentHashMap<>();
    /**
     * Stream keys seen in the current round. It is cleared at the start of each round and used to
     * prune stale entries at its end.
     */
    private List<String> ssrcList = new ArrayList<>();

    /**
     * Formats echo values to at most three decimals, so 12.34567 becomes "12.346".
     */
    private DecimalFormat df = new DecimalFormat("#.###");

    /**
     * Returns the live map rather than a copy, so callers see later updates and removals.
     */
    public synchronized Map<String, VCStreamStats> getStats() {
        return streamStats;
    }

    public void clearStreamStats() {
        streamStats.clear();
    }

    /**
     * Invokes the callback exactly once. It passes the members of the first report whose key
     * contains "RTCMediaStreamTrack_sender" and whose kind is audio, or null when there are no
     * arguments, the map is empty, or no such report exists.
     */
    public void getAudioStats(VCCallback callback) {

        RTCManager.getInstance().peerConnectionGetStats(pcID, args -> {
            Map<String, Object> result = null;
            if (args.length <= 0) {
                callback.invoke(result);
                return;
            }

            Map<String, RTCStats> map = (Map<String, RTCStats>) args[0];
            if (map == null || map.size() <= 0) {
                callback.invoke(result);
                return;
            }

            for (String key : map.keySet()) {
                if (key.contains("RTCMediaStreamTrack_sender") && map.get(key).getMembers().get("kind").equals("audio")) {
                    result = map.get(key).getMembers();
                    callback.invoke(result);
                    return;
                }
            }

            callback.invoke(result);
        });

    }

    /**
     * A call made while a round is in progress returns without doing anything. The flag is cleared
     * only at the end of the chain, so a getStats callback that never fires leaves every later
     * call a no-op.
     */
    public void updateStats() {
        if (!mediaStatsUpdating) {
            mediaStatsUpdating = true;
            ssrcList.clear();
            // Nesting the completions makes the three requests run strictly one after another.
            // This keeps them from interleaving writes to the shared timestamps and to ssrcList.
            updateMediaStats(() -> updatePresentationSendStats(() -> updatePresentationReceiveStats(() -> {
                // Pruning is skipped when nothing was reported this round, so a round with no RTP
                // streams keeps the previous entries.
                if(ssrcList.size() > 0) {
                    Iterator<String> iterator = streamStats.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if(!ssrcList.contains(key)) {
                            iterator.remove();
                        }
                    }
                }

                mediaStatsUpdating = false;

            })));
        }
    }

    private void updateMediaStats(CompleteCallback callback) {
        RTCManager.getInstance().peerConnectionGetStats(pcID, args -> {
            Map<String, RTCStats> map = null;

            if (args.length > 0) {
                map = (Map<String, RTCStats>) args[0];

                if (map != null && map.size() > 0) {
                    for (String key : map.keySet()) {
                        // Only the first report's timestamp is used, because of the break.
                        // Microseconds are divided by 1000 to get milliseconds. On the first pass
                        // lastTimestamp is 0, so the duration is the whole timestamp.
                        currentTimestamp = map.get(key).getTimestampUs();
                        duration = currentTimestamp - lastTimestamp;
                        duration = duration / 1000;
                        break;
                    }

                    parseStats(map, duration, false, false);
                    // Stored only after parseStats, so the next pass measures from this report.
                    lastTimestamp = currentTimestamp;
                }
            }

            callback.onComplete();
        });
    }

    private void updatePresentationSendStats(CompleteCallback callback) {

        RTCManager.getInstance().peerConnectionGetStats(pcSubID, args -> {
            Map<String, RTCStats> map = null;

            if (args.length > 0) {
                map = (Map<String, RTCStats>) args[0];

                if (map != null && map.size() > 0) {
                    for (String key : map.keySet()) {
                        currentTimestampSub = map.get(key).getTimestampUs();
                        durationSub = currentTimestampSub - lastTimestampSub;
                        durationSub = durationSub / 1000;
                        break;
                    }

                    parseStats(map, durationSub, true, true);
                    lastTimestampSub = currentTimestampSub;
                }
            }else {
                durationSub = 0;
                currentTimestampSub = 0;
                lastTimestampSub = 0;

                streamStats.remove("VideoOut" + 10000L);
            }

            callback.onComplete();
        });

    }


    private void updatePresentationReceiveStats(CompleteCallback callback) {
        // When RTCManager.isIsShitongPlatform() is true, the receive connection is not queried and
        // the chain simply continues.
        if (!RTCManager.isIsShitongPlatform()) {

            RTCManager.getInstance().peerConnectionGetStats(pcSubID2, args -> {
                Map<String, RTCStats> map = null;

                if (args.length > 0) {
                    map = (Map<String, RTCStats>) args[0];

                    if (map != null && map.size() > 0) {
                        for (String key : map.keySet()) {
                            currentTimestampSub2 = map.get(key).getTimestampUs();
                            durationSub2 = currentTimestampSub2 - lastTimestampSub2;
                            durationSub2 = durationSub2 / 1000;
                            break;
                        }

                        parseStats(map, durationSub2, true, false);
                        lastTimestampSub2 = currentTimestampSub2;
                    }
                }else {
                    durationSub2 = 0;
                    currentTimestampSub2 = 0;
                    lastTimestampSub2 = 0;

                    Iterator<String> iterator = streamStats.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if("presentation".equals(streamStats.get(key).getMediaType()) && "in".equals(streamStats.get(key).getDirection())) {
                            iterator.remove();
                        }
                    }
                }

                callback.onComplete();
            });
        }else {
            callback.onComplete();
        }


    }

    /**
     * When true, parseStats first logs every member of every report, which is useful for finding
     * member names.
     */
    public static boolean printAllStats = false;


    /**
     * The first loop creates or updates one VCStreamStats per RTP stream report. The second loop
     * fills in frames, resolution and codec by matching report keys against each entry's trackId
     * and codecId. isPresentation switches the video media type, and isSend makes inbound video
     * reports be ignored.
     */
    private void parseStats(Map<String, RTCStats> map, double duration, boolean isPresentation, boolean isSend) {

        if (printAllStats) {
            for (String key : map.keySet()) {
                Map<String, Object> result = map.get(key).getMembers();

                for (String str : result.keySet()) {
                    Log.d("AllStats", key + " members key:" + str + " value:" + result.get(str));
                }
            }

            Log.d("AllStats", "-------------------------------------------------------------------------");
        }

        for (String key : map.keySet()) {
            // This logging is wrapped so that a missing or non-numeric member only skips the log
            // line. The stream parsing below is outside the try, so its parse errors propagate.
            try {
                if (key.contains("RTCMediaStreamTrack_sender") && map.get(key).getMembers().get("kind").equals("audio")) {
                    Map<String, Object> members = map.get(key).getMembers();
                    String audioTxLevel = "-" + members.get("RTPAudioLevel");
                    String VAD = members.get("VoiceDetected").toString();
                    String ERL = df.format(Double.parseDouble(String.valueOf(members.get("echoReturnLoss"))));
                    String ERLE = df.format(Double.parseDouble(String.valueOf(members.get("echoReturnLossEnhancement"))));

                    String delay = members.get("EchoDelayMs").toString();
                    String loglevels = "AudioTxLevel:" + audioTxLevel + " VAD:" + VAD + "   ERL:" + ERL + " ERLE:" + ERLE + " EchoDelayMs:" + delay;
                    Log.d("RTCMediaStreamTrack", loglevels);
                }

            } catch (Exception e) {

            }

            if (key.contains("RTCInboundRTPAudioStream")) { //audio in stats
                Map<String, Object> members = map.get(key).getMembers();

                String streamKey = "AudioIn" + members.get("ssrc");
                ssrcList.add(streamKey);
                // The bitrate and loss updates must run before setBytes, setPackets and
                // setPacketsLost, because they subtract the stored previous counters. A stream
                // seen for the first time only gets a new record and has no rates until the next
                // pass.
                if (streamStats.containsKey(streamKey)) {
                    streamStats.get(streamKey).setBitrate(duration, Long.parseLong(String.valueOf(members.get("bytesReceived"))));
                    streamStats.get(streamKey).setFractionLost(Long.parseLong(String.valueOf(members.get("packetsReceived"))), Long.parseLong(String.valueOf(members.get("packetsLost"))));
                } else {
                    streamStats.put(streamKey, new VCStreamStats());
                }

                streamStats.get(streamKey).setBytes(Long.parseLong(String.valueOf(members.get("bytesReceived"))));
                streamStats.get(streamKey).setMediaType("audio");
                streamStats.get(streamKey).setDirection("in");
                streamStats.get(streamKey).setPackets(Long.parseLong(String.valueOf(members.get("packetsReceived"))));
                streamStats.get(streamKey).setPacketsLost(Long.parseLong(String.valueOf(members.get("packetsLost"))));
                streamStats.get(streamKey).setTrackId(String.valueOf(members.get("trackId")));
                streamStats.get(streamKey).setCodecId(String.valueOf(members.get("codecId")));
                // Jitter is reported in seconds and is stored here as whole milliseconds, so
                // 0.0125 becomes 12. Only inbound audio records jitter; every other branch sets it
                // to 0.
                streamStats.get(streamKey).setJitter((int)((double)members.get("jitter") * 1000));

            } else if (key.contains("RTCOutboundRTPAudioStream")) { // audio out stats
                Map<String, Object> members = map.get(key).getMembers();
                String streamKey = "AudioOut" + members.get("ssrc");
                ssrcList.add(streamKey);
                if (streamStats.containsKey(streamKey)) {
                    streamStats.get(streamKey).setBitrate(duration, Long.parseLong(String.valueOf(members.get("bytesSent"))));
                    // For outgoing streams the loss fraction compares the change in packetsLost
                    // with the change in packetsSent.
                    streamStats.get(streamKey).setFractionLost(Long.parseLong(String.valueOf(members.get("packetsSent"))), Long.parseLong(String.valueOf(members.get("packetsLost"))));
                } else {
                    streamStats.put(streamKey, new VCStreamStats());
                }
                streamStats.get(streamKey).setBytes(Long.parseLong(String.valueOf(members.get("bytesSent"))));
                streamStats.get(streamKey).setMediaType("audio");
                streamStats.get(streamKey).setDirection("out");
                streamStats.get(streamKey).setPackets(Long.parseLong(String.valueOf(members.get("packetsSent"))));
                streamStats.get(streamKey).setPacketsLost(Long.parseLong(String.valueOf(members.get("packetsLost"))));
                streamStats.get(streamKey).setTrackId(String.valueOf(members.get("trackId")));
                streamStats.get(streamKey).setCodecId(String.valueOf(members.get("codecId")));
                streamStats.get(streamKey).setJitter(0);

            } else if (key.contains("RTCInboundRTPVideoStream")) {

                // Inbound video on the presentation send connection is skipped, so only receiving
                // connections create VideoIn entries.
                if (!isSend) {
                    Map<String, Object> members = map.get(key).getMembers();

                    String streamKey = "VideoIn" + members.get("ssrc");
                    ssrcList.add(streamKey);
                    if (streamStats.containsKey(streamKey)) {
                        streamStats.get(streamKey).setBitrate(duration, Long.parseLong(String.valueOf(members.get("bytesReceived"))));
                        streamStats.get(streamKey).setFractionLost(Long.parseLong(String.valueOf(members.get("packetsReceived"))), Long.parseLong(String.valueOf(members.get("packetsLost"))));
                    } else {
                        streamStats.put(streamKey, new VCStreamStats());
                    }

                    streamStats.get(streamKey).setBytes(Long.parseLong(String.valueOf(members.get("bytesReceived"))));
                    streamStats.get(streamKey).setMediaType(isPresentation ? "presentation" : "video");
                    streamStats.get(streamKey).setDirection("in");
                    streamStats.get(streamKey).setPackets(Long.parseLong(String.valueOf(members.get("packetsReceived"))));
                    streamStats.get(streamKey).setPacketsLost(Long.parseLong(String.valueOf(members.get("packetsLost"))));
                    streamStats.get(streamKey).setTrackId(String.valueOf(members.get("trackId")));
                    streamStats.get(streamKey).setCodecId(String.valueOf(members.get("codecId")));
                    streamStats.get(streamKey).setJitter(0);
                }

            } else if (key.contains("RTCOutboundRTPVideoStream")) {
                Map<String, Object> members = map.get(key).getMembers();
                String streamKey = "VideoOut" + members.get("ssrc");
                ssrcList.add(streamKey);
                if (streamStats.containsKey(streamKey)) {
                    streamStats.get(streamKey).setBitrate(duration, Long.parseLong(String.valueOf(members.get("bytesSent"))));
                    streamStats.get(streamKey).setFractionLost(Long.parseLong(String.valueOf(members.get("packetsSent"))), Long.parseLong(String.valueOf(members.get("packetsLost"))));
                } else {
                    streamStats.put(streamKey, new VCStreamStats());
                }
                streamStats.get(streamKey).setBytes(Long.parseLong(String.valueOf(members.get("bytesSent"))));
                streamStats.get(streamKey).setMediaType(isPresentation ? "presentation" : "video");
                streamStats.get(streamKey).setDirection("out");
                streamStats.get(streamKey).setPackets(Long.parseLong(String.valueOf(members.get("packetsSent"))));
                streamStats.get(streamKey).setPacketsLost(Long.parseLong(String.valueOf(members.get("packetsLost"))));
                streamStats.get(streamKey).setTrackId(String.valueOf(members.get("trackId")));
                streamStats.get(streamKey).setCodecId(String.valueOf(members.get("codecId")));
                streamStats.get(streamKey).setJitter(0);
            }

        }

        // Every report is checked against every entry. The track report matching an entry's
        // trackId supplies frames and resolution, and the codec report matching its codecId
        // supplies the codec name.
        for (String key : map.keySet()) {
            for (String streamKey : streamStats.keySet()) {
                if (streamStats.get(streamKey) != null) {
                    if (key.equals(streamStats.get(streamKey).getTrackId())) {
                        Map<String, Object> members = map.get(key).getMembers();
                        if (members.get("kind").equals("video")) {
                            // A remote-sourced track counts framesReceived, and a local one counts
                            // framesSent. setFrameRate runs before setFrames so it can subtract
                            // the previous count.
                            if (Boolean.parseBoolean(String.valueOf(members.get("remoteSource")))) {
                                streamStats.get(streamKey).setFrameRate(duration, Integer.parseInt(String.valueOf(members.get("framesReceived"))));
                                streamStats.get(streamKey).setFrames(Integer.parseInt(String.valueOf(members.get("framesReceived"))));
                            } else {
                                streamStats.get(streamKey).setFrameRate(duration, Integer.parseInt(String.valueOf(members.get("framesSent"))));
                                streamStats.get(streamKey).setFrames(Integer.parseInt(String.valueOf(members.get("framesSent"))));
                            }

                            streamStats.get(streamKey).setResolution(members.get("frameWidth") + "x" + members.get("frameHeight"));
                        }
                    }

                    if (key.equals(streamStats.get(streamKey).getCodecId())) {
                        Map<String, Object> members = map.get(key).getMembers();
                        String codec = String.valueOf(members.get("mimeType"));

                        // A G7221 codec at a 32000 clock rate gets a "c" suffix. Then any name
                        // containing "G7221b" has every "b" character removed.
                        if (codec.contains("G7221") && "32000".equals(String.valueOf(members.get("clockRate")))) {
                            codec += "c";
                        }

                        if (codec.contains("G7221b")) {
                            codec = codec.replace("b", "");
                        }

                        if (codec.contains("audio")) {
                            // For audio codecs other than opus, the two characters after
                            // "bitrate=" or "CBR=" are appended in thousands. For example,
                            // "bitrate=48000" gives "(48K)", and a too-short value throws and is
                            // silently ignored.
                            if (!codec.contains("opus") && members.containsKey("sdpFmtpLine")) {
                                String fmtp = String.valueOf(members.get("sdpFmtpLine"));
                                try {
                                    if (fmtp.contains("bitrate")) {
                                        int index = fmtp.indexOf("bitrate=");
                                        String temp = fmtp.substring(index + 8, index + 10);
                                        codec = codec + "(" + temp + "K)";
                                    } else if (fmtp.contains("CBR")) {
                                        int index = fmtp.indexOf("CBR=");
                                        String temp = fmtp.substring(index + 4, index + 6);
                                        codec = codec + "(" + temp + "K)";
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }

                        // This strips the mime prefix, so "audio/G7221c(48K)" becomes
                        // "G7221c(48K)".
                        if (codec.contains("/")) {
                            codec = codec.split("/")[1];
                        }

                        streamStats.get(streamKey).setCodec(codec);
                    }
                }

            }

        }
    }

    /**
     * Holds one stream's last cumulative counters along with the rates derived from the change
     * between successive counters. Callers must compute rates before overwriting the counters.
     */
    public static class VCStreamStats {

        private String mediaType;
        private String direction;
        private String codec;
        private long bytes;
        private int bitrate;
        private long packets;
        private long packetsLost;
        private double fractionLost;
        private int frames;
        private int frameRate;
        private int jitter;

        private String resolution;
        private String trackId;
        private String codecId;

        /**
         * duration is in milliseconds, so bits per millisecond equal kilobits per second. For
         * example, 100000 to 225000 bytes over 1000 ms gives (125000+500)*8/1000 = 1004. A zero
         * duration or a negative result yields 0.
         */
        public void setBitrate(double duration, long newBytes) {
            int bitrateResult = 0;

            if (duration != 0) {
                bitrateResult = (int) (((newBytes - bytes + 500) * 8) / duration);
            }

            if (bitrateResult <= 0) {
                bitrateResult = 0;
            }

            this.bitrate = bitrateResult;
        }

        public int getFrameRate() {
            return frameRate;
        }

        /**
         * Converts the millisecond duration to seconds. For example, 300 frames rising to 330 over
         * 1000 ms gives 30. A zero duration or a non-positive difference yields 0.
         */
        public void setFrameRate(double duration, int newFrames) {
            int frameRateResult = 0;
            if (duration != 0) {
                frameRateResult = (int) (((double)(newFrames - frames))/((double)(duration/1000.0)));
            }

            if (frameRateResult <= 0) {
                frameRateResult = 0;
            }

            this.frameRate = frameRateResult;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getCodec() {
            return codec;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public long getBytes() {
            return bytes;
        }

        public void setBytes(long bytes) {
            this.bytes = bytes;
        }

        public int getBitrate() {
            return bitrate;
        }


        public int getFrames() {
            return frames;
        }

        public void setFrames(int frames) {
            this.frames = frames;
        }


        public void setPackets(long packets) {
            this.packets = packets;
        }

        public long getPackets() {
            return packets;
        }

        public long getPacketsLost() {
            return packetsLost;
        }

        public void setPacketsLost(long packetsLost) {
            this.packetsLost = packetsLost;
        }


        public double getFractionLost() {
            return fractionLost;
        }

        /**
         * The result is the lost share of new packets. With previous counters of 1000 packets and
         * 5 lost, and new ones of 1990 and 15, the result is 10/(990+10) = 0.01. If no new losses
         * occur, it is 0.
         */
        public void setFractionLost(long newPackets, long newPacketsLost) {

            double lost = newPacketsLost - packetsLost;
            double sent = newPackets - packets;
            double percent = 0;
            if (lost > 0) {
                percent = lost / (sent + lost);
            }
            fractionLost = percent;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {

            // The string "nullxnull" appears when the width and height members are absent, and it
            // is shown as "--".
            if (resolution.equals("nullxnull")) {
                resolution = "--";
            }
            this.resolution = resolution;
        }

        public String getTrackId() {
            return trackId;
        }

        public void setTrackId(String trackId) {
            this.trackId = trackId;
        }

        public String getCodecId() {
            return codecId;
        }

        public void setCodecId(String codecId) {
            this.codecId = codecId;
        }

        public int getJitter() {
            return jitter;
        }

        public void setJitter(int jitter) {
            this.jitter = jitter;
        }

        @Override
        public String toString() {
            return "VCStreamStats{" +
                    "mediaType='" + mediaType + '\'' +
                    ", direction='" + direction + '\'' +
                    ", codec='" + codec + '\'' +
                    ", bytes=" + bytes +
                    ", bitrate=" + bitrate +
                    ", packets=" + packets +
                    ", packetsLost=" + packetsLost +
                    ", fractionLost=" + fractionLost +
                    ", frames=" + frames +
                    ", frameRate=" + frameRate +
                    ", jitter=" + jitter +
                    ", resolution='" + resolution + '\'' +
                    ", trackId='" + trackId + '\'' +
                    ", codecId='" + codecId + '\'' +
                    '}';
        }
    }

    /**
     * Signals that one asynchronous step has finished, letting updateStats start the next step.
     */
    private interface CompleteCallback {
        void onComplete();
    }
}
