/*
 * Counts rapid clicks and returns true once the count reaches the target, five by default. A click
 * more than 3000 ms after the first click of a run resets the count and is counted as the first of
 * a new run.
 */
package com.obtalin.util;

import com.utils.LogUtils;

/**
 * 连续点击计数统计
 */
public class MutilClickCountTracker {
	private int _count;
	private long _lastTicket;
	private int _curCount;
	public static final String TAG = "LongClickCountTracker";

	public MutilClickCountTracker() {
		_count = 5;
	}

	public MutilClickCountTracker(int count) {
		_count = count;
	}

	public boolean onClick() {
		if (_lastTicket == 0) {
			_lastTicket = System.currentTimeMillis();
		} else {
			long t = System.currentTimeMillis();
			if (t - _lastTicket > 3000) {
				// 重新计数
				_lastTicket = 0;
				_curCount = 0;
			}
		}

		LogUtils.d(TAG, "count:%d | %d", new Object[] { _curCount, _count });
		_curCount++;
		if (_curCount >= _count) {
			return true;
		} else {
			return false;
		}
	}
}
