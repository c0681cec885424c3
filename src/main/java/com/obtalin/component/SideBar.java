/*
 * Shows the letters of PinyinUtils.ALPHABET evenly spaced down the view and turns finger positions
 * into letters. onTouchEvent maps the finger's y to an index. On each new index it stores that
 * index as the highlighted choice, notifies whichever of the two listeners is set, and puts the
 * letter in the attached TextView. Lifting or cancelling clears the choice and hides the TextView.
 * onDraw reads the same choice to colour the selected letter.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obtalin.util.PinyinUtils;

/**
 * Vertical index of the letters in PinyinUtils.ALPHABET. Touching or dragging over it reports the
 * letter under the finger and shows it in the given TextView until the finger lifts.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener mTouchingListener;
    private OnLetterChangedListener mLetterListener;
    private TextView mTextView;
    /**
     * -1 means no letter is under the finger, so onDraw highlights none.
     */
    private int mChoose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 11 sp text size goes through scaledDensity, so it follows the user's font scale.
        mPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mTouchingListener = listener;
    }

    public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        mLetterListener = listener;
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = PinyinUtils.ALPHABET.length;
        float cell = getHeight() / (float) count;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mChoose ? 0xFFFF6A3C : 0xFF666666);
            // Each letter gets an equal slice of the height. Subtracting the average of ascent and
            // descent centres the glyph vertically in its slice.
            canvas.drawText(String.valueOf(PinyinUtils.ALPHABET[i]), getWidth() / 2f, cell * i + cell / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Handled before the index is worked out, so lifting the finger anywhere clears the choice
        // and hides the TextView.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            if (mTextView != null) {
                mTextView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        // The finger's y as a share of the height picks the slice. With a 26-letter alphabet on a
        // 520 px bar, y = 100 gives 100 / 520 * 26 = 5.0, so index 5.
        int index = (int) (event.getY() / getHeight() * PinyinUtils.ALPHABET.length);
        // Only a change of index fires, so dragging within one slice sends no repeat callbacks. An
        // index past the end, from dragging below the bar, or a negative one, from well above it,
        // is ignored.
        if (index != mChoose && index >= 0 && index < PinyinUtils.ALPHABET.length) {
            mChoose = index;
            String letter = String.valueOf(PinyinUtils.ALPHABET[index]);
            if (mTouchingListener != null) {
                mTouchingListener.onTouchingLetterChanged(letter);
            }
            if (mLetterListener != null) {
                mLetterListener.onLetterChanged(letter);
            }
            if (mTextView != null) {
                mTextView.setText(letter);
                mTextView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        // Returns true for every event so the rest of the gesture keeps arriving here.
        return true;
    }
}
