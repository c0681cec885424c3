package com.obtalin.component;

import android.content.Context;

import com.obtalin.component.stickylistheaders.WrapperViewList;

/**
 * Sticky-header list that is as tall as all its rows, for use inside a scrolling parent.
 */
public class NoScrollWrapperViewList extends WrapperViewList {
    public NoScrollWrapperViewList(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
