/*
 * Static helpers that put up an AlertDialog or AlertLoadingDialog fragment and return it to the
 * caller. Overloads without a Context use the activity that ActivityManager reports as current.
 * The int overloads turn resource IDs into strings with that activity before delegating. Every
 * dialog is shown through the activity's support FragmentManager, so the context must be a
 * FragmentActivity. The plain show overloads cast it directly and fail on a wrong type, while the
 * loading helpers check the type first and return null instead.
 */
package com.obtalin.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.manager.ActivityManager;

public class Alert
{
    /**
     * Full form with both button labels and both handlers. The handlers are attached before show.
     * Every AlertDialog overload reuses the tag "update".
     */
    public static AlertDialog show(Context context, String title, String content,
            String confirm, String cancel, View.OnClickListener cfmHandler, View.OnClickListener cancelHandler)
    {
        AlertDialog fragment = AlertDialog.newInstance(title, content, confirm, cancel);
        fragment.setLisenter(cfmHandler, cancelHandler);
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "update");
        return fragment;
    }

    /**
     * The current activity is read once and serves both to resolve the four string IDs and as the
     * host; if it is null, the first getString call throws.
     */
    public static AlertDialog show(int titleID, int contentID, int confirmID, int cancelID,
            View.OnClickListener cfmHandler, View.OnClickListener cancelHandler)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        return show(
                context, context.getString(titleID),
                context.getString(contentID),
                context.getString(confirmID),
                context.getString(cancelID),
                cfmHandler, cancelHandler
        );
    }

    public static AlertDialog show(Context context, String title, String content,
            String confirm, View.OnClickListener cfmHandler)
    {
        AlertDialog fragment = AlertDialog.newInstance(title, content, confirm, null);
        fragment.setLisenter(cfmHandler, null);
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "update");
        return fragment;
    }

    /**
     * setLisenter is never called on this path, so no handler is attached to either button from
     * here.
     */
    public static AlertDialog show(Context context, String title, String content,
            String confirm, String cancel)
    {
        AlertDialog fragment = AlertDialog.newInstance(title, content, confirm, cancel);
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "update");
        return fragment;
    }

    public static AlertDialog show(String title, String content,
            String confirm, View.OnClickListener cfmHandler)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        AlertDialog fragment = AlertDialog.newInstance(title, content, confirm, null);
        fragment.setLisenter(cfmHandler, null);
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "update");
        return fragment;
    }

    public static AlertDialog show(int titleID, int contentID, int confirmID, View.OnClickListener cfmHandler)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        return show(context.getString(titleID), context.getString(contentID),
                context.getString(confirmID), cfmHandler);
    }


    public static AlertDialog show(String title, String content,
            String confirm, String cancel)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        AlertDialog fragment = AlertDialog.newInstance(title, content, confirm, cancel);
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "update");
        return fragment;
    }

    /**
     * instanceof is false for null as well, so a missing or non-FragmentActivity context is logged
     * and yields null rather than a cast failure. Callers must check for null, which also comes
     * back when creating or showing the dialog throws.
     */
    public static AlertLoadingDialog showLoading(Context context,
            String content, View.OnClickListener cancelHandler)
    {
        if (!(context instanceof FragmentActivity))
        {
            ExceptionLogUtil.log("showNoticeDialog: 当前Updatemanager中的mContext不是FragmentActivity的子类， 无法获取getSupportFragmentManager");
            return null;
        }
        try
        {
            // The second argument is true here and false in showNoCancelableLoading. The tag
            // "loading" differs from the "loading_icon" tag used there.
            AlertLoadingDialog fragment = AlertLoadingDialog.newInstance(content, true);
            fragment.setLisenter(cancelHandler);
            fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "loading");
            return fragment;
        } catch (Exception ex)
        {
            // 显示失败时返回null
        }
        return null;
    }

    public static AlertLoadingDialog showLoading(String content, View.OnClickListener cancelHandler)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        return showLoading(context, content, cancelHandler);
    }

    /**
     * Precondition: the current activity must be non-null, because getString runs on it before
     * showLoading's type check.
     */
    public static AlertLoadingDialog showLoading(int content, View.OnClickListener cancelHandler)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        return showLoading(context, context.getString(content), cancelHandler);
    }

    /**
     * Unlike showLoading, nothing here is wrapped in try/catch, so a failure while building or
     * adding the fragment reaches the caller.
     */
    public static AlertLoadingDialog showNoCancelableLoading(Context context,
            String content, View.OnClickListener cancelHandler)
    {
        if (!(context instanceof FragmentActivity))
        {
            ExceptionLogUtil.log("showNoticeDialog: 当前Updatemanager中的mContext不是FragmentActivity的子类， 无法获取getSupportFragmentManager");
            return null;
        }

        AlertLoadingDialog fragment = AlertLoadingDialog.newInstance(content, false);
        fragment.setLisenter(cancelHandler);
        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        ft.add(fragment, "loading_icon");
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, where commit would throw IllegalStateException. The commit is only scheduled, so
        // the returned fragment may not be attached yet.
        ft.commitAllowingStateLoss();
        return fragment;
    }

    public static AlertLoadingDialog showNoCancelableLoading(String content, View.OnClickListener cancelHandler)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        return showNoCancelableLoading(context, content, cancelHandler);
    }

    public static AlertLoadingDialog showNoCancelableLoading(int content, View.OnClickListener cancelHandler)
    {
        Context context = ActivityManager.getInstance().currentActivity();
        // As in the int form of showLoading, getString runs before the type check, so the current
        // activity must be non-null.
        return showNoCancelableLoading(context, context.getString(content), cancelHandler);
    }
}
