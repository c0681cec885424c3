/*
 * Collects an email, account and password and passes them to RegisterController, then reacts to
 * each status it reports through onRegisterStatus. A start shows a cancellable loading dialog, and
 * a failure shows a tip and closes the dialog. A success logs in through LoginController with the
 * account and password held by the controller. The screen also listens on the default EventBus for
 * the login result and closes when it arrives. The bus registration, the controller and the dialog
 * are all released on destroy.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.obtalin.R;
import com.obtalin.controller.LoginController;
import com.obtalin.controller.RegisterController;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.Alert;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;

import de.greenrobot.event.EventBus;

/**
 * Registers an account by email, account name and password, then logs in with it.
 */
public class RegisterActivity extends BaseActivity implements RegisterController.RegisterCallback {
    private RegisterController mController;
    private AlertLoadingDialog mLoading;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getCustomActionBar().setTitle(R.string.register_account);
        // Unregistered in onActivityDestroy; without that, the bus would keep a reference to the
        // finished activity.
        EventBus.getDefault().register(this);
        mController = new RegisterController(this, this);
        findButtonById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email and account are trimmed but the password is sent as typed, so spaces in it
                // count.
                mController.register(findEditTextById(R.id.et_email).getText().toString().trim(),
                        findEditTextById(R.id.et_account).getText().toString().trim(),
                        findEditTextById(R.id.et_password).getText().toString());
            }
        });
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        mController.gc();
        // Closes a loading dialog that is still showing, for example when the screen goes away
        // while a registration is running.
        dismissLoading();
        super.onActivityDestroy();
    }

    @Override
    public void onRegisterStatus(int status) {
        switch (status) {
            case RegisterController.STATUS_BEGIN:
                // The dialog's button cancels the request; the dialog is kept in mLoading so later
                // statuses and destroy can close it.
                mLoading = Alert.showLoading(this, getString(R.string.register_account), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mController.cancelRegister();
                    }
                });
                break;
            case RegisterController.STATUS_SUCCESS:
                // off the screen stack first, so what the login shows lands on the screen below
                ActivityManager.getInstance().popActivityAndFinish(this);
                // Logs in with the account and password read from the controller.
                LoginController.getInstance().loginByRcAccount(mController.mAccount, mController.mPassword);
                break;
            case RegisterController.STATUS_FAILED:
                // getErrorMsg turns the controller's last error code into the text shown in the
                // centre of the screen.
                TipHelper.showShort(Util.getErrorMsg(mController.getLastErrorCode()), Gravity.CENTER);
                dismissLoading();
                break;
            // Any other status only closes the dialog.
            default:
                dismissLoading();
        }
    }

    /**
     * ON_LOGIN_RESULT: result of the login that follows a registration. The screen below (the
     * launcher or LoginActivity) opens the main screen or shows the error for the same event.
     */
    public void onEventMainThread(EventData event) {
        if (event.type == ShowEvent.ON_LOGIN_RESULT) {
            // finish is called whatever event.data holds, so a failed login also closes this
            // screen.
            finish();
        }
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity state has been saved,
     * as during destroy. Clearing the field makes a second call do nothing.
     */
    private void dismissLoading() {
        if (mLoading != null) {
            mLoading.dismissAllowingStateLoss();
            mLoading = null;
        }
    }
}
