/*
 * Draws a two-way progress bar. From the horizontal center of the bounds, shrunk vertically by
 * dividerHeight, it fills a rectangle to the right for positive progress or to the left for
 * negative progress. It then draws a small filled triangle marker at the bar's outer end. Neither
 * setter invalidates, so the caller must trigger the redraw itself.
 */
package com.obtalin.component.seekbar.internal.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Calibration seekbar icon that represents the progress
 */
public class ProgressDrawable extends Drawable {
    private Paint paint;
    private Paint mIndicatorPaint;
    private Paint mBgPaint;
    /**
     * progress equal to max reaches the right edge of the inset bounds and -max reaches the left
     * edge; the default progress of 0 draws only the marker.
     */
    private int max = 100, progress;
    /**
     * Half-width of the marker triangle; draw raises it to height / 8 when that is larger and
     * stores it back, so it never shrinks between draws.
     */
    private int mPolygonWidth = 3;
    private Rect mTempRect;
    private int dividerHeight;

    public ProgressDrawable(int progresColor, int bgColor, int indicatorColor, int dividerHeight) {
        this.dividerHeight = dividerHeight;
        mTempRect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(progresColor);
        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setColor(bgColor);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setStyle(Paint.Style.FILL);
        mIndicatorPaint.setColor(indicatorColor);
    }

    @Override
    public void draw(Canvas canvas) {
        mTempRect.set(getBounds());
        // Shrinks the area by dividerHeight at top and bottom, leaving those bands to the track
        // drawn beneath.
        mTempRect.inset(0, dividerHeight);
        int min_ = 0;
        int width = mTempRect.width();
        int height = mTempRect.height();
        // Example: width 200, max 100, progress 50 gives 100 * 0.5 = 50 px; progress -50 gives
        // -50, so push keeps the sign of progress.
        int push = (int) (width / 2 * (progress / (max * 1f)));

        Rect m = new Rect(mTempRect);
        Path mPath = new Path();
        mPolygonWidth = Math.max(height / 8, mPolygonWidth);
        if (progress > min_) {
            int left = m.left = mTempRect.left + width / 2;

            m.right = left + push;
            canvas.drawRect(m, paint);

            // Triangle with its base on the top edge and its tip at height / 3, centred on the
            // bar's right end.
            mPath.moveTo(m.right - mPolygonWidth, mTempRect.top);
            mPath.lineTo(m.right, height / 3);
            mPath.lineTo(m.right + mPolygonWidth, mTempRect.top);
        } else if (progress < min_) {
            int right = m.right = mTempRect.left + width / 2;
            // push is negative here, so left lands to the left of the center and the bar ends at
            // the center.
            m.left = right + (push);
            canvas.drawRect(m, paint);


            mPath.moveTo(m.left - mPolygonWidth, mTempRect.top);
            mPath.lineTo(m.left, height / 3);
            mPath.lineTo(m.left + mPolygonWidth, mTempRect.top);
        } else {
            mPath.moveTo(width / 2 - mPolygonWidth, mTempRect.top);
            mPath.lineTo(width / 2, height / 3);
            mPath.lineTo(width / 2 + mPolygonWidth, mTempRect.top);
        }

        canvas.drawPath(mPath, mIndicatorPaint);
    }


    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setMax(int max) {
        this.max = max;
    }

    // progress may be negative; it is drawn to the left of the center.
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
