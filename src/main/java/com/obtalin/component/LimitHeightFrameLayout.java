/*
 * Caps the measured height by rewriting the height MeasureSpec before FrameLayout measures.
 * setMaxHeight triggers a new measure at once.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that is never taller than its maximum height (px; 0 means no limit).
 */
public class LimitHeightFrameLayout extends FrameLayout {
    private int maxHeight;

    public LimitHeightFrameLayout(Context context) {
        super(context);
    }

    public LimitHeightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A value of 0 or below leaves measuring untouched.
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // With a max of 500, an UNSPECIFIED spec or an EXACTLY or AT_MOST spec of 800 becomes
            // AT_MOST 500. AT_MOST 300 and EXACTLY 300 are left as they are.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
