/*
 * A process-wide singleton runs one logcat child process that writes the device log, with
 * timestamps, to a new file named by the start second. Calling stop kills that process. Both
 * methods synchronize on the instance and share the process field, so a repeated start keeps the
 * running process, and a start after stop opens a fresh file.
 */
package com.selbemex.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the device log to selbemex/logs/&lt;time&gt;.log on external storage while started, with
 * the system's logcat tool.
 */
public class LogcatUtil {
    private static final String TAG = "LogcatUtil";
    private static LogcatUtil instance;
    private Process process;

    public static synchronized LogcatUtil getInstance() {
        if (instance == null) {
            instance = new LogcatUtil();
        }
        return instance;
    }

    public synchronized void start() {
        if (process != null) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "selbemex/logs");
        dir.mkdirs();
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log");
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", file.getPath()});
        } catch (IOException e) {
            // On failure the process stays null, so the next start() tries again.
            Log.w(TAG, "logcat not started: " + e);
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
