/*
 * Recycles primitive arrays so that buffers of a given length can be reused instead of
 * reallocated. ArrayPool is a lazily created singleton that routes byte, short and float requests
 * to one manager each; create hands back a pooled array of exactly the requested length or a fresh
 * one, and release zeroes an array and returns it to its manager. Byte and float pools keep one
 * list scanned linearly for a matching length, while the short pool groups arrays by length in a
 * map. Each manager guards its storage with its own lock, so the three pools work independently.
 */
package com.obtalin.manager;

import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ArrayPool {
    private static ArrayPool instance;
    private BytesManager bytesManager;
    private ShortsManager shortsManager;
    private FloatsManager floatsManager;

    public static ArrayPool inst() {

        if (instance == null) {
            instance = new ArrayPool();
        }
        return instance;
    }

    private ArrayPool() {
        bytesManager = new BytesManager();
        shortsManager = new ShortsManager();
        floatsManager = new FloatsManager();
    }

    public byte[] create(int commonBuffSize) {
        return bytesManager.create(commonBuffSize);
    }

    public short[] create2(int commonBuffSize) {
        return shortsManager.create(commonBuffSize);
    }

    public float[] create3(int commonBuffSize) {
        return floatsManager.create(commonBuffSize);
    }

    public void release(byte[] byteseq) {
        bytesManager.release(byteseq);
    }

    public void release(short[] shorts) {
        shortsManager.release(shorts);
    }

    public void release(float[] floats) {
        floatsManager.release(floats);
    }

    public class BytesManager {
        private List<Object> mList;
        private Lock mLock;

        protected BytesManager() {
            // The synchronized list alone would not make the scan-and-remove in create atomic, so
            // each access also runs under mLock.
            mList = Collections.synchronizedList(new ArrayList<>());
            mLock = new ReentrantLock();
        }

        public void release(byte[] btarray) {
            if (btarray == null) {
                return;
            }
            mLock.lock();
            // Zeroing here means a reused byte array comes back from create already cleared, just
            // like a new allocation.
            Arrays.fill(btarray, (byte) 0);
            mList.add(btarray);
            mLock.unlock();
        }

        public byte[] create(int commonBuffSize) {
            mLock.lock();
            // First match wins: with pooled lengths 512 and 1024, create(1024) removes and returns
            // the 1024 array, while create(256) finds none and allocates.
            for (int i = 0; i < mList.size(); i++) {
                byte[] btarray = (byte[]) mList.get(i);
                if (btarray.length == commonBuffSize) {
                    btarray = (byte[]) mList.remove(i);
                    mLock.unlock();
                    return btarray;
                }
            }
            mLock.unlock();
            return new byte[commonBuffSize];
        }
    }

    public class FloatsManager {
        private List<Object> mList;
        private Lock mLock;

        protected FloatsManager() {
            mList = Collections.synchronizedList(new ArrayList<>());
            mLock = new ReentrantLock();
        }

        public void release(float[] btarray) {
            if (btarray == null) {
                return;
            }
            mLock.lock();
            Arrays.fill(btarray, 0);
            mList.add(btarray);
            mLock.unlock();
        }

        public float[] create(int commonBuffSize) {
            mLock.lock();
            for (int i = 0; i < mList.size(); i++) {
                float[] btarray = (float[]) mList.get(i);
                if (btarray.length == commonBuffSize) {
                    btarray = (float[]) mList.remove(i);
                    // Float arrays are zeroed again on reuse, on top of the zeroing done in
                    // release.
                    Arrays.fill(btarray, 0);
                    mLock.unlock();
                    return btarray;
                }
            }
            mLock.unlock();
            return new float[commonBuffSize];
        }
    }

    public class ShortsManager {
        private HashMap<Integer, List<Object>> mMap;
        private Lock mLock;

        protected ShortsManager() {
            mMap = new HashMap<>();
            mLock = new ReentrantLock();
        }

        public void release(short[] btarray) {
            if (btarray == null) {
                return;
            }
            mLock.lock();
            Arrays.fill(btarray, (short) 0);
            // Arrays are bucketed by length, so create finds a match with one map lookup instead
            // of a scan.
            Integer key = Integer.valueOf(btarray.length);
            List<Object> mList;
            if (mMap.containsKey(key)) {
                mList = mMap.get(key);
            } else {
                mList = new ArrayList<>();
                mMap.put(key, mList);
            }
            mList.add(btarray);
            mLock.unlock();
        }

        public short[] create(int len) {
            Integer key = Integer.valueOf(len);
            mLock.lock();
            if (mMap.containsKey(key)) {
                List<Object> mList = mMap.get(key);
                if (mList.size() > 0) {
                    // Takes the oldest released array of that length first; a bucket emptied by
                    // earlier takes falls through to a new allocation.
                    short[] btarray = (short[]) mList.remove(0);
                    Arrays.fill(btarray, (short) 0);
                    mLock.unlock();
                    return btarray;
                }
            }
            mLock.unlock();
            // Logged at error level on every fresh allocation, so misses in the short pool show up
            // in the log.
            LogUtils.e("ShortManager", "new short[" + len + "]");
            return new short[len];
        }
    }
}
