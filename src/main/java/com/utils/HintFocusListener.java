package com.utils;

import android.view.View;
import android.widget.TextView;

/**
 * Hides a text field's hint while it has focus and puts it back when focus leaves.
 */
public class HintFocusListener implements View.OnFocusChangeListener {
    private final CharSequence hint;

    public HintFocusListener(CharSequence hint) {
        this.hint = hint;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ((TextView) v).setHint(hasFocus ? null : hint);
    }
}
