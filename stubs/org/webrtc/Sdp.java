// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the parts of an SDP (RFC 4566) that the stand-in engine acts on. */
final class Sdp {
    final List<String> session = new ArrayList<>();
    final List<Media> media = new ArrayList<>();

    static final class Media {
        final String kind;
        final int port;
        final List<String> formats;
        final List<String> lines = new ArrayList<>();

        Media(String mLine) {
            String[] parts = mLine.substring(2).trim().split(" +");
            kind = parts[0];
            // RFC 4566 allows a port/count form such as 9/2; here that fails to parse and parse
            // rejects the whole SDP.
            port = Integer.parseInt(parts[1]);
            formats = new ArrayList<>(Arrays.asList(parts).subList(Math.min(3, parts.length), parts.length));
        }

        /** The value of the first a=name:value line, "" for a bare a=name, null when absent. */
        String attr(String name) {
            for (String line : lines) {
                if (line.equals("a=" + name)) {
                    return "";
                }
                if (line.startsWith("a=" + name + ":")) {
                    return line.substring(name.length() + 3);
                }
            }
            return null;
        }

        String mid() {
            String mid = attr("mid");
            return mid != null ? mid : kind;
        }

        /**
         * Only this section's lines are read, so a session-level direction attribute, which RFC
         * 4566 applies to every section lacking its own, is ignored.
         */
        String direction() {
            for (String d : new String[]{"sendrecv", "sendonly", "recvonly", "inactive"}) {
                if (attr(d) != null) {
                    return d;
                }
            }
            return "sendrecv";
        }

        boolean sends() {
            String d = direction();
            return port != 0 && (d.equals("sendrecv") || d.equals("sendonly"));
        }

        boolean receives() {
            String d = direction();
            return port != 0 && (d.equals("sendrecv") || d.equals("recvonly"));
        }

        /** The value of "a=name:pt value" for a payload type. */
        private String payloadAttr(String name, String pt) {
            String prefix = "a=" + name + ":" + pt + " ";
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length()).trim();
                }
            }
            return null;
        }

        String rtpmap(String pt) {
            return payloadAttr("rtpmap", pt);
        }

        String fmtp(String pt) {
            String fmtp = payloadAttr("fmtp", pt);
            return fmtp == null ? "" : fmtp;
        }

        /** The first payload that is a media codec (not rtx, red, ulpfec or a DTMF event). */
        String firstCodec() {
            for (String pt : formats) {
                // A static payload type listed without an a=rtpmap line, which RFC 4566 allows, is
                // skipped here, and hasCodec does not see it either.
                String map = rtpmap(pt);
                String name = map == null ? "" : map.split("/")[0].toLowerCase(java.util.Locale.US);
                if (map != null && !Arrays.asList("rtx", "red", "ulpfec", "telephone-event", "cn").contains(name)) {
                    return pt;
                }
            }
            return null;
        }

        boolean hasCodec(String name) {
            for (String pt : formats) {
                String map = rtpmap(pt);
                if (map != null && map.toLowerCase(java.util.Locale.US).startsWith(name)) {
                    return true;
                }
            }
            return false;
        }

        /** a=ssrc lines: ssrc to its attributes (cname, msid, mslabel, label), in order. */
        Map<Long, Map<String, String>> ssrcs() {
            Map<Long, Map<String, String>> ssrcs = new LinkedHashMap<>();
            for (String line : lines) {
                if (line.startsWith("a=ssrc:")) {
                    String[] parts = line.substring(7).split(" ", 2);
                    Map<String, String> attrs = ssrcs.computeIfAbsent(Long.parseLong(parts[0]), k -> new LinkedHashMap<>());
                    if (parts.length > 1) {
                        int colon = parts[1].indexOf(':');
                        attrs.put(colon < 0 ? parts[1] : parts[1].substring(0, colon), colon < 0 ? "" : parts[1].substring(colon + 1));
                    }
                }
            }
            return ssrcs;
        }

        /** The second SSRC of each FID group: retransmission streams. */
        List<Long> rtxSsrcs() {
            List<Long> rtx = new ArrayList<>();
            for (String line : lines) {
                if (line.startsWith("a=ssrc-group:FID ")) {
                    String[] parts = line.split(" ");
                    if (parts.length > 2) {
                        rtx.add(Long.parseLong(parts[2]));
                    }
                }
            }
            return rtx;
        }

        /** b=AS of this section in kbps, or 0. */
        int bandwidth() {
            for (String line : lines) {
                if (line.startsWith("b=AS:")) {
                    return Integer.parseInt(line.substring(5).trim());
                }
            }
            return 0;
        }
    }

    /** Parses an SDP; throws IllegalArgumentException when it isn't one. */
    static Sdp parse(String text) {
        if (text == null || !text.startsWith("v=0")) {
            throw new IllegalArgumentException("SessionDescription is not an SDP");
        }
        Sdp sdp = new Sdp();
        Media current = null;
        try {
            for (String line : text.split("\r?\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("m=")) {
                    current = new Media(line);
                    sdp.media.add(current);
                } else if (current == null) {
                    sdp.session.add(line);
                } else {
                    current.lines.add(line);
                }
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid SDP line: " + e.getMessage());
        }
        return sdp;
    }

    /** The first section of this kind that is not rejected. */
    Media first(String kind) {
        for (Media m : media) {
            if (m.kind.equals(kind) && m.port != 0) {
                return m;
            }
        }
        return null;
    }

    static Map<String, String> fmtpParams(String fmtp) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : fmtp.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return params;
    }
}
