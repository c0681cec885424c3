/*
 * Lets the user type and submit feedback text, keeping an unsent draft in Configure between
 * visits. sendFeedBack starts the upload through ExceptionLogUtil and keeps the task in mCurTask,
 * and the reply comes back through onHttpTaskResponse to onPostFeedBack. A loading dialog lets the
 * user abort, which clears mCurTask first so the later reply is treated as a cancel. Leaving with
 * unsent text opens a dialog whose buttons either save or clear the draft, and both paths finish
 * the activity.
 */
package com.obtalin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.task.TaskConst;
import com.obtalin.util.Alert;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.TipHelper;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements
        View.OnClickListener, HttpJsonTask.HttpResponseHandler {
    /**
     * Task id under which the upload reply is routed to onHttpTaskResponse and removed on destroy.
     */
    private static final int TASK_FEEDBACK = TaskConst.UPLOAD_FEEDBACK_RESULT;

    private EditText mFeedbackField;
    private TextView mSendButton;
    private AlertDialog mSaveDialog;
    private AlertLoadingDialog mSendingDialog;

    /**
     * Set after a successful send so hasUnSendContent stops reporting a draft while the activity
     * closes.
     */
    private boolean mSended = false;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this runs ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        initView();
    }

    private void initView() {
        mFeedbackField = (EditText) findViewById(R.id.feedback);
        mFeedbackField.setOnClickListener(this);
        // Restores the draft written by saveFeedBack, or the empty string written by
        // clearFeedBack.
        String feedback = Configure.ins().getTempFeedbackSaved();
        mFeedbackField.setText(feedback);
        mSendButton = (TextView) findViewById(R.id.action_right);
        mSendButton.setVisibility(View.VISIBLE);
        mSendButton.setText(R.string.commit);
        mSendButton.setOnClickListener(this);
        inputMethodAction(true);
    }

    private void inputMethodAction(boolean show) {
        InputMethodManager methodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (show) {
            mFeedbackField.requestFocus();
            methodManager.showSoftInput(mFeedbackField,
                    InputMethodManager.SHOW_FORCED);
        } else {
            methodManager.hideSoftInputFromInputMethod(
                    mFeedbackField.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        if (hasUnSendContent()) {
            showSaveDialog();
        } else {
            inputMethodAction(false);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Back with a non-empty, unsent draft opens the save dialog and consumes the key; any
        // other key, or back with nothing to save, goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnSendContent()) {
                showSaveDialog();
                isHandled = true;
            }
        }
        return isHandled ? isHandled : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_right:
                sendFeedBack();
                break;
            case R.id.feedback:
                inputMethodAction(true);
                break;
            case R.id.btn_cancel:
                clearFeedBack();
                break;
            case R.id.btn_confirm:
                saveFeedBack();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        // Drops any pending upload registered under TASK_FEEDBACK before the base teardown.
        TaskManager.getInstance().delTask(TASK_FEEDBACK);
        super.onActivityDestroy();
    }

    @Override
    public void onHttpTaskResponse(int taskName, int retCode, JSONObject object) {
        switch (taskName) {
            case TASK_FEEDBACK:
                onPostFeedBack(object);
                break;
            default:
                break;
        }
    }

    private boolean hasUnSendContent() {
        // Only emptiness is checked, so a whitespace-only draft still counts as content.
        return !mSended
                && !TextUtils.isEmpty(mFeedbackField.getText().toString());
    }

    private void showSaveDialog() {
        if (mSaveDialog == null || !mSaveDialog.isVisible()) {
            // The activity is passed as both button listeners, so the dialog's clicks arrive in
            // onClick, where btn_confirm saves the draft and btn_cancel clears it.
            mSaveDialog = Alert.show(this, getString(R.string.app_name),
                    getString(R.string.is_stop_commit_feed),
                    getString(R.string.conform), getString(R.string.cancel),
                    this, this);
        }
    }

    /**
     * The upload in flight; null means idle, or that the user aborted it from the loading dialog.
     */
    HttpJsonTask mCurTask = null;

    private void onPostFeedBack(Object data) {
        hideSendingDialog();
        boolean bCancelByUser = false;
        // A null task here means the abort handler already cleared it, so failure tips are
        // suppressed; a successful reply still closes the screen.
        if (mCurTask == null) {
            bCancelByUser = true;
        }
        if (data == null) {
            if (!bCancelByUser) {
                TipHelper.showNetErrortip();
                mCurTask = null;
            }
        } else {
            JSONObject json = (JSONObject) data;
            HttpJsonResponse resp = new HttpJsonResponse(json);
            if (resp.isSuccess()) {
                TipHelper.showShort(R.string.send_feedback_succ, Gravity.CENTER);
                mSended = true;
                // On success the stored draft is emptied before closing, so the next visit starts
                // blank.
                clearFeedBack();
                mCurTask = null;
                finish();
            } else {
                if (!bCancelByUser) {
                    TipHelper.showShort(R.string.send_feedback_fail, Gravity.CENTER);
                    mCurTask = null;
                }
            }
        }
    }

    private void sendFeedBack() {
        String feedback = mFeedbackField.getText().toString();
        // Empty text never starts a request; the user only gets a prompt.
        if (TextUtils.isEmpty(feedback)) {
            TipHelper.showShort(R.string.fill_feedback_first, Gravity.CENTER);
        } else {
            mCurTask = ExceptionLogUtil.sendFeedbackToServer(feedback,
                    FeedBackActivity.this);
            // The loading dialog is shown 100 ms later through the button's message queue rather
            // than at once.
            mSendButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showLoadingDialog();
                }
            }, 100);
        }
    }

    public void showLoadingDialog() {

        mSendingDialog = Alert.showLoading(this,
                getString(R.string.sommitting), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is cleared before abort so that onPostFeedBack, if it runs for
                        // this task, sees null and treats it as a user cancel.
                        if (mCurTask != null) {
                            HttpJsonTask tmpTask = mCurTask;
                            mCurTask = null;
                            tmpTask.abort();
                        }
                        if (mSendingDialog != null) {
                            mSendingDialog.dismiss();
                            mSendingDialog = null;
                        }

                    }
                });
    }

    private void saveFeedBack() {
        // Keeps the current text as the draft that initView restores next time.
        Configure.ins().saveTempFeedback(
                mFeedbackField.getText().toString());
        hideSaveDialog();
    }

    private void clearFeedBack() {
        Configure.ins().saveTempFeedback("");
        hideSaveDialog();
    }

    /**
     * This also finishes the activity, so both dialog choices leave the screen.
     */
    private void hideSaveDialog() {
        if (mSaveDialog != null) {
            mSaveDialog.dismiss();
            mSaveDialog = null;
        }
        finish();
    }

    private void hideSendingDialog() {
        if (mSendingDialog != null) {
            mSendingDialog.dismiss();
            mSendingDialog = null;
        }
    }
}
