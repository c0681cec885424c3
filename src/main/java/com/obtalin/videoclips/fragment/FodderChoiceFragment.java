/*
 * One tab of material choices: a list whose data is handled by a presenter built from the type
 * argument. The fragment is the passive view. It binds the loading layout and the pull-to-refresh
 * list, then in onActivityCreated asks the presenter to load. The presenter calls back
 * showLoading, showContent, showError, setAdapter, setMode and stopRefresh to drive the screen.
 * Pull gestures and the reload button are forwarded to the presenter, which gets a release call in
 * onDestroy.
 */
package com.obtalin.videoclips.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.contract.FodderContract;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.fragments.BaseFragment;
import com.utils.RecyclerViewUtils;

public class FodderChoiceFragment extends BaseFragment implements BaseRecyclerAdapter2.ContentListener,
        FodderContract.FodderView, LoadingLayout.ReloadCallback, PullToRefreshBase.OnRefreshListener2<RecyclerView> {

    private PullToRefreshRecyclerView refreshView;
    private RecyclerView recyclerView;
    private LoadingLayout loadingLayout;
    /**
     * Value handed to the presenter; it stays 0 when the arguments are absent.
     */
    private int type;

    private FodderContract.FodderPresenterContract presenter;

    /**
     * The type travels in the arguments bundle, so it survives when the framework recreates the
     * fragment.
     */
    public static FodderChoiceFragment newInstance(int type) {
        FodderChoiceFragment fragment = new FodderChoiceFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, getInt is called on a null bundle and throws. The catch leaves type
        // at its default of 0.
        try {
            type = getArguments().getInt("type", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A presenter set through setPresenter before onCreate is kept rather than replaced.
        if (presenter == null) {
            presenter = new FodderContract.FodderPresenter(getActivity(), this, type);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_fodder_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        loadingLayout.setOnReloadCallBack(this);
        loadingLayout.showLoading();

        refreshView = (PullToRefreshRecyclerView) view.findViewById(R.id.mRefreshView);
        // Starts with only pull-up enabled; the presenter can change this through setMode.
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        refreshView.setOnRefreshListener(this);
        recyclerView = (RecyclerView) refreshView.getRefreshableView();
        RecyclerViewUtils.initRecyclerView(recyclerView);

    }

    /**
     * Loading starts here, after onViewCreated has bound the views that the presenter's callbacks
     * use.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (presenter != null) {
            presenter.loadData();
        }
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void showLoading() {
        loadingLayout.showLoading();
    }

    @Override
    public void showContent() {
        loadingLayout.showContent();
    }

    @Override
    public void showError() {
        loadingLayout.showFailure();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setMode(PullToRefreshBase.Mode mode) {
        refreshView.setMode(mode);
    }

    @Override
    public void setPresenter(FodderContract.FodderPresenterContract presenter) {
        this.presenter = presenter;
    }

    @Override
    public void stopRefresh() {
        refreshView.onRefreshComplete();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        if (presenter != null) {
            presenter.refreshData();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        if (presenter != null) {
            presenter.loadMoreData();
        }
    }

    @Override
    public void onDestroy() {
        // The presenter gets its release call when the fragment is destroyed.
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
        }
    }

    @Override
    public void onReload() {
        if (presenter != null) {
            presenter.refreshData();
        }
    }
}
