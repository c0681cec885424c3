/*
 * Inflates the picture layout and asks the shared ImageLoader to show the image from the "url"
 * argument with the app's common display options.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;

/**
 * One page of PictureActivity: shows the image at the "url" argument.
 */
public class PictureFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.iv_picture);
        // Loading is asynchronous, so the view is returned before the image arrives.
        ImageLoader.getInstance().displayImage(getArguments().getString("url"), image,
                AppApplication.getContext().getImageOptions());
        return view;
    }
}
