/*
 * List screen of FriendInfo items built on a pull-to-refresh frame and MVCUltraHelper, with data
 * from a UserInfoSource keyed by the subclass's getCmd. Subclasses set the layout in
 * onSetContentView, create mAdapter in initAdapter and give the title and the empty-state view.
 * The layout has to hold the list, box_search and action_title views before initViews runs.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.AttentionAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.controller.SearchHeaderController;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.datasource.UserInfoSource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.ViewUtil;

import java.util.List;

public abstract class BaseRefreshActivity extends BaseActivity {
    private MVCHelper<List<FriendInfo>> listViewHelper;
    private PtrClassicFrameLayout mPtrFrameLayout;
    protected AttentionAdapter mAdapter;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // Must set a layout with R.id.list, box_search and action_title, since initViews looks
        // these up next.
        onSetContentView(savedInstanceState);//来自子类的注册

        initViews();
    }

    protected void initViews() {
        mPtrFrameLayout = ViewUtil.initPtrFrameLayout(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,R.drawable.divider_line_drawable));
        recyclerView.setLayoutManager(manager);

        LoadMoreViewWrapper moreViewWrapper = new LoadMoreViewWrapper();
        // The empty state is left to showFreshEmpty; the load-more footer comes from
        // LoadMoreViewWrapper.
        listViewHelper = new MVCUltraHelper<List<FriendInfo>>(mPtrFrameLayout, new LoadingViewWrapper() {
            @Override
            public boolean showEmpty(TextView tvNotice, Button btnReload) {
                return showFreshEmpty(tvNotice, btnReload);
            }
        }, moreViewWrapper);
        final UserInfoSource dataSource = new UserInfoSource("http://api.service.example/?param=", getCmd(), true);
        listViewHelper.setDataSource(dataSource);
        // initAdapter must assign mAdapter; if it stays null, no search header is wired.
        initAdapter();
        if(mAdapter != null){
            new SearchHeaderController(this, mAdapter, findViewById(R.id.box_search))
                    .setSearchTextListener(new SearchHeaderController.SearchTextListener() {
                        @Override
                        public void preSearchText(String text) {

                        }
                    });
        }

        listViewHelper.setAdapter(mAdapter);

        TextView tvTitle = findTextViewById(R.id.action_title);
        tvTitle.setText(getTitleName());
        // Pulling is turned off once the helper and adapter are set up.
        mPtrFrameLayout.setEnabled(false);
    }

    /**
     * 初始化列表对象
     */
    protected abstract void initAdapter();

    protected abstract String getTitleName();

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        if (listViewHelper != null) {
            // Tears down the helper after the subclass cleanup in super.
            listViewHelper.destory();
        }
    }

    //子类注册window
    protected abstract void onSetContentView(Bundle savedInstanceState);

    public abstract String getCmd();

    //子类如果不想有内置的空观,想自定义空观样式则重写此方法返回false
    public abstract boolean showFreshEmpty(TextView tvNotice, Button btnReLoad);
}
