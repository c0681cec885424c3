package com.utils;

import android.view.View;

/**
 * Fills the target's @ViewInject fields from parent (from the target itself when parent is null)
 * through ViewUtils.bindViewIds.
 */
public class ViewInjector {

    public static void inject(Object target, View parent, View.OnClickListener clickListener) {
        ViewUtils.bindViewIds(target, parent, clickListener);
    }
}
