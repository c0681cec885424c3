package com.obtalin.util;

import android.text.TextUtils;

import com.obtalin.AppApplication;
import com.obtalin.R;

/**
 * Toasts for request results: a server message as text, or the message of a server error code.
 */
public class ToastUtils {

    public static void show(String text) {
        TipHelper.showShort(text);
    }

    public static void showToast(String text) {
        TipHelper.showShort(text);
    }

    /** Shows the message of the server error code. */
    public static void show(int errorCode) {
        TipHelper.showShort(Util.getErrorMsg(errorCode));
    }

    public static String getErrorMessage(int errorCode) {
        return Util.getErrorMsg(errorCode);
    }

    /** The message itself, or the network error text when there is none. */
    public static String getErrorMessage(String message) {
        return TextUtils.isEmpty(message) ? AppApplication.getContext().getString(R.string.net_error) : message;
    }
}
