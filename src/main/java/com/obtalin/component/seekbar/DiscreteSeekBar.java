/*
 * Holds an integer value clamped to -50..50 and draws it through three drawables layered as track,
 * progress, rule, all sized to the whole view in onSizeChanged. setProgress is the one path that
 * changes the value: it pushes the value to the progress and rule drawables and notifies the
 * listener only when the value really changes. Touches run startDragging, updateDragging and
 * stopDragging in that order. While mDragging is set, onDraw adds the value's text near the bottom
 * edge, at the x that matches the value.
 */
package com.obtalin.component.seekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obtalin.component.seekbar.internal.drawable.ProgressDrawable;
import com.obtalin.component.seekbar.internal.drawable.RuleDrawable;
import com.obtalin.component.seekbar.internal.drawable.TrackRectDrawable;

/**
 * Whole-number seek bar from -50 to 50 drawn as a ruler, the progress filling out from the centre.
 * Dragging sets the value under the finger and shows it (through the NumericTransformer) on the
 * bar. A drag started by touching the bar reports start and stop tracking; a bar marked touched
 * reports stop tracking when its drag is stopped.
 */
public class DiscreteSeekBar extends View {

    public static abstract class NumericTransformer {
        public abstract int transform(int value);

        public String transformToString(int value) {
            return String.valueOf(value);
        }

        public boolean useStringTransform() {
            return false;
        }
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /**
     * The range is fixed; getMin and getMax only report these bounds.
     */
    private static final int MIN = -50, MAX = 50, PROGRESS_COLOR = 0xFFFF6A3C;
    private final TrackRectDrawable mTrack;
    private final ProgressDrawable mProgressDrawable;
    private final RuleDrawable mRule;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NumericTransformer mTransformer;
    private OnProgressChangeListener mListener;
    private int mValue;
    private boolean mDragging, mTouched;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // One density unit truncated to whole pixels, passed as the last argument to all three
        // drawables.
        int divider = (int) density;
        mTrack = new TrackRectDrawable(0xFFCCCCCC, 0xFFF2F2F2, divider);
        mProgressDrawable = new ProgressDrawable(PROGRESS_COLOR, 0xFFF2F2F2, 0xFFC43C12, divider);
        mProgressDrawable.setMax(MAX);
        mRule = new RuleDrawable(1, 0xFFFFFFFF, 0xFF999999, divider);
        mRule.setMax(MAX);
        mTextPaint.setColor(0xFF333333);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMin() {
        return MIN;
    }

    public int getMax() {
        return MAX;
    }

    public int getProgress() {
        return mValue;
    }

    public ColorStateList getProgressColor() {
        // A new single-colour list is built on each call from the fixed progress colour.
        return ColorStateList.valueOf(PROGRESS_COLOR);
    }

    public boolean isDragging() {
        return mDragging;
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        mTransformer = transformer;
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    public void setRuleCount(int ruleCount) {
        mRule.setDrawCount(ruleCount);
        invalidate();
    }

    public void setDrawPoint(int drawPoint) {
        mRule.setDrawPoint(drawPoint);
        invalidate();
    }

    public void setDefaultBorderColor(int color) {
        mTrack.setDefaultBorderColor(color);
        mRule.setDefaultBorderColor(color);
        invalidate();
    }

    /**
     * mTouched decides whether stopDragging reports onStopTrackingTouch. onTouchEvent sets it on a
     * down and stopDragging clears it.
     */
    public void setTouched(boolean touched) {
        mTouched = touched;
    }

    public void setProgress(int value) {
        setProgress(value, false);
    }

    public void setProgress(int value, boolean fromUser) {
        // Clamps first, so setProgress(80) stores 50. A value equal to the current one returns
        // with no redraw and no callback, so setting the same value twice notifies only once.
        value = Math.max(MIN, Math.min(MAX, value));
        if (value != mValue) {
            mValue = value;
            mProgressDrawable.setProgress(value);
            mRule.updateProgress(value);
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    /** Starts showing the value; byTouch (a finger on the bar) also reports start tracking and seeks. */
    public void startDragging(MotionEvent ev, boolean byTouch) {
        mDragging = true;
        invalidate();
        // Without byTouch only the value display turns on; the value stays as it is and no
        // start-tracking callback is sent.
        if (byTouch) {
            if (mListener != null) {
                mListener.onStartTrackingTouch(this);
            }
            updateDragging(ev);
        }
    }

    /** Seeks to the value under the event's x. */
    public void updateDragging(MotionEvent ev) {
        // Skipped before the first layout, while the width is still 0 and x can't be mapped to a
        // value.
        if (getWidth() > 0) {
            // The x share of the width maps linearly onto MIN..MAX. On a 200 px bar, x = 150 gives
            // -50 + round(0.75 * 100) = 25. An x beyond either end is clamped by setProgress.
            setProgress(MIN + Math.round(ev.getX() / getWidth() * (MAX - MIN)), true);
        }
    }

    /** Hides the value; if the bar was touched, reports stop tracking. */
    public void stopDragging() {
        // Read before the flag is reset so the decision belongs to this drag. The listener runs
        // after both flags are cleared, so isDragging() is already false inside
        // onStopTrackingTouch.
        boolean touched = mTouched;
        mDragging = false;
        mTouched = false;
        invalidate();
        if (touched && mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps ancestors from intercepting the rest of this gesture, so a scrolling
                // container can't take over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Set before startDragging so the matching stopDragging on up or cancel reports
                // stop tracking.
                setTouched(true);
                startDragging(event, true);
                break;
            case MotionEvent.ACTION_MOVE:
                updateDragging(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                break;
        }
        // Consumes every event, the down included, so the bar receives the whole gesture.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // All three drawables cover the full view. onDraw draws them in order, so the rule lies
        // over the progress and the progress over the track.
        mTrack.setBounds(0, 0, w, h);
        mProgressDrawable.setBounds(0, 0, w, h);
        mRule.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTrack.draw(canvas);
        mProgressDrawable.draw(canvas);
        mRule.draw(canvas);
        if (mDragging) {
            String text;
            if (mTransformer == null) {
                text = String.valueOf(mValue);
            } else if (mTransformer.useStringTransform()) {
                text = mTransformer.transformToString(mValue);
            } else {
                text = String.valueOf(mTransformer.transform(mValue));
            }
            // Mirrors the touch mapping: 0 sits at the centre, 50 at the right edge and -50 at the
            // left. On a 200 px bar, value 25 gives 100 * 1.5 = 150.
            float x = getWidth() / 2f * (1 + mValue / (float) MAX);
            // Keeps the whole text inside the bar. At -50 the text would be centred on x = 0, so
            // it is moved right by half its width.
            x = Math.max(mTextPaint.measureText(text) / 2, Math.min(getWidth() - mTextPaint.measureText(text) / 2, x));
            // The baseline sits above the bottom edge by the text's descent plus an eighth of the
            // view height.
            canvas.drawText(text, x, getHeight() - mTextPaint.descent() - getHeight() / 8f, mTextPaint);
        }
    }
}
