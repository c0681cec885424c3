/*
 * Hosts the family member management screen as the view side of a presenter contract, holding the
 * views and dialogs while FamilyManagePresenter drives the data. createIntent packs "family_id"
 * and "type" extras, onActivityCreate reads them back and builds the presenter, and onStart calls
 * presenter.start each time the activity becomes visible. The presenter calls back through
 * setAdapter, showState, showLoading and showConfirmDialog. The activity holds at most one loading
 * dialog and one confirm dialog, each replacing the one before.
 */
package com.obtalin.family.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtalin.R;
import com.obtalin.activity.LoadingListActivity;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.family.mvp.FamilyManageContract;
import com.obtalin.family.mvp.FamilyManagePresenter;
import com.obtalin.util.ToastUtils2;
import com.utils.Logger;
import com.utils.RecyclerViewUtils;

public class FamilyManageActivity extends LoadingListActivity implements View.OnClickListener, FamilyManageContract.View {
    private FamilyManageContract.Presenter presenter;
    private RecyclerView recyclerView;
    private int familyId ;
    private int type;
    private AlertLoadingDialog loadingDialog;
    private AlertDialog confirmDialog;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        // Both extras default to 0 when absent; if reading throws, the trace is printed and the
        // fields keep 0.
        try {
            familyId = getIntent().getIntExtra("family_id", 0);
            type = getIntent().getIntExtra("type",0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built only when none is set yet, so a presenter already given through setPresenter is
        // kept.
        if (presenter == null) {
            presenter = new FamilyManagePresenter(this, this, familyId,type);
        }
    }


    /**
     * The keys written here must match those read in onActivityCreate.
     */
    public static Intent createIntent(Context context, int familyId, int type) {
        Intent intent = new Intent(context, FamilyManageActivity.class);
        intent.putExtra("family_id", familyId);
        intent.putExtra("type", type);
        Logger.log("Chat","Type ---------------> "+type);
        return intent;
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    protected View createHeaderView() {
        // The list is supplied as the header view of the base list activity; setAdapter writes
        // into this RecyclerView, so a call to setAdapter before this runs would throw.
        recyclerView = new RecyclerView(getContext());
        RecyclerViewUtils.initDividerList(recyclerView, R.drawable.divider_line_ebebeb);
        return recyclerView;
    }

    @Override
    protected void loadData() {
    }

    protected void refresh() {
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the presenter gets the chance to reload each
        // time the screen becomes visible.
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    protected void onRetryClick(View retry) {
        // Without a network the retry stops at a toast and the current view stays.
        if (!NetworkUtils.hasNetwork(this)) {
            ToastUtils2.show(R.string.net_error);
            return;
        }
        if (presenter != null) {
            // The loading view is shown before retrying so the presenter's later showState call
            // replaces it.
            showLoadingView();
            presenter.retry();
        }
    }

    @Override
    public void setPresenter(FamilyManageContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void showState(int state) {
        // Maps the presenter's state index to a view state: 0 is header only, 1 is loading, 2 is
        // error and 3 is the load-failed tip. Other values are ignored.
        switch (state) {
            case 0:
                showHeaderOnly();
                break;
            case 1:
                showLoadingView();
                break;
            case 2:
                showError();
                break;
            case 3:
                showLoadFailedTip();
                break;
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.family_member);
    }


    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoading(boolean loading) {
        if (loading) {
            showLoadingDialog();
        } else {
            dismissLoadingDialog();
        }
    }

    private void showLoadingDialog() {
        // Any earlier dialog is dismissed first so only one loading dialog is ever held.
        dismissLoadingDialog();
        loadingDialog = AlertLoadingDialog.newInstance(getString(R.string.managering), true);
        loadingDialog.show(getSupportFragmentManager(), null);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            // dismissAllowingStateLoss lets this run after the activity has saved its state, where
            // a plain dismiss would throw.
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    @Override
    public void showConfirmDialog(String title, String message, final FamilyManageContract.ConfirmListener listener) {
        // A confirm dialog still shown is dismissed and replaced by the new one.
        dismissConfirmDialog();
        confirmDialog = AlertDialog.newInstance(title, message, getString(R.string.ok), getString(R.string.cancel));
        confirmDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the dialog so it can dismiss it; with a null listener
                    // both buttons do nothing.
                    listener.onConfirm(confirmDialog, v);
                }
            }
        });
        confirmDialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(confirmDialog, v);
                }
            }
        });
        confirmDialog.show(getSupportFragmentManager(), null);
    }

    public void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }
}
