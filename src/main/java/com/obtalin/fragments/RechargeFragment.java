/*
 * Shows a list of recharge products inside a loading layout and passes the product a user taps to
 * an optional selection listener. showData may arrive before or after the view exists. Without a
 * view, the list is stored and replayed from onViewCreated. The adapter and its footer with a help
 * button are built on the first non-empty list and kept across view recreations. Each new
 * RecyclerView takes the adapter again, and onDestroyView detaches it.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.adapter.RechargeAdapter;
import com.obtalin.billingUtil.RechargeProduct;
import com.obtalin.component.LoadingLayout;
import com.obtalin.listener.OnProductSelectedListener;
import com.obtalin.util.NavigationUtils;
import com.utils.RecyclerViewUtils;

import java.util.List;

public class RechargeFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter2.ContentListener, LoadingLayout.ReloadCallback {

    private LoadingLayout loadingLayout;
    private RecyclerView recyclerView;
    private RechargeAdapter adapter;
    // 等待数据表示的情况
    private List<RechargeProduct> pendingData;
    /**
     * Kept apart from pendingData because a stored null is itself a result that shows failure, so
     * a null list cannot also mean "nothing stored".
     */
    private boolean hasPendingData;

    private OnProductSelectedListener listener;

    /**
     * A null list shows the failure state and an empty list shows the empty state, and neither
     * touches the adapter. Otherwise the first list builds the adapter and later lists replace its
     * data. This path relies on loadingLayout being set whenever recyclerView is, since
     * onViewCreated assigns both.
     */
    public void showData(@Nullable List<RechargeProduct> data) {
        if (recyclerView == null) {
            pendingData = data;
            hasPendingData = true;
            return;
        }
        if (data == null) {
            loadingLayout.showFailure();
            return;
        }
        if (data.size() <= 0) {
            loadingLayout.showEmpty();
            return;
        }

        if (adapter == null) {
            adapter = new RechargeAdapter(data);
            adapter.setContentListener(this);
            // Inflated with no parent, so the next line sets list layout params to make the footer
            // span the full width.
            View footerView = View.inflate(getContext(), R.layout.item_recharge_footer, null);
            footerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            footerView.findViewById(R.id.btn_pay_questions).setOnClickListener(this);
            adapter.addFooterView(footerView);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
        loadingLayout.showContent();
        // Drops the reference to the list once it is shown; hasPendingData decides any replay.
        pendingData = null;
    }

    public static RechargeFragment newInstance() {
        return new RechargeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_recharge, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // Re-attaches the adapter kept from an earlier view, so a recreated view shows the old
        // rows without a reload.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        RecyclerViewUtils.addDividerDecoration(recyclerView, R.drawable.divider_line_dfdfdf);

        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        loadingLayout.setOnReloadCallBack(this);
        // Loading is the default state until replayed or existing data replaces it below.
        loadingLayout.showLoading();

        // Any stored result is replayed, including a null or empty list. Without one, a list
        // already shown is displayed again.
        if (hasPendingData) {
            hasPendingData = false;
            showData(pendingData);
        } else if (adapter != null) {
            loadingLayout.showContent();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's footer view leaves the old list, so the next view can take the adapter.
        recyclerView.setAdapter(null);
        // With the field null, later showData calls store their list instead of touching a view
        // that is gone.
        recyclerView = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_pay_questions:
                NavigationUtils.startChat(-4, getString(R.string.secretary));
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Tap positions are resolved through the adapter, which exists by the time any row can be
        // tapped.
        notifyListener(adapter.getItem(position));
    }

    public void setListener(OnProductSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, a selection is dropped.
     */
    private void notifyListener(RechargeProduct product) {
        if (listener != null) {
            listener.onProductSelected(product);
        }
    }

    @Override
    public void onReload() {

    }
}
