/*
 * Overrides newWrapperViewList so this header list view gets a NoScrollWrapperViewList, created
 * with the view's own context, in place of the base wrapper list; the constructors only pass their
 * arguments on.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;

import com.obtalin.component.stickylistheaders.BaseListHeaderListView;

public class NoScrollHeaderListView extends BaseListHeaderListView
{
    public NoScrollHeaderListView(Context context) {
        super(context);
    }

    public NoScrollHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public NoScrollWrapperViewList newWrapperViewList(){
        return new NoScrollWrapperViewList(getContext());
    }
}
