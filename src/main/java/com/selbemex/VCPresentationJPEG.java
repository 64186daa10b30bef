/*
 * Shares a presentation as still images over HTTP instead of WebRTC. makeCall runs connect, which
 * posts a "presentation" call; processAnswer reports the result, keeps the call UUID and sends the
 * first bitmap held by SELBEMEX. Later images go through either sendPresentationImage overload,
 * and disconnect ends the call on the server once the UUID is known.
 */
package com.selbemex;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class VCPresentationJPEG {
    private SELBEMEX selbemex;
    private String callUUID = null;

    /**
     * Starts at IDLE, goes CONNECTING in connect and CONNECTED after a parsed reply; DISCONNECTED
     * stops the success report and makes processAnswer end the call.
     */
    private SELBEMEX.State state = SELBEMEX.State.IDLE;

    public VCPresentationJPEG() {
    }


    public void makeCall(SELBEMEX selbemex) {
        this.selbemex = selbemex;

        connect();
    }

    private void connect() {
        state = SELBEMEX.State.CONNECTING;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("call_type", "presentation");
            String requestBody = jsonObject.toString();
            String url = "calls";
            selbemex.sendCallRequest(url, "POST", null, requestBody, args -> processAnswer((int) args[0], args[1].toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any code other than 200 reports failure with the raw body and sends no image.
     */
    private void processAnswer(int code, String data) {

        if (code != 200) {//failed
            selbemex.listener.onPresentationShareState(false, data);
            return;
        }
        // Success is reported before the body is parsed, unless disconnect came first. A
        // malformed body still counts as shared, and the first image is then sent without a call
        // UUID.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            selbemex.listener.onPresentationShareState(true, "success");
        }

        JSONObject result = null;
        try {
            JSONObject response = new JSONObject(data);
            String str = response.optString("result");
            result = new JSONObject(str);

            callUUID = result.optString("call_uuid");
            // A disconnect made before this answer had no call to end, so the call is ended here.
            if (state.equals(SELBEMEX.State.DISCONNECTED)) {
                selbemex.sendCallRequest("calls/" + callUUID + "/disconnect", "POST", null, null, args -> {
                });
                return;
            }

            state = SELBEMEX.State.CONNECTED;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on success and on a parse error, but not after the disconnect branch returns; a
        // null bitmap is skipped by the overload.
        sendPresentationImage(selbemex.firstSendBitmap);
    }

    /**
     * Disconnect call
     */
    public void disconnect() {
        // Only the first call sends a request, and only once both the token and the call UUID
        // exist; no media is held, so nothing else is released.
        if (!state.equals(SELBEMEX.State.DISCONNECTED)) {
            state = SELBEMEX.State.DISCONNECTED;

            if (selbemex.token != null && !TextUtils.isEmpty(callUUID)) {
                String url = "calls/" + callUUID + "/disconnect";
                selbemex.sendCallRequest(url, "POST", null, null, args -> {
                });
            }
        }
    }

    /**
     * A null or missing file is skipped without any report; neither overload checks state or adds
     * the call UUID to the request.
     */
    public void sendPresentationImage(File file) {
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        selbemex.sendObjectRequest("presentation", "POST", file, args -> {
        });
    }

    public void sendPresentationImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        selbemex.sendObjectRequest("presentation", "POST", bitmap, args -> {
        });
    }

}
