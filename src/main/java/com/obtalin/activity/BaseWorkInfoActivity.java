/*
 * Screen listing one user's works in pages, with layout, list view, user id and title supplied by
 * a subclass. Pull-down reloads page 0 and pull-up asks for page mPage. Results come back through
 * onLoadDataFinish, which appends or replaces the data, moves mPage and decides whether paging
 * stays on. The GET_USER_WORKS listener is registered before the first load and removed on
 * destroy.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.adapter.ProductionAdapter;
import com.obtalin.component.pulltorefresh.IPullToRefresh;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.TokenInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.util.TipHelper;

import java.util.List;

/**
 * Paged list of one user's works, DEFAULT_PAGE items per request, loaded through SongDataMgr under
 * task GET_USER_WORKS.
 */
public abstract class BaseWorkInfoActivity extends BaseActivity implements SongDataMgr.OnLoadDataListener,
        View.OnLongClickListener{
    protected static final int DEFAULT_PAGE = 15;
    protected RecyclerView mListView;
    protected IPullToRefresh mPullToRefresh;
    protected ProductionAdapter mAdapter;
    protected int mPage;
    protected TextView mTitleView;
    protected View mLoadingView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        onSetContentView();
        initViews();
    }

    protected void initViews()
    {
        mTitleView = (TextView) findViewById(R.id.action_title);
        mTitleView.setText(getTileName());

        mLoadingView = findViewById(R.id.loading);

        // The view with id pull_to_refresh_layout must implement IPullToRefresh, or this cast
        // throws.
        mPullToRefresh = (IPullToRefresh) findViewById(R.id.pull_to_refresh_layout);
        // Must assign mListView, since the adapter is set on it a few lines below.
        initListView();
        mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no items there is nothing to page past, so the pull ends at once.
                if (mAdapter.getItemCount() == 0) {
                    mPullToRefresh.onRefreshComplete();
                } else {
                    loadData(mPage);
                }
            }
        });

        mAdapter = new ProductionAdapter();
        mListView.setAdapter(mAdapter);
        mAdapter.setItemLongClick(this);
        // Registered before the first load so its result reaches onLoadDataFinish.
        registerListener();
        loadData(0);
    }

    protected abstract void onSetContentView();

    protected abstract void initListView();

    protected abstract int getUid();

    protected abstract String getTileName();

    protected void registerListener()
    {
        SongDataMgr.getInstance().addOnLoadDataListener(this, TaskConst.GET_USER_WORKS);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    public void loadData(int page)
    {
        // Without a token no request is made, so no callback follows this call.
        TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
        if(tokenInfo != null)
        {
            // Passes the page size, the page and the current item count together.
            SongDataMgr.getInstance().loadUserWorks( getUid(), DEFAULT_PAGE, page, mAdapter.getItemCount());
        }
    }

    @Override
    public void onLoadDataFinish(List<?> list, int task) {
        mLoadingView.setVisibility(View.GONE);
        // Task ids above GET_USER_WORKS are appended pages and advance mPage. Any other id replaces
        // the data and resets mPage to 1. So a first load gives mPage 1, and one appended page
        // makes it 2.
        if(task > TaskConst.GET_USER_WORKS)
        {
            mAdapter.addData((List)list);
            mPage++;
        }else
        {
            mAdapter.setData((List)list);
            mPage = 1;
        }

        // A page shorter than DEFAULT_PAGE calls noMoreData, e.g. 9 items. A full first page of 15
        // enables pulling in both directions.
        if (list.size() < DEFAULT_PAGE) {
            noMoreData();
        } else {
            if (mPage == 1) {
                mPullToRefresh.setMode(PullToRefreshBase.Mode.BOTH);
            }
        }
        mPullToRefresh.onRefreshComplete();
    }

    protected abstract void noMoreData();

    protected void unregisterListener()
    {
        SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.GET_USER_WORKS);
    }

    /**
     * Hides the loading view and stops the pull indicator, then shows the message as a centred
     * toast.
     */
    @Override
    public void onError(int errorCode, String message) {
        mLoadingView.setVisibility(View.GONE);
        mPullToRefresh.onRefreshComplete();
        TipHelper.showShort(message, Gravity.CENTER);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        unregisterListener();
    }
}
