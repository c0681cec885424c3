/*
 * Lays out child 0 at the top, its height reduced by the panel height, and places child 1
 * according to mSlideOffset. At 0 only panel-height pixels of child 1 show at the bottom; at 1 it
 * is raised until its whole measured height is visible. Both interception and onTouchEvent pass
 * events to track. A mostly vertical move that starts on the panel changes the offset, and on
 * release the offset animates to 0 or 1. Every offset change, from a drag or from the animator,
 * goes through setSlideOffset, which requests a layout and reports the offset.
 */
package com.obtalin.component.slidingup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: the main content, and a panel at the bottom that slides over it. Collapsed, the
 * panel shows its top panel-height pixels; expanded, all of it. Dragging the panel up or down
 * slides it, and on release it settles at the nearer state. It starts expanded.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private final int mTouchSlop;
    /**
     * Pixels of the panel left showing when collapsed. The same amount is taken off the main
     * child's height, so the collapsed strip sits just below it.
     */
    private int mPanelHeight;
    /** 0 collapsed, 1 expanded. */
    private float mSlideOffset = 1f;
    private PanelSlideListener mListener;
    private float mDownX, mDownY, mDownOffset;
    private boolean mDragging;
    /**
     * The running settle animation, kept so a new drag or state change can cancel it.
     */
    private ValueAnimator mAnimator;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    public void setPanelState(PanelState state) {
        // Animates even when the panel is already at the target; the expanded or collapsed
        // callback fires when the animation ends.
        animateTo(state == PanelState.EXPANDED ? 1f : 0f);
    }

    private View panel() {
        // Child 1 is the panel and child 0 the main content; measuring and layout read both, so
        // the layout needs exactly these two children.
        return getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // The main content gets exactly the height above the collapsed strip. max(0, …) keeps that
        // height from going negative when the panel height exceeds the view.
        getChildAt(0).measure(childWidth, MeasureSpec.makeMeasureSpec(Math.max(0, height - mPanelHeight), MeasureSpec.EXACTLY));
        // The panel's height comes from its own layout params resolved against this view's spec,
        // so it can be much taller than the collapsed strip.
        panel().measure(childWidth, getChildMeasureSpec(heightMeasureSpec, 0, panel().getLayoutParams().height));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0), panel = panel();
        main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        int range = Math.max(0, panel.getMeasuredHeight() - mPanelHeight);
        // With a 1000 px view, a 600 px panel and a panel height of 100, range is 500. Offset 1
        // gives top 400, so the panel's bottom sits at 1000; offset 0 gives top 900; offset 0.5
        // gives top 650.
        int top = getHeight() - mPanelHeight - (int) (range * mSlideOffset);
        panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Claims a down that lands on the panel, so the following moves still reach track. Downs
        // on the main content above the panel are left alone.
        return track(ev) || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getY() >= panel().getTop());
    }

    /** Follows one gesture; returns true while the panel is being dragged. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mDragging) {
                    // A drag starts only when the finger went down on the panel, then moved past
                    // the touch slop and more vertically than horizontally. Otherwise the gesture
                    // is left to the children.
                    if (mDownY < panel().getTop() || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getX() - mDownX)) {
                        return false;
                    }
                    mDragging = true;
                    if (mAnimator != null) {
                        mAnimator.cancel();
                    }
                    // The drag is re-based at the point where it took over, so the panel does not
                    // jump by the slop distance.
                    mDownY = ev.getY();
                    mDownOffset = mSlideOffset;
                    dy = 0;
                }
                int range = panel().getHeight() - mPanelHeight;
                if (range > 0) {
                    // Moving the finger up raises the offset. With range 500 and a start offset of
                    // 0, a 250 px upward move gives 0 - (-250 / 500) = 0.5; the result is clamped
                    // to 0..1.
                    setSlideOffset(Math.max(0f, Math.min(1f, mDownOffset - dy / range)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Settles at the nearer state: above 0.5 expands, and 0.5 or below collapses.
                    animateTo(mSlideOffset > 0.5f ? 1f : 0f);
                    return true;
                }
                return false;
        }
        return mDragging;
    }

    private void setSlideOffset(float offset) {
        mSlideOffset = offset;
        requestLayout();
        if (mListener != null) {
            mListener.onPanelSlide(panel(), offset);
        }
    }

    private void animateTo(final float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starts from the current offset, so the settle continues from wherever the drag left the
        // panel.
        mAnimator = ValueAnimator.ofFloat(mSlideOffset, target).setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // One flag per animation. A cancelled ValueAnimator also calls onAnimationEnd, so this
            // flag keeps a cancelled settle from reporting expanded or collapsed.
            boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled && mListener != null) {
                    if (target == 1f) {
                        mListener.onPanelExpanded(panel());
                    } else {
                        mListener.onPanelCollapsed(panel());
                    }
                }
            }
        });
        mAnimator.start();
    }
}
