/*
 * Frame that, on each addHeart, adds a tinted heart ImageView at its bottom centre and animates it
 * for 2 s. The heart moves up by 80% of the view's height, drifts sideways by a random amount and
 * fades to full transparency, and it is removed when the animation ends. The tint colours are read
 * once from R.array.like_colors.
 */
package com.obtalin.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtalin.R;

import java.util.Random;

/**
 * Floats a heart up from the bottom and fades it out; the heart's colour is one of
 * R.array.like_colors.
 */
public class HeartView extends FrameLayout {
    private final int[] colors;
    private final Random random = new Random();

    public HeartView(Context context) {
        this(context, null);
    }

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.getResources().obtainTypedArray(R.array.like_colors);
        colors = new int[array.length()];
        // An undefined entry reads as 0.
        for (int i = 0; i < colors.length; i++) colors[i] = array.getColor(i, 0);
        array.recycle();
    }

    public int getHeartColorCount() {
        return colors.length;
    }

    /**
     * colorIndex must be from 0 to getHeartColorCount() - 1.
     */
    public void addHeart(int colorIndex) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(R.drawable.ic_heart);
        heart.setColorFilter(colors[colorIndex]);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
        addView(heart, params);
        // Before layout the height is 0, so 1 is used and the heart still moves slightly. With a
        // height of 500 px it rises 400 px.
        float rise = -Math.max(getHeight(), 1) * 0.8f;
        AnimatorSet set = new AnimatorSet();
        // The sideways drift is up to a quarter of the width in either direction: in a 400 px
        // view, between -100 and +100 px.
        set.playTogether(ObjectAnimator.ofFloat(heart, "translationY", 0, rise),
                ObjectAnimator.ofFloat(heart, "translationX", 0, (random.nextFloat() - 0.5f) * getWidth() / 2),
                ObjectAnimator.ofFloat(heart, "alpha", 1f, 0f));
        set.setDuration(2000);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(heart);
            }
        });
        set.start();
    }
}
