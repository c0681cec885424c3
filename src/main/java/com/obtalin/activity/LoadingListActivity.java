/*
 * Abstract base for screens that load a list: it builds the layout, places the subclass's optional
 * header in the content container and an action bar at the top of the base layout, shows the
 * loading view and then calls loadData. Subclasses then call one of the show methods to switch
 * between loading, error, load-failed and header-only states, each of which sets the loading view,
 * tip view and header visibility together. A tap on the tip view's button is routed to the
 * subclass's onRetryClick.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.family.views.TipContentView;

public abstract class LoadingListActivity extends BaseActivity implements TipContentView.OnTipButtonClickListener {
    private LinearLayout baseLayout;
    protected FrameLayout contentContainer;
    private View headerView;
    private View loadingView;
    private TipContentView tipView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_loading_list);

        contentContainer = (FrameLayout) findViewById(R.id.fl_container);

        // Called before loadingView and tipView are assigned, so an implementation must not call
        // the show methods here; it may return null for no header.
        headerView = createHeaderView();
        if (headerView != null) {
            // The header is hidden right away by showLoadingView and only shown again by
            // showHeaderOnly.
            contentContainer.addView(headerView);
        }
        loadingView = findViewById(R.id.loading);
        tipView = (TipContentView) findViewById(R.id.tipView);
        tipView.setOnTipViewHandler(this);
        baseLayout = (LinearLayout) findViewById(R.id.ll_base);
        View actionbar = createActionBarView();
        if (actionbar != null) {
            // Index 0 places the action bar above everything else in ll_base; a null return from
            // an override adds none.
            baseLayout.addView(actionbar, 0);
        }
        // Loading is shown before loadData so that a result delivered from inside loadData,
        // through a show method, replaces the loading state rather than being overwritten by it.
        showLoadingView();
        loadData();
    }

    /**
     * Default null title; createActionBarView passes it to the action_title view.
     */
    protected String getTitleText() {
        return null;
    }

    protected String getNoMoreText() {
        return getString(R.string.no_any_more);
    }

    protected View createActionBarView() {
        View actionbar = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
        TextView titleView = (TextView) actionbar.findViewById(R.id.action_title);
        titleView.setText(getTitleText());
        return actionbar;
    }

    protected void showLoadingView() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        loadingView.setVisibility(View.VISIBLE);
        tipView.setVisibility(View.GONE);
    }

    /**
     * Uses getNoMoreText as the tip message, so subclasses can change the wording by overriding
     * it.
     */
    protected void showError() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        tipView.showErrorTip(getNoMoreText());
        tipView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    protected void showLoadFailedTip() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
        tipView.showLoadFailed();
        tipView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Content state: header visible (when present), both loading and tip views hidden.
     */
    protected void showHeaderOnly() {
        if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
        }
        tipView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    protected abstract View createHeaderView();
    protected abstract void onRetryClick(View view);
    protected abstract void loadData();

    @Override
    public final void onTipButtonClick(View v) {
        onRetryClick(v);
    }
}
