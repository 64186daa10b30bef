// Stand-in for the WebRTC Android SDK (org.webrtc), whose engine is native: see README.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

class H264Utils {
    public static final String H264_PROFILE_CONSTRAINED_BASELINE = "42e0";
    public static final String H264_PROFILE_CONSTRAINED_HIGH = "640c";
    public static final String H264_LEVEL_3_1 = "1f";

    public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
        return params(isHighProfile, "1");
    }

    /** The maker's addition: the same with packetization-mode 0. */
    public static Map<String, String> getDefaultH264Params_0(boolean isHighProfile) {
        return params(isHighProfile, "0");
    }

    private static Map<String, String> params(boolean isHighProfile, String packetizationMode) {
        Map<String, String> params = new HashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", packetizationMode);
        params.put("profile-level-id", (isHighProfile ? H264_PROFILE_CONSTRAINED_HIGH
                : H264_PROFILE_CONSTRAINED_BASELINE) + H264_LEVEL_3_1);
        return params;
    }
}
