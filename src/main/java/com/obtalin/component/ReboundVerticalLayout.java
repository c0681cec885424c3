/*
 * Gives the first child of a vertical LinearLayout an elastic overscroll. When the child is
 * already at its top or bottom, a drag shifts it by half the finger travel, and releasing animates
 * it back. onFinishInflate picks the child, onLayout stores its resting bounds, and
 * dispatchTouchEvent uses the isChildCanScroll checks to decide which pull is allowed. The pull
 * flags, start Y and moved flag carry across one gesture and are reset on release.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 可上下拉回弹效果的View
 */
public class ReboundVerticalLayout extends LinearLayout {
    private static final String TAG = "ReboundVerticalLayout";

    /**
     * Fraction of finger travel applied to the child, so a 100 px drag moves it 50 px.
     */
    private static final float MOVE_FACTOR = 0.5f;
    private static final int ANIM_TIME = 300;
    private int mTouchSlop;
    /**
     * Child bounds from the last layout pass; both the drag offset and the return position are
     * measured from here.
     */
    private Rect originalRect = new Rect();
    private View child;

    private float startY;
    private boolean canPullDown = false;
    private boolean canPullUp = false;
    private boolean isMoved = false;

    private boolean mReboundEnabled = true;

    public ReboundVerticalLayout(Context context) {
        super(context);
        init();
    }

    public ReboundVerticalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        init();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    public void setReboundEnabled(boolean enabled){
        mReboundEnabled = enabled;
    }

    @Override
    protected void onFinishInflate() {
        // If no child exists at inflation, child stays null and every touch falls through to the
        // superclass.
        if (getChildCount() > 0) {
            child = getChildAt(0);
        }
        super.onFinishInflate();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (child != null && mReboundEnabled) {
            originalRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (child == null || !mReboundEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A pull down is allowed only when the child is at its top, and a pull up only
                    // when it is at its bottom; both can hold when the content is shorter than the
                    // view.
                    canPullDown = !isChildCanScrollUp();
                    canPullUp = !isChildCanScrollDown();
                    startY = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // While neither edge is reached, the start point keeps moving with the finger,
                    // so the offset is counted from where an edge is first hit rather than from
                    // the original touch.
                    if (!canPullDown && !canPullUp) {
                        startY = ev.getY();
                        canPullDown = !isChildCanScrollUp();
                        canPullUp = !isChildCanScrollDown();
                        break;
                    }

                    float nowY = ev.getY();
                    int deltaY = (int) (nowY - startY);

                    // The sign selects the direction: a deltaY of 60 above the slop with
                    // canPullDown gives offset 30, shifting the child 30 px down.
                    boolean shouldMove = (canPullDown && deltaY > mTouchSlop) || (canPullUp && deltaY < -mTouchSlop);

                    if (shouldMove) {
                        int offset = (int) (deltaY * MOVE_FACTOR);
                        child.layout(originalRect.left, originalRect.top + offset, originalRect.right, originalRect.bottom + offset);
                        isMoved = true;
                        // The event is passed on as a cancel so the child stops its own scroll or
                        // press while being dragged.
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (!isMoved) {
                        break;
                    }
                    // The animation starts at the current displacement and ends at zero while the
                    // layout is reset at once, so the child is drawn sliding back into its stored
                    // bounds.
                    TranslateAnimation anim = new TranslateAnimation(0, 0, child.getTop() - originalRect.top, 0);
                    anim.setDuration(ANIM_TIME);
                    child.startAnimation(anim);
                    child.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                    canPullDown = false;
                    canPullUp = false;
                    isMoved = false;

                    // If the child can still scroll, the release reaches it as a cancel so it does
                    // not complete as a click or fling; otherwise the real up event is delivered.
                    if (isChildCanScrollUp() || isChildCanScrollDown()) {
                        ev.setAction(MotionEvent.ACTION_CANCEL);
                    } else {
                        break;
                    }

                }
            }
            return super.dispatchTouchEvent(ev);
        }

    }

    public boolean canScrollVertically(View view, int direction) {
        return ViewCompat.canScrollVertically(view, direction);
    }

    /**
     * 判断内嵌子控件是否可以向上滑动
     *
     * @return true表示可以向上滑动，false表示不能向上滑动
     */
    public boolean isChildCanScrollUp() {
        boolean ret;
        if (child instanceof AbsListView) {
            AbsListView absListView = (AbsListView) child;
            // Besides the compat check, a list counts as scrollable upward when its first visible
            // item is past position 0 or its top row sits above the top padding.
            ret = canScrollVertically(child, -1) || absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                    .getTop() < absListView.getPaddingTop());
        } else {
            ret = canScrollVertically(child, -1) || child.getScrollY() > 0;
        }
        return ret;
    }

    /**
     * 判断内嵌子控件是否可以向下滑动
     *
     * @return true表示可以向下滑动，false表示不能向下滑动
     */
    public boolean isChildCanScrollDown() {
        boolean ret = false;
        if (child instanceof AbsListView) {
            AbsListView absListView = (AbsListView) child;
            // True while the last visible position is not the final adapter index.
            ret = canScrollVertically(child, 1) || absListView.getLastVisiblePosition() != absListView.getCount() - 1;
        } else if (child instanceof WebView) {
            WebView webview = (WebView) child;
            // Compares the scaled content height with the visible bottom edge; any mismatch counts
            // as scrollable.
            ret = canScrollVertically(child, 1) || webview.getContentHeight() * webview.getScale() != webview.getHeight() + webview.getScrollY();
        } else if (child instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) child;
            View childView = scrollView.getChildAt(0);
            // A ScrollView with no content child reports false.
            if (childView != null) {
                ret = canScrollVertically(child, 1) || scrollView.getScrollY() < childView.getHeight() - scrollView.getHeight();
            }
        } else {
            ret = canScrollVertically(child, 1);
        }
        return ret;
    }
}
