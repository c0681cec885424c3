/*
 * Declares the gift givers list screen and its presenter: the view shows the song's details and
 * the list, and ends a load-more or turns pulling off when the presenter asks.
 */
package com.obtalin.contract;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.obtalin.component.pulltorefresh.PullToRefreshBase;

/**
 * The list of users who gave gifts to a song, and its presenter.
 */
public class GiftGivingListContract {
    public interface IView {
        Context getViewContext();

        void setAdapter(RecyclerView.Adapter adapter);

        void showSongInfo(String name, String icon, String gameTimes, String desc);

        void setPresenter(IPresenter presenter);

        void setRefreshMode(PullToRefreshBase.Mode mode);

        void onLoadMoreComplete();
    }

    public interface IPresenter {
        void start();

        void loadMore();

        void destroy();
    }
}
