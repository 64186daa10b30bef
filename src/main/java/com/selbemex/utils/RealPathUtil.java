/*
 * Turns a Uri into a file path. A file Uri gives its path part, and a content Uri is queried for
 * the MediaStore DATA column of its first row. Other schemes, empty results and provider runtime
 * errors all give null.
 */
package com.selbemex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a file: or content: Uri, or null.
 */
public class RealPathUtil {
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }
}
