package com.obtalin.im.chat;

import android.app.Activity;
import android.view.View;

import com.obtalin.im.utils.VoicePlayer;
import com.obtalin.im.utils.VoiceRecorder;
import com.obtalin.im.widget.RecordView;

/**
 * The chat screen controller of the IM fragments: the chat list, text and face input of
 * {@link com.obtalin.im.controller.ChatController}, plus stopping voice recording and playback.
 */
public class ChatController extends com.obtalin.im.controller.ChatController {
    private final RecordView recordView;
    private final View emojiLayout;

    public ChatController(Activity activity, View rootView, RecordView recordView, View emojiLayout,
                          int uid, String name, boolean fromKtv) {
        super(activity, activity.getWindow(), rootView, uid, name);
        this.recordView = recordView;
        this.emojiLayout = emojiLayout;
    }

    public void hideKeyboard() {
        hideInputPanel();
    }

    /** Closes the open keyboard or face panel; false when neither was open. */
    public boolean onBackPressed() {
        if (isInInputMode()) {
            hideInputPanel();
            return true;
        }
        if (emojiLayout != null && emojiLayout.getVisibility() == View.VISIBLE) {
            emojiLayout.setVisibility(View.GONE);
            hideEmojiPage();
            return true;
        }
        return false;
    }

    public void stopRecording() {
        VoiceRecorder.finishRecord(false);
        if (recordView != null) recordView.hide();
    }

    public void stopPlaying() {
        VoicePlayer.stop();
    }

    public void release() {
        gc();
    }
}
