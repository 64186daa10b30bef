// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer maxFramerate;
        public final Long ssrc;

        Encoding(Long ssrc) {
            this.ssrc = ssrc;
        }
    }

    public final String transactionId;
    public final List<Encoding> encodings;

    RtpParameters(String transactionId, List<Encoding> encodings) {
        this.transactionId = transactionId;
        this.encodings = encodings;
    }
}
