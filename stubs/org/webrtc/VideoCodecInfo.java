// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** A codec name with its SDP parameters. The maker's build adds the issip flag. */
public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;
    /** Set when the encoder is asked for by a SIP call. */
    public boolean issip;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VideoCodecInfo)) {
            return false;
        }
        VideoCodecInfo other = (VideoCodecInfo) obj;
        return name.equalsIgnoreCase(other.name) && params.equals(other.params);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{name.toUpperCase(Locale.ROOT), params});
    }

    @Override
    public String toString() {
        return "VideoCodec{" + name + " " + params + "}";
    }
}
