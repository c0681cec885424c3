package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Input bar root that swaps the emoji panel and the soft keyboard. After setEnableKeyboardToEmoji
 * the panel is shown once the layout grows back (the keyboard has closed); after
 * setEnableEmojiToKeyboard it is hidden once the layout shrinks (the keyboard has opened).
 */
public class HoldLinearLayout extends LinearLayout {

    public interface OnEmojiChangedListener {
        void showEmojiPage();

        void hideEmojiPage();
    }

    private static final int NONE = 0, KEYBOARD_TO_EMOJI = 1, EMOJI_TO_KEYBOARD = 2;
    private int mPending = NONE;
    private OnEmojiChangedListener mListener;

    public HoldLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEmojiChangedListener(OnEmojiChangedListener listener) {
        mListener = listener;
    }

    public void setEnableKeyboardToEmoji() {
        mPending = KEYBOARD_TO_EMOJI;
    }

    public void setEnableEmojiToKeyboard() {
        mPending = EMOJI_TO_KEYBOARD;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener == null || oldh == 0) {
            return;
        }
        if (mPending == KEYBOARD_TO_EMOJI && h > oldh) {
            mPending = NONE;
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.showEmojiPage();
                }
            });
        } else if (mPending == EMOJI_TO_KEYBOARD && h < oldh) {
            mPending = NONE;
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.hideEmojiPage();
                }
            });
        }
    }
}
