/*
 * A FrameLayout whose touch handling only logs coordinates. onTouchEvent returns true for every
 * event, so once a down reaches it the rest of that gesture is delivered here.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.obtalin.util.ExceptionLogUtil;
import com.utils.LogUtils;

public class ScrollFrameLayout extends FrameLayout{

    public ScrollFrameLayout(Context context) {
        super(context);
    }

    public ScrollFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    final int RIGHT=0;
    final int LEFT=1;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        LogUtils.v("debug", "move0----x---"+x+"-------------y----"+y);
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    LogUtils.v("debug", "move----x---"+x+"-------------y----"+y);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLogUtil.logException(e);
        }

        // Returning true even for ACTION_DOWN claims the gesture, so touches no child takes stop
        // here rather than reaching views behind.
        return true;
    }

}
