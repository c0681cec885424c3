package com.obtalin.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.IShareModel;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Shares to Facebook and Twitter and opens a shared link. The share model's link is the one
 * getShareTitle gives, as for the other platforms of the share sheet.
 */
public class ShareHelper {

    /** The result reaches the callback through callbackManager, from onActivityResult. */
    public static void shareFacebook(Activity activity, IShareModel model, int requestCode,
                                     CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(callbackManager, callback, requestCode);
        dialog.show(new ShareLinkContent.Builder()
                .setContentTitle(activity.getString(R.string.app_name))
                .setContentUrl(Uri.parse(model.getShareTitle()))
                .build());
    }

    public static void shareTwitter(Activity activity, String text, UMShareListener listener) {
        new ShareAction(activity).withText(text)
                .setPlatform(SHARE_MEDIA.TWITTER)
                .setCallback(listener)
                .share();
    }

    /** Opens the link in the browser. */
    public static void openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppApplication.getContext().startActivity(intent);
    }
}
