/*
 * Declares the two sides of the gift giving dialog: GiftView shows balances, the gift list, the
 * amount input and errors, and reports the amount limits, count and balance; Presenter needs only
 * start and destroy.
 */
package com.obtalin.contract;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * The gift giving dialog and its presenter.
 */
public class GiftContract {
    public interface GiftView {
        void setBalances(int gold, int diamond);

        void setPresenter(Presenter presenter);

        Context getViewContext();

        void setGiftAdapter(RecyclerView.Adapter adapter);

        void setLessEnabled(boolean enabled);

        void setInputLabel(String label);

        RecyclerView getGiftList();

        void closeDialog();

        void setInputText(CharSequence text);

        void setSendEnabled(boolean enabled);

        int getMinAmount();

        int getMaxAmount();

        int getCount();

        long getBalance();

        void showErrorDialog(String msg);
    }

    public interface Presenter {
        void start();

        void destroy();
    }
}
