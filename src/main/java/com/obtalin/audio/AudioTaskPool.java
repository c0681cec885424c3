/*
 * Thread-safe FIFO of PCM chunks. push copies the caller's bytes into a pooled array, wraps it in
 * a pooled AudioTask and appends it. A consumer takes the oldest task with front and hands it back
 * to release, which returns both the array and the task to their pools. One ReentrantLock guards
 * these steps, and clear re-enters it through release.
 */
package com.obtalin.audio;

import com.obtalin.manager.ArrayPool;
import com.obtalin.template.ObjectPoolImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioTaskPool {
    private ObjectPoolImpl<AudioTask> mPool = null;
    private List<AudioTask> mTasks = Collections
            .synchronizedList(new ArrayList<AudioTask>());

    public AudioTaskPool() {
        mPool = new ObjectPoolImpl<AudioTask>(AudioTask.class);
        mLock = new ReentrantLock();
    }

    /**
     * The caller keeps its rawData array; only the first size bytes are copied into the task.
     */
    public void push(byte[] rawData, int size) {
        mLock.lock();
        AudioTask task = mPool.create();
        task.setData(rawData, size);
        mTasks.add(task);
        mLock.unlock();
    }

    /**
     * Returns null when the queue is empty; otherwise it removes and returns the oldest task.
     */
    public AudioTask front() {
        mLock.lock();
        AudioTask task = null;
        if (mTasks.size() > 0) {
            task = mTasks.remove(0);
            mLock.unlock();
        } else {
            mLock.unlock();
        }
        return task;
    }

    /**
     * Reads the synchronized list without taking mLock, so the count can change before a following
     * front call.
     */
    public int size() {
        return mTasks.size();
    }

    private Lock mLock;

    public void release(AudioTask task) {
        mLock.lock();
        ArrayPool.inst().release(task.getData());
        mPool.release(task);
        mLock.unlock();
    }

    public void clear() {
        mLock.lock();
        while (mTasks.size() > 0) {
            release(mTasks.remove(0));
        }
        mLock.unlock();
    }

    public static class AudioTask {

        private byte[] rawData;
        private int dataSize;

        public AudioTask() {

        }

        public AudioTask(byte[] rawData, int dataSize) {
            setData(rawData, dataSize);
        }

        /**
         * A positive size with a null or empty array returns without storing anything. A size of
         * zero or less is stored without copying any array.
         */
        public void setData(byte[] rawData, int dataSize) {
            if (dataSize > 0) {
                if (rawData != null && rawData.length > 0) {
                    this.rawData = ArrayPool.inst().create(dataSize);
                    System.arraycopy(rawData, 0, this.rawData, 0, dataSize);
                } else {
                    return;
                }
            }
            this.dataSize = dataSize;
        }

        public byte[] getData() {
            return this.rawData;
        }

        public int getDataSize() {
            return this.dataSize;
        }
    }
}
