/*
 * Lets a ListView press and click items while stopping it from scrolling. Moves inside the touched
 * item are swallowed, and once the finger leaves that item the gesture is turned into a cancel
 * placed far above the view. The item under the initial touch is kept in mPosition and compared on
 * every later move and release.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView {
    private int mPosition;
    private float x,y;

    public ScrollDisabledListView(Context context) {
        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:{
                x = ev.getX();
                y = ev.getY();
                // pointToPosition returns INVALID_POSITION off any item; because the checks
                // compare for equality, a touch that starts and stays off items is treated like
                // staying on one.
                mPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                return super.dispatchTouchEvent(ev);
            }
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != mPosition) {// 当前停留位置是否在按下的位置，如果不是说明滚动了，需要取消。
                    ev.setLocation(ev.getX(), -10000); // 移动到区域外
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    return super.dispatchTouchEvent(ev);
                }
                // 仍在按下的条目内时吞掉移动事件，不让列表滚动
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release over a different item is also delivered as a cancel, so no click
                // fires; a release on the pressed item passes through and can click.
                position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != mPosition) {// 当前停留位置是否在按下的位置，如果不是说明滚动了，需要取消。
                    ev.setLocation(ev.getX(), -10000); // 移动到区域外
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    return super.dispatchTouchEvent(ev);
                }
                return super.dispatchTouchEvent(ev);
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

}
