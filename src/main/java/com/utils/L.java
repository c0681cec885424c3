/*
 * Static shorthand that forwards debug, info and error logging to LogUtils under one fixed tag.
 */
package com.utils;

public class L {
    private static final String TAG = "MyTag";

    public static void d(String msg) {
        LogUtils.d(TAG, msg);
    }

    public static void i(String msg) {
        LogUtils.i(TAG, msg);
    }

    public static void e(Exception e) {
        LogUtils.e(TAG, e.getMessage(), e);
    }
}
