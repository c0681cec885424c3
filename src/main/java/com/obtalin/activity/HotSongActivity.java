/*
 * Shows the hottest-songs list in a pull-to-refresh RecyclerView. MVCUltraHelper ties together the
 * refresh layout, the loading and load-more wrappers, a SongInfoSource and the TabSongListAdapter.
 * DwnToViewHelper attaches to the same list and adapter, and everything set up in create is
 * released in destroy.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.model.datasource.SongInfoSource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.DwnToViewHelper;
import com.obtalin.util.ViewUtil;

public class HotSongActivity extends BaseActivity {
    private PtrClassicFrameLayout mPtrFrameLayout;
    private RecyclerView mRlView;
    private MVCUltraHelper listViewHelper;
    private TabSongListAdapter mSongAdapter;
    private DwnToViewHelper mDownHelper;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_song);
        // initViews must run first because DwnToViewHelper needs mRlView and mSongAdapter already
        // built.
        initViews();
        mDownHelper = new DwnToViewHelper(mRlView, false);
        mDownHelper.setAdapter(mSongAdapter);
        mDownHelper.register();
    }

    private void initViews(){
        findTextViewById(R.id.action_title).setText(R.string.hottest_songs);
        mPtrFrameLayout = ViewUtil.initPtrFrameLayout(this);
        mRlView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(AppApplication.getContext());
        // Draws a divider between rows using divider_line_drawable.
        mRlView.addItemDecoration(new DividerItemDecoration(this,R.drawable.divider_line_drawable));
        mRlView.setLayoutManager(layoutManager);
        listViewHelper = new MVCUltraHelper(mPtrFrameLayout,new LoadingViewWrapper(),
                new LoadMoreViewWrapper());
        listViewHelper.setDataSource(new SongInfoSource("http://api.songapp.example/?param=","melody._hot"));
        mSongAdapter = new TabSongListAdapter(this,false);
        listViewHelper.setAdapter(mSongAdapter);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Each release is null-guarded; the download helper is unregistered first, then the
        // adapter and the list helper are torn down.
        if(mDownHelper != null){
            mDownHelper.unregister();
        }
        if(mSongAdapter != null){
            mSongAdapter.onDestroy();
        }
        if(listViewHelper != null){
            listViewHelper.destory();
        }
    }
}
