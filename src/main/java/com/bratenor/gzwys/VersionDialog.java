/*
 * Non-cancelable update dialog with a message, a progress bar and an update button; the caller
 * sets the button's listener, calls setUpEnabled to disable it, and feeds progress values.
 */
package com.bratenor.gzwys;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class VersionDialog extends Dialog {

    private TextView tvContent;
    private ProgressBar mProgressBar;
    private TextView tvUpdata;

    public VersionDialog(Context context) {
        super(context,R.style.Dialog);
        View view = View.inflate(context, R.layout.dialog_check_version,null);
        tvContent = view.findViewById(R.id.tv_content);
        mProgressBar = view.findViewById(R.id.mProgressBar);
        tvUpdata = view.findViewById(R.id.tv_updata);
        setCanceledOnTouchOutside(false);
        // Neither the back key nor outside touches close it, so it goes away only when code
        // dismisses it.
        setCancelable(false);
        setContentView(view);
    }

    public void setUpData(View.OnClickListener onClickListener){
        tvUpdata.setOnClickListener(onClickListener);
    }
    public void setUpEnabled(){
        tvUpdata.setEnabled(false);
    }

    public void setContent(String content){
        tvContent.setText(content);
    }

    public void setProgress(int pro){
        mProgressBar.setProgress(pro);
    }
    /**
     * Set the maximum before progress values; with setMax(100), setProgress(42) fills 42 percent
     * of the bar.
     */
    public void setMax(int pro){
        mProgressBar.setMax(pro);
    }
}
