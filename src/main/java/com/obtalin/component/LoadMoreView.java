/*
 * Footer for paged lists that inflates simple_nomore_foot into itself and switches between states.
 * Each state sets the text and shows the spinner only while loading, and the footer starts in the
 * normal state.
 */
package com.obtalin.component;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.R;

/**
 * The footer of a paged list: a text (id text) and a spinner telling whether more can be loaded.
 */
public class LoadMoreView extends FrameLayout {
    private final TextView textView;
    private final ProgressBar progress;

    public LoadMoreView(Context context) {
        super(context);
        // Inflated with this view as the parent, so the layout's views become children of this
        // frame.
        inflate(context, R.layout.simple_nomore_foot, this);
        textView = (TextView) findViewById(R.id.text);
        progress = (ProgressBar) findViewById(R.id.progress);
        showNormal();
    }

    /**
     * Every state goes through here, so the text and the spinner always change together.
     */
    private void show(int textRes, boolean loading) {
        textView.setText(textRes);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showNormal() {
        show(R.string.click_load_more, false);
    }

    public void showLoading() {
        show(R.string.loading_more, true);
    }

    public void showNoMore() {
        show(R.string.loaded_over, false);
    }

    public void showError() {
        show(R.string.loaded_failed_click_to_retry, false);
    }

    /**
     * Shows the same text as showError.
     */
    public void showFailure() {
        show(R.string.loaded_failed_click_to_retry, false);
    }

    public void showNetworkError() {
        show(R.string.net_error, false);
    }
}
