/*
 * Scrolls queued child views across the screen from left to right, starting a new one every
 * spacingTime milliseconds. Each run of scrollTask takes a view from pendingViews and adds it. It
 * then animates the view from just off the left edge to the screen width and removes it when the
 * animation ends. After that it reposts itself, and it stops rescheduling once the queue is empty.
 * stop, also called on detach, cancels the pending post and removes every child.
 */
package com.obtalin.component;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.LinkedList;

public class MarqueeLayout extends FrameLayout
{
    private LinkedList<View> pendingViews;
    private DisplayMetrics screenMetrics;
    /**
     * Read on each run of scrollTask, so setSpacingTime affects the next post. With the default
     * 2000 ms and a 3500 ms animation, up to two views move at once.
     */
    private long spacingTime;
    private final long defaultSpacingTime = 2000L;
    private boolean running;


    public MarqueeLayout(@NonNull Context context)
    {
        super(context);
        init();
    }

    public MarqueeLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        running = false;
        spacingTime = defaultSpacingTime;
        screenMetrics = getResources().getDisplayMetrics();
        pendingViews = new LinkedList<>();
    }

    public void setSpacingTime(long time)
    {
        spacingTime = time;
    }


    private  Runnable scrollTask = new Runnable()
    {
        @Override
        public void run()
        {
            boolean hasScrollTask = pendingViews != null && pendingViews.size() > 0;
            if(!hasScrollTask)
            {
                running = false;
                return;
            }

            Log.e("Chat","Task is Running ");
            // Takes from the tail of the list, and adds the view at index 0 so the newest one
            // draws beneath views already moving.
            final View child = pendingViews.removeLast();
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            addView(child, 0, lp);
            // Unspecified measuring gives the view's natural width, which is needed to place it
            // fully off the left edge before the first frame.
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            ViewCompat.setX(child, -child.getMeasuredWidth());
            // The animation ends at the screen width rather than this layout's width.
            ObjectAnimator animator = ObjectAnimator.ofFloat(child, "translationX", -child.getMeasuredWidth(), screenMetrics.widthPixels);
            animator.setDuration(3500);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    removeView(child);

                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            });

            animator.start();

            postDelayed(this, spacingTime);
        }
    };


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stop();
    }

    public void stop()
    {
        removeCallbacks(scrollTask);
        running = false;
        removeAllViews();
    }

}
