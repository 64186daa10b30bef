/*
 * A modal loading dialog built in code: a spinner above a white message line on a translucent
 * black panel. setMsg changes the text while it shows, and dismissLoading closes it through the
 * message view's own queue.
 */
package com.bratenor.gzwys;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message. show() may be called again while showing; dismissLoading() may be
 * called from any thread.
 */
public class LoadingDialog extends Dialog {
    private final TextView tvMsg;

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        tvMsg = new TextView(context);
        tvMsg.setTextColor(0xFFFFFFFF);
        layout.addView(tvMsg);
        setContentView(layout);
        // A tap outside the panel does not close it; the dialog stays cancelable, so the back key
        // still can.
        setCanceledOnTouchOutside(false);
    }

    public void setMsg(String msg) {
        tvMsg.setText(msg);
    }

    public void dismissLoading() {
        // View.post queues dismiss for the main thread, so a worker thread can call this; a direct
        // dismiss() off the main thread would fail.
        tvMsg.post(this::dismiss);
    }
}
