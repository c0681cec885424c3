package com.obtalin.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a number typed into an EditText within min..max: a value above max becomes max, one below
 * min becomes min. Empty text is left alone.
 */
public class InputRangeWatcher implements TextWatcher {
    private final EditText editText;
    private final int min;
    private final int max;

    public InputRangeWatcher(EditText editText, int min, int max) {
        this.editText = editText;
        this.min = min;
        this.max = max;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString().trim();
        if (text.length() == 0) return;
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            return;
        }
        long fixed = value > max ? max : (value < min ? min : value);
        if (fixed != value) {
            s.replace(0, s.length(), String.valueOf(fixed));
            editText.setSelection(editText.length());
        }
    }
}
