/*
 * Keeps a static debug registry that maps object identity hash codes to tags. Track adds or
 * replaces an entry, UnTrack removes it, and ListTrackObject logs every entry between begin and
 * end markers.
 */
package com.obtalin;

import com.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LifeCycle {
	public static final String TAG = "LifeCycle";
	
	private static HashMap<Integer, String>mObjectTrack = new  HashMap<Integer, String>();	
	
	/***注册记录可见对象生命周期
	 * @param tag 为注册的对象改一个识别标签
	 * @param obj 需要跟踪生命周期的变量
	 */
	public static void Track(String tag, Object obj) {
		// Uses the identity hash rather than hashCode(), so objects that override hashCode are
		// still told apart. Two objects that share an identity hash keep only the later tag.
		int hashCode = System.identityHashCode(obj);
		mObjectTrack.put(hashCode, tag);
	}
	
	/***取消注册的变量记录
	 * @param obj 某次注册的变量
	 */
	public static void UnTrack(Object obj) {
		int hashCode = System.identityHashCode(obj);
		mObjectTrack.remove(hashCode);
	}
	
	/***打印当前记录的全部对象
	 */
	public static void ListTrackObject() {
		LogUtils.i(TAG, "-------------------ListTrackObject begin-------------------");
		
		Iterator<Map.Entry<Integer, String>> iterator = mObjectTrack.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, String> pair = iterator.next();
			Integer hashCode = pair.getKey();
			String obj = pair.getValue();
			LogUtils.w("LifeCycle", "----->obj: %s,hasCode:%d" , obj, hashCode);
		}
		
		LogUtils.i(TAG, "-------------------ListTrackObject end-------------------");
	}
}
