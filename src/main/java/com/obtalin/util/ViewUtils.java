package com.obtalin.util;

import android.view.View;

/**
 * Looks a view up inside a given parent view.
 */
public class ViewUtils {
    public static View findView(View parent, int id) {
        return parent.findViewById(id);
    }
}
