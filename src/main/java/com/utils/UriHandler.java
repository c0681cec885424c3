package com.utils;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;

import com.obtalin.R;
import com.obtalin.util.Alert;

/**
 * Opens the app's own links (obtalin://obtalin.com/...) and asks what to do about a web page
 * whose certificate is not trusted.
 */
public class UriHandler {
    private static final String APP_LINK = "obtalin://obtalin.com/";

    /** Opens the uri when it is an app link; returns false for any other uri. */
    public static boolean handle(Uri uri, Activity activity) {
        if (uri == null || !uri.toString().toLowerCase().startsWith(APP_LINK)) {
            return false;
        }
        openUri(uri, activity);
        return true;
    }

    public static void openUri(Uri uri, Activity activity) {
        WebUtils.processUriFromWeb(uri, activity);
    }

    /** Loads the page only when the user agrees. */
    public static void showSslErrorDialog(Activity activity, final SslErrorHandler handler) {
        Alert.show(activity, activity.getString(R.string.title_tip), activity.getString(R.string.ssl_error_tip),
                activity.getString(R.string.conform), activity.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.proceed();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.cancel();
                    }
                });
    }
}
