/*
 * Keeps at most one floating button window and the listener its taps reach, both in static fields
 * shared by every caller. createFloatButton always removes an earlier button first, so repeated
 * calls leave a single window, and removeFloatButton releases the view before taking it off the
 * window manager and clearing the field.
 */
package com.selbemex.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.selbemex.widget.FloatButtonView;

/**
 * Holds the floating "sharing" button's window and the listener of its taps.
 */
public class VCWindowManager {
    public interface OnClickListener {
        void onClick(boolean isStopShare);
    }

    private static OnClickListener onClickListener;
    private static FloatButtonView floatButton;

    public static OnClickListener getOnClickListener() {
        return onClickListener;
    }

    /** Shows the floating button over other apps, at the top left; its taps go to the listener. */
    public static void createFloatButton(Context context, Class<?> activity, boolean noReturn, OnClickListener listener) {
        removeFloatButton(context);
        onClickListener = listener;
        FloatButtonView button = new FloatButtonView(context, activity, noReturn);
        // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind the button.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(FloatButtonView.viewWidth, FloatButtonView.viewHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With START and TOP gravity, the x and y in these params count from the screen's top-left
        // corner.
        params.gravity = Gravity.START | Gravity.TOP;
        button.setParams(params);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(button, params);
        // Stored only after addView returns, so if adding throws, the field stays null and
        // removeFloatButton has nothing to remove.
        floatButton = button;
    }

    public static void removeFloatButton(Context context) {
        if (floatButton != null) {
            floatButton.release();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(floatButton);
            floatButton = null;
        }
    }
}
