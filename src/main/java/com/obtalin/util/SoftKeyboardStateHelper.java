/*
 * Registers itself with the root view's tree observer when built, then on each layout pass
 * compares the root height with the visible frame. Listeners hear only changes between open and
 * closed, and they are called over a copy of the list, so they may add or remove themselves.
 */
package com.obtalin.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a root view's visible height to tell when the soft keyboard opens (the visible part
 * shrinks by more than 100 px) or closes.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> mListeners = new ArrayList<SoftKeyboardStateListener>();
    private final View mRootView;
    /**
     * Starts false, so a keyboard already open at the first layout pass is reported then.
     */
    private boolean mOpened;

    public SoftKeyboardStateHelper(View rootView) {
        mRootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);
        // Example: a 1920 px root with a visible frame from 80 to 1100 gives 900, which is read as
        // open.
        int heightDiff = mRootView.getRootView().getHeight() - (r.bottom - r.top);
        // A difference of exactly 100 matches neither branch and leaves the state as it was.
        if (!mOpened && heightDiff > 100) {
            mOpened = true;
            for (SoftKeyboardStateListener l : new ArrayList<SoftKeyboardStateListener>(mListeners))
                l.onSoftKeyboardOpened(heightDiff);
        } else if (mOpened && heightDiff < 100) {
            mOpened = false;
            for (SoftKeyboardStateListener l : new ArrayList<SoftKeyboardStateListener>(mListeners))
                l.onSoftKeyboardClosed();
        }
    }

    public boolean isSoftKeyboardOpened() {
        return mOpened;
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.remove(listener);
    }
}
