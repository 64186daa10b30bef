/*
 * Reads and writes the SDK's settings in one private SharedPreferences file, with a typed getter
 * per key and setters for only some of them. Each getter reads the stored value on every call, so
 * nothing is cached here and a change made through any instance shows on the next read. Setters
 * use apply(), which updates the in-memory values at once and writes the file in the background.
 * setServerAddress is the only setter that checks its input, and it answers through the CallBack
 * instead of throwing.
 */
package com.selbemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selbemex.callbacks.CallBack;

/**
 * The SDK's settings, kept in the SharedPreferences file "selbemex". Each key is the setting's
 * name as its getter spells it; a missing key reads as the default given here.
 */
public class SELBEMEXPreferences {
    /**
     * Public so other code can open the same file; renaming it moves every setting to a new, empty
     * file and all getters fall back to their defaults.
     */
    public static final String NAME = "selbemex";

    private final SharedPreferences sp;

    /**
     * Context.getSharedPreferences returns the same object for the same name within a process, so
     * instances made from different contexts share one set of values.
     */
    public SELBEMEXPreferences(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Points the SDK at the conference API server host:port; fails on an empty host or a port
     * that is not a number from 1 to 65535.
     */
    public void setServerAddress(String host, String port, CallBack callBack) {
        int p;
        try {
            // An unparsable or null port, such as "80a" or " 443" with its leading space, throws
            // NumberFormatException and becomes 0, which the range check then rejects.
            p = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            p = 0;
        }
        // TextUtils.isEmpty is true for null and for "", so both hosts fail; ports 0 and 65536
        // fail while 1 and 65535 pass.
        if (TextUtils.isEmpty(host) || p < 1 || p > 65535) {
            callBack.failure("服务器地址无效: " + host + ":" + port);
            return;
        }
        // The parsed number is stored, not the text, so port "0443" is saved as host:443; apply()
        // makes the value visible to getApiServer before success is called.
        sp.edit().putString("apiServer", host + ":" + p).apply();
        callBack.success("success");
    }

    public String getApiServer() {
        // Returned as one host:port string; nothing here splits it.
        return sp.getString("apiServer", "conference.example:8143");
    }

    public String getNewApiServer() {
        // Same default as apiServer, but a separate key that setServerAddress does not write.
        return sp.getString("newApiServer", "conference.example:8143");
    }

    public String getLivingRecorderServer() {
        // An unset key reads as "", not null.
        return sp.getString("livingRecorderServer", "");
    }

    public String getImageFilePath() {
        return sp.getString("imageFilePath", "");
    }

    public void setImageFilePath(String value) {
        sp.edit().putString("imageFilePath", value).apply();
    }

    public boolean isPrintLogs() {
        return sp.getBoolean("printLogs", false);
    }

    public void setPrintLogs(boolean value) {
        sp.edit().putBoolean("printLogs", value).apply();
    }

    public boolean isUseSecure() {
        return sp.getBoolean("useSecure", false);
    }

    public boolean isShiTongPlatform() {
        return sp.getBoolean("shiTongPlatform", false);
    }

    public boolean isUseAES() {
        return sp.getBoolean("useAES", false);
    }

    public boolean isSimulcast() {
        return sp.getBoolean("simulcast", false);
    }

    public void setSimulcast(boolean value) {
        sp.edit().putBoolean("simulcast", value).apply();
    }

    public boolean isMultistream() {
        return sp.getBoolean("multistream", false);
    }

    public boolean isReceivePresentationByStream() {
        // One of only two flags that default to true; the other is sipRegisterEnable.
        return sp.getBoolean("receivePresentationByStream", true);
    }

    /**
     * bandwidthUp, Down, Small, Presentation and Camera default to 1024, 2048, 256, 1024 and 2048;
     * this class stores plain ints and attaches no unit.
     */
    public int getBandwidthUp() {
        return sp.getInt("bandwidthUp", 1024);
    }

    public int getBandwidthDown() {
        return sp.getInt("bandwidthDown", 2048);
    }

    public int getBandwidthSmall() {
        return sp.getInt("bandwidthSmall", 256);
    }

    public int getBandwidthPresentation() {
        return sp.getInt("bandwidthPresentation", 1024);
    }

    public int getBandwidthCamera() {
        return sp.getInt("bandwidthCamera", 2048);
    }

    public int getVideoWidthUp() {
        return sp.getInt("videoWidthUp", 1280);
    }

    public int getVideoHeightUP() {
        // The key ends in "UP" in capitals, unlike videoWidthUp; keys are case-sensitive, so a
        // value written under "videoHeightUp" is never read here.
        return sp.getInt("videoHeightUP", 720);
    }

    public int getFpsUp() {
        return sp.getInt("fpsUp", 30);
    }

    public int getFpsMax() {
        // fpsMax is its own key with the same default as fpsUp; nothing here keeps fpsUp at or
        // below it.
        return sp.getInt("fpsMax", 30);
    }

    public int getVideoWidthDown() {
        return sp.getInt("videoWidthDown", 1280);
    }

    public int getVideoHeightDown() {
        return sp.getInt("videoHeightDown", 720);
    }

    public int getFpsDown() {
        return sp.getInt("fpsDown", 30);
    }

    public int getVideoWidthCapture() {
        return sp.getInt("videoWidthCapture", 1280);
    }

    public int getVideoHeightCapture() {
        return sp.getInt("videoHeightCapture", 720);
    }

    public int getFpsCapture() {
        return sp.getInt("fpsCapture", 30);
    }

    public int getVideoWidthSmall() {
        // The small stream defaults to 320x180 at 15 fps, each side a quarter of the 1280x720
        // default.
        return sp.getInt("videoWidthSmall", 320);
    }

    public int getVideoHeightSmall() {
        return sp.getInt("videoHeightSmall", 180);
    }

    public int getFpsSmall() {
        return sp.getInt("fpsSmall", 15);
    }

    public int getVideoWidthCamera() {
        return sp.getInt("videoWidthCamera", 1280);
    }

    public int getVideoHeightCamera() {
        return sp.getInt("videoHeightCamera", 720);
    }

    public int getFpsCamera() {
        return sp.getInt("fpsCamera", 30);
    }

    public int getVideoPresentationWidthCapture() {
        // Presentation capture and upload default to 1920x1080 at 15 fps, above the camera's
        // 1280x720.
        return sp.getInt("videoPresentationWidthCapture", 1920);
    }

    public int getVideoPresentationHeightCapture() {
        return sp.getInt("videoPresentationHeightCapture", 1080);
    }

    public int getFpsPresentationCapture() {
        return sp.getInt("fpsPresentationCapture", 15);
    }

    public int getVideoPresentationWidthUp() {
        return sp.getInt("videoPresentationWidthUp", 1920);
    }

    public int getVideoPresentationHeightUp() {
        return sp.getInt("videoPresentationHeightUp", 1080);
    }

    public int getFpsPresentationUp() {
        return sp.getInt("fpsPresentationUp", 15);
    }

    public int getFpsPresentationMax() {
        return sp.getInt("fpsPresentationMax", 15);
    }

    public boolean isForceCamera2() {
        return sp.getBoolean("forceCamera2", false);
    }

    public boolean isUT12CameraEncoder() {
        return sp.getBoolean("UT12CameraEncoder", false);
    }

    public boolean isMT130VideoDecoder() {
        return sp.getBoolean("MT130VideoDecoder", false);
    }

    public boolean isMT130HdmiIn() {
        return sp.getBoolean("MT130HdmiIn", false);
    }

    public boolean isHDZ3CameraEncoder() {
        return sp.getBoolean("HDZ3CameraEncoder", false);
    }

    public boolean isNSTHdmiIn() {
        return sp.getBoolean("NSTHdmiIn", false);
    }

    public boolean isUVCCameraEncoder() {
        return sp.getBoolean("UVCCameraEncoder", false);
    }

    public boolean isRtspEncoder() {
        return sp.getBoolean("rtspEncoder", false);
    }

    public int getVHDCameraEncoder() {
        // An int, not a flag like the neighbouring encoder settings; 0 when unset.
        return sp.getInt("VHDCameraEncoder", 0);
    }

    public boolean isDisableAEC() {
        return sp.getBoolean("disableAEC", false);
    }

    public boolean isDisableAGC() {
        return sp.getBoolean("disableAGC", false);
    }

    public boolean isDisableANS() {
        return sp.getBoolean("disableANS", false);
    }

    public boolean isEnableRNN() {
        return sp.getBoolean("enableRNN", false);
    }

    public boolean isOpenFaceBeautification() {
        return sp.getBoolean("openFaceBeautification", false);
    }

    public boolean isOpenVirtualBackground() {
        return sp.getBoolean("openVirtualBackground", false);
    }

    public String getVirtualBackgroundImage() {
        return sp.getString("virtualBackgroundImage", "");
    }

    public String getRtspUrl() {
        return sp.getString("rtspUrl", "rtsp://10.10.10.10/live.sdppcm");
    }

    public String getMt130ServerIP() {
        // The MT130 defaults are a link-local IPv4 address and separate signal and media ports,
        // matching the two channels IConnectionCallBack tells apart.
        return sp.getString("mt130ServerIP", "169.254.1.2");
    }

    public int getMt130SignalPort() {
        return sp.getInt("mt130SignalPort", 1671);
    }

    public int getMt130MediaPort() {
        return sp.getInt("mt130MediaPort", 1611);
    }

    public String getSipServer() {
        return sp.getString("sipServer", "");
    }

    public String getSipDomain() {
        return sp.getString("sipDomain", "");
    }

    public String getSipUsername() {
        return sp.getString("sipUsername", "");
    }

    public String getSipPassword() {
        return sp.getString("sipPassword", "");
    }

    public String getSipProtocol() {
        // Defaults to "UDP" like SipProfile; stored as given here, while
        // SipProfile.Builder.setProtocol upper-cases what it receives.
        return sp.getString("sipProtocol", "UDP");
    }

    public void setSipProtocol(String value) {
        sp.edit().putString("sipProtocol", value).apply();
    }

    public boolean isSipRegisterEnable() {
        return sp.getBoolean("sipRegisterEnable", true);
    }

    public void setSipRegisterEnable(boolean value) {
        sp.edit().putBoolean("sipRegisterEnable", value).apply();
    }

    public int getSipBandwidth() {
        return sp.getInt("sipBandwidth", 1024);
    }

    public String getSipOutboundProxy() {
        // In host:port form, the form SipProfile.Builder.setOutboundProxy takes.
        return sp.getString("sipOutboundProxy", "203.0.113.10:5060");
    }

    public String getLocalAddressProbe() {
        return sp.getString("localAddressProbe", "192.168.1.1");
    }

    public String getPlatType() {
        return sp.getString("platType", "webrtcand");
    }

    public void setPlatType(String value) {
        sp.edit().putString("platType", value).apply();
    }

    public String getAccount() {
        return sp.getString("account", "");
    }

    public void setAccount(String value) {
        sp.edit().putString("account", value).apply();
    }

    public String getPassword() {
        return sp.getString("password", "");
    }

    public void setPassword(String value) {
        sp.edit().putString("password", value).apply();
    }

    public String getAccessToken() {
        // Empty string, not null, when no token is stored, like the other String getters with an
        // empty default.
        return sp.getString("accessToken", "");
    }

    public void setAccessToken(String value) {
        sp.edit().putString("accessToken", value).apply();
    }

    public String getCertMode() {
        return sp.getString("certMode", "");
    }

    public void setCertMode(String value) {
        sp.edit().putString("certMode", value).apply();
    }
}
