/*
 * Draws a ruler of drawCount evenly spaced rounded tick marks with drawPoint dots in each gap; the
 * middle tick is taller and in signedColor. Progress, scaled against max, highlights the ticks and
 * dots between the center and the current value. Each one is first painted in signedColor when it
 * lies on the progress side, then repainted in the normal color only inside a clip covering the
 * area past the value. Setters only store values, and the next draw uses them.
 */
package com.obtalin.component.seekbar.internal.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.obtalin.AppApplication;
import com.obtalin.util.Util;

/**
 * 微分刻度
 */

public class RuleDrawable extends Drawable {
    // line witdh
    private int lineWidth = 4;
    // line point number
    private int drawPoint = 4;
    /**
     * Number of tick marks; they sit at multiples of width / (drawCount + 1), so the outer gaps
     * match the inner ones.
     */
    private int drawCount;
    private int max = 100;
    private int progress;
    private RectF mTempRect;
    private Paint mLinePaint;
    private Paint mSignedPaint;
    private int zero;
    private int normalColor;
    private Rect rect;
    private int dividerHeight;

    public RuleDrawable(int drawCount, int signedColor, int normalColor, int dividerHeight) {
        this.drawCount = drawCount;
        this.normalColor = normalColor;
        this.dividerHeight = dividerHeight;
        rect = new Rect();
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(normalColor);

        mTempRect = new RectF();

        mSignedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSignedPaint.setColor(signedColor);

        // Replaces the initial 4 with the result of Util.dip2px for 2.0F.
        lineWidth = Util.dip2px(AppApplication.getContext(), 2.0F);

    }


    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        rect.inset(0, dividerHeight);
        int width = rect.width();
        int height = rect.height();
        int increase = (int) (width / ((drawCount + 1) * 1f));
        if (drawCount > 1) {
            // Index of the center tick: drawCount 5 gives 2 + 0 = 2 and drawCount 4 gives 1 + 1 =
            // 2. With drawCount 1 or less, zero keeps its earlier value (0 at first), and the zero
            // > 0 test below then styles no tick as the center.
            zero = ((drawCount - 1) / 2) + (drawCount - 1) % 2;
        }

        // Where a line centred in the width starts; the clip edges use centerLeft + push, so the
        // highlight begins at the center line.
        int centerLeft = (int) (width / 2f - lineWidth / 2f);
        int push = (int) (width / 2f * (progress / (max * 1f)));
        for (int i = 0; i < drawCount; i++) {
            int signHeight;
            if (zero > 0 && zero == i) {
                signHeight = height / 2;
                mLinePaint.setColor(mSignedPaint.getColor());
            } else {
                // Other ticks are height / 4 tall, e.g. 10 px for height 40, against 20 px for the
                // center tick.
                signHeight = (height / 2 - height / 4);
                mLinePaint.setColor(normalColor);
            }
            mTempRect.left = (i + 1) * increase - lineWidth / 2;
            mTempRect.top = (height - signHeight) / 2 + dividerHeight;

            mTempRect.right = (i + 1) * increase + lineWidth / 2;
            mTempRect.bottom = mTempRect.top + signHeight;
            canvas.drawRoundRect(mTempRect, lineWidth / 2, lineWidth / 2, mLinePaint);

            canvas.save();
            // For positive progress, ticks from the center rightward are painted in signedColor,
            // and the clip limits the normal-colour repaint to the area right of the value, so
            // only center-to-value stays highlighted. Negative progress mirrors this to the left.
            // At zero, the unclipped repaint covers everything. For the center tick, mLinePaint
            // already holds the signed color.
            if (progress > 0) {
                if (i >= zero) {
                    canvas.drawRoundRect(mTempRect, lineWidth / 2, lineWidth / 2, mSignedPaint);
                }
                canvas.clipRect(centerLeft + push, 0, width, height);
            } else if (progress < 0) {
                if (i <= zero) {
                    canvas.drawRoundRect(mTempRect, lineWidth / 2, lineWidth / 2, mSignedPaint);
                }
                canvas.clipRect(0, 0, centerLeft + push, height);
            }
            canvas.drawRoundRect(mTempRect, lineWidth / 2, lineWidth / 2, mLinePaint);
            canvas.restore();
        }
        // The tick loop may leave the center tick's color in mLinePaint, so the dots need
        // normalColor restored.
        mLinePaint.setColor(normalColor);
        // Example: increase 100 and drawPoint 4 give pointIncrement 20, with dots at 20, 40, 60
        // and 80 within each gap.
        int pointIncrement = (int) (increase / ((drawPoint + 1) * 1f));
        // Gap i runs from tick i - 1 to tick i, giving drawCount + 1 gaps; i - 1 >= zero selects
        // the gaps right of the center tick and i - 1 < zero those left of it.
        for (int i = 0; i < drawCount + 1; i++) {
            int left = i * increase;
            for (int j = 0; j < drawPoint; j++) {
                left += pointIncrement;
                canvas.drawCircle(left, height / 2 + dividerHeight, lineWidth / 2 + lineWidth / 3, mLinePaint);

                canvas.save();
                if (progress > 0) {
                    if (i - 1 >= zero)
                        canvas.drawCircle(left, height / 2 + dividerHeight, lineWidth / 2 + lineWidth / 3, mSignedPaint);

                    canvas.clipRect(centerLeft + push, 0, width, height);
                } else if (progress < 0) {
                    if (i - 1 < zero)
                        canvas.drawCircle(left, height / 2 + dividerHeight, lineWidth / 2 + lineWidth / 3, mSignedPaint);

                    canvas.clipRect(0, 0, centerLeft + push, height);
                }
                canvas.drawCircle(left, height / 2 + dividerHeight, lineWidth / 2 + lineWidth / 3, mLinePaint);
                canvas.restore();
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }


    public void updateProgress(int progress) {
        this.progress = progress;
    }

    public void setDrawCount(int drawCount) {
        this.drawCount = drawCount;
    }

    public void setDrawPoint(int drawPoint) {
        this.drawPoint = drawPoint;
    }

    public void setDefaultBorderColor(int color) {
        this.normalColor = color;
        mLinePaint.setColor(color);
    }

    public void setMax(int max) {
        this.max = max;
    }
}
