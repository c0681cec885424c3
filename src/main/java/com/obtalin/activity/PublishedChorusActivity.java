/*
 * Shows a pull-to-refresh, load-more list of chorus works for one user. MVCUltraHelper drives the
 * list: it asks ChorusInfoSource for pages from the chorus melody list API and passes the results
 * to MyChorusAdapter, which also holds the helper. On destroy, the base teardown runs first, then
 * the adapter and then the helper are released.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.adapter.MyChorusAdapter;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.model.ChorusInfo;
import com.obtalin.model.datasource.ChorusInfoSource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.url.URL_API;
import com.obtalin.util.ViewUtil;

import java.util.List;

/**
 * Chorus works a user has started ("uid" extra; the own uid when absent).
 */
public class PublishedChorusActivity extends BaseActivity {
    private MVCUltraHelper<List<ChorusInfo>> mHelper;
    private MyChorusAdapter mAdapter;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_published_chorus);
        findTextViewById(R.id.action_title).setText(R.string.chorus);
        // The default is the uid of the stored login token, so without the extra the list shows
        // the current user's own works.
        int uid = getIntent().getIntExtra("uid", AppData.getInstance().tokenInfo.uid);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The helper wraps the pull-to-refresh frame that ViewUtil sets up in this layout, with
        // one view for the first load and another for loading more.
        mHelper = new MVCUltraHelper<List<ChorusInfo>>(ViewUtil.initPtrFrameLayout(this),
                new LoadingViewWrapper(), new LoadMoreViewWrapper());
        mHelper.setDataSource(new ChorusInfoSource(uid, URL_API.BASE, URL_API.GetChorusMelodyList));
        mAdapter = new MyChorusAdapter(this, mHelper);
        mHelper.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        mAdapter.onDestroy();
        mHelper.destory();
    }
}
