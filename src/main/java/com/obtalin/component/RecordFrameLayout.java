/*
 * Record button built from two ImageView children that starts recording on a tap or after a 600 ms
 * hold, stops it when the finger lifts, and tells a VideoChangeListener each time. Touch events
 * post or remove a delayed start. startRecord and stopRecord flip the volatile pressed flag, which
 * the shared animator listener reads to keep the ring pulsing or to reset it. onFinishInflate must
 * have run before any touch, since every path uses ringView and bodyView.
 */
package com.obtalin.component;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

/**
 * Custom view for video taking
 */
public class RecordFrameLayout extends FrameLayout {
    private static final String TAG = RecordFrameLayout.class.getSimpleName();
    private ImageView ringView;
    private ImageView bodyView;

    private volatile boolean pressed;
    private ObjectAnimator expandAnimator;
    private ObjectAnimator lessenAnimator;

    private VideoChangeListener listener;

    public RecordFrameLayout(@NonNull Context context) {
        super(context);
    }

    public RecordFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.e(TAG, "child count:" + getChildCount());
        // The ring is the first child, drawn under the body, the second.
        ringView = (ImageView) getChildAt(0);
        bodyView = (ImageView) getChildAt(1);
        // 0.83 is the body's resting size: startAnimation grows it from here to 1, and
        // resetAnimation returns it here.
        bodyView.setScaleX(0.83f);
        bodyView.setScaleY(0.83f);

        // A tap reaches this only through super.onTouchEvent while not recording. On its release
        // stopRecord runs first and then the click starts recording, so the listener gets
        // onRecordStop followed by onRecordStart, and recording stays on until the next release.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecord();
            }
        });
    }

    /**
     * Posted 600 ms after each press; stopRecord removes it, so a release before then never runs
     * it.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            startRecord();
        }
    };

    private void startRecord() {
        pressed = true;
        startAnimation();
        if(listener != null) {
            listener.onRecordStart();
        }
    }

    private void stopRecord() {
        removeCallbacks(longPressRunnable);
        // Cleared before resetAnimation because cancel() also fires onAnimationEnd; with the flag
        // still set, that callback would start the next ring animation.
        pressed = false;
        resetAnimation();
        if(listener != null) {
            listener.onRecordStop();
        }
    }

    private void startAnimation() {
        PropertyValuesHolder scaleXAnimator = PropertyValuesHolder.ofFloat("scaleX", 0.83f, 1f);
        PropertyValuesHolder scaleYAnimator = PropertyValuesHolder.ofFloat("scaleY", 0.83f, 1f);
        ObjectAnimator bodyExpandAnimator = ObjectAnimator.ofPropertyValuesHolder(bodyView, scaleXAnimator, scaleYAnimator);
        bodyExpandAnimator.setDuration(200);

        PropertyValuesHolder scaleXAnimatorRing = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.8f);
        PropertyValuesHolder scaleYAnimatorRing = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.8f);
        expandAnimator = ObjectAnimator.ofPropertyValuesHolder(ringView, scaleXAnimatorRing, scaleYAnimatorRing);
        expandAnimator.setDuration(590);
        expandAnimator.addListener(animatorListener);

        com.nineoldandroids.animation.AnimatorSet animatorSet = new com.nineoldandroids.animation.AnimatorSet();
        // AnimatorSet applies this 200 ms to each child when it starts, replacing the ring's 590
        // ms. expandAnimator keeps that duration when onAnimationEnd restarts it, so later
        // expansions take 200 ms while each shrink takes 590 ms.
        animatorSet.setDuration(200);
        // The body grows first, and the ring starts expanding only when the body's animation ends;
        // the ring's listener then runs the loop.
        animatorSet.play(bodyExpandAnimator).before(expandAnimator);
        animatorSet.start();
    }

    private com.nineoldandroids.animation.Animator.AnimatorListener animatorListener = new com.nineoldandroids.animation.Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
            // Not pressed: the loop ends and the ring returns to its base scale. This is the path
            // taken when resetAnimation cancels.
            if(!pressed) {
                ringView.setScaleX(1);
                ringView.setScaleY(1);
                return;
            }
            // alternate between expanding and shrinking the ring while pressed
            if(animation == expandAnimator) {
                // Built once and reused for every shrink, because it always targets the same
                // ringView.
                if(lessenAnimator == null) {
                    lessenAnimator = getLessenAnimator();
                }
                lessenAnimator.start();
            } else {
                expandAnimator.start();
            }
        }

        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

        }
    };

    private ObjectAnimator getLessenAnimator() {
        PropertyValuesHolder scaleXAnimatorRing = PropertyValuesHolder.ofFloat("scaleX", 1.8f, 1f);
        PropertyValuesHolder scaleYAnimatorRing = PropertyValuesHolder.ofFloat("scaleY", 1.8f, 1f);
        ObjectAnimator lessenAnimator = ObjectAnimator.ofPropertyValuesHolder(ringView, scaleXAnimatorRing, scaleYAnimatorRing);
        lessenAnimator.setDuration(590);
        lessenAnimator.addListener(animatorListener);
        return lessenAnimator;
    }

    private void resetAnimation() {
        if(expandAnimator != null) {
            expandAnimator.cancel();
        }
        if(lessenAnimator != null) {
            lessenAnimator.cancel();
        }
        bodyView.clearAnimation();
        ringView.clearAnimation();
        // Scales are set directly after cancelling, so both views come back to rest whether or not
        // an animator was running.
        bodyView.setScaleX(0.83f);
        bodyView.setScaleY(0.83f);
        ringView.setScaleX(1);
        ringView.setScaleY(1);
    }

    public void setOnVideoChangeListener(VideoChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean recording = pressed;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each press posts a start; only ACTION_UP or ACTION_CANCEL removes it, through
                // stopRecord.
                postDelayed(longPressRunnable, 600);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecord();
                break;
        }

        // Read before the switch, so no event of a recording reaches super, not even the release
        // that stops it, whose click would start it again. Returning true keeps this view
        // receiving the rest of the gesture.
        if (!recording) {
            super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Both callbacks run on the view's thread, from stopRecord, the click or the posted runnable.
     */
    public interface VideoChangeListener {
        void onRecordStart();

        void onRecordStop();
    }
}
