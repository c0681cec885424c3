/*
 * Shows and hides the soft keyboard through the InputMethodManager of the view's own context. The
 * EditText methods act on that field's window; the Activity variant acts on whichever view holds
 * focus.
 */
package com.obtalin.family.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard of a field or of an activity's focused view.
 */
public class KeyboardUtils {

    private static InputMethodManager imm(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void showKeyboard(EditText editText) {
        // Focus comes first, since showSoftInput acts on the focused view.
        editText.requestFocus();
        imm(editText).showSoftInput(editText, 0);
    }

    public static void hideKeyboard(EditText editText) {
        imm(editText).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Same as hideKeyboard.
     */
    public static void hideSoftInput(EditText editText) {
        hideKeyboard(editText);
    }

    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token, so nothing is done.
        if (focus != null) imm(focus).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /** Whether the keyboard is open for this field. */
    public static boolean isKeyboardShown(EditText editText) {
        // True when the field is the input method's active target, which can hold while the
        // keyboard is hidden.
        return imm(editText).isActive(editText);
    }
}
