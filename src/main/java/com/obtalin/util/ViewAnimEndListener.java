package com.obtalin.util;

import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;

/**
 * A ViewPropertyAnimatorListener whose callbacks do nothing; callers override the ones they need.
 */
public abstract class ViewAnimEndListener extends ViewPropertyAnimatorListenerAdapter {
}
