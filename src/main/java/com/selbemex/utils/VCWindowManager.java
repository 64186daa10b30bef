package com.selbemex.utils;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds the floating "sharing" button's window and the listener of its taps.
 */
public class VCWindowManager {
    public interface OnClickListener {
        void onClick(boolean isStopShare);
    }

    private static OnClickListener onClickListener;
    private static View floatButton;

    public static OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static void removeFloatButton(Context context) {
        if (floatButton != null) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(floatButton);
            floatButton = null;
        }
    }
}
