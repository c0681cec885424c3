/*
 * A TextureView whose width is forced to its height times followRatio. The ratio is read from the
 * same RatioLayout followRatio attribute. onMeasure swaps in an exact width derived from the
 * height spec and keeps the height spec unchanged.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.TextureView;

import com.obtalin.R;

/**
 * 宽度按比例跟随高度的TextureView
 */
public class WFHTextureView extends TextureView {
    private float followRatio = 1;

    public WFHTextureView(Context context) {
        super(context);
    }

    public WFHTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHFW(context, attrs);
    }

    public WFHTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHFW(context, attrs);
    }

    private void initHFW(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        // Without the ratio, or with the one-argument constructor, width equals height.
        followRatio = typedArray.getFloat(R.styleable.RatioLayout_followRatio, 1.f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is read from the height spec whatever its mode. For example, a height of 720
        // with a ratio of 16/9 ≈ 1.778 gives an exact width of 1280. The float product is
        // truncated to an int.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * followRatio), MeasureSpec.EXACTLY), heightMeasureSpec);

    }
}
