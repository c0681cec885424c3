/*
 * Truncates an EditText's text in afterTextChanged whenever it grows past maxLength, then moves
 * the cursor to the end.
 */
package com.obtalin.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Cuts the text of an EditText to at most maxLength characters.
 */
public class MaxLengthWatcher implements TextWatcher {
    private final EditText editText;
    private final int maxLength;

    public MaxLengthWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > maxLength) {
            // Editing s here fires this watcher again, and that second pass sees exactly maxLength
            // and stops. Example: maxLength 5 and 8 pasted characters keep the first 5.
            s.delete(maxLength, s.length());
            editText.setSelection(editText.length());
        }
    }
}
