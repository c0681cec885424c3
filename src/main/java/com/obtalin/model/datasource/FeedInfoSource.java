/*
 * Loads feed entries page by page, sending page and a fixed qty of 20. From the top-level data
 * array, only the elements that FeedInfo.toJson accepts are kept. Caching is on by default and
 * kept apart per user.
 */
package com.obtalin.model.datasource;

import com.obtalin.model.FeedInfo;
import com.obtalin.url.URLParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedInfoSource extends BaseVolleySource<FeedInfo> {
	private static final int DEFAULT_PAGE = 20;

	public FeedInfoSource(String url, String cmd) {
		this(url, cmd, true);
	}

	public FeedInfoSource(String url, String cmd, boolean cache) {
		super(url, cmd, cache);
		distinguishUid = true;
	}

	@Override
	public String getParamString(int page) {
		URLParam urlParam = new URLParam(mCmd);
		urlParam.addParam("page", String.valueOf(page));
		urlParam.addParam("qty", String.valueOf(DEFAULT_PAGE));
		return urlParam.outputBase64Encode(true, true);
	}

	@Override
	public List<FeedInfo> jsonToList(JSONObject jsonObject) {
		// Expects data to be an array at the top level of the reply.
		JSONArray jsonArray = jsonObject.optJSONArray("data");
		int size = jsonArray.length();
		List<FeedInfo> list = new ArrayList<FeedInfo>();
		for (int i = 0; i < size; i++) {
			FeedInfo feedInfo = new FeedInfo();
			boolean flag = feedInfo.toJson(jsonArray.optJSONObject(i));
			// Elements for which toJson returns false are dropped, so a page can hold fewer items
			// than the server sent, and that can turn hasMore false.
			if (flag) {
				list.add(feedInfo);
			}
		}
		return list;
	}

}
