/*
 * Loads song summaries page by page with caching on. Each request sends page and the base qty
 * field, and each element of the top-level songList array becomes a SongSummary.
 */
package com.obtalin.model.datasource;

import com.obtalin.model.SongSummary;
import com.obtalin.url.URLParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongsummarySource extends BaseVolleySource<SongSummary> {
	
	public SongsummarySource(String url, String cmd) {
		super(url, cmd, true);
	}

	@Override
	public String getParamString(int page) {
		URLParam urlParam = new URLParam(mCmd);
		urlParam.addParam("page", page);
		// Uses the shared qty, so the requested page size matches what hasMore compares against;
		// setQty changes both.
		urlParam.addParam("qty", qty);
		return urlParam.outputBase64Encode(true, true);
	}

	@Override
	public List<SongSummary> jsonToList(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("songList");
		List<SongSummary> list = new ArrayList<SongSummary>();
		// A missing songList yields an empty list, which also sets hasMore false.
		if (jsonArray != null) {
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				SongSummary workInfo = new SongSummary(jsonArray.optJSONObject(i));
				list.add(workInfo);
			}
		}
		return list;
	}

}
