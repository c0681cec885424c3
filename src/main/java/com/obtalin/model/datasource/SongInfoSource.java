/*
 * Loads songs page by page, sending page and a fixed qty of 20, and builds a SongInfo for each
 * element that getJsonArray finds. Subclasses change the request through getParamString or
 * getUrlParam, and the reply shape through getJsonArray.
 */
package com.obtalin.model.datasource;

import com.obtalin.model.SongInfo;
import com.obtalin.url.URLParam;
import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongInfoSource extends BaseVolleySource<SongInfo> {
	private static final int DEFAULT_PAGE = 20;
	
	public SongInfoSource(String url, String cmd) {
		
		super(url, cmd, true);
	}
	
	public SongInfoSource(String url, String cmd, boolean cache) {
		
		super(url, cmd, cache);
	}
	
	@Override
	public String getParamString(int page) {
		URLParam urlParam = getUrlParam(page);
		return urlParam.outputBase64Encode(true, true);
	}
	
	/**
	 * Subclasses override this to add parameters while keeping page and qty.
	 */
	public URLParam getUrlParam(int page) {
		URLParam urlParam = new URLParam(mCmd);
		urlParam.addParam("page", String.valueOf(page));
		urlParam.addParam("qty", String.valueOf(DEFAULT_PAGE));
		return urlParam;
	}
	
	@Override
	public List<SongInfo> jsonToList(JSONObject jsonObject) {
		if (mListener != null) {
			// The listener gets the raw reply before any items are built.
			mListener.result(jsonObject);
		}
		JSONArray jsonArray = getJsonArray(jsonObject);
		List<SongInfo> list = new ArrayList<SongInfo>();
		if (jsonArray != null) {
			int size = jsonArray.length();
			
			
			for (int i = 0; i < size; i++) {
				JSONObject object = jsonArray.optJSONObject(i);
				SongInfo songInfo = new SongInfo(object);
				// A missing or empty lyric is only logged; the song is still added to the list.
				if (!object.has("lyric")) {
					LogUtils.d("SongInfo", "SongInfo: lyric is null");
				} else {
					String string = object.optString("lyric");
					if (string.isEmpty()) {
						LogUtils.d("SongInfo", "SongInfo: lyric is isEmpty");
					}
				}
				list.add(songInfo);
			}
		}
		
		return list;
	}

	/**
	 * Accepts three reply shapes: data as an object holding list, data as an array, or no data key
	 * and a top-level melodyList. It returns null when the matching array is absent, and
	 * jsonToList then yields an empty list.
	 */
	public JSONArray getJsonArray(JSONObject jsonObject) {
		JSONArray jsonArray = null;
		if (jsonObject.has("data")) {
			Object obj = jsonObject.opt("data");
			if (obj instanceof JSONObject) {
				jsonArray = ((JSONObject) obj).optJSONArray("list");
			} else {
				jsonArray = jsonObject.optJSONArray("data");
			}
		} else {
			jsonArray = jsonObject.optJSONArray("melodyList");
		}
		return jsonArray;
	}

}
