/*
 * Makes itself larger than the space it is given so that it matches a set aspect ratio along the
 * axis that has to grow, like a centre-crop fill. onMeasure measures normally, then remeasures
 * with exact sizes, and it records half the overflow as offsetX or offsetY. When translation is
 * turned on, it also shifts the view by that offset so the enlarged area stays centred. A ratio of
 * 0 turns the adjustment off.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.utils.Logger;

public class FullAspectRatioFrameLayout extends FrameLayout {
    public FullAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FullAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The target width-to-height ratio; 0 keeps the normal measurement.
     */
    private float aspectRatio;
    /**
     * Half the extra width or height added in the last measure pass, or 0.
     */
    private int offsetX;
    private int offsetY;
    private boolean translateEnabled;

    /**
     * The one-argument form never translates the view.
     */
    public void setAspectRatio(float param) {
        setAspectRatio(param, false);
    }

    public void setAspectRatio(float param, boolean translate) {
        // A relayout is requested only when the ratio changes, while the translate flag is stored
        // on every call and applies on the next measure.
        if (aspectRatio != param) {
            Logger.log("FullAspectRatioFrameLayout", "videoAspectRatio:" + aspectRatio + "::" + param);
            aspectRatio = param;
            requestLayout();
        }
        translateEnabled = translate;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.logFormat("FullAspectRatioFrameLayout", "onSizeChanged w:%d,h:%d,oldw:%d,oldh:%d", w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The offsets and the translation are cleared on each pass so that a shift from an earlier
        // pass does not remain when no adjustment is needed.
        offsetX = 0;
        offsetY = 0;
        if (translateEnabled) {
            setTranslationX(0);
            setTranslationY(0);
        }
        if (aspectRatio == 0) {
            return;
        }
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        float viewRatio = w / (float) h;
        // ar is the target ratio relative to the measured ratio minus 1, and differences within 1%
        // are left alone.
        float ar = aspectRatio / viewRatio - 1;
        if (Math.abs(ar) > 0.01f) {
            if (ar > 0) {
                //如果按照高度确定宽度，计算出来的真实宽度比实际占用的宽度要大
                w = (int) (aspectRatio * h);
                offsetX = (w - getMeasuredWidth()) / 2;
                if (translateEnabled) {
                    setTranslationX(-offsetX);
                }
            } else {
                //如果按照宽度确定高度，计算出来的真实高度比实际占用的高度要大
                h = (int) (w / aspectRatio);
                offsetY = (h - getMeasuredHeight()) / 2;
                if (translateEnabled) {
                    setTranslationY(-offsetY);
                }
            }
            // The second measure forces the enlarged size onto this view and its children.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));

            Logger.logFormat("FullAspectRatioFrameLayout", "w: %d h: %d", w, h);
        }
    }
}
