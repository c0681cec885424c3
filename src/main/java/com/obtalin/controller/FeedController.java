/*
 * Builds a fragment's pull-to-refresh feed list: a RecyclerView with dividers, managed by an
 * MVCUltraHelper that gets a FeedInfoSource as its data source and a FeedAdapter. When the feed is
 * empty, the helper's loading wrapper shows a tip whose button opens friend search. gc releases
 * the adapter and then the helper.
 */
package com.obtalin.controller;

import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.FeedAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.model.datasource.FeedInfoSource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.ViewUtil;

public class FeedController extends BaseController {

    private static final int DEFAULT_ONE_PAGE = 20;
    private static final String TAG = FeedController.class.getSimpleName();
    private PtrClassicFrameLayout mPtrFrameLayout;
    private FeedAdapter mAdapter;
    private int mPage;

    private BaseFragment mFragment;
    private Resources mRes;
    private MVCUltraHelper listViewHelper;

    /**
     * mRes is set before initViews because the empty-state wrapper made there reads drawables from
     * it.
     */
    public FeedController(BaseFragment fragment, View view) {
        mFragment = fragment;
        mRes = fragment.getResources();
        initViews(view);
    }

    public void initViews(View rootView) {

        //获取下拉刷新的View
        mPtrFrameLayout = ViewUtil.initPtrFrameLayout(rootView, mFragment.getContext());
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AppApplication.getContext());
        recyclerView.addItemDecoration(new DividerItemDecoration(mFragment.getContext(), R.drawable.divider_line_drawable2));
        recyclerView.setLayoutManager(linearLayoutManager);


        //LoadingViewWrapper当数据为空时显示的View,
        //LoadMoreViewWrapper 加载更多时显示的View
        listViewHelper = new MVCUltraHelper<>(mPtrFrameLayout,
                new LoadingViewWrapper() {
                    // Fills the empty-state tip text, picture and button, and points the button at
                    // the friend search screen.
                    @Override
                    public boolean showEmpty(TextView tvTipInfo, Button tvBtn) {
                        tvTipInfo.setText(R.string.tips_no_feed);
                        tvTipInfo.setCompoundDrawablesWithIntrinsicBounds(null, mRes.getDrawable(R.drawable.tip_no_focus_pic), null, null);
                        tvBtn.setText(R.string.action_focus);
                        tvBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityManager.startActivity(SearchFriendsActivity.class);
                            }
                        });
                        return true;

                    }
                }, new LoadMoreViewWrapper());


        //设置数据源和类型
        listViewHelper.setDataSource(new FeedInfoSource("http://api.karaoke.example/?param=", "user.getFriendDynamic"));

        // The adapter starts with null data and is given to the helper after the data source has
        // been set.
        mAdapter = new FeedAdapter(null, mFragment.getActivity());
        listViewHelper.setAdapter(mAdapter);
    }

    /**
     * Frees the adapter, then destroys the helper; each step is null-checked.
     */
    public void gc() {
        if (null != mAdapter) {
            mAdapter.gc();
        }

        if (null != listViewHelper) {
            listViewHelper.destory();
        }
    }
}
