/*
 * An edit field that draws its text as a row of four fixed cells, each with one character centered
 * above an underline. setup fixes the cell count, colors, spacing and a length filter. onDraw lays
 * out the cells from the current width and text, and onTextChanged forces a redraw after each
 * edit.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

import com.obtalin.util.DensityUtils;

public class VerifyCodeInputView extends AppCompatEditText {

    private Paint paint;
    private Rect textBounds;
    // 需要输入的字符
    private int maxLength;
    private int activeColor;
    private int inactiveColor;
    private int itemSpacing;
    /**
     * Stroke width in pixels for the underlines, and also how far each line is raised from the
     * bottom edge so it stays inside the view.
     */
    private int strokeWidth = 2;

    public VerifyCodeInputView(Context context) {
        super(context);
        setup(context, null);
    }

    public VerifyCodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public VerifyCodeInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        maxLength = 4;
        activeColor = Color.parseColor("#41baff");
        inactiveColor = Color.parseColor("#dddddd");
        itemSpacing = DensityUtils.dpToPx(context, 20.0F);
        //最大长度
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        // The text size is copied only once here, so a later setTextSize on the view does not
        // change the drawn characters.
        paint.setTextSize(getTextSize());
        paint.setStyle(Paint.Style.FILL);

        textBounds = new Rect();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Cell width splits what is left after the gaps. For example, a width of 400 px with 60 px
        // spacing gives (400 - 3 * 60) / 4 = 55 px per cell.
        final float rectWidth = ((getWidth() - itemSpacing * (maxLength -1)) * 1.0f) / maxLength;

        int canvasHeight = getHeight();

        String text = getText().toString();
        for (int i = 0; i < maxLength; i++) {
            float left = i * rectWidth + itemSpacing * i;
            float right = left + rectWidth;
            if (i < text.length()) {
                String letter = String.valueOf(text.charAt(i));
                paint.getTextBounds(letter, 0, 1, textBounds);
                paint.setColor(activeColor);
                canvas.drawText(letter, (left + right)/2 - textBounds.width()/2 - 2, canvasHeight/2 + textBounds.height()/2, paint);
            } else {
                paint.setColor(inactiveColor);
            }
            // The color set in either branch also colors this underline, so filled cells get the
            // active color and empty ones the inactive color.
            canvas.drawLine(left, canvasHeight - strokeWidth, right, canvasHeight - strokeWidth, paint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        invalidate();
    }
}
