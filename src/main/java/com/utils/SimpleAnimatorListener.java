/*
 * Animator listener that, when an animation ends, writes the stored left and top values into the
 * view's margins so the view stays at its final position; the other callbacks do nothing.
 */
package com.utils;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

public class SimpleAnimatorListener implements Animator.AnimatorListener {
    protected View _view;
    protected int _t, _l,_r,_b;//view的最终位置

    public SimpleAnimatorListener() {
    }

    public SimpleAnimatorListener(View v, int l, int t){
        _view = v;
        _t = t;
        _l = l;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The view's layout params must be MarginLayoutParams or the cast throws; with the
        // no-argument constructor _view is null unless a subclass sets it before the animation
        // ends.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) _view.getLayoutParams();
        lp.topMargin = _t;
        lp.leftMargin = _l;
        _view.setLayoutParams(lp);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
