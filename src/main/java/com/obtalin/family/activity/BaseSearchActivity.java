/*
 * Builds an abstract search screen: a text field with clear and search buttons above a
 * pull-to-refresh list, wrapped in a loading layout. Subclasses supply search(key) and may
 * override the icon, hint, empty text, error text, list setup and onLoadMore. A query arrives from
 * the search button or the keyboard's search action and goes through submitSearch, which rejects
 * empty text and hides the keyboard before calling search. Pull-down and the failure view's retry
 * button both lead to onRetry, and pull-up leads to onLoadMore.
 */
package com.obtalin.family.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.family.utils.KeyboardUtils;
import com.obtalin.family.views.TipContentView;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.DensityUtils;
import com.utils.RecyclerViewUtils;

/**
 * Implements every listener the layout needs itself, so each widget reports back to this one
 * instance.
 */
public abstract class BaseSearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<RecyclerView>, TipContentView.OnTipButtonClickListener {
    private View clearAllButton;
    private EditText searchEdit;
    protected PullToRefreshRecyclerView refreshView;
    protected RecyclerView recyclerView;
    protected LoadingLayout loadingLayout;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_base_search);
        refreshView = (PullToRefreshRecyclerView) findViewById(R.id.mRefreshView);
        // Only pull-up is enabled at first, so onPullDownToRefresh is reached only after
        // setRefreshMode allows pulling from the start.
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        refreshView.setOnRefreshListener(this);
        recyclerView = (RecyclerView) refreshView.getRefreshableView();
        clearAllButton = findViewById(R.id.search_del_all);
        clearAllButton.setOnClickListener(this);
        // Stays hidden until onTextChanged sees non-empty text.
        clearAllButton.setVisibility(View.GONE);
        searchEdit = (EditText) findViewById(R.id.search_content_et);
        searchEdit.addTextChangedListener(this);
        // The overridable getters are read once, during creation, so a later change in what they
        // return does not update these views.
        searchEdit.setHint(getHintText());
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false leaves other
                // actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });

        int iconResId = getIconResId();
        // The default of 0 from getIconResId means no icon. Bounds are set because
        // setCompoundDrawables draws with the drawable's existing bounds.
        if (iconResId > 0) {
            Drawable icoDrawable = getResources().getDrawable(iconResId);
            icoDrawable.setBounds(0, 0, icoDrawable.getIntrinsicWidth(), icoDrawable.getIntrinsicHeight());
            if (icoDrawable != null) {
                searchEdit.setCompoundDrawables(icoDrawable, null, null, null);
                // Converts a 5 dp gap between icon and text to pixels for the current density.
                searchEdit.setCompoundDrawablePadding(DensityUtils.dp2px(getContext(), 5.0F));
            }
        }

        findViewById(R.id.search_go_btn).setOnClickListener(this);
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        // Starts on the content view rather than a spinner, before any search has run.
        showContent();
        ((TipContentView) loadingLayout.getEmptyView()).showEmptyTip(getNoResultText());
        TipContentView failureView = (TipContentView) loadingLayout.getFailureView();
        failureView.showErrorTip(getNetErrorText());
        // The failure view's button comes back through onTipButtonClick to onRetry.
        failureView.setOnTipViewHandler(this);
        findViewById(R.id.actionbar_return).setOnClickListener(this);
        // Runs last, once recyclerView has been assigned.
        setupList(recyclerView);
    }

    /**
     * Receives only non-empty text, after the keyboard has been hidden.
     */
    protected abstract void search(String key);

    /**
     * A value above 0 puts that drawable at the start of the search field.
     */
    protected int getIconResId() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_return:
                finish();
                break;
            case R.id.search_go_btn:
                submitSearch();
                break;
            case R.id.search_del_all:
                clearInput();
                break;
            default:
                break;
        }
    }

    /**
     * An empty field shows a toast and search is not called. TextUtils.isEmpty does not trim, so a
     * query of only spaces still goes through.
     */
    private void submitSearch() {
        String key = searchEdit.getText().toString();
        if (TextUtils.isEmpty(key)) {
            ToastUtils2.show(R.string.search_words_not_null);
            return;
        }

        KeyboardUtils.hideSoftInput(searchEdit);
        search(key);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button is visible exactly while the field holds text.
        if (s.length() <= 0) {
            clearAllButton.setVisibility(View.GONE);
        } else {
            clearAllButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    protected String getNoResultText() {
        return getString(R.string.search_no_result);
    }

    protected String getNetErrorText() {
        return getString(R.string.net_error_to_retry);
    }

    @Override
    public void onTipButtonClick(View view) {
        onRetry();
    }

    protected void showLoading() {
        loadingLayout.showLoading();
    }

    protected void showContent() {
        loadingLayout.showContent();
    }

    protected void showEmpty() {
        loadingLayout.showEmpty();
    }

    protected void showFailure() {
        loadingLayout.showFailure();
    }

    /**
     * Lets subclasses enable pulling from the start, or turn pulling off.
     */
    protected void setRefreshMode(PullToRefreshBase.Mode mode) {
        refreshView.setMode(mode);
    }

    protected void setupList(RecyclerView recyclerView) {
        RecyclerViewUtils.setup(recyclerView);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> pullToRefreshBase) {
        // Pull-down shares the retry path.
        onRetry();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> pullToRefreshBase) {
        onLoadMore();
    }

    /**
     * Empty by default; this is where paging behaviour goes.
     */
    protected void onLoadMore() {

    }

    /**
     * The base version only switches to the loading view; reloading data is left to overrides.
     */
    protected void onRetry() {
        showLoading();
    }

    protected String getHintText() {
        return getString(R.string.search);
    }

    protected void clearInput() {
        // Clearing the Editable fires onTextChanged with length 0, which hides the clear button
        // again.
        searchEdit.getText().clear();
    }
}
