package com.obtalin.presenter;

import android.support.v7.widget.RecyclerView;

import com.obtalin.component.pulltorefresh.PullToRefreshBase;

/**
 * A paged list view and the presenter that fills it.
 */
public class BasePresenter {
    public interface Presenter {
        void start();

        void destroy();
    }

    public interface View {
        void setAdapter(RecyclerView.Adapter adapter);

        /** Opens what a list entry points at: type and id of the item. */
        void navigate(int type, int itemId);

        void stopRefresh();

        void setPresenter(Presenter presenter);

        void showEmpty();

        void showLoading(boolean show);

        void showFailure();

        void setRefreshMode(PullToRefreshBase.Mode mode);

        void showLoadingDialog(boolean show);
    }
}
