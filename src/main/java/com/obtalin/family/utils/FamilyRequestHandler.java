package com.obtalin.family.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;

/**
 * Passes the outcome of a request to the listener only while the screen that asked is still
 * there: an activity that is finishing or a fragment no longer added drops it.
 */
public class FamilyRequestHandler implements FamilyListener {
    private final Activity activity;
    private final Fragment fragment;
    private final FamilyListener listener;

    public FamilyRequestHandler(Activity activity, FamilyListener listener) {
        this.activity = activity;
        this.fragment = null;
        this.listener = listener;
    }

    public FamilyRequestHandler(Fragment fragment, FamilyListener listener) {
        this.activity = null;
        this.fragment = fragment;
        this.listener = listener;
    }

    private boolean isHostAlive() {
        return fragment != null ? fragment.isAdded() : activity != null && !activity.isFinishing();
    }

    @Override
    public void onSuccess(FamilySuccessEvent event) {
        if (isHostAlive()) {
            listener.onSuccess(event);
        }
    }

    @Override
    public void onError(ErrorEvent event) {
        if (isHostAlive()) {
            listener.onError(event);
        }
    }
}
