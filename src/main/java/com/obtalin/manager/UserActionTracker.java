/*
 * Holds, in one static instance, the user id category used to tag actions. setUserInfo fills it
 * only while a persisted report counter stays within a limit. The sendAction overloads resolve
 * resource strings before reaching the two-string form.
 */
package com.obtalin.manager;

import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.utils.LogUtils;

//统计用户行为的跟踪器
public class UserActionTracker {
	public static final String TAG = "UserActionTracker";
	/**
	 * setUserInfo proceeds while the stored count is at most 14 and raises it on each run, so a
	 * count of 15 stops it.
	 */
	private static final int THRESHODE_DAY = 14;
	protected static UserActionTracker g_tracker = new UserActionTracker();	
	protected GoogleAnalyticsManager.TrackerName _trackerName = GoogleAnalyticsManager.TrackerName.ACTION_TRACKER; 
	
	protected String _uidCategory;
	
	public static void setUserInfo(int uid) {
		final int count = Configure.ins().getGaReportCount();
		LogUtils.d(TAG, "threshode:%d|%d", THRESHODE_DAY, count);
		if (count > THRESHODE_DAY) {
			return;
		}
		
		Configure.ins().addGaReportCount();
		g_tracker._uidCategory = "UID_" + uid;
	}	
	
	public static void sendAction(int actionResID, String subCategory) {
		final String actionName = AppApplication.getContext().getString(actionResID);
		sendAction(actionName, subCategory);
	}
	
	public static void sendAction(String actionName, String subCategory) {
		if (g_tracker._uidCategory == null) {
			return;
		}
	
	}
	
	public static void sendAction(String actionName, String category, int subCategoryResID) {
		final String subCategory = AppApplication.getContext().getString(subCategoryResID);
		final String subCate = category + "_" + subCategory;
		sendAction(actionName, subCate);
	}	
}
