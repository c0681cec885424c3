/*
 * Draws a progress ring. setProgress clamps the value to 0..100 and asks for a redraw. onDraw fits
 * a square ring in the centre of the view, draws a faint full circle as the track, then draws an
 * arc over it whose sweep is the progress share of 360 degrees.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top with a progress of 0 to 100.
 */
public class ProgressWheel extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, turned into pixels with the screen density.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke width so the stroke's outer edge stays inside the
        // square.
        float half = mPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        mOval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        mPaint.setColor(0x33FFFFFF);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(0xFFFF6A3C);
        // The sweep starts at -90 degrees, the top, and runs clockwise; progress 25 gives 25 * 360
        // / 100 = 90 degrees.
        canvas.drawArc(mOval, -90, mProgress * 360 / 100f, false, mPaint);
    }
}
