/*
 * Static helpers used across the app: checking and requesting the two external-storage
 * permissions, comparing and reading version names, cutting a string into fixed-length pieces and
 * reading screen and status-bar sizes. The permission array is shared by the check and the
 * request, so both cover the same permissions.
 */
package com.bratenor.gzwys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static String[] strings = {
         Manifest.permission.READ_EXTERNAL_STORAGE,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE,

    };

    /**
     * Returns true when either storage permission is not granted on API 23 or later; below that it
     * always returns false.
     */
    public static boolean startRequestPermission(Context context){
        //判断是否大于M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            for (String permission : strings) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return  false;
    }


    public static void showDialogPermission(final Activity mContext){
        new AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setMessage("应用需要获取权限，请打开(若不进行权限申请将无法进行登录)")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 321 is what the activity's onRequestPermissionsResult
                        // receives for this request.
                        ActivityCompat.requestPermissions(mContext, strings, 321);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(mContext, "没有权限无法更新APP", Toast.LENGTH_SHORT).show();
                    }
                }).setCancelable(false).show();
    }


    /**
     * Compares dotted version names part by part, as numbers where both parts are numbers, so
     * 1.0.10 is newer than 1.0.6.
     */
    public static int compareVersion(String a, String b) {
        // Missing parts count as "0", so 1.2 and 1.2.0 compare equal; non-numeric parts such as
        // 1.0a against 1.0b compare as strings, so only the sign of the result is meaningful, and
        // an all-digit part too large for a long throws NumberFormatException.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * @Documentation 获取版本名
     */
    public static String getVersionName(Context context) {
        String pkName = context.getPackageName();
        // Stays empty if the package lookup fails.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException pkgEx) {
            pkgEx.printStackTrace();
        }
        return versionName;
    }

    private void startAuto(TextToSpeech textToSpeech, String text){
        //设置音调
        float res = 1.0f;
        textToSpeech.setPitch(res);

        //设置合成速度
        float speed = 0.3f;
        textToSpeech.setSpeechRate(speed);

        //合成语音
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    public static List<String> subString(String str, int strLength) {
        int siz;
        int lenght;
        List<String> list = new ArrayList<>();
        lenght = str.length();
        // A string shorter than strLength, including an empty one, comes back as a single piece;
        // an exact multiple such as 6 characters with 3 gives two full pieces.
        if (lenght<strLength){
            list.add(str);
            return list;
        }
        // The piece count is length / strLength rounded up; for "abcdefg" and 3 that is 3, giving
        // "abc", "def" and then "g" from the short tail, and a strLength of zero throws
        // ArithmeticException here.
        siz = lenght / strLength;
        String [] strArray= new String[lenght % strLength != 0 ? siz+1 : siz];
        int s=0,e;
        for (int i=0; i<strArray.length; i++) {
            e = s + strLength;
            if (e>lenght) {
                list.add(str.substring(s));
            } else {
                list.add(str.substring(s,e));
                s = e;
            }
        }
        return list;

    }

    /**
     * @Documentation 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimension by name and returns it in pixels.
        int resourceId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }
    /**
     * Pixel width of the default display, read from its metrics.
     */
    public static int getWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    public static int getHeigh(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
}
