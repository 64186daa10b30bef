/*
 * Tells single clicks from double clicks by counting clicks and deciding 400 ms after each one.
 * The count and the Handler are static, so every instance of every subclass shares them.
 */
package com.selbemex.listeners;

import android.os.Handler;
import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener{

    //点击次数 静态变量
    private static long clickCount = 0;

    //最多两次点击之间的延迟时间
    private final static long timeout = 400;

    //处理消息队列的Handler(静态唯一)

    private  static Handler handler = new Handler();

    public abstract void onSingleClick(View view);

    public abstract void onDoubleClick(View view);

    //点击事件的入口
    @Override
    public void onClick(final View v) {
        clickCount ++;
        // Whichever delayed check runs first dispatches on the count (1 single, 2 double, 3 or
        // more neither), clears the other pending checks and resets the count.
        handler.postDelayed(() -> {
            if(clickCount==1){
                //单击的情况
                onSingleClick(v);
            }else if(clickCount ==2){
                //双击情况
                onDoubleClick(v);
            }
            //清空handler的消息队列
            handler.removeCallbacksAndMessages(null);
            //计数清空
            clickCount=0;
        },timeout);
    }
}
