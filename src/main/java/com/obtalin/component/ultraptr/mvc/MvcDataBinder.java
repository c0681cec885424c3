package com.obtalin.component.ultraptr.mvc;

import android.view.View;

import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.PtrHandler;

/**
 * Binds a child page's list to the pull-to-refresh frame of its parent: the frame's handler is
 * the parent's (which refreshes the page in view), and a list helper built here reloads the
 * child's list and closes the parent's header when it is done.
 */
public class MvcDataBinder {
    private final PtrClassicFrameLayout refreshLayout;
    private final View listView;
    private final View refreshView;

    public MvcDataBinder(PtrClassicFrameLayout refreshLayout, View listView, View refreshView, PtrHandler handler) {
        this.refreshLayout = refreshLayout;
        this.listView = listView;
        this.refreshView = refreshView;
        refreshLayout.setPtrHandler(handler);
    }

    public View getListView() {
        return listView;
    }

    /** A helper on the child's own (pull-less) refresh view that ends the parent's refresh. */
    public <DATA> MVCHelper<DATA> createHelper(ILoadViewFactory.ILoadView loadView, ILoadViewFactory.ILoadMoreView loadMoreView) {
        return new MVCHelper<DATA>((RefreshView) refreshView, loadView, loadMoreView) {
            @Override
            protected void onRefreshEnd() {
                refreshLayout.refreshComplete();
            }
        };
    }
}
