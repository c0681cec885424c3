/*
 * Forces a LinearLayout to a width or height derived from the other side's measure spec times a
 * ratio, made EXACTLY before normal measurement. The flags and the factor come from the
 * RatioLayout attributes only in the two-argument constructor; the other constructors keep the
 * field defaults, so width follows height at ratio 1.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obtalin.R;

public class RatioLinearLayout extends LinearLayout {

    private boolean widthFollowHeight = true;
    private boolean heightFollowWidth = false;
    private float followRatio = 1.0f;

    public RatioLinearLayout(Context context) {
        super(context);
    }

    public RatioLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHFW(context, attrs);
    }

    public RatioLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initHFW(Context context, AttributeSet attrs) {
        // Attribute defaults differ from the field defaults: an inflated view with none of these
        // attributes gets both flags true.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        widthFollowHeight = typedArray.getBoolean(R.styleable.RatioLayout_widthFollowHeight, true);
        heightFollowWidth = typedArray.getBoolean(R.styleable.RatioLayout_heightFollowWidth, true);
        followRatio = typedArray.getFloat(R.styleable.RatioLayout_followRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
        int heightSpec = heightMeasureSpec;
        if (widthFollowHeight) {
            int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * followRatio);
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }

        // Reads widthSpec, which may already be rewritten above, so with both flags on the sizes
        // chain: height 200 at ratio 1.5 gives width 300, then height 450.
        if (heightFollowWidth) {
            int height = (int) (MeasureSpec.getSize(widthSpec) * followRatio);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthSpec, heightSpec);
    }
}
