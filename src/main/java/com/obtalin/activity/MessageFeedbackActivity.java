/*
 * Hosts a feedback screen split into view and presenter. start packs a type code and an optional
 * argument map into the intent, and onActivityCreate reads them back and hands them to a
 * MessageFeedbackPresenter. Taps on the right action button go to presenter.submit. The presenter
 * calls back through the view methods to read the typed text, set the title, show or hide the
 * loading dialog and close the screen. onActivityDestroy releases the presenter and drops the
 * reference.
 */
package com.obtalin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.presenter.BasePresenter;
import com.obtalin.b.MessageFeedbackContract;
import com.obtalin.b.MessageFeedbackPresenter;
import com.obtalin.dialog.AlertLoadingDialog;

import java.util.HashMap;

public class MessageFeedbackActivity extends BaseActivity implements View.OnClickListener,
        MessageFeedbackContract.View2 {
    private int feedbackType;
    private MessageFeedbackPresenter presenter;
    private HashMap<String, Object> feedbackArgs;
    private EditText feedbackInput;
    private AlertLoadingDialog loadingDialog;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_message_feedback);
        // A missing "type" extra falls back to 0, and a missing "args" extra leaves feedbackArgs
        // null, which is handed to the presenter as it is.
        feedbackType = getIntent().getIntExtra("type", 0);
        feedbackArgs = (HashMap<String, Object>) getIntent().getSerializableExtra("args");
        presenter = new MessageFeedbackPresenter(this, feedbackType, feedbackArgs);
        // The presenter is started before feedbackInput is looked up, so getFeedbackText cannot be
        // served during start itself.
        presenter.start();
        feedbackInput = (EditText) findViewById(R.id.feedback);
        findViewById(R.id.action_right).setOnClickListener(this);
    }

    public static void start(Context context, int feedbackType, HashMap<String, Object> args) {
        Intent intent = new Intent(context, MessageFeedbackActivity.class);
        intent.putExtra("type", feedbackType);
        // Only a non-null map is stored, so the new screen reads null for args when none was
        // given.
        if (args != null) {
            intent.putExtra("args", args);
        }
        context.startActivity(intent);
    }

    @Override
    public String getFeedbackText() {
        return feedbackInput.getText().toString();
    }

    @Override
    public void setPresenter(BasePresenter.Presenter presenter) {
        this.presenter = (MessageFeedbackPresenter) presenter;
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void onClick(View v) {
        presenter.submit();
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showLoading() {
        // Any dialog still showing is dismissed first, so loadingDialog holds at most one dialog
        // that this class has added.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = AlertLoadingDialog.newInstance("\u52a0\u8f09\u4e2d", false);
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .add(loadingDialog, "loading")
                .commitAllowingStateLoss();
    }

    @Override
    public void hideLoading() {
        // A second call, or a call with no dialog shown, does nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
    }

    @Override
    public void setActionTitle(CharSequence title) {
        ((TextView) findViewById(R.id.action_title)).setText(title);
    }
}
