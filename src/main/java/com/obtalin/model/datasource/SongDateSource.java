/*
 * Loads the song list for one date in a single request. Only the date is sent, with no page or
 * qty, and hasMore always reports false. Results are cached.
 */
package com.obtalin.model.datasource;

import com.obtalin.url.URLParam;

public class SongDateSource extends SongInfoSource {
	private String date;
	public SongDateSource(String url, String cmd, String date) {
		super(url, cmd, true);
		this.date = date;
	}
	
	@Override
	public String getParamString(int page) {
		URLParam urlParam = new URLParam(mCmd);
		// The page argument is ignored, so every request for this source returns the same data.
		urlParam.addParam("date", date);
		return urlParam.outputBase64Encode(true, true);
	}
	
	@Override
	public boolean hasMore() {
		return false;
	}
}
