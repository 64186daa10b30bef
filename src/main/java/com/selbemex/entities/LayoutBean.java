/*
 * Carries one simulcast layout event: the shown participants with their stream SSRCs and RTX
 * SSRCs, the presentation stream, view names, overlay, quality and an ignore flag. Getters hand
 * back the stored lists and map themselves, so a caller's changes alter this object.
 */
package com.selbemex.entities;

import java.util.List;
import java.util.Map;

/**
 * The server's "layout" event in simulcast: who is shown, in order, and the SSRC of each stream.
 */
public class LayoutBean {
    private List<String> participants;
    private List<Long> ssrcs;
    private Map<String, Long> rtx_ssrcs_map;
    private PresentationBean presentation;
    private String view;
    private String host_view;
    private String guest_view;
    private boolean enable_overlay;
    private String quality;
    private boolean ignore;

    public List<String> getParticipants() {
        return participants;
    }

    public List<Long> getSsrcs() {
        return ssrcs;
    }

    /** Keyed by the primary SSRC as text. */
    public Map<String, Long> getRtx_ssrcs_map() {
        return rtx_ssrcs_map;
    }

    public PresentationBean getPresentation() {
        return presentation;
    }

    public String getView() {
        return view;
    }

    public String getHost_view() {
        return host_view;
    }

    public String getGuest_view() {
        return guest_view;
    }

    public boolean isEnable_overlay() {
        return enable_overlay;
    }

    /** "high", "medium" or "low". */
    public String getQuality() {
        return quality;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public static class PresentationBean {
        private String uuid;
        /**
         * RTP SSRCs are unsigned 32-bit values up to 4294967295, which do not fit in an int; long
         * holds all of them.
         */
        private long ssrc;
        private long rtxSsrc;

        public String getUuid() {
            return uuid;
        }

        public long getSsrc() {
            return ssrc;
        }

        public long getRtxSsrc() {
            return rtxSsrc;
        }
    }
}
