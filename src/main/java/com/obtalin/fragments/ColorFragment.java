/*
 * Shows a plain view filled with one color read from the "colors" argument, white by default;
 * onCreate reads it before onCreateView builds the view.
 */
package com.obtalin.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ColorFragment extends BaseFragment {
    private int backgroundColor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments bundle getInt throws, the exception is caught, and the field keeps 0,
        // which is transparent rather than white.
        try {
            Bundle bundle = getArguments();
            backgroundColor = bundle.getInt("colors", Color.WHITE);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = new View(getContext());
        rootView.setBackgroundColor(backgroundColor);
        return rootView;
    }
}
