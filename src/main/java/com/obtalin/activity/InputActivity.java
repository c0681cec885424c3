/*
 * Full-screen comment entry for one song, opened with a songid extra and optionally a draft
 * comment and a CommentInfo. CommentController drives the input panel, which is shown half a
 * second after creation. Tapping outside or pressing back hides the panel and returns the current
 * text to the caller as the comment extra before finishing.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.obtalin.R;
import com.obtalin.controller.CommentController;
import com.obtalin.model.CommentInfo;

public class InputActivity extends FragmentActivity implements
        View.OnClickListener {
    private long mSongId;
    private EditText mInput;
    private Handler mHandler;
    private CommentController mCommentController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_layout);
        mSongId = getIntent().getLongExtra("songid", -1);
        // Missing or non-positive ids, including the default -1, close the screen before any view
        // or controller is set up.
        if (mSongId <= 0) {
            finish();
            return;
        }

        Intent intent = getIntent();
        String comment = intent.getStringExtra("comment");

        findViewById(R.id.empty_view).setOnClickListener(this);
        mInput = (EditText) findViewById(R.id.inputField);
        if (comment != null && comment.length() > 0) {
            mInput.setText(comment);
            // The cursor goes to the end of a restored draft.
            mInput.setSelection(comment.length());
        }
        mCommentController = new CommentController(
                findViewById(R.id.im_chat_holdview), mSongId, this);

        CommentInfo commentInfo = intent.getParcelableExtra("commentInfo");
        if (commentInfo != null) {
            mCommentController.setCommentInfo(commentInfo);
        }

        // Open the input panel after a short delay
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mCommentController.showInputPanel();
            }
        }, 500);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void saveComment() {
        Intent intent = new Intent();
        intent.putExtra("comment", mInput.getText().toString());
        // Result code 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller must
        // check for 1 to read the text.
        setResult(1, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.empty_view:
                if (mCommentController != null)
                    mCommentController.hideInputPanel();
                // The text is saved even when empty, so the caller always gets a comment extra on
                // this path.
                saveComment();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never calls super; the null check covers only the early-finish path, where the
        // controller was never built.
        if (mCommentController != null) {
            mCommentController.hideInputPanel();
            saveComment();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCommentController != null) {
            // Releases the controller's resources; it is null when onCreate returned early.
            mCommentController.gc();
        }
    }
}
