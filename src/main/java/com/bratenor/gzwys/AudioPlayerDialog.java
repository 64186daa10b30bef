/*
 * A custom-styled playback dialog with a toggle image, a time label and a cancel image; callers
 * attach click listeners and push the toggle state and the times into it.
 */
package com.bratenor.gzwys;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AudioPlayerDialog extends Dialog {

    private ImageView image;
    private TextView tvTime;

    private ImageView imageCancel;

    public AudioPlayerDialog(@NonNull Context context) {
        super(context,R.style.Dialog);
        View view = View.inflate(context, R.layout.audio_player_layout,null);
        image = view.findViewById(R.id.image);
        tvTime = view.findViewById(R.id.tv_time);
        imageCancel = view.findViewById(R.id.dialog_cancel);
        // Outside touches are ignored, but since setCancelable is not called the back key can
        // still cancel the dialog.
        setCanceledOnTouchOutside(false);
        setContentView(view);
    }

    public void setImageCancel(View.OnClickListener onClickListener){
        imageCancel.setOnClickListener(onClickListener);
    }

    public void setImageOnClickListener(View.OnClickListener onClickListener){
        image.setOnClickListener(onClickListener);
    }


    public void setImage(boolean b){
        if (b) {
            image.setImageResource(R.mipmap.ic_start);
        } else {
            image.setImageResource(R.mipmap.ic_stop);
        }
    }

    /**
     * Shows elapsed over total as given, for example "01:20" and "03:45" become "01:20/03:45".
     */
    public void setText(String nowTime, String sumTime){
        tvTime.setText(nowTime + "/" + sumTime);
    }
}
