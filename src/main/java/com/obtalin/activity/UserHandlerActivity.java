/*
 * Routes the launch. A first install goes to the guide and a saved login goes to the main screen;
 * each of these routes closes this screen at once. Otherwise the four login buttons are wired to
 * onClick, which starts account login, registration, guest login or Facebook authorization.
 * Results come back two ways: onActivityResult passes activity results to LoginController, and the
 * default EventBus delivers login events to onEventMainThread. That handler opens the main screen
 * on success or shows the error.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.controller.LoginController;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

/**
 * Launcher. Opens the guide on the first install and the main screen when a login is saved;
 * otherwise it offers account, register, guest and Facebook login.
 */
public class UserHandlerActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_user_handler);
        // Registered before the routing, so registration also happens when finish follows at once;
        // onActivityDestroy unregisters it.
        EventBus.getDefault().register(this);
        // The first-install check comes first, so a saved login does not skip the guide.
        if (Configure.ins().isFirstInstall()) {
            ActivityManager.getInstance().startGuideActivity();
            finish();
        } else if (LoginController.getInstance().isLogined()) {
            ActivityManager.getInstance().startMainActivity();
            finish();
        } else {
            findViewById(R.id.btn_login_account).setOnClickListener(this);
            findViewById(R.id.btn_register).setOnClickListener(this);
            findViewById(R.id.btn_login_guest).setOnClickListener(this);
            findViewById(R.id.btn_login_facebook).setOnClickListener(this);
        }
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_account:
                // LoginActivity comes back here through goBack, so this screen closes.
                ActivityManager.getInstance().startLoginActivity();
                finish();
                break;
            case R.id.btn_register:
                // The register screen opens on top of this one, which stays open and so receives
                // the login result event that follows a registration.
                ActivityManager.startActivity(RegisterActivity.class);
                break;
            case R.id.btn_login_guest:
                LoginController.getInstance().startLoginByGuest();
                break;
            case R.id.btn_login_facebook:
                LoginController.getInstance().startFbAuthActivity();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to LoginController unchanged; this class does not read
        // it itself.
        LoginController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ON_LOGIN_RESULT: login result (1 = success), ON_LOGIN_BY_GUEST: guest login.
     */
    public void onEventMainThread(EventData event) {
        // Integer.valueOf(1).equals is false for null or for any other value. Example:
        // ON_LOGIN_RESULT with data 1 opens the main screen, with data 0 it shows the error tip,
        // and ON_LOGIN_BY_GUEST with data 0 does nothing.
        if ((event.type == ShowEvent.ON_LOGIN_RESULT || event.type == ShowEvent.ON_LOGIN_BY_GUEST) && Integer.valueOf(1).equals(event.data)) {
            ActivityManager.getInstance().startMainActivity();
            finish();
        } else if (event.type == ShowEvent.ON_LOGIN_RESULT) {
            // login_failed is a format string; the controller's last error text fills it.
            TipHelper.showShort(String.format(getString(R.string.login_failed),
                    LoginController.getInstance().getLastErrorString()), Gravity.CENTER);
        }
    }
}
