package com.obtalin.manager;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar: a view of the status bar's height laid at the
 * top of the window's decor view.
 */
public class SystemBarTintManager {
    private final Activity mActivity;
    private final View mStatusBarTintView;
    private final SystemBarConfig mConfig;

    public SystemBarTintManager(Activity activity) {
        mActivity = activity;
        mConfig = new SystemBarConfig();
        mStatusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mConfig.getPixelInsetTop(false), Gravity.TOP);
        mStatusBarTintView.setLayoutParams(params);
        mStatusBarTintView.setBackgroundColor(0x99000000);
        mStatusBarTintView.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(mStatusBarTintView);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTintColor(int color) {
        mStatusBarTintView.setBackgroundColor(color);
    }

    public void setTintResource(int res) {
        mStatusBarTintView.setBackgroundResource(res);
    }

    /** 0 (clear) to 1 (opaque). */
    public void setTintAlpha(float alpha) {
        mStatusBarTintView.setAlpha(alpha);
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    /** Sizes of the system bars of this activity. */
    public class SystemBarConfig {

        /** Height of the status bar, plus that of the action bar when withActionBar. */
        public int getPixelInsetTop(boolean withActionBar) {
            Resources res = mActivity.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
            if (withActionBar) {
                TypedValue tv = new TypedValue();
                if (mActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    height += TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
            }
            return height;
        }
    }
}
