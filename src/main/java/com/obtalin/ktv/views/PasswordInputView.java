/*
 * Limits input to at most four digits, using a numeric password input type and a length filter. It
 * then replaces the normal drawing with its own onDraw. The box count, the box width and the
 * number of dots all come from PASSWORD_LENGTH and the current text length.
 */
package com.obtalin.ktv.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Digit field drawn as a row of boxes, one per password digit, with a dot for each digit typed.
 * The typed text itself is not drawn.
 */
public class PasswordInputView extends AppCompatEditText {
    /**
     * Changing this value changes the length filter, the number of boxes drawn and
     * getPasswordLength together.
     */
    private static final int PASSWORD_LENGTH = 4;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        // Replaces the default EditText background, so no stock underline shows beneath the boxes.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public int getPasswordLength() {
        return PASSWORD_LENGTH;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // Boxes split the width evenly; a 400px-wide view gets four 100px boxes.
        float box = getWidth() / (float) PASSWORD_LENGTH;
        // The length filter caps this at 4, so dots never outnumber boxes.
        int typed = getText() == null ? 0 : getText().length();
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(density);
            mPaint.setColor(0xFF999999);
            // Each box is inset by one density unit per side. At density 2 with 100px boxes, box 1
            // spans x 102 to 198, which leaves a gap between neighbours' strokes.
            canvas.drawRect(i * box + density, density, (i + 1) * box - density, getHeight() - density, mPaint);
            if (i < typed) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xFF333333);
                canvas.drawCircle(i * box + box / 2, getHeight() / 2f, 5 * density, mPaint);
            }
        }
    }
}
