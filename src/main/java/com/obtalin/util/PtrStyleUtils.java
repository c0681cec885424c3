/*
 * Applies ViewUtil.initPtrFrameLayout to a pull-to-refresh layout in one of three ways. The caller
 * can pass the context and auto-refresh flag, pass the layout alone, or let it be found in a root
 * view first.
 */
package com.obtalin.util;

import android.content.Context;
import android.view.View;

import com.obtalin.R;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;

/**
 * Gives a pull-to-refresh layout the app's header through ViewUtil.initPtrFrameLayout.
 */
public class PtrStyleUtils {

    public static void applyStyle(PtrClassicFrameLayout layout, Context context, boolean autoRefresh) {
        ViewUtil.initPtrFrameLayout(layout, context, autoRefresh);
    }

    public static void applyStyle(PtrClassicFrameLayout layout) {
        // Uses the layout's own context and always turns auto-refresh on.
        ViewUtil.initPtrFrameLayout(layout, layout.getContext(), true);
    }

    /** The root's recom_pull_refresh_view, styled. */
    public static PtrClassicFrameLayout setupPtrLayout(View root, Context context, boolean autoRefresh) {
        // The found view is cast to PtrClassicFrameLayout, so the id must name one in root's tree.
        PtrClassicFrameLayout layout = (PtrClassicFrameLayout) root.findViewById(R.id.recom_pull_refresh_view);
        ViewUtil.initPtrFrameLayout(layout, context, autoRefresh);
        return layout;
    }
}
