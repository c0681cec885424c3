/*
 * Sends one registration request through the shared task manager and reports its progress to one
 * callback using the status codes below. register() stores the inputs, queues the HTTP task,
 * raises the registering flag and notifies BEGIN. The reply arrives through onHttpTaskResponse and
 * goes to onRegister, which acts only while that flag is set, so a reply after a cancel or after a
 * first reply is ignored. cancelRegister() and gc() both remove the pending task by its task
 * constant, and gc() also drops the callback.
 */
package com.obtalin.controller;

import com.http.HttpJsonResponse;
import com.obtalin.activity.RegisterActivity;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.obtalin.util.HttpUtil;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.LogUtils;

import org.json.JSONObject;

public class RegisterController extends BaseController implements HttpJsonTask.HttpResponseHandler {

    public static final String TAG = "RegisterController";

    public interface RegisterCallback{
        void onRegisterStatus(int status);
    }

    private RegisterActivity mActivity = null;
    private boolean isRegistering = false;

    private RegisterCallback mCallback;

    public static final int STATUS_BEGIN = 0;
    public static final int STATUS_CANCEL = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_SUCCESS = 3;

    /**
     * Result code of the last failed reply, or -1 when no reply body arrived; neither a success
     * nor a new register() call resets it.
     */
    private int mErrCode = -1;

    public String mEmail;
    public String mAccount;
    public String mPassword;

    public RegisterController(RegisterActivity activity, RegisterCallback cb) {
        mActivity = activity;
        mCallback = cb;
    }

    @Override
    public void onHttpTaskResponse(int taskName, int result, JSONObject JSONObjectRet) {
        switch(taskName) {
            case TaskConst.REGISTER:
                onRegister(JSONObjectRet);
                break;
            default:
        }
    }

    public int getLastErrorCode() {
        return mErrCode;
    }

    public boolean isRegistering() {
        return isRegistering;
    }

    /**
     * Clearing the flag means a reply that still arrives is dropped by onRegister instead of being
     * reported after CANCEL.
     */
    public void cancelRegister() {
        this.isRegistering = false;
        TaskManager.getInstance().delTask(TaskConst.REGISTER);
        this.notifyCallbackStatus(STATUS_CANCEL);
    }

    public void register(String email, String account, String password) {
        mEmail = email;
        mAccount = account;
        mPassword = password;
        URLParam urlParam = new URLParam("user._registerRcAccount");
        urlParam.addParam("email", email);
        urlParam.addParam("account", account);
        // Both password fields get the same encoded value, and the assembled parameter string is
        // encoded again by outputBase64Encode.
        urlParam.addParam("password", HttpUtil.base64Encode(password));
        urlParam.addParam("passwordCheck", HttpUtil.base64Encode(password));
        String strContent = urlParam.outputBase64Encode(false, true);
        HttpJsonTask task = new HttpJsonTask(TaskConst.REGISTER, "http://api.singapp.example/?param=", "POST", strContent);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
        // onRegister ignores replies unless this flag is set, so it must be true by the time the
        // response is handled.
        this.isRegistering = true;
        this.notifyCallbackStatus(STATUS_BEGIN);
    }

    public void notifyCallbackStatus(int status) {
        if (mCallback != null) {
            mCallback.onRegisterStatus(status);
        }
    }

    public void gc() {
        TaskManager.getInstance().delTask(TaskConst.REGISTER);
        mCallback = null;
    }

    /**
     * A null body sets the error code to -1; otherwise HttpJsonResponse decides success, and on
     * failure its result field becomes what getLastErrorCode() returns.
     */
    private void onRegister(JSONObject jsonObject) {
        if (this.isRegistering) {
            this.isRegistering = false;
            if (jsonObject == null) {
                mErrCode = -1;
                this.notifyCallbackStatus(STATUS_FAILED);
            } else {
                LogUtils.d(TAG, "onRegister => " + jsonObject.toString());
                HttpJsonResponse response = new HttpJsonResponse(jsonObject);
                boolean isSuccess = response.isSuccess();
                if (!isSuccess) {
                    mErrCode = response.result;
                }
                this.notifyCallbackStatus(isSuccess ? STATUS_SUCCESS : STATUS_FAILED);
            }
        }
    }
}
