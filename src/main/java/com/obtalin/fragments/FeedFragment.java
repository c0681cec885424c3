/*
 * Inflates a pull-to-refresh recycler layout and hands it, with the fragment, to a FeedController.
 * That controller is released when the view is destroyed.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.controller.FeedController;

/**
 * Friends feed of FeedActivity (declared in its layout); FeedController does the work.
 */
public class FeedFragment extends BaseFragment {
    private FeedController mController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_pull_recylerview, container, false);
        mController = new FeedController(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fresh controller is built on each onCreateView, so the one for the old view is
        // released here.
        mController.gc();
    }
}
