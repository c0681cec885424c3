package com.utils;

import com.obtalin.SettingsManager;
import com.obtalin.model.PhoneRegion;

/**
 * Finds a phone region the app knows by its calling code: the one the user chose last, or the
 * default one.
 */
public class RegionUtils {
    /** Returns null when the code is neither the chosen nor the default region's. */
    public static PhoneRegion findByCode(String code) {
        PhoneRegion selected = SettingsManager.getInstance().getSelectedRegion();
        if (selected != null && code.equals(selected.code)) {
            return selected;
        }
        PhoneRegion defaultRegion = SettingsManager.getInstance().getDefaultRegion();
        if (defaultRegion != null && code.equals(defaultRegion.code)) {
            return defaultRegion;
        }
        return null;
    }
}
