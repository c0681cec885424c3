/*
 * Each method, under every name, shows a short toast through TipHelper, so the newest toast
 * replaces the last and calls may come from any thread.
 */
package com.obtalin.util;

/**
 * Short toasts through TipHelper, by string resource or text, optionally at a gravity.
 */
public class ToastUtils2 {

    public static void show(int resId) {
        TipHelper.showShort(resId);
    }

    public static void show(int resId, int gravity) {
        TipHelper.showShort(resId, gravity);
    }

    public static void show(String text) {
        TipHelper.showShort(text);
    }

    /**
     * The gravity is passed through unchanged to TipHelper.
     */
    public static void show(String text, int gravity) {
        TipHelper.showShort(text, gravity);
    }

    public static void showToast(int resId) {
        TipHelper.showShort(resId);
    }

    public static void showToast(int resId, int gravity) {
        TipHelper.showShort(resId, gravity);
    }

    public static void showToast(String text) {
        TipHelper.showShort(text);
    }

    public static void showMessage(int resId) {
        TipHelper.showShort(resId);
    }

    public static void showText(String text) {
        TipHelper.showShort(text);
    }

    /**
     * Error texts get the same short duration and default place as any other text.
     */
    public static void showError(String text) {
        TipHelper.showShort(text);
    }
}
