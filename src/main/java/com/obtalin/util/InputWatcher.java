/*
 * Works out a button's enabled state from the text lengths of several fields and checks again each
 * time afterTextChanged runs. fields and minLengths are parallel arrays: entry i of one goes with
 * entry i of the other.
 */
package com.obtalin.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

/**
 * Enables a button only while every watched field holds at least its minimum number of
 * characters.
 */
public class InputWatcher implements TextWatcher {
    private final Button button;
    private final TextView[] fields;
    private final int[] minLengths;

    public InputWatcher(Button button, TextView[] fields, int[] minLengths) {
        this.button = button;
        this.fields = fields;
        this.minLengths = minLengths;
        // Runs the check once here so the button starts in the right state before any typing; null
        // is fine because the argument is never read.
        afterTextChanged(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean enabled = true;
        for (int i = 0; i < fields.length; i++) {
            // With &= a single short field keeps the result false; with no fields the button stays
            // enabled. Example: lengths 3 and 0 against minimums 1 and 1 give false.
            enabled &= fields[i].length() >= minLengths[i];
        }
        button.setEnabled(enabled);
    }
}
