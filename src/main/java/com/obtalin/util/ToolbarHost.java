package com.obtalin.util;

import android.view.View;

import com.obtalin.fragments.BaseFragment;

/**
 * An activity with a title bar that its fragments drive: title, right action view, a loading
 * cover and a fragment back stack.
 */
public interface ToolbarHost {
    void setTitle(CharSequence title);

    <T extends View> T findViewById(int id);

    void showFragment(BaseFragment fragment, CharSequence title);

    void popBackStack();

    void showLoading(String message);

    void hideLoading();

    /** A fragment that sets up the host's right action again when it comes back on top. */
    interface Listener {
        void refreshActionButton();
    }
}
