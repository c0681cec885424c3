/*
 * Aliases over SystemBarTintManager. The three setters all just show or hide the tint view, and
 * getConfig returns a StatusBarConfig whose two getters both call getPixelInsetTop.
 */
package com.obtalin.manager;

import android.app.Activity;

/**
 * SystemBarTintManager under the names the newer screens use.
 */
public class StatusBarHelper extends SystemBarTintManager {
    /**
     * A separate config lets getConfig return the subclass type. The parent still sizes its tint
     * view with its own config.
     */
    private final StatusBarConfig mConfig = new StatusBarConfig();

    public StatusBarHelper(Activity activity) {
        super(activity);
    }

    public void setEnabled(boolean enabled) {
        setStatusBarTintEnabled(enabled);
    }

    public void setTintEnabled(boolean enabled) {
        setStatusBarTintEnabled(enabled);
    }

    /**
     * Only toggles tint visibility; it changes no window flags.
     */
    public void setTranslucent(boolean enabled) {
        setStatusBarTintEnabled(enabled);
    }

    @Override
    public StatusBarConfig getConfig() {
        return mConfig;
    }

    public class StatusBarConfig extends SystemBarConfig {

        public int getInsetTop(boolean withActionBar) {
            return getPixelInsetTop(withActionBar);
        }

        public int getTopInset(boolean withActionBar) {
            return getPixelInsetTop(withActionBar);
        }
    }
}
