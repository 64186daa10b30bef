package com.selbemex.entities;

import com.selbemex.SELBEMEXView;

/**
 * A participant shown in the simulcast layout: its view and its three video streams, of types
 * "video", "video1" and "video2". The presentation has a roster of its own.
 */
public class Roster {
    private String uuid;
    private SELBEMEXView view;
    private final Stream[] streams = {new Stream(), new Stream(), new Stream()};

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public SELBEMEXView getView() {
        return view;
    }

    public void setView(SELBEMEXView view) {
        this.view = view;
    }

    public Stream[] getStreams() {
        return streams;
    }

    public static class Stream {
        private String streamType;
        private long ssrc;
        private long rtxSsrc;
        private String streamId;

        public String getStreamType() {
            return streamType;
        }

        public void setStreamType(String streamType) {
            this.streamType = streamType;
        }

        public long getSsrc() {
            return ssrc;
        }

        public void setSsrc(long ssrc) {
            this.ssrc = ssrc;
        }

        public long getRtxSsrc() {
            return rtxSsrc;
        }

        public void setRtxSsrc(long rtxSsrc) {
            this.rtxSsrc = rtxSsrc;
        }

        public String getStreamId() {
            return streamId;
        }

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }
    }
}
