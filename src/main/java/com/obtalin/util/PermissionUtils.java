/*
 * Runtime permission requests routed through a static table of callbacks keyed by request code.
 * requestPermissions finds the permissions not yet held and answers at once when there are none.
 * Otherwise it parks the callback in pending and asks the system. onRequestPermissionsResult,
 * which the activity must forward, takes the callback out and turns the grant results into
 * granted, denied or cancel. request puts a title-and-message dialog in front when the system says
 * a rationale is due. PermissionCallback chains tips before another callback, and
 * PermissionCallbackAdapter folds the three answers into one status code.
 */
package com.obtalin.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.obtalin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. A request whose permissions are all held is answered at once;
 * otherwise the answer comes when the activity hands its onRequestPermissionsResult here.
 * Request codes: 1 camera, 2 microphone.
 */
public class PermissionUtils {
    /**
     * One callback per request code: a second request with the same code before the answer
     * replaces the first entry.
     */
    private static final SparseArray<PermissionCallback2> pending = new SparseArray<PermissionCallback2>();
    /**
     * Static, so it applies to every later request made without a callback until setup is called
     * again.
     */
    private static PermissionCallback2 defaultCallback;

    public interface PermissionCallback2 {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode, String[] permissions);

        /** The request was dismissed without an answer. */
        void onPermissionCancel(int requestCode);
    }

    /** All three answers in one: statusCode 1 granted, 0 denied, -1 cancelled. */
    public static class PermissionCallbackAdapter implements PermissionCallback2 {
        /**
         * Override to get all three outcomes in one method; the request code is not passed on.
         */
        public void onPermissionResult(int statusCode) {
        }

        @Override
        public void onPermissionGranted(int requestCode) {
            onPermissionResult(1);
        }

        @Override
        public void onPermissionDenied(int requestCode, String[] permissions) {
            onPermissionResult(0);
        }

        @Override
        public void onPermissionCancel(int requestCode) {
            onPermissionResult(-1);
        }
    }

    /**
     * On denial shows rejectTip, or neverAskTip once the system no longer asks; answers also go
     * on to next when one is given.
     */
    public static class PermissionCallback implements PermissionCallback2 {
        private final Activity activity;
        private final String rejectTip, neverAskTip;
        private final PermissionCallback2 next;

        public PermissionCallback(Activity activity, String rejectTip, String neverAskTip, PermissionCallback2 next) {
            this.activity = activity;
            this.rejectTip = rejectTip;
            this.neverAskTip = neverAskTip;
            this.next = next;
        }

        /**
         * The default only forwards a grant to next; a subclass can override it to act on the
         * grant.
         */
        public void onGranted(int requestCode) {
            if (next != null) next.onPermissionGranted(requestCode);
        }

        @Override
        public void onPermissionGranted(int requestCode) {
            onGranted(requestCode);
        }

        @Override
        public void onPermissionDenied(int requestCode, String[] permissions) {
            // shouldShowRequestPermissionRationale is false once the user has chosen not to be
            // asked again. askAgain is therefore true when any denied permission can still be
            // asked. Example: of two denied, one still askable gives rejectTip.
            boolean askAgain = false;
            for (String permission : permissions) {
                askAgain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            String tip = askAgain ? rejectTip : neverAskTip;
            // A null tip shows nothing, but next still hears the denial.
            if (tip != null) TipHelper.showShort(tip);
            if (next != null) next.onPermissionDenied(requestCode, permissions);
        }

        @Override
        public void onPermissionCancel(int requestCode) {
            if (next != null) next.onPermissionCancel(requestCode);
        }
    }

    public static String getTitle(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getMessage(Context context, int resId) {
        return context.getString(resId);
    }

    public static String buildRejectTip(Context context, int resId) {
        return context.getString(resId);
    }

    public static String buildNeverAskTip(Context context, int resId) {
        return context.getString(resId);
    }

    /** The callback for requests made without one; null for none. */
    public static void setup(Activity activity, PermissionCallback callback) {
        // The activity is not stored; only the callback is.
        defaultCallback = callback;
    }

    public static void requestPermissions(Activity activity, int requestCode, PermissionCallback2 callback, String... permissions) {
        // A callback passed in wins; the default is used only when it is null.
        if (callback == null) callback = defaultCallback;
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // Only permissions not yet granted are asked for, so the system prompt never lists one
            // already held.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            if (callback != null) callback.onPermissionGranted(requestCode);
            return;
        }
        // With no callback the request still goes to the system, but its result finds no entry and
        // is ignored.
        if (callback != null) pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
    }

    /** Asks, after the title and message when the user refused before. */
    private static void request(final Activity activity, String title, String message, final int requestCode,
                                final PermissionCallback2 callback, final String permission) {
        // When no rationale is due (first ask, or never-ask-again set), it asks straight away and
        // the title and message are not shown.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            requestPermissions(activity, requestCode, callback, permission);
            return;
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(activity, requestCode, callback, permission);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) callback.onPermissionCancel(requestCode);
                    }
                })
                .show();
    }

    public static void requestPermission(Activity activity, String title, String message, PermissionCallback2 callback) {
        // Always the camera under code 1, through the rationale path.
        request(activity, title, message, 1, callback, Manifest.permission.CAMERA);
    }

    public static void requestCamera(Activity activity, String rejectTip, String neverAskTip, PermissionCallback2 callback) {
        // Wraps the caller's callback so tips show before it hears the answer; this path shows no
        // rationale dialog.
        requestPermissions(activity, 1, new PermissionCallback(activity, rejectTip, neverAskTip, callback), Manifest.permission.CAMERA);
    }

    public static void requestRecordAudio(Activity activity, String title, String message, PermissionCallback2 callback) {
        // requestRecordAudio and requestRecordAudioPermission make the same call with code 2.
        request(activity, title, message, 2, callback, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestRecordAudioPermission(Activity activity, String title, String message, PermissionCallback2 callback) {
        request(activity, title, message, 2, callback, Manifest.permission.RECORD_AUDIO);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback2 callback = pending.get(requestCode);
        // Codes this class never parked, or already answered, are ignored.
        if (callback == null) return;
        // Removed before the callback runs, so a callback that asks again with the same code can
        // park a new entry.
        pending.remove(requestCode);
        // Android gives empty results when the request is interrupted, so that counts as a cancel.
        if (grantResults.length == 0) {
            callback.onPermissionCancel(requestCode);
            return;
        }
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < grantResults.length; i++) {
            // permissions and grantResults are parallel, and only the denied names go on. Example:
            // camera granted and microphone denied give onPermissionDenied with just the
            // microphone.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        if (denied.isEmpty()) callback.onPermissionGranted(requestCode);
        else callback.onPermissionDenied(requestCode, denied.toArray(new String[denied.size()]));
    }
}
