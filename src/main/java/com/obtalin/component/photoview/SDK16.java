/*
 * Exposes View.postOnAnimation, which was added in API 16, through a static helper marked for that
 * API level.
 */
package com.obtalin.component.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {
    static public void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }
}
