/*
 * A growable byte FIFO: push appends bytes at the end of one array and front removes them from the
 * start, shifting the rest down, with every change guarded by one lock object.
 */
package com.utils;

import java.util.Arrays;

/**
 * 
 * 字节流临时存储池
 * */
public class BytePool {
    public final static int DEFAULT_BUFFER_SIZE = 1024 * 100;
    private byte[] mBuffer = null;
    private int mSize = 0;
    private final Object mLock = new Object();

    public BytePool() {
        // create a default buffer
        mBuffer = new byte[DEFAULT_BUFFER_SIZE];
        mSize = 0;
    }

    public BytePool(int buffsize) {
        mBuffer = new byte[buffsize];
        mSize = 0;
    }

    public void push(byte[] src, int count) {
        synchronized (mLock) {
            if (null != src && count > 0) {
                int remain = mBuffer.length - mSize;
                if (remain < count) {
                    // 自动扩充缓存空间
                    byte[] tmp = new byte[mSize];
                    System.arraycopy(mBuffer, 0, tmp, 0, mSize);
                    // Grows to double the current fill or just enough for the new bytes, whichever
                    // is larger: with 90 of 100 bytes used and 30 pushed, the new length is
                    // max(180, 120) = 180.
                    mBuffer = new byte[Math.max(mSize * 2, mSize + count)];
                    System.arraycopy(tmp, 0, mBuffer, 0, mSize);
                }

                System.arraycopy(src, 0, mBuffer, mSize, count);
                mSize += count;
            }
        }
    }

    public int front(byte[] desc, int count) {
        return front(desc, 0, count);
    }

    public int front(byte[] desc, int offset, int count) {
        synchronized (mLock) {

            if (desc == null) {
                desc = new byte[count];
            }
            // Reads are all-or-nothing: with 50 bytes stored, asking for 20 copies them out,
            // leaves 30 and moves those 30 to index 0; asking for 60 returns 0 and copies nothing.
            if (mSize >= count) {
                System.arraycopy(mBuffer, 0, desc, offset, count);
                mSize -= count;
                System.arraycopy(mBuffer, count, mBuffer, 0, mSize);
                return count;
            }
            return 0;
        }
    }

    public int size() {
        return mSize;
    }

    public void clear() {
        synchronized (mLock) {
            Arrays.fill(mBuffer, (byte) 0);
            mSize = 0;
        }
    }

    public void release() {
        synchronized (mLock) {
            mBuffer = null;
            mSize = 0;
        }
    }

    public void resize(int newSize) {
        synchronized (mLock) {
            byte[] tmp = mBuffer;
            mBuffer = new byte[newSize];
            // newSize must be at least size(), or the copy throws.
            System.arraycopy(tmp, 0, mBuffer, 0, mSize);
        }
    }
}
