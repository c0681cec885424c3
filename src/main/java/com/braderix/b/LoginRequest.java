package com.braderix.b;

import com.obtalin.controller.LoginController;
import com.obtalin.url.URLParam;

import org.json.JSONObject;

/**
 * Logs in with a phone number and the code sent to it by SMS. The answer is taken in by
 * LoginController like any other login (session saved, login result event posted).
 */
public class LoginRequest extends RequestFactory {

    public void login(String areaCode, String phone, String captcha) {
        setParams(new String[]{areaCode, phone, captcha});
    }

    @Override
    protected URLParam buildParam() {
        URLParam param = new URLParam("mobilephone._login");
        param.addParam("area", params[0]);
        param.addParam("phone", params[1]);
        param.addParam("code", params[2]);
        return param;
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        LoginController.getInstance().onHttpTaskResponse(taskid, retCode, data);
        super.onHttpTaskResponse(taskid, retCode, data);
    }
}
