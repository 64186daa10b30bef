package com.selbemex.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers of the SDK.
 */
public class VCUtil {
    private static final String TAG = "VCUtil";

    public interface AuthorizeCallBack {
        void unauthorized();

        void authorized();
    }

    /**
     * The SDK's licence check. No licence exists for this build, so it always answers
     * unauthorized and a meeting runs as the 30-minute trial.
     */
    public static void checkAuthorize(Context context, AuthorizeCallBack callBack) {
        Log.i(TAG, "checkAuthorize: no licence, unauthorized");
        callBack.unauthorized();
    }

    /** Sent with every request; printable ASCII only, as HTTP headers require. */
    public static String getUserAgent() {
        String ua = "SELBEMEX-Android/" + Build.VERSION.RELEASE + " (" + Build.MANUFACTURER + " " + Build.MODEL + ")";
        return ua.replaceAll("[^\\x20-\\x7e]", "");
    }

    public static boolean isTVorPad(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** level 1: the meeting could not start; 2: a later request failed. */
    public static void reportError(int level, String apiServer, String account, String name, String conference, String api, String error) {
        Log.e(TAG, "level:" + level + " server:" + apiServer + " account:" + account + " name:" + name
                + " conference:" + conference + " api:" + api + " error:" + error);
    }

    public static void reportError(int level, String apiServer, String account, String name, String conference, String api, int code, String error) {
        reportError(level, apiServer, account, name, conference, api, code + " " + error);
    }

    /** Disconnect reasons the SDK reports, and the tip shown for each. */
    public static Map<String, String> getTipsMessageMap() {
        Map<String, String> map = new HashMap<>();
        map.put("Timer expired awaiting token refresh", "会话刷新超时，通话断开");
        return map;
    }

    /** A display name cut to 10 characters for a video tile. */
    public static String formatName(String name) {
        if (name == null) {
            return "";
        }
        return name.length() > 10 ? name.substring(0, 10) + "..." : name;
    }

    public static void copyAssetsFileToFilesDir(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        try (InputStream in = context.getAssets().open(fileName); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy asset " + fileName + " failed: " + e);
        }
    }

    /** A dotted IPv4 address, with or without a port. */
    public static boolean isIPAddress(String address) {
        return address != null && address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)(:\\d{1,5})?");
    }

    /** Upper-case hex MD5 of the UTF-8 bytes. */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
