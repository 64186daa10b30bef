/*
 * Keeps the HDMI-in encoder's settings and turns them into JSON commands sent over IHdmiInterface.
 * startControl records width, height, bitrate and frame rate, opens the context named by device
 * and sends the configuration. change_encoder_bitrate and change_encoder_resolution update their
 * fields and resend the whole set. Nothing goes out before a startControl with a non-null channel,
 * or after stopControl.
 */
package org.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the NST HDMI-in encoder through its control channel: startControl opens the device's
 * context and sends the whole codec configuration, later changes send it again with the new
 * values, and a key frame is asked for with a "requestidr" command.
 */
public class NSTHDMIControl {
    private static final String TAG = "NSTHDMIControl";
    /**
     * Fixed key frame interval, sent in every configuration.
     */
    private static final int GOP = 20;
    private final IHdmiInterface hdmi;
    private final String device;
    private int width;
    private int height;
    private int bitrate;
    private int framerate;
    private boolean started;

    public NSTHDMIControl(IHdmiInterface hdmi, String device) {
        this.hdmi = hdmi;
        this.device = device;
    }

    public void startControl(int width, int height, int bitrate, int framerate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        // Without a channel the values are still stored, but started stays false, so later sends
        // are dropped.
        if (hdmi == null) {
            return;
        }
        hdmi.createHdmiContext(device);
        started = true;
        sendConfig();
    }

    public void stopControl() {
        // Only a context that startControl opened is destroyed.
        if (hdmi != null && started) {
            hdmi.destoryHdmiContext();
        }
        started = false;
    }

    public void change_encoder_bitrate(int kbps) {
        // While stopped the value is stored but the configuration is dropped, and the next
        // startControl replaces it with its own argument.
        bitrate = kbps;
        sendConfig();
    }

    public void change_encoder_resolution(int width, int height) {
        this.width = width;
        this.height = height;
        sendConfig();
    }

    public void requestKeyFrame() {
        send(command(NSTHDMIVideoEncoderFactory.REQUESTIDR));
    }

    private JSONObject command(String type) {
        JSONObject cmd = new JSONObject();
        try {
            cmd.put(NSTHDMIVideoEncoderFactory.CMDTYPE, type);
            // Every command, whether a configuration or a key frame request, carries the same
            // default config id.
            cmd.put(NSTHDMIVideoEncoderFactory.CMDID, NSTHDMIVideoEncoderFactory.CMDID_DEFAULT_CONFIG_ID);
        } catch (JSONException e) {
            Logging.e(TAG, "bad command", e);
        }
        return cmd;
    }

    private void sendConfig() {
        JSONObject cfg = command(NSTHDMIVideoEncoderFactory.TMPCFG);
        try {
            cfg.put(NSTHDMIVideoEncoderFactory.PROFILE, "high");
            cfg.put(NSTHDMIVideoEncoderFactory.BITRATE, bitrate);
            // Sent as one string: width 1920 and height 1080 give "1920x1080".
            cfg.put(NSTHDMIVideoEncoderFactory.RESOLUTION, width + "x" + height);
            cfg.put(NSTHDMIVideoEncoderFactory.FRAMERATE, framerate);
            cfg.put(NSTHDMIVideoEncoderFactory.GOP, GOP);
            cfg.put(NSTHDMIVideoEncoderFactory.RCMODE, "cbr");
        } catch (JSONException e) {
            Logging.e(TAG, "bad config", e);
        }
        send(cfg);
    }

    private void send(JSONObject cmd) {
        if (hdmi != null && started) {
            hdmi.changeCodecParam(cmd.toString());
        }
    }
}
