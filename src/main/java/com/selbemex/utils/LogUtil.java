package com.selbemex.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the process's log to a file under the app's files dir, one file a day.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";
    private static Process process;

    /**
     * Starts a logcat process writing to &lt;filesDir&gt;/logs/&lt;yyyyMMdd&gt;.log; clear drops
     * what the log buffer already holds first. Where there is no logcat, nothing is written.
     */
    public static synchronized void startWriteLog(Context context, boolean clear) {
        if (process != null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
        try {
            if (clear) {
                Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
            }
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", new File(dir, name).getAbsolutePath()});
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "no log file: " + e);
        }
    }
}
