package com.obtalin.contract;

/**
 * Presenter of the discover screen. The screen loads and shows its room list itself, so the
 * presenter has nothing to start or to let go of.
 */
public class DiscoverPresenter {

    public DiscoverPresenter(DiscoverContract.DiscoverView view) {
        view.setPresenter(this);
    }

    public void start() {
    }

    public void release() {
    }
}
