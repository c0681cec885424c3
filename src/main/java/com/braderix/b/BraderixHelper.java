package com.braderix.b;

import android.app.Activity;
import android.view.Gravity;

import com.obtalin.controller.LoginController;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.TipHelper;

/**
 * What a login screen does once a login request has ended.
 */
public class BraderixHelper {

    /** Opens the main screen and closes the login screen. */
    public static void onLoginSuccess(Activity activity, LoginRequest request) {
        ActivityManager.getInstance().startMainActivity();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /** Tells why the login failed; the login screen stays. */
    public static void onLoginFailure(Activity activity, LoginRequest request) {
        TipHelper.showShort(LoginController.getInstance().getLastErrorString(), Gravity.CENTER);
    }
}
