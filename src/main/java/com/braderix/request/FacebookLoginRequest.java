package com.braderix.request;

import com.braderix.b.RequestFactory;
import com.obtalin.controller.LoginController;
import com.obtalin.url.URLParam;

import org.json.JSONObject;

/**
 * Logs in with a Facebook token (params[0]) into the chosen one (uid, params[1]) of the accounts
 * bound to it. The answer is taken in by LoginController like any other login.
 */
public class FacebookLoginRequest extends RequestFactory {

    @Override
    protected URLParam buildParam() {
        URLParam param = new URLParam("user._login");
        param.addParam("type", LoginController.LOGIN_BY_FB);
        param.addParam("fbToken", params[0]);
        param.addParam("uid", params[1]);
        return param;
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        LoginController.getInstance().onHttpTaskResponse(taskid, retCode, data);
        super.onHttpTaskResponse(taskid, retCode, data);
    }
}
