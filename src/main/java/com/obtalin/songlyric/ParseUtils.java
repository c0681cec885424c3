/*
 * Converts numbers and strings to int or long, returning a default or 0 instead of throwing when a
 * string is blank or not a number.
 */
package com.obtalin.songlyric;

public class ParseUtils {

	/**
	 * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
	 */
	public static int getInt(double d) {
		return Double.valueOf(d).intValue();
	}

	public static int getInt(float f) {
		return Float.valueOf(f).intValue();
	}

    public static int getInt(String myInt) {
        return getInt(myInt, 0);
    }

	/**
	 * Trims first, so " 42 " gives 42, while "4.2" or "abc" give intDefault.
	 */
	public static int getInt(String myInt, int intDefault) {
		int result = intDefault;
		if (!StringUtil.isEmpty(myInt)) {
			try {
				result = Integer.parseInt(myInt.trim());
			} catch (Exception e) {
			}
		}
		return result;
	}


	public static long getLong(String l) {
		long r = 0;
		if (!StringUtil.isEmpty(l)) {
			try {
				r = Long.parseLong(l.trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

}
