/*
 * A floating button shown through WindowManager. Dragging moves it by rewriting the window
 * LayoutParams given through setParams, which must be called before the first move. A tap with
 * under 10 px of movement notifies VCWindowManager's click listener. In the two-half layout, the
 * tap also reopens the given activity with an isStopShare flag chosen by the half that was
 * touched. A text label cycles through three strings every 200 ms on the main looper until
 * release() is called.
 */
package com.selbemex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbemex.R;
import com.selbemex.utils.VCWindowManager;

import java.lang.reflect.Field;

public class FloatButtonView extends LinearLayout {

    /**
     * Static and taken from the inflated layout's params, so each new instance overwrites the
     * values shared by all.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Static cache where 0 means not yet looked up; a failed lookup leaves it 0, so it is retried
     * on each call.
     */
    private static int statusBarHeight;

    private float xDownInScreen;
    private float yDownInScreen;
    private float xInView;
    private float yInView;
    private float xInScreen;
    private float yInScreen;

    private WindowManager.LayoutParams mParams;
    private WindowManager windowManager;
    private TextView tvSharing;

    /**
     * Chooses the layout to inflate and whether a tap opens the activity.
     */
    private boolean noReturn;
    private Class<?> activity;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper());

    public FloatButtonView(Context context, Class<?> activity, boolean noReturn) {
        super(context);
        this.activity = activity;
        this.noReturn = noReturn;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (noReturn) {
            LayoutInflater.from(context).inflate(R.layout.float_button2, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.float_button, this);
        }
        View view = findViewById(R.id.ll_float_button);
        tvSharing = findViewById(R.id.tv_sharing);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        startRefresh();
    }

    /**
     * Steps 1→2→3→1 on each tick; any other value resets it to 1 without changing the text.
     */
    private int state = 1;
    private Runnable refreshText = new Runnable() {
        @Override
        public void run() {
            switch (state) {
                case 1:
                    tvSharing.setText(R.string.float_btn_sharing1);
                    state = 2;
                    break;
                case 2:
                    tvSharing.setText(R.string.float_btn_sharing2);
                    state = 3;
                    break;
                case 3:
                    tvSharing.setText(R.string.float_btn_sharing3);
                    state = 1;
                    break;
                default:
                    state = 1;
                    break;
            }
            // The runnable reposts itself, so the text keeps cycling until release() removes it.
            handler.postDelayed(refreshText, 200);
        }
    };

    private void startRefresh() {
        handler.postDelayed(refreshText, 200);
    }

    /**
     * A null token removes every pending callback and message on this handler, including
     * refreshText.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // 如果手指离开屏幕时，与按下时的位置横纵相差都不足10像素，则视为触发了单击事件。
                if ((Math.abs(xDownInScreen - xInScreen) < 10 && Math.abs(yDownInScreen - yInScreen) < 10)) {
                    if (noReturn) {
                        if (VCWindowManager.getOnClickListener() != null) {
                            VCWindowManager.getOnClickListener().onClick(true);
                        }
                    } else {
                        // viewWidth / 2 is integer division, so for 101 the split is at 50. A tap
                        // exactly on that value matches neither branch and does nothing.
                        if (xInView < viewWidth / 2) {
                            if (VCWindowManager.getOnClickListener() != null) {
                                VCWindowManager.getOnClickListener().onClick(false);
                            }
                            openMeetingRoom(false);
                        } else if (xInView > viewWidth / 2) {
                            if (VCWindowManager.getOnClickListener() != null) {
                                VCWindowManager.getOnClickListener().onClick(true);
                            }
                            openMeetingRoom(true);
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setParams(WindowManager.LayoutParams mParams) {
        this.mParams = mParams;
    }

    private void updateViewPosition() {
        // Subtracting the touch offset inside the view keeps the grabbed point under the finger.
        // For example, rawX 300 with xInView 40 puts the window at x=260.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    /**
     * The float button is removed before launching. FLAG_ACTIVITY_NEW_TASK is required when
     * starting an activity from a context that is not an Activity.
     */
    public void openMeetingRoom(boolean isStopShare) {
        VCWindowManager.removeFloatButton(getContext());
        Intent intent = new Intent(getContext(), activity);
        intent.putExtra("isStopShare", isStopShare);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Reads the status bar height resource id through reflection on the platform's internal dimen
     * class and converts it to pixels.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}
