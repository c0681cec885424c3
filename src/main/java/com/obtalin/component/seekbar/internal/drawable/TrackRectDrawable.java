/*
 * Paints the track in two layers: first the full bounds in borderColor, then the bounds inset
 * vertically by dividerHeight in bgColor. As a result, borderColor shows only as strips of
 * dividerHeight at the top and bottom.
 */
package com.obtalin.component.seekbar.internal.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * track background
 */
public class TrackRectDrawable extends Drawable {
    private int borderColor, bgColor;
    private Paint paint;
    private Rect mTempRect;
    private int dividerHeight;

    public TrackRectDrawable(int borderColor, int bgColor, int dividerHeight) {
        this.borderColor = borderColor;
        this.bgColor = bgColor;
        this.dividerHeight = dividerHeight;
        mTempRect = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        // The color is applied on every draw, so a setDefaultBorderColor change appears at the
        // next draw.
        paint.setColor(borderColor);
        canvas.drawRect(rect, paint);

        mTempRect.left = rect.left;
        mTempRect.top = rect.top;
        mTempRect.right = rect.right;
        mTempRect.bottom = rect.bottom;
        // Example: height 40 with dividerHeight 4 leaves a 32 px background between two 4 px
        // border strips.
        mTempRect.inset(0, dividerHeight);

        paint.setColor(bgColor);
        canvas.drawRect(mTempRect, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public void setDefaultBorderColor(int color) {
        this.borderColor = color;
    }
}
