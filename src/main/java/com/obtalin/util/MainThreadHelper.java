package com.obtalin.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells whether the caller is on the main thread and posts work to it.
 */
public class MainThreadHelper {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            HANDLER.post(runnable);
        }
    }
}
