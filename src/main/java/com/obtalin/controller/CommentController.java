/*
 * Drives the comment input panel: setCommentInfo turns the next message into a reply to a given
 * comment, doSendMessage posts the text as a B_SEND_COMMENT client event, hides the panel and
 * closes the activity, and afterTextChanged trims input to MAX_FONT_NUM characters.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.controller.InputController;
import com.obtalin.model.CommentInfo;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

public class CommentController extends InputController {


    private int mUid;
    private long mSongId;
    private View mRootView;
    private Activity mActivity;
    private CommentInfo mCommentInfo;
    private final int MAX_FONT_NUM = 40;

    public CommentController(View view, long songId, Activity activity) {
        super(view);
        mRootView = view;
        mSongId = songId;
        mActivity = activity;
    }

    /**
     * The given object itself becomes the one that is sent, so a reply keeps that comment's
     * fields; its nick goes into the hint.
     */
    public void setCommentInfo(CommentInfo info) {
        mCommentInfo = info;
        setInputHint(mActivity.getResources().getString(R.string.answer_somebody, info.nick));
    }

    public void show() {
        mRootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void doSendMessage(CharSequence msg) {
        // Without an earlier setCommentInfo, a fresh CommentInfo holding only the content is sent.
        if (mCommentInfo == null) {
            mCommentInfo = new CommentInfo();
        }
        mCommentInfo.content = msg.toString();
        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_SEND_COMMENT, mCommentInfo));
        hideInputPanel();
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    @Override
    public void afterTextChanged(Editable s, EditText editText) {
        int count = s.length();

        if (count > MAX_FONT_NUM) {
            String errorStr = AppApplication.getContext().getResources().getString(R.string.word_less_than, MAX_FONT_NUM);
            TipHelper.showShort(errorStr, Gravity.CENTER);

            // Cuts off everything past the limit: a 45-character paste keeps positions 0 to 39 and
            // drops 40 to 44, after a tip naming the limit.
            s.replace(MAX_FONT_NUM, count, "");
        }
    }

}
