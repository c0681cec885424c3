/*
 * Declares what MessageFeedbackPresenter needs from its screen: the typed text, a title, a loading
 * indicator, a way to close, and a context for resources.
 */
package com.obtalin.b;

import android.content.Context;

import com.obtalin.presenter.BasePresenter;

/**
 * The feedback screen as its presenter sees it.
 */
public class MessageFeedbackContract {
    public interface View2 {
        void setPresenter(BasePresenter.Presenter presenter);

        Context getViewContext();

        String getFeedbackText();

        void setActionTitle(CharSequence title);

        void showLoading();

        void hideLoading();

        void close();
    }
}
