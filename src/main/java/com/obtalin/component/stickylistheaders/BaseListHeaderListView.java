/*
 * A frame whose only added child is the list from newWrapperViewList, filling it. Every
 * constructor chains to the three-argument one, which builds and adds that list.
 */
package com.obtalin.component.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame that holds a sticky-header list. Subclasses choose the list by overriding
 * newWrapperViewList.
 */
public abstract class BaseListHeaderListView extends FrameLayout {
    private final WrapperViewList mList;

    public BaseListHeaderListView(Context context) {
        this(context, null);
    }

    public BaseListHeaderListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseListHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // newWrapperViewList is called while this constructor runs, before a subclass's own field
        // initialisers, so an override must not depend on subclass fields.
        mList = newWrapperViewList();
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WrapperViewList newWrapperViewList() {
        return new WrapperViewList(getContext());
    }
}
