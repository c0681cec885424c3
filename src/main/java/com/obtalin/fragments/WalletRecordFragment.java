/*
 * Shows a wallet record list whose data and adapter come from WalletRecordPresenter, with this
 * fragment acting as its view. The presenter is built in onCreate from the "type" argument,
 * started in onActivityCreated, and destroyed in onDestroy. The list fetches more only when pulled
 * from the end. LoadingLayout switches between loading, empty, failure and content, and both its
 * reload callback and reloadData show loading before asking the presenter for data again.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.presenter.BasePresenter;
import com.obtalin.presenter.WalletRecordPresenter;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.util.ChatNavigator;
import com.utils.ViewInject;
import com.utils.ViewInjector;
import com.utils.RecyclerViewUtils;

public class WalletRecordFragment extends BaseFragment implements View.OnClickListener, BasePresenter.View, LoadingLayout.ReloadCallback, PullToRefreshBase.OnRefreshListener2<RecyclerView> {
    private RecyclerView recyclerView;
    private WalletRecordPresenter presenter;
    private int type;
    private AlertLoadingDialog loadingDialog;

    public static WalletRecordFragment newInstance(int type) {
        WalletRecordFragment fragment = new WalletRecordFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // type defaults to 3 when the key is absent. If the arguments are missing, the
            // exception is caught and type stays 0.
            type = this.getArguments().getInt("type", 3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps a presenter already supplied through setPresenter instead of building a second
        // one.
        if(presenter==null){
            presenter = new WalletRecordPresenter(getContext(), type,this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_wallet_record, container, false);
        // Fills the @ViewInject-annotated fields from this view. onViewCreated uses them right
        // after.
        ViewInjector.inject(this,view,this);
        return view;
    }

    @ViewInject(id = R.id.loading_layout)
    private LoadingLayout mLoadingLayout;

    @ViewInject(id = R.id.list)
    private PullToRefreshRecyclerView mRefreshView;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRefreshView.setOnRefreshListener(this);
        // Only a pull from the end triggers a refresh, which onPullUpToRefresh turns into
        // loadMore. The presenter can change the mode through setRefreshMode.
        mRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        recyclerView = (RecyclerView) mRefreshView.getRefreshableView();
        RecyclerViewUtils.addDivider(recyclerView, R.drawable.divider_line_drawable);
        // Shows loading until the presenter reports content, empty or failure through the view
        // callbacks.
        mLoadingLayout.showLoading();
        mLoadingLayout.setOnReloadCallBack(this);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so recyclerView exists when the presenter calls setAdapter.
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void navigate(int type, int itemId) {
        ChatNavigator.navigate(type, itemId);
    }

    @Override
    public void stopRefresh() {
        mRefreshView.onRefreshComplete();
    }

    @Override
    public void setPresenter(BasePresenter.Presenter presenter) {
        this.presenter = (WalletRecordPresenter) presenter;

    }

    @Override
    public void showEmpty() {
        mLoadingLayout.showEmpty();
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            mLoadingLayout.showLoading();
        } else {
            mLoadingLayout.showContent();
        }
    }

    @Override
    public void showFailure() {
        mLoadingLayout.showFailure();
    }

    @Override
    public void setRefreshMode(PullToRefreshBase.Mode mode) {
        mRefreshView.setMode(mode);
    }
    @Override
    public void showLoadingDialog(boolean show) {
        // Dismisses any open dialog first, so repeated calls never stack dialogs; show false only
        // closes it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (show) {
            loadingDialog = AlertLoadingDialog.newInstance(getString(R.string.loading), true);
            loadingDialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        if (presenter != null) {
            presenter.loadMore();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
    }

    @Override
    public void onReload() {
        // The reload button on the failure screen calls presenter.reload, while reloadData calls
        // presenter.refresh.
        if (presenter != null) {
            showLoading(true);
            presenter.reload();
        }
    }

    public void reloadData() {
        if (presenter != null) {
            showLoading(true);
            presenter.refresh();
        }
    }
}
