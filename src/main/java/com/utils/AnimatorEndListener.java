package com.utils;

import android.animation.AnimatorListenerAdapter;

/**
 * An Animator.AnimatorListener whose callbacks do nothing; callers override the ones they need.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
}
