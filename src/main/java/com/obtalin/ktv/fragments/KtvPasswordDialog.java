/*
 * Dialog that collects a fixed-length password for a target named by a flag string and passes it
 * to an OnCallback. Failure counts and the time of the last failure are kept per flag in
 * Configure. After three failures, the confirm button is disabled and the bottom text counts down
 * 60 seconds, driven by a TimerCounter that reposts itself on mHandler every second. onStart
 * restores a lockout that is still running when the dialog is shown again, and onDestroyView and
 * onDismiss stop the countdown. Callers report a rejected password through requestFalure, the only
 * place the count grows.
 */
package com.obtalin.ktv.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.ktv.views.PasswordInputView;
import com.utils.LogUtils;
import com.utils.ViewInject;
import com.utils.ViewUtils;

public class KtvPasswordDialog extends DialogFragment implements View.OnClickListener {
    private static final String FLAG = "FLAG";
    private static final String TOP_TEXT = "TOP_TEXT";
    private static final String TAG = KtvPasswordDialog.class.getSimpleName();
    /**
     * Length of the lockout that follows the third failure.
     */
    private static final long WAIT_TIME_MILLIS = 60 * 1000;

    @ViewInject(id = R.id.title)
    private TextView mTitle;

    @ViewInject(id = R.id.top_text)
    private TextView mTopText;

    @ViewInject(id = R.id.PasswordInputView)
    private PasswordInputView mPasswordInputView;

    @ViewInject(id = R.id.bottom_text)
    private TextView mBottomText;

    @ViewInject(bindClick = true, id = R.id.btn_confirm)
    private Button btn_confirm;

    @ViewInject(bindClick = true, id = R.id.btn_cancel)
    private Button btn_cancel;

    /**
     * Key under which Configure stores the failure count and last failure time; it is read from
     * the arguments in onStart.
     */
    private String mFlag;

    /**
     * Created in onCreate on the main thread; it runs both the countdown and the delayed keyboard
     * request.
     */
    private Handler mHandler;

    private TimerCounter mTimerCounter;

    /**
     * If this is null when confirm is pressed, the hosting activity is used, provided it
     * implements OnCallback.
     */
    public OnCallback mOnCallback;
    /**
     * ctx must be a FragmentActivity; any other Context throws ClassCastException at the cast.
     */
    public static KtvPasswordDialog show(Context ctx, String flag, String topText, OnCallback callback) {
        KtvPasswordDialog dialog = KtvPasswordDialog.newInstance(flag, topText);
        dialog.setOnCallbackListener(callback);
        dialog.show(((FragmentActivity)ctx).getSupportFragmentManager(), "KtvPasswordDialog");
        return dialog;
    }

    public static KtvPasswordDialog newInstance(String flag, String topText) {
        KtvPasswordDialog f = new KtvPasswordDialog();

        Bundle args = new Bundle();
        args.putString(FLAG, flag);
        args.putString(TOP_TEXT, topText);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_password_input, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.bindViewIds(this, view, this);
        mPasswordInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Confirm is enabled only when the full password length has been typed and no
                // lockout text is showing; one character short keeps it disabled.
                if (s.length() == mPasswordInputView.getPasswordLength() && !mBottomText.isShown()) {
                    btn_confirm.setEnabled(true);
                } else {
                    btn_confirm.setEnabled(false);
                }
            }
        });
        // Back and outside touches do not close the dialog; only Cancel, or a callback that
        // returns true, dismisses it.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle bundle = getArguments();
        mFlag = bundle.getString(FLAG);
        mTopText.setText(bundle.getString(TOP_TEXT));
        int failureTime = Configure.ins().getPasswordFalureTime(mFlag);
        long time = Configure.ins().getLastPasswordFalureTimeMillis(mFlag);
        long curTime = System.currentTimeMillis();
        // Starts disabled; the text watcher enables it once the input is complete.
        btn_confirm.setEnabled(false);
        // Lockout is still active if there are at least three failures and the last one was at
        // most 60 s ago. For example, a failure 20.5 s ago gives (60000 - 20500) / 1000 = 39
        // seconds left, because integer division truncates.
        if (failureTime >= 3 && (curTime - time) <= WAIT_TIME_MILLIS) {
            mBottomText.setVisibility(View.VISIBLE);
            int timeSeconds = (int)((WAIT_TIME_MILLIS - (curTime - time))/1000);
            setBottomText(timeSeconds);
            // Removes any counter from an earlier onStart so that two countdowns never run at
            // once.
            mHandler.removeCallbacks(mTimerCounter);
            mTimerCounter = new TimerCounter(timeSeconds);
            mHandler.postDelayed(mTimerCounter, 1000);
        } else {
            mBottomText.setVisibility(View.GONE);
            // Whenever no lockout is active, the count resets to 0, so each showing starts fresh
            // unless it is locked.
            Configure.ins().setPasswordFalureTime(mFlag, 0);
        }
        // Posted 100 ms later so that the dialog window is showing before focus and the soft
        // keyboard are requested.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPasswordInputView.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) mPasswordInputView
                        .getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mPasswordInputView, 0);
            }
        }, 100);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so it cannot update views that no longer exist; onDismiss does the
        // same, and the null check makes whichever runs second do nothing.
        if (mTimerCounter != null) {
            mHandler.removeCallbacks(mTimerCounter);
            mTimerCounter = null;
        }
    }

    /**
     * Called before each dismiss so the keyboard does not stay open over the activity.
     */
    private void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordInputView.getWindowToken(), 0);
    }

    private void setBottomText(int leftSeconds) {
        // Wraps the seconds in a red font tag, which is inserted into the string resource and
        // rendered by Html.fromHtml.
        String timeLeft = String.format("<font color=\"#f03849\">%d</font>",leftSeconds);
        String text = String.format(getString(R.string.password_input_time_left), timeLeft);
        mBottomText.setText(Html.fromHtml(text));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogUtils.e(TAG, "onDismiss");
        if (mTimerCounter != null) {
            mHandler.removeCallbacks(mTimerCounter);
            mTimerCounter = null;
        }
        super.onDismiss(dialog);
    }

    /**
     * 请求时失败了
     */
    public void requestFalure() {
        // Raises the stored count and stamps the current time. For example, the third failure
        // moves the count from 2 to 3, which starts the full 60-second countdown and disables
        // confirm.
        int failureTime = Configure.ins().getPasswordFalureTime(mFlag);
        failureTime += 1;
        Configure.ins().setPasswordFalureTime(mFlag, failureTime);
        Configure.ins().saveLastPasswordFalureTimeMillis(mFlag);
        if (failureTime >= 3) {
            mBottomText.setVisibility(View.VISIBLE);
            int timeSeconds = (int)(WAIT_TIME_MILLIS/1000);
            setBottomText(timeSeconds);
            mTimerCounter = new TimerCounter(timeSeconds);
            mHandler.removeCallbacks(mTimerCounter);
            mHandler.postDelayed(mTimerCounter, 1000);
            btn_confirm.setEnabled(false);
        }
    }

    /**
     * Measures elapsed time from its own start instead of counting ticks, so a late post still
     * shows the correct remaining time. The text is redrawn only when the whole-second value
     * changes.
     */
    private class TimerCounter implements Runnable {
        private int mCurTimeSeconds;
        private int mTotalTime;
        private long mTimeEclipse;
        private long mStartTimeMillis;
        public TimerCounter(int totalTime) {
            mTotalTime = totalTime;
            mStartTimeMillis = System.currentTimeMillis();
            mTimeEclipse = 0;
            mCurTimeSeconds = 0;
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            mTimeEclipse = now - mStartTimeMillis;
            // For example, 2.3 s elapsed gives 2, so the text shows total minus 2.
            int curTimeSeconds = (int)(mTimeEclipse/1000);
            if (curTimeSeconds != mCurTimeSeconds) {
                if (!isDetached()) {
                    mCurTimeSeconds = curTimeSeconds;
                    setBottomText(mTotalTime - mCurTimeSeconds);
                }
            }
            // Stop once the wait is over, even if a second was skipped
            if (curTimeSeconds < mTotalTime) {
                mHandler.postDelayed(this, 1000);
            } else {
                // When the wait ends, the text is hidden, the stored count goes back to 0 and
                // confirm is enabled; onClick still checks the length before calling back.
                mBottomText.setVisibility(View.GONE);
                Configure.ins().setPasswordFalureTime(mFlag, 0);
                btn_confirm.setEnabled(true);
            }
        }
    }

    public void setOnCallbackListener(OnCallback callback) {
        mOnCallback = callback;
    }

    /**
     * Returning true hides the keyboard and dismisses the dialog; returning false keeps it open,
     * for example after calling requestFalure.
     */
    public interface OnCallback {
        boolean onCallback(KtvPasswordDialog dialog, String password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // A press with incomplete input does nothing, even if the button is enabled.
                int currentLength = mPasswordInputView.getText().length();
                if (currentLength == mPasswordInputView.getPasswordLength()) {
                    if (mOnCallback == null) {
                        Activity activity = getActivity();
                        if (activity instanceof OnCallback) {
                            mOnCallback = (OnCallback)activity;
                        }
                    }
                    if (mOnCallback != null) {
                        // The dialog closes only when the callback accepts the password by
                        // returning true.
                        if (mOnCallback.onCallback(this, mPasswordInputView.getText().toString())) {
                            hideInputPanel();
                            dismiss();
                        }
                    }
                }
                break;
            case R.id.btn_cancel:
                hideInputPanel();
                dismiss();
                break;
        }
    }
}
