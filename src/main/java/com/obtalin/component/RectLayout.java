/*
 * Makes a FrameLayout's height, or its width, a multiple of the other side by rewriting one
 * measure spec before normal measurement. The side kept from the parent and the multiplier come
 * from the RectLayout attributes, defaulting to fixed width and 1.0, and can be changed through
 * the setters.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obtalin.R;

public class RectLayout extends FrameLayout {
    private static final String TAG = RectLayout.class.getSimpleName();

    //fixed width or height
    private static final int FIXED_SIDE_WIDTH = 0;
    private static final int FIXED_SIDE_HEIGHT = 1;

    //width:height
    private static final float RATIO_HEIGHT_WIDTH_1X1 = 1.0f; // 1:1
    private static final float RATIO_WIDTH_HEIGHT_3X4 = 4 / 3.00f; // 3:4
    private static final float RATIO_WIDTH_HEIGHT_4X3 = 3 / 4.00f; // 4:3

    // 长宽比
    private float ratio = RATIO_WIDTH_HEIGHT_3X4;

    // 固定宽 | 固定高
    private int fixedSide = FIXED_SIDE_WIDTH;

    public RectLayout(Context context) {
        this(context, null);
    }

    public RectLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RectLayout);
        fixedSide = ta.getInt(R.styleable.RectLayout_rectFixedSide, FIXED_SIDE_WIDTH);
        ratio = ta.getFloat(R.styleable.RectLayout_rectRatio, RATIO_HEIGHT_WIDTH_1X1);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size and mode are both taken from the fixed side's spec; the mode is reused unchanged,
        // so an AT_MOST width yields an AT_MOST height.
        int size = MeasureSpec.getSize(getFixedSide() == FIXED_SIDE_WIDTH ? widthMeasureSpec : heightMeasureSpec);
        int mode = MeasureSpec.getMode(getFixedSide() == FIXED_SIDE_WIDTH ? widthMeasureSpec : heightMeasureSpec);

        // The compound assignment truncates the float product: width 300 at ratio 4/3 gives height
        // 400, and at 0.75 gives 225.
        size *= getRatio();

        int newSpecs = MeasureSpec.makeMeasureSpec(size, mode);
        if (getFixedSide() != FIXED_SIDE_WIDTH) {
            widthMeasureSpec = newSpecs;
        }
        if (getFixedSide() == FIXED_SIDE_WIDTH) {
            heightMeasureSpec = newSpecs;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * get fixed side
     *
     * @return int
     */
    public int getFixedSide() {
        return fixedSide;
    }

    /**
     * set fixed width or height
     *
     * @param fixedSide
     */
    public void setFixedSide(int fixedSide) {
        this.fixedSide = fixedSide;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * set width:height
     *
     * @param ratio
     */
    public void setRatio(float ratio) {
        // onMeasure reads the stored value on the next measure pass.
        this.ratio = ratio;
        invalidate();
    }
}
