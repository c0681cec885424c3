/*
 * Gives the toneless pinyin of a Han character and maps an index key to an index letter. The
 * Taiwan-region table is used when the locale_tw resource is true.
 */
package com.obtalin.util;

import android.content.res.Resources;

import com.obtalin.AppApplication;
import com.obtalin.R;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {
	public static final Character[] ALPHABET = { '*', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
			'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '#' };
	//TW region
	public static final Character[] ALPHABET_TW = { '*', '\u311a', '\u3105', '\u3118', '\u3109', '\u311c', '\u3108',
													'\u310d', '\u310f', '\u310c', '\u3110', '\u310e', '\u310c', '\u3107',
													'\u310b', '\u311b', '\u3106', '\u3111', '\u3116', '\u3119', '\u310a',
													'U', 'V', '\u3128', '\u3112', '\u3127', '\u3117', '#'};
	/**
	 * Shared format; the static block drops tone marks from all output.
	 */
	private static HanyuPinyinOutputFormat mHpof = new HanyuPinyinOutputFormat();
	static {
		mHpof.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	/**
	 * Returns only the first reading. Returns null when pinyin4j gives none, as for a non-Han
	 * character, or when the format is rejected.
	 */
	public static String hanziToPinyin(char ac) {
		String fullPinyin = null;
		String[] pinyins = null;
		try {
			pinyins = PinyinHelper.toHanyuPinyinStringArray(ac, mHpof);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		if (pinyins != null && pinyins.length > 0) {
			fullPinyin = pinyins[0];
		}
		return fullPinyin;
	}

	/**
	 * Key -30 gives "#" in both regions. Any other key indexes a 28-entry table: 0 is '*', 1 to 26
	 * are the letters, and 27 is '#', so 3 gives "C" outside Taiwan. Keys out of that range throw.
	 */
	public static String getAlphabet(int key) {
		Resources res = AppApplication.getContext().getResources();
		if(-30 == key) {
			return "#";
		}else if(res.getBoolean(R.bool.locale_tw)) {
			return String.valueOf(ALPHABET_TW[key]);
		}
		return String.valueOf(ALPHABET[key]);
	}
}
