/*
 * Tracks the app's live activities on one static stack and launches new screens from whichever
 * activity is on top. Activities register with pushActivity and leave with popActivity or
 * popActivityAndFinish; currentActivity peeks the most recently pushed one, and the start helpers
 * launch from it when one is present. The stack is static and the manager is a lazily created
 * singleton, so all callers share one record. With an empty stack, startActivity and
 * startLoginActivityForResult do nothing, while startMainActivity, startGuideActivity and
 * startLoginActivity fall back to the application context.
 */
package com.obtalin.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obtalin.AppApplication;
import com.obtalin.activity.BaseActivity;
import com.obtalin.activity.GuideActivity;
import com.obtalin.activity.LoginActivity;
import com.obtalin.activity.MainActivity;
import com.utils.LogUtils;

import java.util.Stack;

public class ActivityManager {
    public static final String TAG = "ActivityManager";

    private static ActivityManager instance;
    /**
     * Holds activities in push order; the top, returned by currentActivity, is the most recently
     * pushed one. Being static, it exists independently of any manager instance.
     */
    private static Stack activityStack = new Stack();
    public MainActivity mainActivity = null;

    private ActivityManager() {
    }

    /**
     * Creates the single instance on first call and returns that same instance afterwards.
     */
    public static ActivityManager getInstance() {
        if (instance == null)
            instance = new ActivityManager();

        return instance;
    }

    /**
     * Silently drops the intent when no activity is tracked.
     */
    public static void startActivity(Intent intent) {
        Activity activity = ActivityManager.getInstance().currentActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        ActivityManager.getInstance().currentActivity().startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Class activity, int requestCode) {
        Intent intent = new Intent(ActivityManager.getInstance().currentActivity(), activity);
        ActivityManager.getInstance().currentActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Wraps the class in an explicit Intent built against the top activity and hands it to
     * startActivity(Intent); with an empty stack nothing starts.
     */
    public static void startActivity(Class activity) {
        Activity ac = ActivityManager.getInstance().currentActivity();
        if (ac != null) {
            Intent intent = new Intent(ActivityManager.getInstance().currentActivity(), activity);
            startActivity(intent);
        }
    }


    /**
     * Only removes the tracking entry; the activity itself is not finished. Removal is by
     * equality, so only the first matching entry goes.
     */
    public void popActivity(Activity activity) {
        LogUtils.d(TAG, "popActivity,%s", new Object[]{activity.getClass().getSimpleName()});
        activityStack.remove(activity);
    }

    /**
     * Removes the entry before finishing, so currentActivity no longer returns this activity once
     * finish is requested.
     */
    public void popActivityAndFinish(Activity activity) {
        LogUtils.d(TAG, "popActivityAndFinish,%s", new Object[]{activity.getClass().getSimpleName()});
        activityStack.remove(activity);
        activity.finish();
    }

    public Activity currentActivity() {
        if (activityStack.size() > 0) {
            return (Activity) activityStack.peek();
        }
        return null;
    }

    /**
     * Casts the top activity: null passes through as null, but a top activity that is not a
     * BaseActivity throws ClassCastException.
     */
    public BaseActivity currentBaseActivity() {
        return (BaseActivity) currentActivity();
    }

    public void pushActivity(Activity activity) {
        LogUtils.d(TAG, "pushActivity,%s", new Object[]{activity.getClass().getSimpleName()});
        activityStack.add(activity);
    }

    /**
     * Finishes from the top down: each pass removes the current top, so the loop ends once the
     * stack is empty.
     */
    public void popAllActivity() {
        LogUtils.d(TAG, "popAllActivity");
        while (activityStack != null && activityStack.size() > 0) {
            Activity currentActivity = currentActivity();
            if (currentActivity != null) {
                popActivityAndFinish(currentActivity);
            }
        }
    }

    /** Whether an activity of the named class is on the stack. */
    public boolean contains(String className) {
        // Compares fully qualified class names, e.g. com.obtalin.activity.LoginActivity, not
        // simple names.
        for (Object activity : activityStack) {
            if (activity.getClass().getName().equals(className)) return true;
        }
        return false;
    }

    /** Finishes and removes every activity of the class on the stack. */
    public void finishActivity(Class cls) {
        // Iterates a toArray copy because popActivityAndFinish removes from the stack during the
        // loop. Matching uses exact class equality, so subclasses of cls are left alone.
        for (Object activity : activityStack.toArray()) {
            if (activity.getClass() == cls) popActivityAndFinish((Activity) activity);
        }
    }

    public int getActivitySize() {
        return activityStack != null ? activityStack.size() : 0;
    }

    public void startMainActivity() {
        // The tracked activity launches the Intent; with none, the application context launches it
        // in a new task.
        Context appCon = currentActivity();
        if (appCon == null) {
            appCon = AppApplication.getContext();
        }
        Intent mainActivityIntent = new Intent(appCon, MainActivity.class);
        if (!(appCon instanceof Activity)) mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appCon.startActivity(mainActivityIntent);
    }

    /**
     * Same fallback as startMainActivity: the top activity launches GuideActivity, or else the
     * application context does with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting
     * an activity from a non-Activity context.
     */
    public void startGuideActivity() {
        Context appCon = currentActivity();
        if (appCon == null) {
            appCon = AppApplication.getContext();
        }
        Intent guideActivityIntent = new Intent(appCon, GuideActivity.class);
        if (!(appCon instanceof Activity)) guideActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appCon.startActivity(guideActivityIntent);
    }

    public void startLoginActivity() {
        Context appCon = currentActivity();
        if (appCon == null) {
            appCon = AppApplication.getContext();
        }
        Intent loginActivityIntent = new Intent(appCon, LoginActivity.class);
        if (!(appCon instanceof Activity)) loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appCon.startActivity(loginActivityIntent);
    }


    /**
     * No fallback here, since startActivityForResult is an Activity method; with an empty stack
     * the request is dropped.
     */
    public void startLoginActivityForResult(int requestCode) {
        Activity activity = currentActivity();
        if (activity != null) {
            Context appCon = currentActivity();
            Intent loginActivityIntent = new Intent(appCon, LoginActivity.class);
            activity.startActivityForResult(loginActivityIntent, requestCode);
        }
    }
}
