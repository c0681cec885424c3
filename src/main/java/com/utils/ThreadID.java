/*
 * Records the id of the thread that constructs it and later reports whether the calling thread is
 * that same thread.
 */
package com.utils;

public class ThreadID {
    private long _cid;
    protected String _threadName;
    public static final String TAG="ThreadID";

    public ThreadID(String threadName){
        _threadName = threadName;
        _cid = Thread.currentThread().getId();
        LogUtils.d(TAG, "[%s] is in %d", threadName, _cid);
    }

    public boolean checkIsOwnerThread(String func){
        long cid = Thread.currentThread().getId();
        return cid == _cid;
    }
}
