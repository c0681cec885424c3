/*
 * Pairs a tag with a song list and stores the given list reference itself.
 */
package com.obtalin.model;

import java.util.List;

public class DailyDataInfo {
	public List<SongInfo> data;
	public String tag;
	public DailyDataInfo() {
	}
	
	public DailyDataInfo(String strTag, List<SongInfo> listData) {
		tag = strTag;
		data = listData;
	}
}
