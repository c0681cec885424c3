/*
 * Keeps an animatable drawable playing only while the view is visible and attached to a window.
 * Visibility changes, attach and detach, and setImageResource all lead into stopAnimatable and
 * startAnimatable. Stopping takes effect at once. Starting only raises animationPending and
 * requests a redraw, so the drawable's start() runs in the next onDraw.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 替换ImageView,完美解决不随界面显示和隐藏，停止和播放gif
 */
public class AnimationImageView extends AppCompatImageView {
    /**
     * The drawable that start and stop act on. Only the constructor and setImageResource assign
     * it.
     */
    private Drawable drawable;
    /**
     * Set by startAnimatable. Cleared when onDraw starts the drawable or when stopAnimatable runs.
     */
    private boolean animationPending;
    private static final String logTag = "AnimationImageView";

    public AnimationImageView(Context context) {
        this(context, null);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawable = getDrawable();
    }

    public void setImageResource(int resId) {
        stopAnimatable();
        super.setImageResource(resId);
        drawable = getDrawable();
        startAnimatable();
    }

    @Override
    public void setVisibility(int visibility) {
        // Passing the current visibility again does nothing, so the animation is not restarted.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);

            if (visibility == GONE || visibility == INVISIBLE) {
                stopAnimatable();
            } else {
                startAnimatable();
            }
        }
    }
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also called when an ancestor's visibility changes. startAnimatable still returns early
        // unless this view itself is VISIBLE.
        if (visibility == GONE || visibility == INVISIBLE) {
            stopAnimatable();
        } else {
            startAnimatable();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimatable();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before the superclass detaches, so the animation does not keep running once the
        // view is off the window.
        stopAnimatable();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = drawable;
        if (d != null && animationPending && d instanceof Animatable) {
            ((Animatable) d).start();
            animationPending = false;
        }
    }

    /**
     * Returns early when the view is INVISIBLE or GONE. A drawable that is not Animatable still
     * gets a redraw but no pending start.
     */
    void startAnimatable() {
        if (getVisibility() != VISIBLE) {
            return;
        }

        Drawable d = drawable;
        if (d != null && d instanceof Animatable) {
            animationPending = true;
        }

        postInvalidate();
    }

    void stopAnimatable() {
        Drawable d = drawable;
        if (d != null && d instanceof Animatable) {
            ((Animatable) d).stop();
            animationPending = false;
        }
        postInvalidate();
    }

}
