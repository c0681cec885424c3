/*
 * A loading view whose empty-state text is fixed at construction; the default constructor gives no
 * text.
 */
package com.obtalin.helper;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.template.LoadingViewWrapper;

/**
 * LoadingViewWrapper whose empty state shows the given tips, without the retry button.
 */
public class EmptyStateView extends LoadingViewWrapper {
    private final String emptyTips;

    public EmptyStateView() {
        this(null);
    }

    public EmptyStateView(String emptyTips) {
        this.emptyTips = emptyTips;
    }

    @Override
    public boolean showEmpty(TextView tvNotice, Button btnReload) {
        // Without tips it returns false and changes neither view; with tips it sets the text,
        // hides the reload button and returns true.
        if (emptyTips == null) return false;
        tvNotice.setText(emptyTips);
        btnReload.setVisibility(View.GONE);
        return true;
    }
}
