/*
 * Declares the search screen's controls (adapter, clear button, empty view and loading view) and
 * the presenter's calls: start, search, text changes and destroy.
 */
package com.obtalin.ktv.search;

import android.support.v7.widget.RecyclerView;

/**
 * The contract between the KTV room search screen and its presenter.
 */
public class SearchContract {
    public interface SearchView {
        void setPresenter(SearchPresenterView presenter);

        void setAdapter(RecyclerView.Adapter adapter);

        void setClearVisible(boolean show);

        void setEmptyVisible(boolean show);

        void setLoadingVisible(boolean show);
    }

    public interface SearchPresenterView {
        void start();

        void search(String key);

        /**
         * Takes the same arguments as TextWatcher.onTextChanged.
         */
        void onTextChanged(CharSequence s, int start, int before, int count);

        void destroy();
    }
}
