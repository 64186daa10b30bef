package com.selbemex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for presentations and the whiteboard.
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";
    private final Context context;

    public BitmapUtil(Context context) {
        this.context = context;
    }

    /** A JPEG copy of a PNG in the cache folder, transparency on white; the path unchanged on failure. */
    public String pngToJpeg(String path) {
        return toJpeg(path);
    }

    /** The JPEG re-encoded into the cache folder; the path unchanged on failure. */
    public String jpgToJpeg(String path) {
        return toJpeg(path);
    }

    private String toJpeg(String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return path;
        }
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, null);
        String name = new File(path).getName();
        File out = new File(context.getCacheDir(), name.substring(0, name.lastIndexOf('.') + 1) + "jpeg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            return out.getPath();
        } catch (IOException e) {
            Log.e(TAG, "toJpeg " + path + " failed: " + e);
            return path;
        }
    }

    /** What the view shows, at its size. */
    public static Bitmap createBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap centred on a 16:9 white canvas just large enough to hold it. */
    public static Bitmap formatBitmap16_9(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int outWidth = Math.max(width, height * 16 / 9);
        int outHeight = Math.max(height, width * 9 / 16);
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, (outWidth - width) / 2f, (outHeight - height) / 2f, null);
        return result;
    }
}
