/*
 * Shows the user's favorite songs with the list screen inherited from MyWorksActivity, with the
 * right-hand action hidden and the adapter switched to favorite mode. Pages are requested from
 * SongDataMgr under the GET_COLLECT_LIST task id. Each result arrives in onLoadDataFinish, which
 * keeps it so the next request can continue from its start value.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.FavoriteList;
import com.obtalin.task.TaskConst;

import java.util.List;

public class FavoriteActivity extends MyWorksActivity {
    private FavoriteList mList;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mRightView.setVisibility(View.GONE);
        mAdapter.setIsFavorite(true);
    }

    @Override
    public String getTileName() {
        return getResources().getString(R.string.my_favorite);
    }

    @Override
    public void loadData(int page) {
        // The first load starts at 0. Later loads reuse the start carried by the last FavoriteList
        // received, with a page size of 15.
        int start = (mList == null ? 0 : mList.start);
        SongDataMgr.getInstance().loadFaborite(start, 15, page);
    }

    @Override
    protected void emptyHandle(TextView infoTv, TextView actionTv) {
        infoTv.setText(R.string.tips_no_favorites);
        // The second argument is the top slot, so the picture sits above the tip text.
        infoTv.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.tip_no_msg_pic), null,
                null);
        actionTv.setVisibility(View.GONE);
    }

    @Override
    protected void registerListener() {
        // The same GET_COLLECT_LIST id must be used here and in unregisterListener, or results keep
        // arriving after this screen is gone.
        SongDataMgr.getInstance().addOnLoadDataListener(this,
                TaskConst.GET_COLLECT_LIST);
    }

    @Override
    protected void unregisterListener() {
        SongDataMgr.getInstance().removeOnLoadDataListener(
                TaskConst.GET_COLLECT_LIST);
    }

    @Override
    public void onLoadDataFinish(List<?> list, int task) {
        super.onLoadDataFinish(list, task);
        // The cast expects SongDataMgr to hand back a FavoriteList for this task, and the kept
        // value feeds the start used by the next loadData.
        mList = (FavoriteList) list;
    }
}
