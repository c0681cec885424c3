package com.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a list is scrolled to its last item; no further request goes out
 * until the caller reports the load finished (finishLoading or reset).
 */
public class ScrollListener extends RecyclerView.OnScrollListener {

    public interface ScrollCallback {
        void onLoadMore(RecyclerView recyclerView);
    }

    private final ScrollCallback callback;
    private boolean loading;

    public ScrollListener(ScrollCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (loading || dy <= 0 || !(manager instanceof LinearLayoutManager)) return;
        if (((LinearLayoutManager) manager).findLastVisibleItemPosition() >= manager.getItemCount() - 1) {
            loading = true;
            callback.onLoadMore(recyclerView);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void finishLoading() {
        loading = false;
    }

    public void reset() {
        loading = false;
    }
}
