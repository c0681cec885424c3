package com.obtalin.util;

import android.content.Context;
import android.content.res.Resources;

import com.obtalin.AppApplication;

/**
 * dp to px, number parsing and formatting, and the other small helpers of the newer screens; most
 * hand on to Util.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        return Util.dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return Util.dip2px(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return Util.dip2px(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return Util.dip2px(context, dp);
    }

    public static int dp2pxRes(Resources res, float dp) {
        return Util.dip2px(res, dp);
    }

    public static int getScreenHeightPx() {
        return AppApplication.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /** The number in the text, or def when it is none. */
    public static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String formatNumber(int value) {
        return Util.getNumString(value);
    }

    public static String formatHonor(int value) {
        return Util.getNumString(value);
    }

    public static String formatCount(int value) {
        return Util.getNumString(value);
    }

    public static boolean isEmpty(String text) {
        return Util.isEmptyStr(text);
    }

    public static boolean isEmptyText(String text) {
        return Util.isEmptyStr(text);
    }

    public static String getErrorMessage(int errorCode) {
        return Util.getErrorMsg(errorCode);
    }

    /** Whether the seasonal frame is shown over the user's picture. */
    public static boolean isFrameEnabled() {
        return Util.isChristmas();
    }

    public static boolean isLargeScreen() {
        return Util.isChristmas();
    }
}
