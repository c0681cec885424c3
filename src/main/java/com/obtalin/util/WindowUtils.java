package com.obtalin.util;

import android.app.Activity;
import android.view.WindowManager;

import com.obtalin.manager.ActivityManager;

/**
 * Keeps the screen of the current activity on (the player and the KTV room) or lets it sleep.
 */
public class WindowUtils {

    private static void keepScreenOn(boolean on) {
        Activity activity = ActivityManager.getInstance().currentActivity();
        if (activity == null) return;
        if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void apply(boolean on) {
        keepScreenOn(on);
    }

    public static void setActive(boolean on) {
        keepScreenOn(on);
    }

    public static void setImmersive(boolean on) {
        keepScreenOn(on);
    }

    public static void show(String message) {
        TipHelper.showShort(message);
    }
}
