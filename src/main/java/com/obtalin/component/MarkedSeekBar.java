/*
 * Draws thin vertical marks over a seek bar's progress track at given fractions of its width.
 * addMark collects a mark and redraws, and clearMarks empties the list. onDraw paints every mark
 * after the normal seek bar drawing, using the color set through setMarketColor.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.obtalin.util.DensityUtils;

import java.util.ArrayList;

public class MarkedSeekBar extends AppCompatSeekBar
{
    private int markerColor;
    private Paint markPaint;
    private int markWidth, markHalfWidth;
    private boolean marksVisible = true;
    /**
     * Fractions of the track width: 0 maps to the left padding edge and 1 to the right. The list
     * has its own lock because onDraw reads it while addMark and clearMarks change it.
     */
    private ArrayList<Float> marks;

    public MarkedSeekBar(Context context)
    {
        super(context, null);
        marks = new ArrayList<>();
        markPaint = new Paint();
        initMarkSize(context);
    }

    public MarkedSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        marks = new ArrayList<>();
        markPaint = new Paint();
        initMarkSize(context);
    }

    public MarkedSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        marks = new ArrayList<>();
        markPaint = new Paint();
        initMarkSize(context);
    }

    private void initMarkSize(Context context)
    {
        markWidth = DensityUtils.dipToPx(context, 2f);
        // Integer halving: an odd width such as 5 px gives 2, so marks are drawn 4 px wide.
        markHalfWidth = markWidth / 2;
    }

    public void setMarketColor(int color)
    {
        markerColor = color;
        markPaint.setColor(markerColor);
    }

    /**
     * Does not invalidate, so cleared marks stay on screen until the next redraw.
     */
    public void clearMarks()
    {
        synchronized (marks)
        {
            marks.clear();
        }
    }

    public void addMark(float fraction)
    {
        synchronized (marks)
        {
            marks.add(fraction);
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        synchronized (this)
        {
            super.onDraw(canvas);

            Drawable progressDrawable = getProgressDrawable();
            int markCount = marks.size();
            if (progressDrawable != null && markCount > 0)
            {
                int paddingLeft = getPaddingLeft();
                int paddingRight = getPaddingRight();
                // Example: a measured width of 500 with 20 px padding on each side gives w = 460;
                // a mark of 0.5 lands at x = 230 + 20 = 250, and its rect spans the progress
                // drawable's bounds vertically.
                int w = getMeasuredWidth() - paddingLeft - paddingRight;
                int hw = markHalfWidth;
                Rect bounds = progressDrawable.getBounds();

                synchronized (marks)
                {
                    for (Float mark : marks)
                    {
                        int x = (int) (w * mark) + paddingLeft;
                        canvas.drawRect(x - hw, bounds.top, x + hw, bounds.bottom, markPaint);
                    }
                }
            }
        }
    }
}
