/*
 * A facade over ActivityManager. The static methods all hand their Class or Intent to
 * ActivityManager.startActivity, and the instance methods read or act on ActivityManager's
 * activity stack. Many names are plain aliases of one another, and the class keeps no state of its
 * own.
 */
package com.obtalin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obtalin.AppApplication;
import com.obtalin.activity.MainActivity;

/**
 * Starts activities from, and answers about, the activity stack that ActivityManager keeps.
 */
public class ActivityLauncher {
    /**
     * Created eagerly and holds no fields; getInstance only gives access to the instance methods.
     */
    private static final ActivityLauncher instance = new ActivityLauncher();

    public static ActivityLauncher getInstance() {
        return instance;
    }

    /**
     * This and the next seven static methods are interchangeable pairs, one taking a Class and one
     * taking an Intent.
     */
    public static void launch(Class activity) {
        ActivityManager.startActivity(activity);
    }

    public static void launch(Intent intent) {
        ActivityManager.startActivity(intent);
    }

    public static void launchActivity(Class activity) {
        ActivityManager.startActivity(activity);
    }

    public static void launchIntent(Intent intent) {
        ActivityManager.startActivity(intent);
    }

    public static void start(Class activity) {
        ActivityManager.startActivity(activity);
    }

    public static void start(Intent intent) {
        ActivityManager.startActivity(intent);
    }

    public static void startActivity(Class activity) {
        ActivityManager.startActivity(activity);
    }

    public static void startActivity(Intent intent) {
        ActivityManager.startActivity(intent);
    }

    /**
     * getCurrentActivity, getTopActivity and getCurrentContext all return the same activity.
     * Unlike getContext, they have no fallback, so callers must handle null.
     */
    public Activity getCurrentActivity() {
        return ActivityManager.getInstance().currentActivity();
    }

    public Activity getTopActivity() {
        return ActivityManager.getInstance().currentActivity();
    }

    public Context getCurrentContext() {
        return ActivityManager.getInstance().currentActivity();
    }

    /** The current activity, or the application when none is open. */
    public Context getContext() {
        Activity activity = ActivityManager.getInstance().currentActivity();
        return activity != null ? activity : AppApplication.getContext();
    }

    /**
     * Same check as isActivityRunning; both look the class name up in ActivityManager.
     */
    public boolean contains(String className) {
        return ActivityManager.getInstance().contains(className);
    }

    public boolean isActivityRunning(String className) {
        return ActivityManager.getInstance().contains(className);
    }

    public void finishActivity(Class activity) {
        ActivityManager.getInstance().finishActivity(activity);
    }

    /** Back to the main screen (singleTask, so the activities above it close). */
    public void openHome(Activity from) {
        // Uses the caller's activity to start MainActivity, so from must not be null.
        from.startActivity(new Intent(from, MainActivity.class));
    }
}
