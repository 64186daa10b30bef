// Stand-in for the NST HDMI-in encoder's client library (com.potevio.decodercapatest.hdmi). See README.
package com.potevio.decodercapatest.hdmi;

import org.json.JSONObject;
import org.webrtc.engine.H264Camera;

/**
 * The NST HDMI-in encoder. Its context is opened with the device's URL; codec settings come as
 * JSON ("cmdtype" "tmpcfg" with resolution "WxH", bitrate in kbps, framerate and gop, or
 * "requestidr" for a key frame). While its thread runs, each NAL unit goes to the video listener.
 * Replies ("success" or "failed: ...") go to the info listener.
 */
public class HDMIClient {
    public static boolean started;
    private static HDMIVideoListener videoListener;
    private static HDMIInfoListener infoListener;
    private static String url;
    private static final H264Camera CAMERA = new H264Camera("NST-HDMI", nal -> {
        HDMIVideoListener listener = videoListener;
        if (listener != null) {
            listener.videoCallBack(nal, nal[4] & 0x1f);
        }
    }).configure(1920, 1080, 30, 4000, true);

    public static void setHDMIVideoListener(HDMIVideoListener listener) {
        videoListener = listener;
    }

    public static void setHDMIInfoListener(HDMIInfoListener listener) {
        infoListener = listener;
    }

    private static void reply(String msg) {
        HDMIInfoListener listener = infoListener;
        if (listener != null) {
            listener.infoCallBack(msg);
        }
    }

    public static synchronized void initHdmiClient(String deviceUrl) {
        url = deviceUrl;
        reply(deviceUrl != null && deviceUrl.startsWith("rtsp://") ? "success" : "failed: bad url " + deviceUrl);
    }

    public static synchronized void hdmiClientNstDetory() {
        CAMERA.stop();
        url = null;
    }

    public static synchronized void changeCodecParamsJNI(String config) {
        try {
            JSONObject cfg = new JSONObject(config);
            String type = cfg.optString("cmdtype");
            if ("requestidr".equals(type)) {
                CAMERA.requestKeyFrame();
            } else if ("tmpcfg".equals(type)) {
                String[] size = cfg.optString("resolution", "1920x1080").split("x");
                CAMERA.setSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                CAMERA.setBitrate(cfg.optInt("bitrate"));
                CAMERA.setFramerate(cfg.optInt("framerate"));
                CAMERA.setGop(cfg.optInt("gop", 20));
            }
            reply("success");
        } catch (Exception e) {
            reply("failed: " + e.getMessage());
        }
    }

    public static void nstStreamInfo(String info) {
        reply(url == null ? "failed: no context" : "success");
    }

    public static synchronized void startHdmiThread(String deviceUrl) {
        url = deviceUrl;
        CAMERA.start();
    }

    public static synchronized void stopHdmi() {
        CAMERA.stop();
        started = false;
    }
}
