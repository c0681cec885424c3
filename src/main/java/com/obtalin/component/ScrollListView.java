/*
 * A ListView whose header and footer views grow as the user drags past the top or bottom of the
 * list, and shrink back to zero height when the finger lifts. init inflates both views. setAdapter
 * attaches them once and records the adapter's item count. onTouchEvent tracks the previous raw Y
 * and, on each move, sends the scaled drag distance to updateHeaderHeight or updateFooterHeight.
 * The footer test depends on mTotalItemCount, so it only matches the real bottom once setAdapter
 * has been called.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtalin.R;

/**
 * ListView whose header and footer stretch when pulled past the ends
 */
public class ScrollListView extends ListView {

    /**
     * Damping divisor for the stretch: a 90-pixel finger move changes the header or footer height
     * by 90 / 1.8 = 50 pixels.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private View mHeaderView;

    private View mFooterView;

    /**
     * Raw Y of the previous touch event. The value -1 is set by the default branch of onTouchEvent
     * and means no previous position.
     */
    private float mLastY;

    /**
     * Stops the header and footer from being added a second time when setAdapter is called again.
     */
    private boolean mHeaderFooterAdded;

    /**
     * Adapter item count, not counting the header and footer. It is compared with the last visible
     * position to detect the bottom of the list.
     */
    private int mTotalItemCount;

    public ScrollListView(Context context) {
        super(context);
        init(context);
    }

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Each view is inflated against this list for its layout params but not attached, because
     * setAdapter adds it as a list header or footer.
     */
    private void init(Context context) {
        //init header
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.listview_header, this, false);
        //init footer
        mFooterView = LayoutInflater.from(context).inflate(R.layout.listview_footer, this, false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!mHeaderFooterAdded) {
            addHeaderView(mHeaderView);
            addFooterView(mFooterView);
            mHeaderFooterAdded = true;
        }
        super.setAdapter(adapter);
        // Recorded after the adapter is set. The footer branch in onTouchEvent reads it.
        mTotalItemCount = adapter.getCount();
    }


   @Override
    public boolean onTouchEvent(MotionEvent ev) {
       // When an earlier event reset tracking to -1, this event becomes the new reference, so its
       // delta is 0 instead of a jump.
       if (mLastY == -1) {
           mLastY = ev.getRawY();
       }
       switch (ev.getAction()) {
           case MotionEvent.ACTION_DOWN:
               mLastY = ev.getRawY();
               break;
           case MotionEvent.ACTION_UP:
               resetHeaderView();
               resetFooterView();
               break;
           case MotionEvent.ACTION_MOVE:
               // A positive delta means the finger moved down since the last event.
               final float deltaY = ev.getRawY() - mLastY;
               mLastY = ev.getRawY();
               // The header occupies position 0, so with 5 items the data sits at 1 to 5 and the
               // footer at 6. The bottom test therefore accepts mTotalItemCount or mTotalItemCount
               // + 1. The footer gets the negated delta, so an upward drag makes it taller.
               if (getFirstVisiblePosition() == 0
                       && (mHeaderView.getMeasuredHeight() > 0 || deltaY > 0)) {
                   //当第一个view可见（列表位于顶端）且header高度大于0或者向下拉动的时候
                   updateHeaderHeight(deltaY / OFFSET_RADIO);
               } else if ((getLastVisiblePosition() == mTotalItemCount
                      || getLastVisiblePosition() == mTotalItemCount + 1)
                       && (mFooterView.getMeasuredHeight() > 0 || deltaY < 0)) {
                   //当最后一个view可见(列表位于底端)且footter高度大于0或者想上拉动的时候
                   updateFooterHeight(-deltaY / OFFSET_RADIO);
               }
               break;
           default:
               // Any other action, for example a cancel, clears the reference Y.
               mLastY = - 1;
               break;
       }
       // The event is always passed on, so the list keeps scrolling normally while a view
       // stretches.
       return super.onTouchEvent(ev);
    }

    private void updateFooterHeight(float v) {
        ViewGroup.LayoutParams layoutParams = mFooterView.getLayoutParams();
        // New height is the current laid-out height plus the scaled step; a negative step shrinks
        // it, but never below zero.
        layoutParams.height = Math.max(0, mFooterView.getHeight() + (int) v);
        mFooterView.setLayoutParams(layoutParams);
    }



    /**
     * Works like updateFooterHeight, but with a positive delta. The base is getHeight(), the last
     * laid-out height, so moves that arrive before the next layout pass all build on the same
     * base.
     */
    private void updateHeaderHeight(float v) {
        ViewGroup.LayoutParams layoutParams = mHeaderView.getLayoutParams();
        layoutParams.height = Math.max(0, (int) v + mHeaderView.getHeight());
        mHeaderView.setLayoutParams(layoutParams);
    }

    /**
     * Height 0 collapses the header completely. resetFooterView does the same for the footer on
     * release.
     */
    private void resetHeaderView() {
        ViewGroup.LayoutParams layoutParams = mHeaderView.getLayoutParams();
        layoutParams.height = 0;
        mHeaderView.setLayoutParams(layoutParams);
    }

    private void resetFooterView() {
        ViewGroup.LayoutParams layoutParams = mFooterView.getLayoutParams();
        layoutParams.height = 0;
        mFooterView.setLayoutParams(layoutParams);
    }
}
