/*
 * Switches a list area between its content and generated state screens. After init, each show
 * method builds a new centred vertical LinearLayout and swaps it in at the same position in the
 * parent as the view shown now. restore swaps the original content back. The refresh listener from
 * init is attached to the retry text or button.
 */
package com.obtalin.template;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.ultraptr.mvc.ILoadViewFactory;
import com.obtalin.util.TipHelper;

/**
 * The loading, failure and empty states of a list: each state view takes the place of the list
 * view in its parent until restore puts the list back. Subclasses fill the empty state through
 * showEmpty(TextView, Button).
 */
public class LoadingViewWrapper implements ILoadViewFactory.ILoadView {
    private View mContentView;
    private View mCurrentView;
    private View.OnClickListener mOnClickRefreshListener;

    @Override
    public void init(View switchView, View.OnClickListener onClickRefreshListener) {
        // init must come before any show call: both fields start as the content view, and
        // newLayout reads its context.
        mContentView = mCurrentView = switchView;
        mOnClickRefreshListener = onClickRefreshListener;
    }

    @Override
    public void showLoading() {
        LinearLayout layout = newLayout();
        layout.addView(new ProgressBar(layout.getContext()));
        showLayout(layout);
    }

    @Override
    public void showFail(Exception e) {
        LinearLayout layout = newLayout();
        TextView tv = new TextView(layout.getContext());
        tv.setText(R.string.loaded_failed_click_to_retry);
        // Tapping the failure text starts a reload through the listener given to init.
        tv.setOnClickListener(mOnClickRefreshListener);
        layout.addView(tv);
        showLayout(layout);
    }

    @Override
    public void showEmpty() {
        LinearLayout layout = newLayout();
        TextView tv = new TextView(layout.getContext());
        Button btn = new Button(layout.getContext());
        layout.addView(tv);
        layout.addView(btn);
        // A subclass returning true has filled the text and button itself, so the defaults and
        // retry listener are skipped.
        if (!showEmpty(tv, btn)) {
            tv.setText(R.string.data_is_empty);
            btn.setText(R.string.retry);
            btn.setOnClickListener(mOnClickRefreshListener);
        }
        showLayout(layout);
    }

    /**
     * Fills the empty state; returns false to keep the default text and a retry button.
     */
    public boolean showEmpty(TextView tvNotice, Button btnReload) {
        return false;
    }

    @Override
    public void restore() {
        showLayout(mContentView);
    }

    private LinearLayout newLayout() {
        Context context = mContentView.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    private void showLayout(View view) {
        // Showing the view already on screen does nothing, which avoids removing and re-adding it.
        if (view == mCurrentView) return;
        // The view being replaced must have a ViewGroup parent.
        ViewGroup parent = (ViewGroup) mCurrentView.getParent();
        int index = parent.indexOfChild(mCurrentView);
        parent.removeViewAt(index);
        // Each state view takes the content view's layout params, so it fills the same space.
        parent.addView(view, index, mContentView.getLayoutParams());
        mCurrentView = view;
    }
}
