/*
 * A centred dialog fragment with two modes chosen by showType. Mode 2 shows a comment field and
 * sends the typed text through a JudgePresenter. Any other value shows a hint, and its button
 * opens a web page in WebViewActivity that carries the session token and the device id, then
 * closes the dialog. newInstance stores the arguments, onCreate reads them back, and onViewCreated
 * binds the views before applying the mode. The presenter reports back through onCommenting,
 * onCommentResult and onCommentEmpty. Every dismissal posts a ClientEvent on the default EventBus
 * and unsubscribes the presenter.
 */
package com.obtalin.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.contract.JudgeContract;
import com.obtalin.contract.JudgePresenter;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.utils.AutoRecordEditText;
import com.obtalin.util.ChatNavigator;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

public class RecommendDialog extends BaseCustomDialog implements
        TextWatcher, View.OnClickListener,
        View.OnTouchListener,
        JudgeContract.JudgeView {

    private TextView hintView;
    private TextView submitButton;
    private AutoRecordEditText commentInput;
    private LinearLayout inputContainer;
    private TextView inputCountView;
    /**
     * Stays 1 (the hint and web-link mode) when no arguments arrive; only the value 2 selects the
     * comment-input mode.
     */
    private int showType = 1;
    private long songId;
    private int singerId;
    /**
     * Only decides which success toast onCommentResult shows.
     */
    private boolean checkTargetIsJudge;

    private static final String TAG = RecommendDialog.class.getName();
    private JudgePresenter presenter;

    /**
     * The values travel in the argument Bundle so they survive fragment re-creation; onCreate
     * reads them back under the same four keys.
     */
    public static RecommendDialog newInstance(int showType, long songId, int singerId, boolean checkTargetIsJudge) {

        RecommendDialog fragment = new RecommendDialog();
        Bundle b = new Bundle();
        b.putInt("ShowType", showType);
        b.putLong("SongId", songId);
        b.putInt("SingerId",singerId);
        b.putBoolean("CheckTargetIsJudge", checkTargetIsJudge);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setGravity(Gravity.CENTER);
        setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        disableAnimation();

        Bundle b = getArguments();
        if(null != b) {
            showType = b.getInt("ShowType");
            songId = b.getLong("SongId");
            singerId = b.getInt("SingerId");
            checkTargetIsJudge = b.getBoolean("CheckTargetIsJudge");
        }

        setCancelable(true);
        // Built with this view; setPresenter can replace it later.
        presenter = new JudgePresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dlg_recommend, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hintView = (TextView) findView(R.id.tv_hint);

        submitButton = (TextView) findView(R.id.tv_submit);
        submitButton.setOnClickListener(this);

        commentInput = (AutoRecordEditText) findView(R.id.edit_input);
        commentInput.addWatcher(this);
        commentInput.setOnTouchListener(this);

        inputContainer = (LinearLayout) findView(R.id.rl_container);
        inputCountView = (TextView) findView(R.id.tv_last_input_count);

        // setShowType dereferences the bound views and getView(), so it can only run after the
        // findView calls above have filled the fields.
        setShowType(showType);

        updateInputCount(0);
    }

    @Override
    public void setShowType(int showType) {
        this.showType = showType;
        if(showType == 2) {
            inputContainer.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.INVISIBLE);
            submitButton.setText(getString(R.string.dlg_recommend));
            getView().setBackgroundResource(R.drawable.dlg_recomment_bg2);
        } else {
            inputContainer.setVisibility(View.INVISIBLE);
            hintView.setVisibility(View.VISIBLE);
            // Re-enables cancelling and the button in the link mode, undoing any lock that
            // onCommenting left behind.
            setCancelable(true);
            submitButton.setEnabled(true);
            submitButton.setText(getString(R.string.dlg_recommend_i_want_verification));
            getView().setBackgroundResource(R.drawable.dlg_recomment_bg1);
        }
    }

    @Override
    public void setPresenter(JudgeContract.JudgePresenterView presenter) {
        this.presenter = (JudgePresenter) presenter;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.tv_submit) {
            submitComment(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void submitComment(View view) {
        if(showType == 2) {
            // 提交评论
            // 先隐藏键盘
            hideKeyboard();
            String comment = commentInput.getText().toString();
            // Empty text stops here with a toast and never reaches the presenter; text made only
            // of spaces still passes.
            if(comment == null || comment.length() == 0) {
                ToastUtils2.show(R.string.judge_comment_not_empty);
                return;
            }
            // Line breaks become two tabs each, and the single-character alternatives match first:
            // "a\nb" becomes "a\t\tb", while "a\r\nb" matches \r and \n separately and gets four
            // tabs.
            comment = comment.replaceAll("(\n|\r|\r\n|\n\r)", "\t\t");
            presenter.sendComment(singerId, songId, comment);
        } else {
            // Link mode: the query string carries the token and the crypto Android id, and the
            // dialog closes once the activity starts.
            Intent i = new Intent(getActivity(), WebViewActivity.class);
            String judgeUrl = String.format("https://karaoke.example/app/joinJudge/index.php?token=%s&uuid=%s&os=android",
                    AppData.getInstance().tokenInfo.token, AppApplication.getContext().getAndroidIdCrypto());
            // 日志中不输出 token
            Logger.debug("Chat", "Link : " + judgeUrl.replaceAll("token=[^&]*", "token=***"));
            i.putExtra("ACTION_WEBVIEW_URL", judgeUrl);
            i.putExtra("ACTION_WEBVIEW_TITLE", getString(R.string.request_judge_title));
            startActivity(i);
            // Dismissing runs onDismiss, so this path also posts the event and unsubscribes the
            // presenter.
            dismiss();
        }
    }

    private void updateInputCount(int length) {
        // The resource is a format string with one integer placeholder, filled with the current
        // character count.
        inputCountView.setText(String.format(getString(R.string.dlg_recommend_input_hint), length));
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // charSequence holds the whole text after the edit, so the counter shows the total length,
        // not the change.
        updateInputCount(charSequence.length());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onCommentResult(int result, int errorCode, String message) {
        // Runs for success and failure alike, so the lock set by onCommenting is always lifted
        // once a result arrives.
        resetSubmitButton();
        if(result == 1) {
            // dismissAllowingStateLoss lets the result close the dialog even if it arrives after
            // the host has saved its state.
            dismissAllowingStateLoss();
            if(checkTargetIsJudge) {
                ToastUtils2.show(R.string.judge_comment_successful);
            } else {
                // The second toast formats get_coin_with_task with the success text and the number
                // 3.
                ToastUtils2.show(String.format(getString(R.string.get_coin_with_task), getString(R.string.judge_comment_not_judge_info_successful), 3));
            }
            ChatNavigator.refresh();
        } else {
            ToastUtils2.show(ToastUtils.getErrorMessage(errorCode));
        }
    }

    @Override
    public void onCommentEmpty() {
        ToastUtils2.show(R.string.judge_comment_not_null);
    }

    @Override
    public void onCommenting() {
        // Locks cancelling and the button while a send is in flight, until onCommentResult calls
        // resetSubmitButton.
        setCancelable(false);
        submitButton.setEnabled(false);
        submitButton.setText(R.string.judge_commenting);
    }

    private void resetSubmitButton() {
        setCancelable(true);
        submitButton.setEnabled(true);
        submitButton.setText(R.string.dlg_recommend);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Happens on every dismissal, whether or not a comment was sent.
        postJudgeEvent();
        presenter.unsubscribe();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes only ACTION_UP to open the keyboard; other actions return false, so the edit
        // text still handles them itself.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            showKeyboard();
            return true;
        }
        return false;
    }

    private void showKeyboard() {
        commentInput.requestFocus();
        commentInput.setCursorVisible(true);
        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
    }

    private void postJudgeEvent() {
        EventBus.getDefault().post(new ClientEvent(1065, null));
    }

    /**
     * submitComment calls this before it reads the text and sends it.
     */
    public void hideKeyboard() {
        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
    }
}
