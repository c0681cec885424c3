/*
 * Thread-safe pool of reusable objects. free appends an object to a list under a ReentrantLock;
 * alloc takes the oldest one or, when the list is empty, asks the subclass for a new one through
 * newAlloc. gc hands each pooled object to the delete hook and empties the list, which has no size
 * limit.
 */
package com.obtalin.util;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 缓存池,防止垃圾回收
 */
public abstract class CachePool<T>
{
    private Lock          mLock;
    private LinkedList<T> mList;

    protected CachePool()
    {
        mLock = new ReentrantLock();
        mList = new LinkedList<T>();
    }

    /**
     * 释放
     */
    public void free(T cache)
    {
        // Null is dropped, so every pooled entry is non-null and alloc's null check can only mean
        // an empty list.
        if (cache == null)
            return;
        mLock.lock();
        mList.add(cache);
        mLock.unlock();
    }

    /**
     * 分配
     */
    public T alloc()
    {
        T cache = null;
        mLock.lock();
        cache = mList.poll();
        if (cache != null)
        {
            mLock.unlock();
            return cache;
        }
        mLock.unlock();
        // newAlloc runs after the lock is released, so building a new object does not block free
        // or alloc on other threads.
        cache = this.newAlloc();
        return cache;
    }

    /**
     * 删除缓存池,如果要手动删除
     */
    protected void delete(T cache)
    {
    }

    /**
     * 手动GC
     */
    public void gc()
    {
        mLock.lock();
        for (T cache : mList)
        {
            this.delete(cache);
        }
        mList.clear();
        mLock.unlock();
    }

    protected abstract T newAlloc();

    public int getSize()
    {
        // The list is read under the lock.
        mLock.lock();
        try
        {
            return mList.size();
        }
        finally
        {
            mLock.unlock();
        }
    }
}
