/*
 * Static helpers used across the app: cutting text between two markers, null-tolerant string
 * comparison, dp and pixel conversion, screen checks, error text lookup, short count labels,
 * comma-separated float arrays and date-window checks. getBetweenInt builds on getBetweenString,
 * which uses isEmptyStr to reject missing input. getErrorMsg takes its context from
 * AppApplication, so that context must be available when it is called. The date checks compare the
 * device clock with Calendar values in the default time zone.
 */
package com.obtalin.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.obtalin.AppApplication;
import com.obtalin.R;

import java.util.Calendar;

//公共函数，不要包含跟业务相关的内容
public class Util {
	/**
	 * Shared static values that start at 0. This class only declares them and never assigns them.
	 */
	static public int screenWidth = 0;
	static public int screenHeight = 0;
	static public int keyBoardHeight = 0;

	//从字符串中取出整型数
	public static int getBetweenInt(
			String strBuffer,
			int nStartPos,
			String strBegin,
			String strEnd,
			int nErrorValue) {
		// An empty result means a marker was missing, so nErrorValue is returned. Non-numeric text
		// throws NumberFormatException. Values outside int range keep only their low 32 bits after
		// the cast. Example: "id=42;" with "id=" and ";" gives 42.
		String strNeed = getBetweenString(strBuffer, nStartPos, strBegin, strEnd);
		return (!isEmptyStr(strNeed)) ? (int) Long.parseLong(strNeed) : nErrorValue;
	}

	//获得字符串strBegin字符串和strEnd字符串之间的字符串内容
	public static String getBetweenString(String strBuffer,
										  int nStartPos,
										  String strBegin,
										  String strEnd) {
		int nPosBegin = 0;
		int nPosEnd = 0;

		if (isEmptyStr(strBuffer) || isEmptyStr(strBegin) || isEmptyStr(strEnd)) {
			return "";
		}

		// The search starts at nStartPos. The end marker is searched only after the begin marker,
		// so an end marker that appears earlier in the text is skipped.
		nPosBegin = strBuffer.indexOf(strBegin, nStartPos);
		if (nPosBegin == -1) {
			return "";
		}

		nPosBegin += strBegin.length();
		nPosEnd = strBuffer.indexOf(strEnd, nPosBegin);
		if (nPosEnd == -1) {
			return "";
		}
		return strBuffer.substring(nPosBegin, nPosEnd);

	}

	/**
	 * Treats null the same as "".
	 */
	public static boolean isEmptyStr(final String str) {
		return str == null || str.length() <= 0;
	}

	/**
	 * Null-tolerant: two nulls are equal, and one null is never equal to a string.
	 */
	public static boolean equals(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		} else if (s1 != null && s2 != null) {
			return s1.equals(s2);
		} else {
			return false;
		}
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		} else if (s1 != null && s2 != null) {
			return s1.equalsIgnoreCase(s2);
		} else {
			return false;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel. Example: 15
		// dp at density 1.5 gives 22.5 + 0.5 = 23.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int dip2px(Resources res, float dpValue) {
		final float scale = res.getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static String getErrorMsg(int err) {
		Context context = AppApplication.getContext();
		String pkgName = context.getApplicationInfo().packageName;
		Resources resource = context.getResources();

		StringBuffer strName = new StringBuffer("server_error_");
		strName.append(err);
		String resName = strName.toString();
		// getIdentifier returns 0 when no string resource named "server_error_<err>" exists.
		// Example: err 404 looks up server_error_404, and if that is missing net_error is used.
		int resID = resource.getIdentifier(resName, "string", pkgName);
		if (resID > 0){
			return resource.getString(resID);
		} else {
			return resource.getString(R.string.net_error);
		}
	}


	public static boolean isTablet(Context context){
		// True for the large and xlarge screen-size buckets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	//人气
	public static String getNumString(int val){
		String strVal = null;
		// Values below 1000, including negatives, are printed as is. Larger values keep one
		// truncated decimal digit: 1500 gives "1.5k" and 12345 gives 12345/10000 = 1 and 2345/1000
		// = 2, so "1.2w".
		if (val < 1000){
			strVal = String.valueOf(val);
		}else if (val < 10000){
			StringBuffer str = new StringBuffer();
			str.append(val/1000); str.append('.'); str.append(val%1000/100); str.append('k');
			strVal = str.toString();
		}else {
			StringBuffer str = new StringBuffer();
			str.append(val/10000); str.append('.'); str.append(val%10000/1000); str.append('w');
			strVal = str.toString();
		}

		return strVal;
	}

	/**
	 * 字符串转float[]
	 * @return 转换后数组，null表示输入为null，length=0表示空串
	 */
	public static float[] stringToFloatArray(String s){
		float[] result = null;

		// Null input stays null, and "" gives an empty array, so callers can tell the two apart.
		if (s == null){

		} else if(s.length()==0){
			result = new float[0];
		} else {
			// String.split drops trailing empty fields, so "1,2," yields two values.
			String[] array = s.split(",");
			result = new float[array.length];

			for (int i=0;i<result.length;i++){
				try {
					// An entry that cannot be parsed is left at 0.0. Example: "1,x,3" gives {1, 0,
					// 3}.
					result[i] = Float.parseFloat(array[i]);
				} catch(Exception e) {

				}
			}
		}

		return result;
	}

	/**
	 * float[]转字符串
	 * @param farray
	 * @return 转换后字符串，null表示有错，length=0表示空串
	 */
	public static String arrayToString(float[] farray){

		String strRet = null;

		if (farray == null){

		} else if(farray.length==0){
			strRet = "";
		} else {
			// Float's own text form is used for each value, so {1.5f, 2f} becomes "1.5,2.0". The
			// capacity is only an initial size and grows as needed.
			StringBuilder sb = new StringBuilder(farray.length*7); // 假设小数点后面一位
			sb.append(farray[0]);
			for (int i = 1; i < farray.length; i++)
			{
				sb.append(",");
				sb.append(farray[i]);
			}
			strRet = sb.toString();
		}
		return strRet;
	}

	//圣诞节
	public static boolean isChristmas(){
		Calendar calendar = Calendar.getInstance();
		// The window runs from 00:00:00 on the 22nd to 23:59:59 on the 28th of the current year's
		// December. Both ends are excluded.
		calendar.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 22, 0, 0, 0);
		long timeStart = calendar.getTimeInMillis();

		calendar.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 28, 23, 59, 59);
		long timeEnd = calendar.getTimeInMillis();

		long now = System.currentTimeMillis();

		return now > timeStart && now < timeEnd;
	}
	public static boolean isNewYear(){
		Calendar calendar = Calendar.getInstance();
		calendar.set(2016, Calendar.FEBRUARY, 22, 23, 59, 59);
		long timeEnd = calendar.getTimeInMillis();

		long now = System.currentTimeMillis();

		return now < timeEnd;
	}
}
