/*
 * Lets the user drag this frame with one finger. Each move shifts it by the finger's offset
 * through layout(), and on lift the final left/top are written into the parent's margins, so the
 * position holds on the next layout pass.
 */
package com.selbemex.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class DragFrameLayout extends FrameLayout {

    public DragFrameLayout(@NonNull Context context) {
        super(context);
    }

    public DragFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DragFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int lastX;   // 手指按下时在控件内的位置
    private int lastY;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = x;
                lastY = y;
                // A tap with no move keeps the view where it is at ACTION_UP.
                left = getLeft();
                top = getTop();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // lastX/lastY are set only on down. layout() moves the view under the finger, so
                // the touch point returns to the same view-relative spot and the delta stays
                // measured from it. For example, a down at x=20 and a move to x=35 give tranX=15.
                int tranX = x - lastX;
                int tranY = y - lastY;
                left = getLeft() + tranX;
                top = getTop() + tranY;
                movingXY(tranX, tranY);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The parent must be a RelativeLayout, or this cast throws.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                lp.setMargins(left, top, 0, 0);
                this.setLayoutParams(lp);
                break;
            }
        }
        return true;
    }

    private int left;
    private int top;


    public void movingXY(int tranX, int tranY) {
        // All four edges shift by the same amount, so the size is kept.
        layout(getLeft() + tranX, getTop() + tranY,
                getRight() + tranX, getBottom() + tranY);
    }


}
