/*
 * Shows a search screen for KTV rooms and acts as the view half of a presenter pair. Typing, the
 * search button and the clear button feed input to SearchPresenter. The presenter then drives the
 * screen back through setAdapter, setClearVisible, setEmptyVisible and setLoadingVisible. The
 * presenter is created in onActivityCreate, started in onStart and destroyed in onActivityDestroy,
 * so it follows the activity's lifecycle.
 */
package com.obtalin.ktv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.ktv.search.SearchContract;
import com.obtalin.ktv.search.SearchPresenter;
import com.obtalin.util.DensityUtils;
import com.utils.RecyclerViewUtils;

/**
 * 搜索页面
 */
public class KtvRoomSearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, SearchContract.SearchView {
    /**
     * Built in onActivityCreate and replaceable through setPresenter; the cast there throws
     * ClassCastException for any contract implementation other than SearchPresenter.
     */
    private SearchPresenter presenter;
    private RecyclerView resultList;
    private EditText searchInput;
    private ImageView clearButton;
    private View emptyView;
    private View loadingView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_ktv_room_search);
        // Created before any view is looked up, with this activity passed in as the view it
        // reports to.
        presenter = new SearchPresenter(this);

        loadingView = findViewById(R.id.loading_view);
        resultList = (RecyclerView) findViewById(R.id.list);
        RecyclerViewUtils.setBackgroundRes(resultList, R.drawable.shape_rectangle_e2ddd6);
        findViewById(R.id.search_go_btn).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.search_content_et);
        searchInput.addTextChangedListener(this);
        searchInput.setHint(getString(R.string.please_input_room_name_or_id));
        // setCompoundDrawables draws nothing unless the drawable has bounds, so bounds are set to
        // its intrinsic size first.
        Drawable searchDrawable = getResources().getDrawable(R.drawable.ico_search_new_kroom_gray);
        searchDrawable.setBounds(0, 0, searchDrawable.getIntrinsicWidth(), searchDrawable.getIntrinsicHeight());
        searchInput.setCompoundDrawables(searchDrawable, null, null, null);
        searchInput.setCompoundDrawablePadding(DensityUtils.dpToPx(getContext(), 5.0F));

        findViewById(R.id.actionbar_return).setOnClickListener(this);

        clearButton = (ImageView) findViewById(R.id.search_del_all);
        clearButton.setOnClickListener(this);
        clearButton.setClickable(true);
        emptyView = findViewById(R.id.empty_layout);
        // The empty layout starts hidden and appears only when the presenter reports no results.
        setEmptyVisible(false);
    }

    @Override
    public void setPresenter(SearchContract.SearchPresenterView presenter) {
        this.presenter = (SearchPresenter) presenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    //输入框文本变化
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit is passed on unfiltered; the presenter decides what the new text means, such
        // as whether the clear button should show.
        if (presenter != null) {
            presenter.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_del_all:
                // Clearing the text fires onTextChanged, so the presenter also learns about the
                // now-empty input.
                searchInput.getText().clear();
                break;
            case R.id.search_go_btn:
                // The text is passed as typed, with no trimming, so an empty string reaches the
                // presenter unchanged.
                String key = searchInput.getText().toString();
                if (presenter != null) {
                    presenter.search(key);
                }
                // The keyboard is hidden even when no presenter exists.
                hideKeyboard(searchInput);
                break;
            case R.id.actionbar_return:
                finish();
                break;
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        resultList.setAdapter(adapter);
    }

    @Override
    public void setClearVisible(boolean show) {
        if (clearButton != null) {
            // INVISIBLE keeps the button's space, so the input field does not shift when the
            // button toggles.
            clearButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void hideKeyboard(View targetView) {
        // The keyboard is closed through the window token of the given view, which must be
        // attached to a window.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
    }

    @Override
    public void setEmptyVisible(boolean show) {
        if (emptyView != null) {
            // GONE removes the empty layout from the layout pass entirely, unlike the clear
            // button.
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void setLoadingVisible(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
