/*
 * Hands out read/write locks shared per path string. getRwLock looks up a weakly held
 * ReentrantReadWriteLock in a static table under the class monitor. It creates and registers a new
 * lock when there is no entry or the old lock was collected. The read and write variants return
 * the two halves of that same lock, so callers using equal paths exclude each other while the lock
 * is still referenced.
 */
package com.utils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockFactory {
    /**
     * Values are weak references, so a lock can be garbage collected once nobody holds it or
     * either of its halves; the next request for that path then gets a fresh lock.
     */
    private static Hashtable<String, WeakReference<ReentrantReadWriteLock>>
            locks = new Hashtable<String, WeakReference<ReentrantReadWriteLock>>();
    public static ReentrantReadWriteLock.WriteLock createWriteLock(String path) {
        ReentrantReadWriteLock rwLock = getRwLock(path);
        return rwLock.writeLock();
    }

    public static ReentrantReadWriteLock.ReadLock createReadLock(String path) {
        ReentrantReadWriteLock rwLock = getRwLock(path);
        return rwLock.readLock();
    }

    public static ReentrantReadWriteLock getRwLock(String path) {
        ReentrantReadWriteLock rwLock = null;
        // Lookup and insert happen under one class-wide monitor, so two threads asking for the
        // same path at once cannot each create a different lock.
        synchronized (LockFactory.class) {
            WeakReference<ReentrantReadWriteLock> ref = locks.get(path);
            if (ref != null) {
                // ref.get() returns null after the lock was collected, which leaves rwLock null
                // and falls through to creating a replacement.
                rwLock = ref.get();
            }

            if (rwLock == null) {
                rwLock = new ReentrantReadWriteLock();
                locks.put(path, new WeakReference<ReentrantReadWriteLock>(rwLock));
            }
        }

        return rwLock;
    }
}
