package com.obtalin.component;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager for lists that wrap their content (the support library measures wrap_content lists itself).
 */
public class WrapGridManager extends GridLayoutManager {

    public WrapGridManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
