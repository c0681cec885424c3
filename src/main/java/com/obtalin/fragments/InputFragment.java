/*
 * Implements a slide-in text input panel with an emoji panel: the typed text goes to a
 * MessageSender set by the host, and the panel hides itself once a send succeeds. Its length is
 * capped at maxInputLimit, 40 unless the "MAX_INPUT_LIMIT" argument overrides it, and the send
 * button is enabled only while text is present. Dismissing hides the fragment with custom
 * animations, and those animations show or hide the emoji panel as they start or end.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.im.emoji.EmojiPanel;
import com.obtalin.util.ToastUtils2;

public class InputFragment extends BaseFragment implements TextWatcher, View.OnClickListener {
    private int maxInputLimit = 40;
    private EmojiPanel emojiPanel;
    private EditText inputField;
    private Button sendButton;
    private MessageSender messageSender;
    private Object sendTarget;

    /**
     * Time of the last send handed to a sender, used to drop repeated taps.
     */
    private long lastSendTime;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params come from the view it is attached
        // to.
        return inflater.inflate(R.layout.input_layout, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            maxInputLimit = args.getInt("MAX_INPUT_LIMIT", maxInputLimit);
        }
        inputField = (EditText) findViewById(R.id.inputField);
        sendButton = (Button) findViewById(R.id.live_chat_send_msg);
        sendButton.setOnClickListener(this);
        // Tapping the area outside the input dismisses the panel.
        findViewById(R.id.empty_view).setOnClickListener(this);

        emojiPanel = new EmojiPanel(getActivity(), view, view.findViewById(R.id.emoji_layout));
        inputField.addTextChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        // The watcher is removed and the emoji panel released before super; both fields are then
        // nulled, and the animation listener checks emojiPanel for null.
        inputField.removeTextChangedListener(this);
        emojiPanel.release();
        super.onDestroyView();
        emojiPanel = null;
        inputField = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.empty_view:
                dismiss();
                break;

            case R.id.live_chat_send_msg:
                // lastSendTime changes only when a sender is set, so taps with no sender never
                // start the 50 ms window.
                long now = System.currentTimeMillis();
                // Ignore repeated taps within 50 ms
                if(now - lastSendTime < 50) {
                    return;
                }

                MessageSender messageSender = this.messageSender;
                if(messageSender != null) {
                    lastSendTime = now;
                    // Text is cleared and the panel hidden only when the sender returns true; on
                    // false the text stays for another try.
                    if(messageSender.sendMessage(sendTarget, inputField.getText().toString())) {
                        inputField.setText("");
                        dismiss();
                    }
                }
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only text still counts as non-empty and enables sending.
        sendButton.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Text past the limit is cut back to the limit with a toast. Example: with 40, pasting to
        // 45 deletes characters 40 to 45; the replace calls this method again with length 40,
        // which changes nothing.
        int currentLength = editable.length();
        if (currentLength > maxInputLimit) {
            ToastUtils2.show(AppApplication.getContext().getResources().getString(R.string.word_less_than, maxInputLimit), Gravity.CENTER);
            editable.replace(maxInputLimit, currentLength, "");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the panel is visible, and then it closes the panel.
        if(isVisible()) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // Listeners are attached only when a transaction gives an animation resource; otherwise
        // the default from super is used.
        if(nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // When the exit animation starts, the emoji panel is reset and then shown;
                    // when the enter animation ends, it is hidden.
                    if(!enter && emojiPanel != null) {
                        emojiPanel.resetPanel();
                        emojiPanel.showPanel();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(enter && emojiPanel != null) {
                        emojiPanel.hidePanel();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Returns whether the panel was visible before the hide, so callers can tell if anything was
     * dismissed.
     */
    public boolean dismiss() {
        boolean isVisible = isVisible();
        hideFragment();
        return isVisible;
    }

    private void hideFragment() {
        if(!isVisible()) {
            return;
        }

        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.input_layout_in, R.anim.input_layout_out);
            transaction.hide(this);
            // Commits at once, even after state is saved; any exception, such as a missing
            // fragment manager, is swallowed and the panel stays as it was.
            transaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Sets the sender that the typed text is handed to, with the target it is sent to.
     */
    public void setMessageSender(MessageSender messageSender, Object sendTarget) {
        // Both values are kept as given; sendTarget is passed back unchanged with each message.
        this.messageSender = messageSender;
        this.sendTarget = sendTarget;
    }

    /**
     * Returning true tells the panel the message was accepted, so it clears the text and closes.
     */
    public interface MessageSender {
        boolean sendMessage(Object target, String message);
    }
}
