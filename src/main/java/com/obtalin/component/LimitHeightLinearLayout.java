/*
 * Caps a linear layout's height at the limitMaxHeight attribute by shrinking the height spec
 * before normal LinearLayout measuring; a cap of 0 turns the limit off.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obtalin.R;

/**
 * 限高LinearLayout
 */
public class LimitHeightLinearLayout extends LinearLayout
{
    private static final String TAG = LimitHeightLinearLayout.class.getSimpleName();
    private int mMaxHeight;
    
    public LimitHeightLinearLayout(Context context)
    {
        // Without attributes mMaxHeight stays 0, so no cap applies.
        this(context, null);
    }

    public LimitHeightLinearLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LimitHeightLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        if (attrs != null)
        {
            TypedArray tga = context.obtainStyledAttributes(attrs, R.styleable.LimitHeightLinearLayout);
            // A missing attribute gives 0, which disables the cap.
            mMaxHeight = tga.getDimensionPixelSize(R.styleable.LimitHeightLinearLayout_limitMaxHeight, 0);
            tga.recycle();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only ever lowers the size, and it keeps the parent's mode, except that UNSPECIFIED becomes
        // AT_MOST the cap. Example: AT_MOST 800 with a cap of 500 becomes AT_MOST 500.
        if (mMaxHeight > 0 && (heightSize > mMaxHeight || heightMode == MeasureSpec.UNSPECIFIED))
        {
        	// EXACTLY 800 with a cap of 500 becomes EXACTLY 500; EXACTLY 300 is left alone, being
        	// under the cap; UNSPECIFIED becomes AT_MOST 500.
        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : heightMode);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
