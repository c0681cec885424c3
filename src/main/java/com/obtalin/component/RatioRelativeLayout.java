/*
 * Measures a RelativeLayout with one side derived from the other side's spec size times a ratio
 * and forced to EXACTLY, then logs the final sizes each pass. The attribute constructors read the
 * RatioLayout flags, both defaulting to false; the one-argument constructor keeps the field
 * defaults, so width follows height at ratio 1.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obtalin.R;
import com.utils.LogUtils;

public class RatioRelativeLayout extends RelativeLayout{
    public static final String TAG = "RatioRelativeLayout";

    private boolean widthFollowHeight = true;
    private boolean heightFollowWidth = false;
    private float followRatio = 1.0f;
    public RatioRelativeLayout(Context context) {
        super(context);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHFW(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHFW(context, attrs);
    }
    private void initHFW(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        widthFollowHeight = typedArray.getBoolean(R.styleable.RatioLayout_widthFollowHeight, false);
        heightFollowWidth = typedArray.getBoolean(R.styleable.RatioLayout_heightFollowWidth, false);
        followRatio = typedArray.getFloat(R.styleable.RatioLayout_followRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
        int heightSpec = heightMeasureSpec;
        // This is an either-or: when both flags are set only width follows height. For example,
        // height 300 at ratio 0.5 gives width 150 and leaves the height spec untouched.
        if (widthFollowHeight) {
            int width = (int) (MeasureSpec.getSize(heightSpec) * followRatio);
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else if (heightFollowWidth) {
            int height = (int) (MeasureSpec.getSize(widthSpec) * followRatio);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        // The logged values are the spec sizes handed to the superclass, not the measured result.
        LogUtils.d(TAG, "width=>"+MeasureSpec.getSize(widthSpec)+", height=>"+MeasureSpec.getSize(heightSpec));
        super.onMeasure(widthSpec, heightSpec);
    }
}
