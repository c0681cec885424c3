package com.obtalin.im.utils;

/**
 * Ids for messages made on this device: the time in milliseconds, kept rising when two are made
 * in the same millisecond.
 */
public class MessageIds {
    private static long last;

    public static synchronized long newId() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last;
    }
}
