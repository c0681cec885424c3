/*
 * Searches songs by keyword. It adds the word from setWord as the string parameter to the paged
 * song request and parses replies the same way as SongInfoSource.
 */
package com.obtalin.model.datasource;

import com.obtalin.url.URLParam;

public class SongSearchSource extends SongInfoSource {

	public SongSearchSource(String url, String cmd) {
		super(url, cmd);
	}

	public SongSearchSource(String url, String cmd, boolean cache) {
		super(url, cmd, cache);
	}

	private String word;
	
	@Override
	public String getParamString(int page) {
		URLParam urlParam = getUrlParam(page);
		// The word is read each time a page is built, so call setWord before refresh to change the
		// query.
		urlParam.addParam("string", word);
		return urlParam.outputBase64Encode(true, true);
	}
	/**
	 * 
	 * 功能描述: 设置搜索关键字
	 */
	public void setWord(String word) {
		this.word = word;
	}
}
