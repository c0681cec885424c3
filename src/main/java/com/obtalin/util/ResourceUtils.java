package com.obtalin.util;

import android.content.Context;

import com.obtalin.AppApplication;
import com.utils.Utils;

/**
 * Strings and colours from the application's resources, and the singer level icons.
 */
public class ResourceUtils {

    public static String getString(int resId) {
        return AppApplication.getContext().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return AppApplication.getContext().getString(resId, args);
    }

    public static int getColor(int resId) {
        return AppApplication.getContext().getResources().getColor(resId);
    }

    /** The singer_level drawable of the level; levels above 20 share the level 20 one. */
    public static int getLevelIcon(int level, Context context) {
        return Utils.getResId(context, "singer_level" + Math.min(level, 20), "drawable");
    }
}
