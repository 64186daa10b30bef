package org.webrtc;

/**
 * Control channel of an HDMI-in encoder: open and close its context, and send it codec settings.
 */
public interface IHdmiInterface {
    void createHdmiContext(String url);

    void destoryHdmiContext();

    void changeCodecParam(String strCfg);

    void changeCodec(String codecInfo);
}
