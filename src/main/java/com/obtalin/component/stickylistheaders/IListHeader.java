package com.obtalin.component.stickylistheaders;

import android.view.View;

/**
 * Operations a sticky-header container calls on its inner list, including footer membership
 * checks.
 */
public interface IListHeader {

    /**
     * set a blocking flag. When it's true, it will not any layout.
     * so it will working faster during such as scrolling.
     */
    void setBlockLayoutChildren(boolean block);

    int getFixedFirstVisibleItem();


    void setTopClippingLength(int topClipping);


    void setLifeCycleListener(WrapperViewList.LifeCycleListener listener);

    /**
     * Verify whether the given view is one of the footer views.
     *
     * @param v The view to check
     * @return true contain, false can't contain.
     */
    boolean containsFooterView(View v);
}
