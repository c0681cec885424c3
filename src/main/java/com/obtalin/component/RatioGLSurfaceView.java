/*
 * Camera GL surface view whose height derives from its width: onMeasure passes the width spec on
 * and replaces the height with an exact size of width times followRatio.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obtalin.R;

import org.wysaid.view.CameraGLSurfaceView;

/**
 * 可以设置GLSurfaceView与屏幕宽度的比例
 */
public class RatioGLSurfaceView extends CameraGLSurfaceView {
    private float followRatio = 1.333333F;

    public RatioGLSurfaceView(Context context) {
        super(context);
    }

    public RatioGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrib(context, attrs);
    }

    private void initAttrib(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 720 px width gives (int)(720 × 1.333333), which is 959 px of height, since
        // the cast truncates.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec)*followRatio), MeasureSpec.EXACTLY));
    }

}
