/*
 * Pool that hands out reused objects of one class and takes them back for reuse. create removes
 * the oldest released object, or builds a new one by reflection through the class's no-argument
 * constructor when the pool is empty. release appends objects that are not null. One lock guards
 * each list access, on top of the synchronized list.
 */
package com.obtalin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 对象重复利用池
 */
public class ObjectPoolImpl<T> {

	private Class<?> mClassT = null;
	private List<T> mList = Collections.synchronizedList(new ArrayList<T>());
	private Lock mLock = null;

	/**
	 * @param cls T的字节码对象,用于创建对象
	 */
	public ObjectPoolImpl(Class<?> cls) {
		this.mClassT = cls;
		this.mLock = new ReentrantLock();
	}

	public int size() {
		this.mLock.lock();
		int size = this.mList.size();
		this.mLock.unlock();
		return size;
	}

	/**
	 * 创建一个对象
	 * 
	 * @return 返回从对象池得到的对象
	 */
	public T create() {
		this.mLock.lock();
		T p = null;
		if (this.mList.size() > 0) {
			p = this.mList.remove(0);
			this.mLock.unlock();
		} else {
			// The lock is released before the reflective call, so construction does not block
			// other threads; if the class is null, create returns null.
			this.mLock.unlock();
			if (this.mClassT != null) {
				try {
					p = (T) this.mClassT.newInstance();
				} catch (java.lang.InstantiationException ie) {
					ie.printStackTrace();
					throw new IllegalStateException(ie);
				} catch (java.lang.IllegalAccessException le) {
					le.printStackTrace();
					throw new IllegalStateException(le);
				} catch (Exception e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				}
			}
		}
		return p;
	}

	/**
	 * 释放一个对象到对象池中
	 * 
	 * @param p
	 *            需要重复利用的对象
	 */
	public void release(T p) {
		if (p != null) {
			this.mLock.lock();
			this.mList.add(p);
			this.mLock.unlock();
		}
	}

	/**
	 * 清空对象池
	 */
	public void clear() {
		this.mLock.lock();
		this.mList.clear();
		this.mLock.unlock();
	}
}
