/*
 * Every show and clear is posted to a main-looper handler, so sToast is only read and written on
 * the main thread, while the resource overloads look up their text on the caller's thread. All
 * display overloads end in show.
 */
package com.obtalin.util;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.obtalin.AppApplication;
import com.obtalin.R;

/**
 * Shows one toast at a time (a new one replaces the last); callable from any thread.
 */
public class TipHelper {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls in.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * The toast last shown, or null after clear.
     */
    private static Toast sToast;

    public static void showShort(int resId) {
        showShort(AppApplication.getContext().getString(resId));
    }

    public static void showShort(int resId, int gravity) {
        showShort(AppApplication.getContext().getString(resId), gravity);
    }

    public static void showShort(String text) {
        show(text, Toast.LENGTH_SHORT, -1);
    }

    public static void showShort(String text, int gravity) {
        show(text, Toast.LENGTH_SHORT, gravity);
    }

    public static void showLong(int resId) {
        showLong(AppApplication.getContext().getString(resId));
    }

    public static void showLong(int resId, int gravity) {
        showLong(AppApplication.getContext().getString(resId), gravity);
    }

    public static void showLong(String text) {
        show(text, Toast.LENGTH_LONG, -1);
    }

    public static void showLong(String text, int gravity) {
        show(text, Toast.LENGTH_LONG, gravity);
    }

    /**
     * Short network error text, centred.
     */
    public static void showNetErrortip() {
        showShort(R.string.net_error, Gravity.CENTER);
    }

    /** Hides the toast shown. */
    public static void clear() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sToast != null) sToast.cancel();
                sToast = null;
            }
        });
    }

    /** gravity -1 keeps the toast's default place. */
    private static void show(final String text, final int duration, final int gravity) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling first makes the new toast replace the old one at once instead of
                // waiting for it.
                if (sToast != null) sToast.cancel();
                sToast = Toast.makeText(AppApplication.getContext(), text, duration);
                // Any other gravity places the toast with zero x and y offsets.
                if (gravity != -1) sToast.setGravity(gravity, 0, 0);
                sToast.show();
            }
        });
    }
}
