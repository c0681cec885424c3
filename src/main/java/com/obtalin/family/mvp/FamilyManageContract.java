package com.obtalin.family.mvp;

import android.support.v7.widget.RecyclerView;

import com.obtalin.dialog.AlertDialog;

/**
 * A family's member list with its management actions, and the presenter behind it. Screen states:
 * 0 list, 1 loading, 2 no members, 3 failure with retry.
 */
public class FamilyManageContract {
    public interface View {
        void setPresenter(Presenter presenter);

        void setAdapter(RecyclerView.Adapter adapter);

        void showState(int state);

        void showLoading(boolean loading);

        void showConfirmDialog(String title, String message, ConfirmListener listener);
    }

    public interface Presenter {
        void start();

        void refresh();

        void retry();
    }

    public interface ConfirmListener {
        void onConfirm(AlertDialog dialog, android.view.View v);

        void onCancel(AlertDialog dialog, android.view.View v);
    }
}
