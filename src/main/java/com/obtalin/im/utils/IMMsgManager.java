package com.obtalin.im.utils;

/**
 * Holds the uid the IM session belongs to (0 while none).
 */
public class IMMsgManager {
    private static IMMsgManager sInstance;
    private int mUid;

    public static void createInstance() {
        sInstance = new IMMsgManager();
    }

    public static IMMsgManager getInstance() {
        return sInstance;
    }

    public int getUid() {
        return mUid;
    }

    public void setUid(int uid) {
        mUid = uid;
    }

    /** On logout. */
    public void clear() {
        mUid = 0;
    }

    /** On leaving the app. */
    public void gc() {
        clear();
    }
}
