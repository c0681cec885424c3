/*
 * Handles sign-in with account and password. One TextWatcher on both fields keeps the login button
 * and the clear icon up to date. onLogin checks the network and the account limit, shows a
 * non-cancelable loading dialog, and asks LoginController either to log in or to switch accounts.
 * It also arms a 30-second timeout. The result comes back as an EventBus event on the main thread,
 * which cancels the timeout and shows a failure alert or, sometimes after an account-count
 * warning, opens the main screen and finishes. A non-empty "account" extra puts the screen in
 * account-switch mode with that account fixed.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.LoginManger;
import com.obtalin.util.Alert;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity implements TextWatcher {

    static public final String ACTION_SHOW_LOADING = "ACTION_SHOW_LOADING";
    static public final String ACTION_BY_VISITOR = "ACTION_BY_VISITOR";

    private EditText accountEdit_, psdEdit_;
    private TextView btn_register,btn_forgot_password;
    /**
     * Replaced on each login attempt and dismissed on failure or timeout; it is left open on
     * success because the activity finishes.
     */
    public AlertLoadingDialog progressDialog = null;

    private Button loginBtn_;

    /**
     * A non-empty value means account-switch mode; initData, onTextChanged, onLogin and goBack all
     * branch on it.
     */
    private String extraAccount;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Paired with the unregister in onActivityDestroy; login result events reach
        // onEventMainThread only in between.
        EventBus.getDefault().register(this);

        extraAccount = getIntent().getStringExtra("account");
        initView();
        initData();
    }

    @Override
    protected void onActivityDestroy() {
        progressDialog = null;
        mAlert = null;
        EventBus.getDefault().unregister(this);
        // Removes a pending timeout so it cannot cancel a login or show a tip after the screen is
        // gone.
        getRootView().removeCallbacks(loginTimeoutRunnable);
        super.onActivityDestroy();
    }

    protected void initView() {
        getCustomActionBar().setTitle(R.string.rc_login);

        loginBtn_ = findButtonById(R.id.login);
        btn_register = findTextViewById(R.id.btn_register);
        btn_forgot_password = findTextViewById(R.id.btn_forgot_password);

        accountEdit_ = findEditTextById(R.id.account);
        accountEdit_.addTextChangedListener(this);
        // Only the account field is capped, at 100 characters; the password has no length filter.
        accountEdit_.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        findImageViewById(R.id.iv_clear_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountEdit_.setText("");
                accountEdit_.requestFocus();
            }
        });

        psdEdit_ = findEditTextById(R.id.password);
        psdEdit_.addTextChangedListener(this);

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityManager.startActivity(RegisterActivity.class);
            }
        });

        btn_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("ACTION_WEBVIEW_URL", "http://songapp.example/app/findpwd/");
                intent.putExtra("ACTION_WEBVIEW_TITLE", getString(R.string.forgot_passwrod));
                ActivityManager.startActivity(intent);
            }
        });
    }

    protected void initData() {
        if (!TextUtils.isEmpty(extraAccount)) {
            accountEdit_.setText(extraAccount);
            // In switch mode the account cannot be edited or cleared, registration is hidden, and
            // focus goes straight to the password.
            accountEdit_.setEnabled(false);
            findImageViewById(R.id.iv_clear_account).setVisibility(View.GONE);
            btn_register.setVisibility(View.GONE);
            psdEdit_.requestFocus();
        } else {
            // 加载最后用户账号，初始化输入框
            String account = Configure.ins().getLastAccount();
            if (!TextUtils.isEmpty(account)) {
                accountEdit_.setText(account);
            }
            // A password saved by an older version is pre-filled too; saveLastAccount keeps none and
            // removes it at the next login.
            String password = Configure.ins().getLastPassword();
            if (!TextUtils.isEmpty(password)) {
                psdEdit_.setText(password);
            }
        }
    }

    public void checkAndSetLoginButtonStatus() {
        Button btn = findButtonById(R.id.login);
        // Enabled only when both fields hold at least one character; for example, an account of
        // "a" with an empty password keeps it disabled.
        btn.setEnabled(accountEdit_.getText().length() > 0 && psdEdit_.getText().length() > 0);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this watcher. The clear icon depends only on the account field, and
        // stays hidden in account-switch mode.
        findImageViewById(R.id.iv_clear_account).setVisibility(accountEdit_.getText().length() > 0 && TextUtils.isEmpty(extraAccount) ? View.VISIBLE : View.GONE);
        checkAndSetLoginButtonStatus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void onLogin(View v) {
        // With no network only a short tip is shown, and no dialog or timeout is started.
        if (!NetworkUtils.hasNetwork(this))
            TipHelper.showShort(R.string.network_unavailable);
        else {
            String account = accountEdit_.getText().toString();
            String psw = psdEdit_.getText().toString();

            if (!LoginManger.ins().isAccountCanLogin(account)) {
                Alert.show(R.string.title_tip, R.string.account_outof_limit, R.string.i_know, null);
            } else {
                // Any earlier loading dialog is dismissed first so that only one is on screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = Alert.showNoCancelableLoading(this, getString(R.string.loginning), null);
                // Switch mode uses changeToAccount; otherwise a normal login is made with the
                // typed credentials.
                if (!TextUtils.isEmpty(extraAccount)) {
                    LoginController.getInstance().changeToAccount(account, psw);
                } else {
                    LoginController.getInstance().loginByRcAccount(account, psw);
                }

                // 30 * 1000 = 30000 ms; if the result event arrives first, the event handler
                // removes this callback.
                getRootView().postDelayed(loginTimeoutRunnable, 30 * 1000);
            }
        }
    }

    private Runnable loginTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LoginController.getInstance().cancelLogin();
            if (progressDialog != null) {
                // dismissAllowingStateLoss lets the dialog close even if the activity state has
                // already been saved.
                progressDialog.dismissAllowingStateLoss();
            }
            progressDialog = null;
            TipHelper.showShort(R.string.login_timeout, Gravity.CENTER);
        }
    };

    /**
     * Holds the alert currently shown for a login result, cleared when its button is clicked or on
     * destroy.
     */
    private AlertDialog mAlert = null;
    public void onEventMainThread(EventData data) {
        // 登录结果事件
        if (ShowEvent.ON_LOGIN_RESULT == data.type) {
            getRootView().removeCallbacks(loginTimeoutRunnable);

            // The payload is cast to Integer, where 1 means success and any other value is handled
            // as failure.
            int success = (Integer) data.data;
            if (success == 1) {
                int accs = LoginManger.ins().getAccountNum();
                // At exactly WARNING_ACCOUNTS the warning appears on every login. The MAX_ACCOUNTS
                // warning is shown only once, because of the flag set below.
                if (accs == LoginManger.WARNING_ACCOUNTS) {
                    mAlert = Alert.show(R.string.title_tip, R.string.account_warn_3, R.string.i_know, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAlert != null) {
                                mAlert.dismiss();
                            }
                            mAlert = null;
                            loginSuccess();
                        }
                    });
                    // Non-cancelable, so the button is the only way out, and it is what calls
                    // loginSuccess; dismissing the alert another way would leave the screen
                    // without going on.
                    mAlert.setCancelable(false);
                } else if (accs == LoginManger.MAX_ACCOUNTS
                        && !LoginManger.ins().isLimitWarningShowed()) {
                    mAlert = Alert.show(R.string.title_tip, R.string.account_warn_5, R.string.i_know, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAlert != null) {
                                mAlert.dismiss();
                            }

                            mAlert = null;
                            loginSuccess();
                        }
                    });
                    mAlert.setCancelable(false);
                    // Marked as shown as soon as the alert appears, before the user clicks.
                    LoginManger.ins().setLimitWarningShowed();
                } else {
                    loginSuccess();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The login_failed format string receives the controller's last error text.
                String txt = String.format(getString(R.string.login_failed), LoginController.getInstance().getLastErrorString());
                mAlert = Alert.show(getContext(), "", txt, "OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAlert != null) {
                            mAlert.dismiss();
                        }
                        mAlert = null;
                    }
                });
            }
        }
    }

    private void loginSuccess() {
        ActivityManager.getInstance().startMainActivity();

        // Tells a caller that started this screen for a result that the login succeeded.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 登录中屏蔽返回键
            if (LoginController.getInstance().isLogining()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void goBack() {
        // In normal mode leaving goes to UserHandlerActivity, while in switch mode the screen just
        // closes.
        if (TextUtils.isEmpty(extraAccount)) {
            startActivity(new Intent(this, UserHandlerActivity.class));
        }
        // Uses the password field's window token to hide the keyboard before finishing.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(psdEdit_.getWindowToken(),0);
        finish();
    }
}
