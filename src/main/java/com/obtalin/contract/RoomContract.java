package com.obtalin.contract;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

/**
 * The contract between a KTV room list screen and its presenter.
 */
public class RoomContract {
    public interface RoomView {
        void setPresenter(RoomPresenter presenter);

        void setAdapter(RecyclerView.Adapter adapter);

        /** Starts the pull-to-refresh animation of the first load. */
        void tryToInitView();

        /** refreshSuccess: a refresh (true) or a further page (false) has ended. */
        void onLoadFinished(boolean refreshSuccess);

        /** 0 normal, 1 network error, 2 no more rooms, 3 loading. */
        void setLoadMoreState(int state);

        void onLoadMore(RecyclerView recyclerView);

        View getHeaderView();

        View getFooterView();

        <T> void setHeaderData(List<T> data);

        Context getHostContext();

        boolean isActivityAlive();
    }

    public interface RoomPresenter {
        void start();

        void refresh();

        void loadMore();

        boolean hasMore();

        void switchRoomType(int type);

        void notifyEvent(String event);

        void destroy();
    }
}
