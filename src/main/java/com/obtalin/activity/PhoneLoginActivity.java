/*
 * Runs a two-step phone login. Step 1 takes a region and phone number and requests a verification
 * code. Step 2 slides in to take that code and log in. Intent extras can pre-fill the region and
 * number and lock them, and a region picker fragment can be shown over the form. Code requests go
 * out as an HttpJsonTask whose reply returns to onHttpTaskResponse, which starts a resend
 * countdown and opens step 2. Login runs through LoginRequest and LoginController, and a
 * login-result EventData on the bus triggers the final success or failure handling.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.http.HttpJsonResponse;
import com.braderix.b.LoginRequest;
import com.braderix.b.BraderixHelper;
import com.braderix.b.RequestFactory;
import com.obtalin.AppStyleables;
import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.controller.LoginController;
import com.obtalin.event.EventData;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.fragments.PhoneRegionFragment;
import com.obtalin.url.URLParam;
import com.obtalin.model.PhoneRegion;
import com.obtalin.util.InputWatcher;
import com.obtalin.util.ToastUtils2;
import com.obtalin.family.utils.KeyboardUtils;
import com.utils.Logger;
import com.utils.RegionUtils;
import com.utils.ResourceHelper;
import com.utils.ViewInject;
import com.utils.ViewInjector;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener,
        HttpJsonTask.HttpResponseHandler, PhoneRegionFragment.RegionSelectListener {

    @ViewInject(id = R.id.btn_step_done)
    private Button mBtnNextDone;
    @ViewInject(id = R.id.next_step_1)
    private Button mBtnNextStep1;
    @ViewInject(id = R.id.btn_send_captcha)
    private TextView mBtnSendCaptcha;

    @ViewInject(id = R.id.captcha)
    private EditText mEtCaptcha;

    @ViewInject(id = R.id.phone_num)
    private EditText mEtPhoneNum;

    @ViewInject(id = R.id.region_layout)
    private View mRegionLayout;

    @ViewInject(id = R.id.full_phone_num)
    private TextView mTvFullPhoneNum;

    @ViewInject(id = R.id.login_region)
    private TextView mTvLoginRegion;

    @ViewInject(id = R.id.step_1)
    private View mViewStep1;
    @ViewInject(id = R.id.step_2)
    private View mViewStep2;

    /**
     * Its code prefixes the number in every request built here. It is assigned inside the runnable
     * posted by showRegion, so it stays null until that runnable has run.
     */
    private PhoneRegion selectedRegion;
    /**
     * When true, the passed region and number are locked, and backing out of step 1 relaunches the
     * app's launch activity with backToAccount set.
     */
    private boolean changeToAccount;
    private PhoneRegionFragment regionFragment;
    private CountDownTimer countDownTimer;
    private LoginRequest loginRequest;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        ViewInjector.inject(this, null, null);
        // One request object is created per screen and reused for the login call and for the
        // result callbacks.
        loginRequest = (LoginRequest) RequestFactory.create(LoginRequest.class);

        mEtPhoneNum.addTextChangedListener(new InputWatcher(mBtnNextStep1, new TextView[]{mEtPhoneNum}, new int[]{4}));
        mEtCaptcha.addTextChangedListener(new InputWatcher(mBtnNextDone, new TextView[]{mEtCaptcha}, new int[]{4}));

        // 获取界面间传输参数
        Intent intent = getIntent();
        if (intent != null) {
            changeToAccount = intent.getBooleanExtra("IS_CHANGE_TO_ACCOUNT", false);
            String areaCode = intent.getStringExtra("AREA_CODE");
            // If AREA_CODE matches no region, selectedRegion stays null, the picker stays enabled,
            // and showRegion later falls back to the saved default region.
            if (!TextUtils.isEmpty(areaCode)) {
                selectedRegion = RegionUtils.findByCode(areaCode);
                if (changeToAccount) {  // 如果是从帐号登陆界面切过来,传来的参数不能改
                    if (selectedRegion != null) {
                        mRegionLayout.setEnabled(false);
                    }
                }
            }
            String phoneNum = intent.getStringExtra("PHONE_NUM");
            if (!TextUtils.isEmpty(phoneNum)) {
                mEtPhoneNum.setText(phoneNum);
                if (changeToAccount) {  //  如果是从帐号登陆界面切过来,传来的参数不能改
                    mEtPhoneNum.setEnabled(false);
                }
            }
        }

        // A null selectedRegion is replaced by the saved default inside showRegion.
        showRegion(selectedRegion);
        setTitle(R.string.phone_login_step_1_title);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityDestroy() {
        // Unregistering comes first so no login-result event reaches a screen being torn down.
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
        mViewStep2.clearAnimation();
        // The timer is cancelled so its ticks stop writing to the resend button once the screen is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * 判断网络状态
     */
    private boolean isNetworkAvailable() {
		if (!NetworkUtils.hasNetwork(this)) {
			ToastUtils2.show(R.string.network_unavailable);
			return false;
		}
		return true;
	}

    /**
     * 判断验证码是否为空
     */
    private boolean isCaptchaValid() {
        // Only an empty code is rejected; any other text is sent as it is.
        if (mEtCaptcha.getText().toString().length() == 0) {
            ToastUtils2.show(R.string.phone_login_input_verify_code);
            return false;
        }
        return true;
    }

    /**
     * 打开获取验证码页面
     */
    private void showCaptchaStep() {
        // The keyboard is raised only when the slide-in animation ends, through the runnable
        // passed to showStep.
        showStep(mViewStep2, R.string.phone_login_step_2_title, new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(mEtCaptcha);
            }
        });
    }

    /**
     * 打开区号选择fragment
     */
    private void showRegionPicker() {
    	KeyboardUtils.hideKeyboard(mEtPhoneNum);
    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    	// The picker is created and added on first use only. Later openings just show the same
    	// instance again, so its state carries over.
    	if (regionFragment == null) {
    		regionFragment = PhoneRegionFragment.newInstance(SettingsManager.getInstance().getDefaultRegion());
    		transaction.add(R.id.content, regionFragment);
    	}
    	transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
    	transaction.show(regionFragment);
    	transaction.commitAllowingStateLoss();
    	setTitle(R.string.phone_login_title_phone_region);
    }
    
    private void hideRegionPicker() {
    	// Does nothing when the picker was never opened.
    	if (regionFragment != null) {
    		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    		transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
    		transaction.hide(regionFragment);
    		transaction.commitAllowingStateLoss();
    		setTitle(R.string.phone_login_step_1_title);
    	}
    }

    @Override
    public boolean onBackAction() {
        return handleBack();
    }

    private boolean handleBack() {
    	// Once logged in, back is reported as handled and nothing else happens.
    	if(LoginController.getInstance().isLogined()) {
            return true;
        }
        // Back closes the top layer first: the region picker, then step 2. Only on bare step 1
        // does it fall through and return false.
        if (regionFragment!=null && regionFragment.isVisible()) {
        	hideRegionPicker();
        	return true;
        }
        if (mViewStep2.isShown()) {
            hideStep(mViewStep2, R.string.phone_login_step_1_title);
            return true;
        }

        // Coming from account login, the launch activity is restarted with CLEAR_TOP and
        // backToAccount before false is returned.
        if (changeToAccount) {
            //重开activity
            Intent intent = getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("backToAccount", true);
            startActivity(intent);
            Logger.debug(TAG, "login back sp:");
        }
        return false;
    }

    public void onEventMainThread(EventData actionEvent) {
        // Only login-result events aimed at a LoginRequest are handled. A data value of 1 counts
        // as success and any other value as failure, and either way this screen's request is
        // passed on.
        if (ShowEvent.ON_LOGIN_RESULT == actionEvent.type
                && actionEvent.target instanceof LoginRequest) {
            int loginResult = (int) actionEvent.data;
            if (loginResult == 1) {
                BraderixHelper.onLoginSuccess(this, loginRequest);
            } else {
                BraderixHelper.onLoginFailure(this, loginRequest);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.region_layout:
            	showRegionPicker();
            	break;
            case R.id.next_step_1:
                if (isNetworkAvailable()) {
                    KeyboardUtils.hideKeyboard(mEtPhoneNum);
                    String phoneNum = mEtPhoneNum.getText().toString();
                    // The check uses the full number, region code plus digits. When canRequestCode
                    // returns false, step 2 opens without sending a new request. Otherwise a fresh
                    // code is requested.
                    String fullPhoneNum = selectedRegion.code+phoneNum;
                    if (!SettingsManager.getInstance().canRequestCode(fullPhoneNum, 60)) {
                    	showCaptchaStep();
                    } else {
                    	showLoadingView();
                    	GoogleAnalyticsManager.getInstance().gaSendEvent("手机账号登入", "點擊获取验证码");
                    	sendCaptcha(selectedRegion.code, mEtPhoneNum.getText().toString());
                    }                    
                }
                break;
            case R.id.btn_send_captcha:
                if (isNetworkAvailable()) {
                    showLoadingView();
                    KeyboardUtils.hideKeyboard(mEtPhoneNum);
                    // The resend button is disabled at once so it cannot fire twice. A failed
                    // reply or the end of the countdown enables it again.
                    mBtnSendCaptcha.setEnabled(false);
                    GoogleAnalyticsManager.getInstance().gaSendEvent("手机账号登入", "再次點擊获取验证码");
                    sendCaptcha(selectedRegion.code, mEtPhoneNum.getText().toString());
                }
                break;
            case R.id.btn_step_done:
                if (isCaptchaValid()) {
                    KeyboardUtils.hideKeyboard(mEtPhoneNum);
                    showLoadingView();
                    String areaCode = selectedRegion.code;
                    String phone = mEtPhoneNum.getText().toString();
                    String captcha = mEtCaptcha.getText().toString();
                    // The loading view stays up until the request listener's onFailed or onFinish
                    // hides it.
                    loginWithPhone(areaCode, phone, captcha);
                }
                break;
        }
    }

    private void loginWithPhone(String areaCode, String phoneNum, String captcha) {
        GoogleAnalyticsManager.getInstance().gaSendEvent("手机账号登入", "点击登录按钮次数");
        GoogleAnalyticsManager.timingBegin("手机账号登入");
        // The listener is attached after login but before startLogin hands the request to
        // LoginController. onSuccess only closes the timing begun above, while onFailed and
        // onFinish both hide the loading view.
        loginRequest.login(areaCode, phoneNum, captcha);
        loginRequest.setListener(new RequestFactory.RequestListener() {
            @Override
            public void onSuccess(RequestFactory req) {
                GoogleAnalyticsManager.timingEnd("手机账号登入", "手机账号登入", "成功登入耗时", null);
            }

            @Override
            public void onFailed(RequestFactory req, int errorno, String msg) {
                hideLoadingView();
                ToastUtils2.show(msg);
                GoogleAnalyticsManager.getInstance().gaSendEvent("手机账号登入", "登入失败:" + errorno + "("+ msg + ")");
            }

            @Override
            public void onFinish(RequestFactory req) {
                hideLoadingView();
            }
        });

        LoginController.getInstance().startLogin(loginRequest);
    }

    /**
     * 发送手机验证码
     */
    private void sendCaptcha(String region, String phone) {
        URLParam requestUrlBuilder = new URLParam("mobilephone._sendLoginCode");
        requestUrlBuilder.addParam("area", region);
        requestUrlBuilder.addParam("phone", phone);
        // The region and phone parameters are packed into one string by outputBase64Encode, which
        // is sent as the POST body.
        String paramStr = requestUrlBuilder.outputBase64Encode(false, true);
        // Request id 4093 routes the reply to the matching case in onHttpTaskResponse.
        HttpJsonTask httpRequest = new HttpJsonTask(4093, "https://api.music.example/?param=", "POST", paramStr);
        httpRequest.setHandler(this);
        TaskManager.getInstance().addTask(httpRequest);
        showLoadingView();
    }

    @Override
    public void onHttpTaskResponse(int requestId, int code, JSONObject json) {
        switch (requestId) {
            case 4093:
                // The loading view is hidden whatever the outcome.
                hideLoadingView();
                HttpJsonResponse response = new HttpJsonResponse(json);
                if (response.isSuccess()) {
                    Logger.debug(TAG, json.toString());
                    ToastUtils2.show(R.string.phone_login_send_verify_code_success);
                    GoogleAnalyticsManager.getInstance().gaSendEvent("手机账号登入", "发送验证码成功");

                    // The number is shown with a plus sign. For example, region code 1 and digits
                    // 5550100 show +15550100. The countdown then starts, step 2 opens, and the
                    // number is saved as the last one used.
                    String phoneNum = selectedRegion.code + mEtPhoneNum.getText().toString();
                    mTvFullPhoneNum.setText("+"+phoneNum);
                    startCountdown();
                    showCaptchaStep();
                    SettingsManager.getInstance().saveLastPhone(phoneNum);
                } else {
                    int errCode = response.result;
                    // The message resource is looked up by a name built from the result code, for
                    // example phone_login_send_verify_code_error_3, with load_failed given as the
                    // fallback id.
                    String errMsg = getString(ResourceHelper.getResourceId(R.string.class,"phone_login_send_verify_code_error_" + errCode, R.string.load_failed));
                    GoogleAnalyticsManager.getInstance().gaSendEvent("手机账号登入", "发送验证码失败:" + errMsg);
                    ToastUtils2.show(errMsg);
                    // The resend button is enabled again only on failure; on success the countdown
                    // keeps it disabled.
                    mBtnSendCaptcha.setEnabled(true);
                }
                break;
        }
    }

    /**
     * 开始倒计时，59秒后可以重新发送验证码
     */
    private void startCountdown() {
        mBtnSendCaptcha.setEnabled(false);
        // Any running timer is cancelled first, so only one countdown writes to the button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Runs for 59 seconds and ticks every 500 ms, so the shown second changes close to its
        // boundary.
        countDownTimer = new CountDownTimer(59 * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is rounded up and capped at 59. For example, 58400 ms left
                // gives 58 + 1 = 59, and 900 ms gives 0 + 1 = 1.
                int remain = Math.min((int) (millisUntilFinished / 1000) + 1, 59);
                mBtnSendCaptcha.setText(getString(R.string.phone_login_verify_code_timer, remain));
            }

            @Override
            public void onFinish() {
                mBtnSendCaptcha.setEnabled(true);
                mBtnSendCaptcha.setText(R.string.phone_login_verify_code_resend);
            }
        };
        countDownTimer.start();
    }

    private void showStep(final View stepView, int titleRes, final Runnable showKeyboardRunnable) {
        // Visibility and animation change only when the view is not already shown; the title is
        // set in both cases.
        if (!stepView.isShown()) {
            stepView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(stepView.getContext(), R.anim.slide_left_in);
            if (showKeyboardRunnable != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showKeyboardRunnable.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            stepView.startAnimation(animation);
        }
        setTitle(titleRes);
    }

    private void hideStep(View stepView, int titleRes) {
        // Only a shown step is hidden and animated out; the title is reset either way.
        if (stepView.isShown()) {
            stepView.setVisibility(View.GONE);
            stepView.startAnimation(AnimationUtils.loadAnimation(stepView.getContext(), R.anim.slide_right_out));
        }
        setTitle(titleRes);
    }

    private void showLoadingView() {
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
    }

	@Override
	public void onRegionSelected(PhoneRegion region) {
		// The chosen region is displayed, saved as the new default, and the picker is closed.
		showRegion(region);
		SettingsManager.getInstance().saveRegion(region);
		hideRegionPicker();
	}

	private void showRegion(final PhoneRegion region) {
		// The update is posted to the label's queue, so selectedRegion changes when the runnable
		// runs, not when showRegion returns. A null region means the saved default.
		mTvLoginRegion.post(new Runnable() {
            @Override
            public void run() {
            	selectedRegion = (region==null)?SettingsManager.getInstance().getDefaultRegion() : region; 
                mTvLoginRegion.setText(String.format("%s +%s", selectedRegion.name, selectedRegion.code));
            }
        });
	}
}
