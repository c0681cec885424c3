/*
 * A RelativeLayout whose width is forced to its height times followRatio. The ratio comes from the
 * RatioLayout followRatio attribute. onMeasure replaces the incoming width spec with an exact
 * width derived from the height spec, and passes the height spec through unchanged.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obtalin.R;

/**
 * 宽度按比例跟随高度
 */
public class WFHRelativeLayout extends RelativeLayout {
    private float followRatio = 1;

    public WFHRelativeLayout(Context context) {
        super(context);
    }

    public WFHRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHFW(context, attrs);
    }

    public WFHRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHFW(context, attrs);
    }

    private void initHFW(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        // The ratio defaults to 1 (square). The one-argument constructor always keeps 1.
        followRatio = typedArray.getFloat(R.styleable.RatioLayout_followRatio, 1.f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's width constraint is ignored. For example, a height spec size of 400 with a
        // ratio of 1.5 gives an exact width of 600. The float product is truncated to an int.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * followRatio), MeasureSpec.EXACTLY), heightMeasureSpec);

    }
}
