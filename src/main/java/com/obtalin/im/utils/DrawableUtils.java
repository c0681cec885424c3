/*
 * Builds a pressed/normal view background from two plain colors.
 */
package com.obtalin.im.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {

    /** A background of normalColor that turns pressedColor while pressed. */
    public static StateListDrawable getStateListDrawable(int normalColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // A StateListDrawable uses the first state that matches, and this empty set matches every
        // state, so it must come after the pressed entry or the pressed color would never show.
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }
}
