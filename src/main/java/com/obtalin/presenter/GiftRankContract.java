package com.obtalin.presenter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * A gift rank list and the presenter that loads it.
 */
public class GiftRankContract {
    public interface View {
        Context getHostContext();

        void setAdapter(RecyclerView.Adapter adapter);

        void setPresenter(Presenter presenter);

        void showLoading();

        /** isNoData: the list loaded but is empty; otherwise loading failed. */
        void showEmpty(boolean isNoData);

        void showContent();
    }

    public interface Presenter {
        void loadData();

        void destroy();
    }
}
