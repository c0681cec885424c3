/*
 * Moves bytes from a writer to a reader in fixed-size chunks, using the constructor's readSize as
 * the chunk length. write() fills a staging buffer and, each time it is full, copies it into a
 * pooled holder and enqueues it. read() blocks on the queue, hands back one chunk and returns the
 * holder to the pool. stop() flushes any partial chunk and enqueues an end marker of size -1,
 * which makes read() return -1 and stop running. Writes and reads have no effect until start() is
 * called.
 */
package com.obtalin.ktv.sound;

import com.obtalin.util.CachePool;

import java.util.concurrent.LinkedBlockingQueue;

public class PipedStreamer {

    private boolean isRunning = false;
    private boolean mEnded = false;
    private int mBufferSizePerArray;
    private CachePool<DataHolder> mCachePool;
    private LinkedBlockingQueue<DataHolder> mDataQueue;

    private byte[] mWriteBuffer;
    private int mWriteIndex;

    public PipedStreamer(int readSize) {
        this.mBufferSizePerArray = readSize;
        this.mCachePool = new CachePool<DataHolder>() {
            @Override
            protected DataHolder newAlloc() {
                DataHolder temp = new DataHolder();
                temp.data = new byte[mBufferSizePerArray];
                temp.dataSize = 0;
                return temp;
            }

            @Override
            protected void delete(DataHolder cache) {
                cache.data = null;
            }
        };
        this.mDataQueue = new LinkedBlockingQueue<DataHolder>();
        this.mWriteBuffer = new byte[this.mBufferSizePerArray];
        this.mWriteIndex = 0;
        this.isRunning = false;
    }

    public void write(byte[] buffer, int readSize) {
        int curRead = readSize,
                curIdx = 0;
        byte[] writeBuf = buffer;
        // Writes made before start(), after stop(), or after gc() has run, are dropped.
        if (!isRunning || mEnded || readSize <= 0) {
            return;
        }
        // Uses >= so a write that exactly fills the staging buffer ships the chunk at once.
        // Example with readSize 4, mWriteIndex 3 and 6 new bytes: 1 byte completes a chunk, 4 more
        // form a second chunk, and the last byte stays staged with mWriteIndex 1.
        while (curRead >= (mWriteBuffer.length - mWriteIndex)) {
            int prepareLen = mWriteBuffer.length - mWriteIndex;
            System.arraycopy(writeBuf, curIdx, mWriteBuffer, mWriteIndex, prepareLen);
            curIdx += prepareLen;
            mWriteIndex += prepareLen;
            curRead -= prepareLen;
            if (mWriteIndex == mWriteBuffer.length) {
                // The pooled holder's array was allocated with readSize bytes, the same length as
                // mWriteBuffer, so the full copy fits.
                DataHolder temp = mCachePool.alloc();
                System.arraycopy(mWriteBuffer, 0, temp.data, 0, mWriteBuffer.length);
                temp.dataSize = mWriteBuffer.length;
                try {
                    mDataQueue.put(temp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWriteIndex = 0;
            }
        }
        System.arraycopy(writeBuf, curIdx, mWriteBuffer, mWriteIndex, curRead);
        mWriteIndex += curRead;
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            mEnded = false;
            mWriteIndex = 0;
        }
    }

    public void stop() {
        if (isRunning && !mEnded) {
            flushAndEnd();
        }
    }

    public void gc() {
        isRunning = false;
        mCachePool.gc();
        mDataQueue.clear();
        mDataQueue = null;
    }

    private void flushAndEnd() {
        // The partial chunk is sent with its real length, so the reader gets only bytes that were
        // actually written.
        if (mWriteIndex > 0) {
            DataHolder temp = mCachePool.alloc();
            System.arraycopy(mWriteBuffer, 0, temp.data, 0, mWriteIndex);
            temp.dataSize = mWriteIndex;
            putToQueue(temp);
            mWriteIndex = 0;
        }
        mEnded = true;
        // The end marker carries dataSize -1; read() treats any size of 0 or less as the end of
        // the stream.
        DataHolder temp = mCachePool.alloc();
        temp.dataSize = -1;
        putToQueue(temp);
    }

    private void putToQueue(DataHolder temp) {
        try {
            mDataQueue.put(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int read(byte[] inputBuffer, int byteCount) {
        int readCount = -1;
        if (isRunning && mDataQueue != null) {
            try {
                DataHolder temp = mDataQueue.take();
                // Only min(dataSize, byteCount) bytes are copied out of the chunk. For the end
                // marker this is -1, so nothing is copied and the reader stops.
                readCount = Math.min(temp.dataSize, byteCount);
                if (readCount > 0) {
                    System.arraycopy(temp.data, 0, inputBuffer, 0, readCount);
                } else {
                    isRunning = false;
                }
                // Runs in both branches, so the marker holder also goes back to the pool.
                mCachePool.free(temp);
            } catch (Exception e) {
                e.printStackTrace();
                isRunning = false;
                readCount = -1;
            }
        } else {
            // Before start(), after the end marker, or once gc() has cleared the queue, read()
            // returns -1 without blocking.
            isRunning = false;
        }
        return readCount;
    }

    private static class DataHolder {
        public byte[] data;
        public int dataSize;
    }
}
