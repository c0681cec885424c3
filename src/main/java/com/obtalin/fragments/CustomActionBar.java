/*
 * Builds an action bar from a back icon, a title and a menu icon. Each accessor looks its view up
 * again by id through the BaseFragment helpers rather than keeping a reference, and the setters
 * build on those accessors. By default the back icon calls goBack on the host activity, which must
 * be a BaseActivity, and callers can replace that listener.
 */
package com.obtalin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;

public class CustomActionBar extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInsanceState) {
        return inflater.inflate(R.layout.custom_actionbar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The default back listener is set here; a setBackOnClickListener call made after this
        // replaces it, and one made before it is overwritten.
        super.onActivityCreated(savedInstanceState);

        getBackImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getActivity()).goBack();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
            Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    public ImageView getBackImageView() {
        return findImageViewById(R.id.action_back);
    }

    public void setBackOnClickListener(android.view.View.OnClickListener l) {
        getBackImageView().setOnClickListener(l);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void showBackImage(int visibility)
    {
        getBackImageView().setVisibility(visibility);
    }
    public TextView getTitleView() {
        return findTextViewById(R.id.action_title);
    }

    public ImageView getMenuImageView() {
        return findImageViewById(R.id.action_menu);
    }

    public void setTitle(String title) {
        getTitleView().setText(title);
    }

    public void setTitle(int resId) {
        getTitleView().setText(getString(resId));
    }

    /**
     * Also makes the icon visible, so one call both sets and shows it; showMenuImage can hide it
     * again.
     */
    public void setMenuImage(int drawable_id) {
        getMenuImageView().setImageResource(drawable_id);
        getMenuImageView().setVisibility(View.VISIBLE);
    }

    public void setMenuOnClickListener(android.view.View.OnClickListener l) {
        getMenuImageView().setOnClickListener(l);
    }

    public void showMenuImage(int visibility) {
        getMenuImageView().setVisibility(visibility);
    }
}
