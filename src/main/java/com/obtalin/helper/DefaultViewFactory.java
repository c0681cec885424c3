package com.obtalin.helper;

import android.view.View;

import com.obtalin.template.LoadMoreViewWrapper;

/**
 * The load-more footer of a list. With showLoadMorePrompt false the footer stays out of sight
 * while idle (the list loads more by itself when scrolled to the end) and shows only loading,
 * failure and the end of the list.
 */
public class DefaultViewFactory extends LoadMoreViewWrapper {
    private final boolean showLoadMorePrompt;

    public DefaultViewFactory() {
        this(true);
    }

    public DefaultViewFactory(boolean showLoadMorePrompt) {
        this.showLoadMorePrompt = showLoadMorePrompt;
    }

    @Override
    public void showNormal() {
        super.showNormal();
        if (!showLoadMorePrompt) {
            root.setVisibility(View.GONE);
        }
    }
}
