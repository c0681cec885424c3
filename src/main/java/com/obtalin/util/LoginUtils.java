package com.obtalin.util;

import android.app.Activity;
import android.content.Intent;

import com.obtalin.activity.LoginActivity;
import com.obtalin.controller.LoginController;

/** Login gate for actions that need a signed-in user. */
public class LoginUtils {
    /** True when signed in; otherwise opens the login screen from the activity and gives false. */
    public static boolean checkLogin(Activity activity) {
        if (LoginController.getInstance().isLogined()) {
            return true;
        }
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
        return false;
    }
}
