/*
 * Clips every draw of the image to the largest circle centred in the view, and can paint a cover
 * colour inside that same circle. Both setters redraw at once.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside a circle. With the foreground on, a cover colour is laid over the image.
 */
public class CircleImageView extends ImageView {
    private final Path mClip = new Path();
    /**
     * ARGB: black with alpha 0x66, so the image still shows through.
     */
    private int mCoverColor = 0x66000000;
    private boolean mDrawForeground;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCoverColor(int color) {
        mCoverColor = color;
        invalidate();
    }

    public void setDrawForeground(boolean draw) {
        mDrawForeground = draw;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // The path is rebuilt on each draw so that it follows size changes. For a 100x60 view the
        // circle is centred at (50, 30) with radius 30.
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        if (mDrawForeground) {
            canvas.drawColor(mCoverColor);
        }
        canvas.restore();
    }
}
