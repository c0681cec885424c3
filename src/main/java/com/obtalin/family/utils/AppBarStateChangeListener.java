/*
 * Turns the raw vertical offsets an AppBarLayout reports into three states. It calls the listener
 * only when the state changes and remembers the last state between callbacks.
 */
package com.obtalin.family.utils;

import android.support.design.widget.AppBarLayout;

public class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
    private OnStateChangeListener listener;

    /**
     * Starts as IDLE, so a first callback from the middle of the scroll range sends no
     * notification.
     */
    private State currentState = State.IDLE;

    public enum State {
        EXPANDED, COLLAPSED, IDLE
    }

    public AppBarStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // Without a listener, currentState is never updated.
        if (listener != null) {
            if (i == 0) {
                if (currentState != State.EXPANDED) {
                    listener.onStateChanged(appBarLayout, State.EXPANDED);
                }
                currentState = State.EXPANDED;
            } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
                if (currentState != State.COLLAPSED) {
                    listener.onStateChanged(appBarLayout, State.COLLAPSED);
                }
                currentState = State.COLLAPSED;
            } else {
                if (currentState != State.IDLE) {
                    listener.onStateChanged(appBarLayout, State.IDLE);
                }
                currentState = State.IDLE;
            }
        }
    }

    public interface OnStateChangeListener {
        void onStateChanged(AppBarLayout appBarLayout, State state);
    }
}
