/*
 * Shows the app's AlertDialog and AlertLoadingDialog through the support fragment manager.
 * Overloads that take string resource ids look up the text in the activity that ActivityManager
 * reports as current, then go through showConfirmDialog. DialogBuilder collects a title, message,
 * confirm text and confirm action, then shows a confirm/cancel dialog in which both buttons
 * dismiss it first.
 */
package com.obtalin.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.manager.ActivityManager;

/**
 * Shows the app's AlertDialog (title, message, confirm and cancel) and AlertLoadingDialog over an
 * activity; the forms without one use the current activity.
 */
public class DialogUtils2 {

    /**
     * The context must be a FragmentActivity, because it is cast to get the support fragment
     * manager.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String confirm,
                                                String cancel, View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        AlertDialog dialog = AlertDialog.newInstance(title, message, confirm, cancel);
        dialog.setLisenter(onConfirm, onCancel);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "AlertDialog");
        return dialog;
    }

    public static AlertDialog showConfirm(int title, int message, int confirm, int cancel,
                                          View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        // All four ids are resolved in the current activity, which must also be a FragmentActivity
        // for showConfirmDialog.
        Activity activity = ActivityManager.getInstance().currentActivity();
        return showConfirmDialog(activity, activity.getString(title), activity.getString(message),
                activity.getString(confirm), activity.getString(cancel), onConfirm, onCancel);
    }

    public static AlertDialog showTipDialog(int title, int message, int confirm, int cancel,
                                            View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        // Same as showConfirm with the same arguments.
        return showConfirm(title, message, confirm, cancel, onConfirm, onCancel);
    }

    public static AlertLoadingDialog showLoadingDialog(Context context, String title, View.OnClickListener onCancel) {
        // The dialog can be cancelled only when a cancel listener is given.
        AlertLoadingDialog dialog = AlertLoadingDialog.newInstance(title, onCancel != null);
        dialog.setLisenter(onCancel);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "AlertLoadingDialog");
        return dialog;
    }

    /** A confirm/cancel dialog; the dialog closes before the confirm action runs. */
    public static class DialogBuilder {
        private final Activity activity;
        private String title, message;
        private String positiveText;
        private View.OnClickListener onConfirm;

        public DialogBuilder(Activity activity) {
            this.activity = activity;
            // The confirm button says the R.string.ok text unless setPositiveText changes it.
            this.positiveText = activity.getString(R.string.ok);
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setMessage(int message) {
            return setMessage(activity.getString(message));
        }

        public DialogBuilder setPositiveText(int text) {
            positiveText = activity.getString(text);
            return this;
        }

        public DialogBuilder setPositiveListener(View.OnClickListener listener) {
            onConfirm = listener;
            return this;
        }

        /**
         * setPositiveButton, setConfirmListener and setOnConfirmListener all set the same confirm
         * action as setPositiveListener.
         */
        public DialogBuilder setPositiveButton(View.OnClickListener listener) {
            return setPositiveListener(listener);
        }

        public DialogBuilder setConfirmListener(View.OnClickListener listener) {
            return setPositiveListener(listener);
        }

        public DialogBuilder setOnConfirmListener(View.OnClickListener listener) {
            return setPositiveListener(listener);
        }

        public AlertDialog show() {
            // A one-element array lets the click listeners, created before the dialog exists,
            // reach the dialog. Clicks can only happen after show has returned and stored it.
            final AlertDialog[] shown = new AlertDialog[1];
            shown[0] = showConfirmDialog(activity, title, message, positiveText, activity.getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shown[0].dismiss();
                            // The confirm action runs after dismiss, and only if one was set.
                            if (onConfirm != null) onConfirm.onClick(v);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shown[0].dismiss();
                        }
                    });
            return shown[0];
        }
    }
}
