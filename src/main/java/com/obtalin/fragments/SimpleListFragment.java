/*
 * Abstract base for paged RecyclerView screens with pull-to-refresh, an empty-state view and
 * optional load-more. initView reads the behaviour flags from the arguments, then builds a
 * ListController from the subclass's data source. setupListHolder then attaches the layout manager
 * and an adapter that forwards item layout and binding to the subclass. The controller and the
 * adapter live in protected fields, so subclasses can add click handling and decorations after
 * super.initView.
 */
package com.obtalin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import android.support.v7.widget.LinearLayoutManager;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.util.PtrStyleUtils;
import com.obtalin.helper.DefaultViewFactory;
import com.obtalin.helper.EmptyStateView;

import java.util.List;

public abstract class SimpleListFragment<BEAN> extends BaseLazyFragment {

    protected ListController listHolder;
    protected ListAdapter listAdapter;

    /**
     * These defaults hold when there are no arguments. initView overwrites them from the bundle.
     */
    private boolean autoLoadData = true;
    private boolean pullToRefresh = true;
    private String emptyTips;
    private boolean autoLoadMore = true;

    /**
     * Keys written here must match those read in initView; subclasses that build their own bundle
     * must use the same strings.
     */
    public static Bundle newArgs(boolean autoLoadData, boolean autoLoadMore, boolean pullToRefresh, boolean lazy, String emptyTips) {
        Bundle args = BaseLazyFragment.createArguments(lazy);
        args.putBoolean("AUTO_LOAD_DATA", autoLoadData);
        args.putBoolean("AUTO_LOAD_MORE", autoLoadMore);
        args.putBoolean("PULL_TO_REFRESH", pullToRefresh);
        args.putString("EMPTY_TIPS", emptyTips);
        return args;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected int getLayoutId() {
        return R.layout.fragment_simple_list;
    }

    @Override
    protected void initView(View rootView, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            autoLoadData = args.getBoolean("AUTO_LOAD_DATA", true);
            pullToRefresh = args.getBoolean("PULL_TO_REFRESH", true);
            emptyTips = args.getString("EMPTY_TIPS", null);
            autoLoadMore = args.getBoolean("AUTO_LOAD_MORE", true);
        }
        // Must follow reading the arguments, because the ListController constructor reads
        // pullToRefresh, emptyTips and autoLoadMore from this fragment.
        listHolder = new ListController<>(rootView, createLoader(), autoLoadData, isPullToRefreshEnabled());
        setupListHolder(listHolder);
    }

    protected abstract IAsyncDataSource<List<BEAN>> createLoader();

    /**
     * Only chooses how the first automatic load starts (autoRefresh versus refresh). Whether the
     * pull gesture works follows the PULL_TO_REFRESH argument.
     */
    protected boolean isPullToRefreshEnabled() {
        return false;
    }

    @Override
    protected void onFragmentDestroyView() {
        listHolder.release();
    }

    /**
     * Does nothing before initView has built the controller.
     */
    protected void loadData() {
        if (listHolder != null) {
            listHolder.refreshData();
        }
    }

    /**
     * Inner class that reads the fragment's flags directly; its type parameter shadows the
     * fragment's BEAN.
     */
    public class ListController<BEAN> {
        private PtrClassicFrameLayout refreshView;
        private MVCUltraHelper<List<BEAN>> contentLoader;
        private RecyclerView recyclerView;

        public ListController(View rootView, IAsyncDataSource<List<BEAN>> loader, boolean autoLoad, final boolean pullEnabled) {
            refreshView = (PtrClassicFrameLayout) rootView.findViewById(R.id.simple_pull_refresh_view);
            refreshView.setKeepHeaderWhenRefresh(true);
            refreshView.setEnabled(pullToRefresh);
            PtrStyleUtils.applyStyle(refreshView, rootView.getContext(), false);
            // The load-more footer factory is supplied only when load-more is on; otherwise null
            // is passed.
            contentLoader = new MVCUltraHelper<>(refreshView, new EmptyStateView(emptyTips), autoLoadMore ? new DefaultViewFactory(false) : null);
            contentLoader.setDataSource(loader);
            contentLoader.setAutoLoadMore(autoLoadMore);
            if (autoLoad) {
                // The first load runs 50 ms after construction, posted on the refresh view, so it
                // starts after the constructor and setupListHolder have finished on the main
                // thread.
                refreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pullEnabled) {
                            contentLoader.autoRefresh();
                        } else {
                            contentLoader.refresh();
                        }
                    }
                }, 50L);
            }
            recyclerView = (RecyclerView) rootView.findViewById(R.id.simple_rcy_list);
        }

        public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
            recyclerView.setLayoutManager(layoutManager);
        }

        public void setAdapter(SimpleListFragment<BEAN>.ListAdapter adapter) {
            contentLoader.setAdapter(adapter);
        }

        public void refreshData() {
            contentLoader.refresh();
        }

        public void addItemDecoration(RecyclerView.ItemDecoration decor) {
            recyclerView.addItemDecoration(decor);
        }

        public void loadMoreData() {
            contentLoader.loadMore();
        }

        public void setBackgroundColor(int backgroundColor) {
            refreshView.setBackgroundColor(backgroundColor);
        }

        /**
         * Called from onFragmentDestroyView to tear down the helper.
         */
        public void release() {
            contentLoader.destory();
        }
    }

    /**
     * Forwards the item layout and binding to the fragment's abstract getItemLayout and bindItem.
     */
    public class ListAdapter extends BaseListAdapter<BEAN> {

        public ListAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return getItemLayout();
        }

        @Override
        public void onBindItem(BaseListAdapter<BEAN>.ViewHolder holder, BEAN bean, int position, int viewType) {
            SimpleListFragment.this.bindItem(holder, bean, position, viewType);
        }
    }

    protected ListAdapter createAdapter() {
        return new ListAdapter(this);
    }

    /**
     * The adapter is kept in listAdapter so subclasses can attach click callbacks once
     * super.initView returns.
     */
    protected void setupListHolder(ListController rch) {
        rch.setLayoutManager(createLayoutManager(getContext()));
        listAdapter = createAdapter();
        rch.setAdapter(listAdapter);
    }

    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    protected abstract int getItemLayout();

    protected abstract void bindItem(BaseListAdapter<BEAN>.ViewHolder holder, BEAN bean, int position, int viewType);

    /**
     * Colours both the fragment root and the refresh view; either is skipped if not yet created.
     */
    protected void setListBackground(int color) {
        View rootView = getView();
        if (rootView != null) {
            rootView.setBackgroundColor(color);
        }
        if (listHolder != null) {
            listHolder.setBackgroundColor(color);
        }
    }
}
