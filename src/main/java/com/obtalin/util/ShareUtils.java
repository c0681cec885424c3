/*
 * Copies text to the system clipboard through the application context, so callers need no Context;
 * copyText only forwards to copyToPasteBoard.
 */
package com.obtalin.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.obtalin.AppApplication;

public class ShareUtils {

    /** Puts the text on the clipboard. */
    public static void copyToPasteBoard(String text) {
        ClipboardManager cm = (ClipboardManager) AppApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries no label, only the text.
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void copyText(String text) {
        copyToPasteBoard(text);
    }
}
