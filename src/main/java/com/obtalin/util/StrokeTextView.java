/*
 * Draws outlined text by rendering the TextView twice per frame: first as a stroke in strokeColor
 * at strokeWidth, then as a normal fill in the view's own text colors on top.
 */
package com.obtalin.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obtalin.R;

public class StrokeTextView extends TextView {
    /**
     * 描边宽度
     */
    private int strokeWidth;
    private final int defaultStrokeWidth = 2;
    /**
     * 描边颜色
     */
    private int strokeColor;
    private final int defaultStrokeColor = Color.BLACK;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // The default of 2 is taken as pixels, while values from XML are converted from their
        // dimension units.
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.StrokeTextView_textStrokeWidth, defaultStrokeWidth);
        strokeColor = typedArray.getColor(R.styleable.StrokeTextView_textStrokeColor, defaultStrokeColor);

        typedArray.recycle();
    }

    public StrokeTextView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The normal colors are saved before the stroke pass replaces them, so the fill pass can
        // put them back.
        ColorStateList colorStateList = getTextColors();
        TextPaint paint = getPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(10);

        setTextColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        super.onDraw(canvas);

        // The fill pass covers the inner half of the stroke, which leaves an outline about half of
        // strokeWidth wide outside the glyphs.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(colorStateList);
        super.onDraw(canvas);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }
}
