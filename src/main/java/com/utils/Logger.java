package com.utils;

import java.util.Arrays;

/**
 * Tag-first logging over LogUtils: log/debug/d at debug level, info, warn, error/e. The forms with
 * arguments take a printf-style message.
 */
public class Logger {

    public static void log(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public static void logFormat(String tag, String format, Object... args) {
        LogUtils.d(tag, format, args);
    }

    public static void logf(String tag, String format, Object... args) {
        LogUtils.d(tag, format, args);
    }

    public static void d(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        LogUtils.d(tag, format, args);
    }

    public static void debug(String tag, String msg) {
        LogUtils.d(tag, msg);
    }

    public static void debug(String tag, String format, Object... args) {
        LogUtils.d(tag, format, args);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        LogUtils.d(tag, format, args);
    }

    public static void info(String tag, String msg) {
        LogUtils.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        LogUtils.w(tag, msg);
    }

    public static void warnFormat(String tag, String format, Object... args) {
        LogUtils.w(tag, format, args);
    }

    public static void e(String tag, String msg) {
        LogUtils.e(tag, msg);
    }

    public static void e(String tag, String format, Object... args) {
        LogUtils.e(tag, format, args);
    }

    public static void error(String tag, String msg) {
        LogUtils.e(tag, msg);
    }

    /** Logs the objects themselves, e.g. a caught exception. */
    public static void error(String tag, Object... args) {
        LogUtils.e(tag, Arrays.toString(args));
    }
}
