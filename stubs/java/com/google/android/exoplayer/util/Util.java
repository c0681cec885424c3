// Stand-in for ExoPlayer 1.x's Util: only getUserAgent, "<app>/<version> (Linux;Android <release>)".
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

public class Util {
    public static String getUserAgent(Context context, String applicationName) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "?";
        }
        // ExoPlayer adds its own library name and version after the Android release; this stub
        // ends the agent there.
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
