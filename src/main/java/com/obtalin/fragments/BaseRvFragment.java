/*
 * Base for list screens that sit inside a pull-to-refresh frame. onCreateView builds a vertical
 * RecyclerView with a divider, prepares the PtrClassicFrameLayout through ViewUtil and hands it to
 * the subclass's initHelper, which wires up the data loading. Half a second later the frame starts
 * a refresh by itself, so the first load needs no pull from the user.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.util.ViewUtil;

/**
 * 可以复用自动拉下刷新的列表
 */
public abstract class BaseRvFragment extends BaseFragment {
    /**
     * Set up before initHelper runs, so subclasses can use it there.
     */
    protected RecyclerView mRecView;
    private PtrClassicFrameLayout mPtrFrameLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_pull_recylerview, container, false);
        mRecView = (RecyclerView) view.findViewById(R.id.list);
        mRecView.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext()));
        mRecView.addItemDecoration(getItemDecoration());
        mPtrFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.recom_pull_refresh_view);
        ViewUtil.initPtrFrameLayout(mPtrFrameLayout, getContext(), false);
        // The refresh is posted rather than started directly, so it runs only after initHelper has
        // finished and onCreateView has returned the view.
        mPtrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrameLayout.autoRefresh(true);
            }
        }, 500);
        initHelper(mPtrFrameLayout);
        return view;
    }

    /**
     * Overridable divider for the list; the default draws divider_line_drawable.
     */
    protected DividerItemDecoration getItemDecoration() {
        return new DividerItemDecoration(getContext(), R.drawable.divider_line_drawable);
    }

    /**
     * 初始化PtrFrameHelper
     */
    protected abstract void initHelper(PtrClassicFrameLayout ptrFrame);
}
