package com.obtalin.component;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Vertical staggered grid for lists that wrap their content (the support library measures wrap_content lists itself).
 */
public class WrapStaggeredManager extends StaggeredGridLayoutManager {

    public WrapStaggeredManager(int spanCount) {
        super(spanCount, VERTICAL);
    }
}
