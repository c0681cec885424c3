/*
 * Camera preview view whose height follows its width: onMeasure swaps the height spec for an exact
 * height of width times ratio, so the parent's height limit is ignored.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.obtalin.R;

import java.util.concurrent.TimeoutException;

import org.wysaid.view.CameraGLSurfaceView;

public class RatioCameraSurfaceView extends CameraGLSurfaceView {
    /**
     * Height over width; the width spec's size is multiplied by it, so values above 1 make the
     * view taller than wide.
     */
    private float ratio = 1.333333f; // height / width

    public RatioCameraSurfaceView(Context context) {
        super(context);
    }

    public RatioCameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context, attrs);
    }

    private void applyStyle(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The cast truncates: a 720 px width gives 720 × 1.333333 = 959.99976, so the height is
        // 959 px.
        w = (int) (w * ratio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
    }
}
