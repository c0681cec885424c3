/*
 * Inflates the song layout and hands it to a new SongController; the controller is made for each
 * view and released with gc() when that view is destroyed, so a recreated view always gets a fresh
 * controller.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.controller.SongController;

/**
 * Song tab of MainActivity; SongController does the work.
 */
public class SongFragment extends BaseFragment {
    private SongController mController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song, container, false);
        mController = new SongController(this);
        mController.init(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mController.gc();
    }
}
