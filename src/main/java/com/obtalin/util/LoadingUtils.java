/*
 * Keeps one progress dialog per context in a weak map. It is created on the first show and reused
 * until dismiss drops it, so show and dismiss must get the same context.
 */
package com.obtalin.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.WeakHashMap;

/** A modal "loading" spinner dialog, one per screen. */
public class LoadingUtils {
    /**
     * Weak keys let the entry of a context that is no longer referenced be collected without a
     * dismiss.
     */
    private static final WeakHashMap<Context, Dialog> dialogs = new WeakHashMap<>();

    public static void show(Context context) {
        Dialog dialog = dialogs.get(context);
        if (dialog == null) {
            ProgressDialog progress = new ProgressDialog(context);
            // Not cancellable, so the back key does not hide it; only dismiss does.
            progress.setCancelable(false);
            progress.setMessage(context.getString(com.obtalin.R.string.loading));
            dialogs.put(context, dialog = progress);
        }
        dialog.show();
    }

    public static void showLoadingDialog(Context context) {
        show(context);
    }

    public static void dismiss(Context context) {
        // Removing the entry means the next show builds a new dialog.
        Dialog dialog = dialogs.remove(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
