/*
 * Footer for paged lists that shows click-to-load, loading, load-failed and no-more states. init
 * adds the footer through the supplied adder, keeps its text and progress views, and leaves it
 * hidden in the normal state. Each show method then makes the root visible and sets the text, the
 * click listener and the spinner. hide sets a flag that blocks the normal, loading and failed
 * states, but not showNomore, until reset clears it.
 */
package com.obtalin.template;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.ultraptr.mvc.ILoadViewFactory;

public class LoadMoreViewWrapper implements ILoadViewFactory.ILoadMoreView {

    protected ProgressBar mProgress;
    protected TextView textView;
    private boolean isHiding = false;
    protected View root;
    private Context context;
    protected View.OnClickListener onClickRefreshListener;

    @Override
    public void init(com.obtalin.component.ultraptr.mvc.ILoadViewFactory.FootViewAdder footViewHolder, View.OnClickListener onClickRefreshListener) {
        View root = footViewHolder.addFootView(getLayoutResId());
        textView = (TextView) root.findViewById(R.id.text);
        mProgress = (ProgressBar) root.findViewById(R.id.progress);
        this.root = root;
        // Strings come from this context, so init must run before any show method, since the
        // context and views are null until then.
        context = AppApplication.getContext().getApplicationContext();
        this.onClickRefreshListener = onClickRefreshListener;
        showNormal();
        // showNormal has just made the root visible, so it is hidden again here and the first
        // later show call reveals it.
        root.setVisibility(View.GONE);
    }

    public int getLayoutResId() {
        return R.layout.simple_nomore_foot;
    }

    public void checkRootVisible() {
        if (root.getVisibility() != View.VISIBLE) {
            root.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showNormal() {
        if (!isHiding) {
            checkRootVisible();
            textView.setText(context.getString(R.string.click_load_more));
            textView.setOnClickListener(onClickRefreshListener);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {
        if (!isHiding) {
            checkRootVisible();
            textView.setText(context.getString(R.string.loading_more));
            // Removing the listener means taps cannot start a second load while one is running.
            textView.setOnClickListener(null);
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showFail(Exception exception) {
        if (!isHiding) {
            checkRootVisible();
            textView.setText(context.getString(R.string.loaded_failed_click_to_retry));
            textView.setOnClickListener(onClickRefreshListener);
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void showNomore() {
        checkRootVisible();
        textView.setText(context.getString(R.string.loaded_over));
        textView.setOnClickListener(null);
        mProgress.setVisibility(View.GONE);
    }

    public void hide() {
        isHiding = true;
        textView.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Only the text is made visible again; the progress bar stays as hide left it until the next
     * show call sets it.
     */
    public void reset() {
        isHiding = false;
        textView.setVisibility(View.VISIBLE);
    }
}
