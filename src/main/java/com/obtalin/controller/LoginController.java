/*
 * Holds the app's login state as a lazily created singleton and runs its login flows: account and
 * password, Facebook token, guest, and request-based phone login. The constructor registers the
 * Facebook callback and restores a saved uid and token from Configure. doLogin queues an
 * HTTP_LOGIN_RC task; onHttpTaskResponse stores the returned token, updates user info and login
 * history, and posts ON_LOGIN_RESULT with the pending startLogin request as its target. bLogining
 * and bLogined track progress, and mLoginBy records which method was used.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.http.HttpJsonResponse;
import com.obtalin.AppApplication;
import com.braderix.b.RequestFactory;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.LoginManger;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.obtalin.util.Alert;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginController extends BaseController implements HttpJsonTask.HttpResponseHandler {
	public static final String TAG = "LoginController";
	public static final String GUEST_TOKEN = "";
	public static final int LOGIN_BY_NO = 0;// 未登录
	public static final int LOGIN_BY_RC = 1;// RC登陆
	public static final int LOGIN_BY_FB = 2;// FB登陆
	public static final int LOGIN_BY_GS = 3; // 游客登陆
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static LoginController instance = null;
	
	/**
	 * One of the LOGIN_BY_* values; the isLoginBy* checks and checkGuestLogin read it.
	 */
	private int mLoginBy = LOGIN_BY_NO;
	private String mAccount = "";
	private String mPassword = "";
	private String mFbToken = "";
	private boolean bLogining = false;
	private boolean bLogined = false;
	
	/**
	 * Written only when a login reply fails and never cleared, so read it only after a failed
	 * result.
	 */
	private String mLastErrorString = "";
	/** The login request of a newer screen (startLogin): the target of its login result event. */
	private RequestFactory mLoginRequest = null;
	
	private AlertDialog mNeedLoginDialog = null;
	
	/**
	 * Receives the result of the Facebook login activity; onActivityResult must forward to it, or
	 * FacebookCb is never called.
	 */
	private CallbackManager callbackManager_ = null;
	
	
	public static LoginController getInstance()
	{
		if( null == instance )
		{
			instance = new LoginController();
		}
		return instance;
	}
	
	/** 私有构造函数来限制 类外实例化*/
	private LoginController()
	{
		callbackManager_ = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager_, new FacebookCb());

		int uid = Configure.ins().getLastUid();
		String token = Configure.ins().getLastToken();
		// A saved session counts only with a positive uid and a non-empty token; otherwise the
		// controller starts logged out as LOGIN_BY_NO.
		boolean bInvalidToken = (uid <= 0) | TextUtils.isEmpty(token);
		if( !bInvalidToken ) {
			bLogined = true;
			AppData.getInstance().tokenInfo.uid = uid;
			AppData.getInstance().tokenInfo.token = token;

			mAccount = Configure.ins().getLastAccount();
			mPassword = Configure.ins().getLastPassword();
			mFbToken = Configure.ins().getLastFbToekn();
			// A saved Facebook token means the last session came from Facebook; without one it is
			// treated as an account login.
			if( !Util.isEmptyStr(mFbToken) ) {
				mLoginBy = LOGIN_BY_FB;
			}
			else {
				// an account login, or a phone login (a token login to the app's own account)
				mLoginBy = LOGIN_BY_RC;
			}
		}
	}
	
	// Facebook 登陆回调
	class FacebookCb implements FacebookCallback<LoginResult> {
		@Override
		public void onSuccess(LoginResult loginResult) {
			LogUtils.d(TAG, "FacebookCallback.onSuccess(), Permissions:" + loginResult.getAccessToken().getPermissions().toString());
			// The Facebook access token is exchanged for an app session through the normal login
			// request.
			mFbToken = loginResult.getAccessToken().getToken();
			loginByFbToken(mFbToken);
		}
		@Override
		public void onCancel() {
            TipHelper.showLong("Facebook 中斷");// cancel
			LogUtils.d(TAG, "FacebookCallback.onCancel()");
		}
		@Override
		public void onError(FacebookException exception) {
			String msg = exception.getMessage();
			TipHelper.showLong("Facebook Error: " + msg);
		}			
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		callbackManager_.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only the account name is saved now; the password, token and uid are saved after a successful
	 * reply.
	 */
	public void loginByRcAccount(String account_, String password_)
	{
		mAccount = account_;
		mPassword = password_;
		mFbToken = "";
		Configure.ins().saveLastAccount(mAccount, "", "", 0);
		doLogin(LOGIN_BY_RC, account_, password_, "");
	}

    /**
     * Like loginByRcAccount, but nothing is saved until the reply arrives.
     */
    public void changeToAccount(String account_, String password_) {
        mAccount = account_;
        mPassword = password_;
        mFbToken = "";
        doLogin(LOGIN_BY_RC, account_, password_, "");
    }

	public void loginByRcToken(int uid, String token)
	{
	}

	public void loginByFbToken(String fbToken)
	{
		// Clears the account fields so that a successful reply saves an empty account next to the
		// Facebook token.
		mAccount = "";
		mPassword = "";
		Configure.ins().saveLastAccount("", "", "", 0);
		doLogin(LOGIN_BY_FB, "", "", fbToken);
	}
	
	private void doLogin(int type_, 
			String account_, 
			String password_, 				
			String fbToken_)
	{
		mLoginBy = type_;
		// The request carries the login type, plus the user name and base64 password for account
		// logins or the token for Facebook logins.
		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "user._login");
		urlParam.addParam("type", "" + type_);
		if( LOGIN_BY_RC == type_ )
		{
			urlParam.addParam("un", account_);
			String base64PW = HttpUtil.base64Encode(password_);
			urlParam.addParam("pwd", base64PW);
		}
		else if( LOGIN_BY_FB == type_ )
		{
			urlParam.addParam("fbToken", fbToken_);
		}
		
		
		String paramStr = urlParam.outputBase64Encode(false, true);
		HttpJsonTask http_task = new HttpJsonTask(TaskConst.HTTP_LOGIN_RC, paramStr);
		http_task.setHandler(this);
		TaskManager.getInstance().addTask(http_task);
		
		// Marked as in progress once the task is queued; listeners get ON_LOGIN_BEGIN with the
		// login method.
		bLogining = true;
		EventBus.getDefault().post(new EventData(ShowEvent.ON_LOGIN_BEGIN, mLoginBy));
	}

	
	public void startFbAuthActivity()
	{
		Activity curActivity = ActivityManager.getInstance().currentActivity();
		if( null != curActivity )
		{
			// Asks only for public_profile; the result comes back through onActivityResult to
			// FacebookCb.
			LoginManager.getInstance().logInWithReadPermissions(curActivity, Arrays.asList("public_profile"));
		}
	}
	
	public void cancelLogin()
	{
		// Only an account login in progress is cancelled, by removing its queued HTTP task.
		if( bLogining && mLoginBy == LOGIN_BY_RC )
		{
			TaskManager.getInstance().delTask(TaskConst.HTTP_LOGIN_RC);
		}
		else if( bLogining && mLoginBy == LOGIN_BY_FB )
		{
		}
	}
	
	public void logout()
	{
		if( bLogining )
		{
			cancelLogin();
		}
		
		// Clears the in-memory session only; the values saved in Configure are not changed here.
		AppData.getInstance().tokenInfo.uid = 0;
		AppData.getInstance().tokenInfo.token = "";
		mFbToken = "";
		
		bLogined = false;
		bLogining = false;
		mLoginBy = LOGIN_BY_NO;
	}
	
	public boolean isLogining()
	{
		return bLogining;
	}
	
	/** The phone login of the newer screens, a token login to the app's own account: the request sends itself. */
	public void startLogin(RequestFactory request) {
		// Clears the stored credentials and keeps the request, so the next ON_LOGIN_RESULT event
		// names it as its target.
		mLoginBy = LOGIN_BY_RC;
		mAccount = "";
		mPassword = "";
		mFbToken = "";
		mLoginRequest = request;
		request.send();
	}

	/**
	 * Sends a request without making it the login event's target.
	 */
	public void sendRequest(RequestFactory request) {
		request.send();
	}

	public boolean isLogined()
	{
		return bLogined;
	}
	
	public String getLastErrorString()
	{
		return mLastErrorString;
	}
	
	
	@Override
	public void onHttpTaskResponse(int task_name, int response_code, JSONObject response_json) {
		// HTTP_LOGIN_RC: 账号登陆, 4002: 重新登陆
		if( TaskConst.HTTP_LOGIN_RC == task_name 
		 || 4002 == task_name )
		{
			// bLogining is cleared on every reply to these tasks, whether it succeeds or fails.
			bLogining = false;
			HttpJsonResponse response = new HttpJsonResponse(response_json);
			boolean bSuccess = false;
			// Success needs both a success result and a user object in the reply.
			if( response.isSuccess() && response_json.has("user") )
			{
				LogUtils.d(TAG, "logged");
				JSONObject user = response.optJSONObject("user");
				if( null != user )
				{
					TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
					// Missing fields fall back to defaults instead of failing the login.
					tokenInfo.uid = user.optInt("uid", 0);
					tokenInfo.token = user.optString("token", "");
					// Saves the credentials, token, uid and Facebook token so the constructor can
					// restore the session on the next start.
					Configure.ins().saveLastAccount(mAccount, mPassword, tokenInfo.token, tokenInfo.uid);
                    Configure.ins().saveFbToken(mFbToken);

					bLogined = true;
					bSuccess = true;
					UserInfoManager uim = UserInfoManager.getInstance();
					uim.setMyUid(tokenInfo.uid);
					uim.updateMyInfo();
                    uim.setMyAccount(mAccount);

                    // 记录登录历史
                    if (LoginManger.ins().putAccount(mAccount)) {
                        LoginManger.AccountInfo accountInfo = new LoginManger.AccountInfo();
                        accountInfo.account = mAccount;
                        accountInfo.nick = user.optString("nick", "");
                        accountInfo.uid = tokenInfo.uid;
                        LoginManger.ins().putInfo(accountInfo);
                    }

				}
			}
			else if( response.isSuccess() && !response_json.has("user") )
			{
				// 登陆成功，但是没有user信息
				mLastErrorString = AppApplication.getContext().getString(R.string.server_error);
			}
			else
			{
				// Turns the server result code into a readable message for getLastErrorString.
				mLastErrorString = Util.getErrorMsg(response.result);
			}
			// The payload is 1 on success and 0 otherwise. The pending request is cleared so a
			// later login does not carry an old target.
			EventData result = new EventData(ShowEvent.ON_LOGIN_RESULT, bSuccess ? 1 : 0);
			result.target = mLoginRequest;
			mLoginRequest = null;
			EventBus.getDefault().post(result);
		}
	}

	/**
	 * 游客登陆
	 */
	public void startLoginByGuest() {
		// Guest login makes no network call: it is marked logged in at once and the guest uid and
		// token are saved.
		mLoginBy = LOGIN_BY_GS;
		bLogined = true;
		bLogining = false;
		// 保存游客登录信息
		TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
		tokenInfo.uid = 0;
		tokenInfo.token = GUEST_TOKEN;
		Configure.ins().saveLastAccount("", "", tokenInfo.token, tokenInfo.uid);
		Configure.ins().saveFbToken("");
		// 发送事件
		EventBus.getDefault().post(new EventData(ShowEvent.ON_LOGIN_BY_GUEST, 1));
	}

	public boolean isLoginByGuest() {
		return mLoginBy == LOGIN_BY_GS;
	}
	public boolean isLoginByRC() {
		return mLoginBy == LOGIN_BY_RC;
	}
	public boolean isLoginByFB() {
		return mLoginBy == LOGIN_BY_FB;
	}

	public boolean checkGuestLogin(boolean bShowAlert)
	{
		// Being not logged in counts the same as a guest login.
		boolean isGuestLogin = (LOGIN_BY_NO == mLoginBy || isLoginByGuest());
		if (isGuestLogin && bShowAlert)
		{
			showNeedLoginDialog();
		}

		return isGuestLogin;
	}

	public void showNeedLoginDialog()
	{
		Activity curActivity = ActivityManager.getInstance().currentActivity();
		// Needs a current activity; it is looked up again for each string.
		mNeedLoginDialog = Alert.show(curActivity,
                ActivityManager.getInstance().currentActivity().getString(R.string.please_login),
                ActivityManager.getInstance().currentActivity().getString(R.string.need_login_to_next),
				ActivityManager.getInstance().currentActivity().getString(R.string.login),
                ActivityManager.getInstance().currentActivity().getString(R.string.cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (null != mNeedLoginDialog)
										{
											mNeedLoginDialog.dismiss();
											mNeedLoginDialog = null;
										}
										AppApplication.getContext().logout();// 跳到登陆界面
									}
								},
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (null != mNeedLoginDialog)
										{
											mNeedLoginDialog.dismiss();
											mNeedLoginDialog = null;
										}
									}
								});
	}

}
