/*
 * Loads a user's chorus entries page by page. Each request sends page, qty and the singer id, and
 * each element of data.list in the reply becomes a ChorusInfo. Caching is on by default and kept
 * apart per user.
 */
package com.obtalin.model.datasource;

import com.obtalin.model.ChorusInfo;
import com.obtalin.url.URLParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChorusInfoSource extends BaseVolleySource<ChorusInfo> {
	private static final int DEFAULT_PAGE = 20;
	private int mUid;

	public ChorusInfoSource(int uid, String url, String cmd) {
		// This constructor always turns caching on.
		this(uid, url, cmd, true);
		mUid = uid;
	}

	public ChorusInfoSource(int uid, String url, String cmd,
			boolean cache) {
		super(url, cmd, cache);
		mUid = uid;
		distinguishUid = true;
	}

	@Override
	public String getParamString(int page) {
		URLParam urlParam = new URLParam(mCmd);
		urlParam.addParam("page", String.valueOf(page));
		// The qty sent is this class's fixed 20, not the qty field in the base class.
		urlParam.addParam("qty", String.valueOf(DEFAULT_PAGE));
		urlParam.addParam("singer", mUid);
		return urlParam.outputBase64Encode(true, true);
	}
	/**
	 * Returns null when data is missing, is not an object, or has no list array; jsonToList then
	 * yields an empty list.
	 */
	public JSONArray getJsonArray(JSONObject jsonObject) {
		JSONArray jsonArray = null;
		if (jsonObject.has("data")) {
			Object obj = jsonObject.opt("data");
			if (obj instanceof JSONObject) {
				jsonArray = ((JSONObject) obj).optJSONArray("list");
			}
		}
		return jsonArray;
	}

	@Override
	public List<ChorusInfo> jsonToList(JSONObject jsonObject) {
		JSONArray jsonArray = getJsonArray(jsonObject);
		// The listener sees the whole reply before the items are built, every time jsonToList
		// runs.
		if (mListener != null) {
			mListener.result(jsonObject);
		}
		List<ChorusInfo> list = new ArrayList<ChorusInfo>();
		if (jsonArray != null) {
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				ChorusInfo chorusInfo = new ChorusInfo(jsonArray.optJSONObject(i));
				list.add(chorusInfo);
			}
		}
		return list;
	}

}
