/*
 * Loads one user's songs. It sends the usual paged song parameters plus singer set to the given
 * uid, and reads replies only from data.list.
 */
package com.obtalin.model.datasource;

import com.obtalin.url.URLParam;

import org.json.JSONArray;
import org.json.JSONObject;

public class UidSongInfoSource extends SongInfoSource {
	public UidSongInfoSource(int uid, String url, String cmd) {
		super(url, cmd);
		mUid = uid;
	}
	public UidSongInfoSource(int uid, String url, String cmd, boolean cache) {
		super(url, cmd, cache);
		mUid = uid;
	}

	private int mUid;

	@Override
	public URLParam getUrlParam(int page) {
		URLParam urlParam = super.getUrlParam(page);
		// Added after page and qty, so the base parameters stay intact.
		urlParam.addParam("singer", mUid);
		return urlParam;
	}

	@Override
	public JSONArray getJsonArray(JSONObject jsonObject) {
		// Unlike the parent, this accepts only a data object that holds a list array.
		return jsonObject.optJSONObject("data").optJSONArray("list");
	}
	
}
