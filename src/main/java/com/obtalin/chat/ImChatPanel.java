/*
 * Wires up a room's chat input. A click on the send button trims the text, checks the send
 * interval, passes the line with the current time to KtvManager2 and then clears the field. A
 * SoftKeyboardStateHelper on the window's decor view reports keyboard changes, and these are
 * forwarded to the room view with the keyboard height. release unregisters that listener and hides
 * the keyboard.
 */
package com.obtalin.chat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obtalin.R;
import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.KtvRoomSettings;
import com.obtalin.util.SoftKeyboardStateHelper;
import com.obtalin.util.TipHelper;

/**
 * The text input of a KTV room's public chat. A line goes to the room as message type 20, at most
 * one per send interval. The room view hears when the keyboard opens and closes.
 */
public class ImChatPanel implements SoftKeyboardStateHelper.SoftKeyboardStateListener, View.OnClickListener {
    private static final int MSG_CHAT = 20;
    private final Activity activity;
    private final EditText input;
    private final KtvRoomSettings.KtvRoomView roomView;
    private final SoftKeyboardStateHelper keyboard;
    /**
     * Minimum gap between two sends, in ms; setSendInterval can change it.
     */
    private long sendInterval = 1000;
    /**
     * Starts at 0, so with an ordinary interval the first send passes the check.
     */
    private long lastSendTime;

    public ImChatPanel(Activity activity, View holdView, int roomId, KtvRoomSettings.KtvRoomView roomView) {
        this.activity = activity;
        this.roomView = roomView;
        input = (EditText) holdView.findViewById(R.id.inputField);
        holdView.findViewById(R.id.live_chat_send_msg).setOnClickListener(this);
        keyboard = new SoftKeyboardStateHelper(activity.getWindow().getDecorView());
        keyboard.addSoftKeyboardStateListener(this);
    }

    public void setSendInterval(long millis) {
        sendInterval = millis;
    }

    public boolean isKeyboardShown() {
        return keyboard.isSoftKeyboardOpened();
    }

    public boolean isHidden() {
        return !keyboard.isSoftKeyboardOpened();
    }

    public void showKeyboard() {
        input.requestFocus();
        imm().showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideAll() {
        imm().hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    public void release() {
        keyboard.removeSoftKeyboardStateListener(this);
        hideAll();
    }

    @Override
    public void onClick(View v) {
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        long now = System.currentTimeMillis();
        // With a 1000 ms interval and the last send at t=5000, a click at t=5600 gives 600 < 1000.
        // A tip is shown, nothing is sent, the text stays in the field and lastSendTime is not
        // moved.
        if (now - lastSendTime < sendInterval) {
            TipHelper.showShort(R.string.ktv_chat_too_fast);
            return;
        }
        lastSendTime = now;
        KtvManager2.getInstance().sendMessage(MSG_CHAT, now, text);
        // The field is cleared only after a send, so empty clicks and clicks that come too fast
        // keep the text.
        input.setText("");
    }

    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        roomView.onInputPanelShown(keyboardHeightInPx);
    }

    @Override
    public void onSoftKeyboardClosed() {
        roomView.onInputPanelHidden();
    }

    private InputMethodManager imm() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
