/*
 * Shows a gift ranking list whose data and adapter come from a GiftRankPresenter, chosen by the
 * loadType argument. The presenter calls back into the view to set the list adapter and to switch
 * between loading, empty/failed and content states. The fragment starts loading once the activity
 * is created, reloads when retry is tapped, and destroys the presenter in onDestroy.
 */
package com.obtalin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.presenter.GiftRankContract;
import com.obtalin.presenter.GiftRankPresenter;
import com.utils.RecyclerViewUtils;

public class GiftRankFragment extends BaseFragment implements View.OnClickListener, GiftRankContract.View {
    private RecyclerView listView;
    private View loadingView;
    private View emptyView;
    private TextView tipsInfoText;
    private TextView retryButton;

    private int loadType;
    private GiftRankPresenter presenter;

    /**
     * loadType is passed straight to the presenter, which decides what ranking it loads.
     */
    public static GiftRankFragment newInstance(int loadType) {
        GiftRankFragment fragment = new GiftRankFragment();
        Bundle args = new Bundle();
        args.putInt("loadType", loadType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key gives 1; with no arguments at all, loadType stays 0.
            loadType = getArguments().getInt("loadType", 1);
        }
        // The presenter exists from onCreate, before any view, so it must not reach into views
        // until loadData runs.
        presenter = new GiftRankPresenter(loadType, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gift_rank, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (RecyclerView) findViewById(R.id.list);
        RecyclerViewUtils.initRecyclerView(listView);
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.no_content);
        // The empty view starts with the failure text and retry label; updateEmptyText rewrites
        // them when it is shown.
        tipsInfoText = (TextView) emptyView.findViewById(R.id.tips_info_tv);
        tipsInfoText.setText(getString(R.string.load_failed));
        retryButton = (TextView) emptyView.findViewById(R.id.tips_action_tv);
        retryButton.setText(getString(R.string.retry));
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onViewCreated has found the views that the presenter's
        // callbacks change.
        presenter.loadData();
    }

    @Override
    public Context getHostContext() {
        return getContext();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        listView.setAdapter(adapter);
    }

    @Override
    public void setPresenter(GiftRankContract.Presenter presenter) {
        // A presenter given through the contract replaces the one built in onCreate and must be a
        // GiftRankPresenter, or the cast throws.
        this.presenter = (GiftRankPresenter) presenter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    @Override
    public void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * isNoData true means the load worked but returned nothing; false means it failed.
     */
    @Override
    public void showEmpty(boolean isNoData) {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        updateEmptyText(isNoData);
    }

    @Override
    public void showContent() {
        // Both overlays are hidden so the list underneath shows.
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The retry label is the only view given this listener, so every click reloads.
        presenter.loadData();
    }

    private void updateEmptyText(boolean isNoData) {
        if (isNoData) {
            tipsInfoText.setText(getString(R.string.black_list_empty));
        } else {
            tipsInfoText.setText(getString(R.string.load_failed));
        }
        // With no data the retry button becomes INVISIBLE, not GONE, so it keeps its space and the
        // text does not move.
        retryButton.setVisibility(isNoData ? View.INVISIBLE : View.VISIBLE);
    }
}
