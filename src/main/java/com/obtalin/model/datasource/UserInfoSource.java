/*
 * Loads users page by page, sending qty 20 and page. Each element of the top-level data array is
 * parsed as a UserInfo and wrapped in a FriendInfo. Caching is off by default, and when on it is
 * kept apart per user.
 */
package com.obtalin.model.datasource;

import com.obtalin.model.FriendInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.url.URLParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoSource extends BaseVolleySource<FriendInfo> {
	private static final int DEFAULT_PAGE = 20;

	public UserInfoSource(String url, String cmd) {
		// Caching is off unless the three-argument constructor asks for it.
		this(url, cmd, false);
	}

	public UserInfoSource(String url, String cmd, boolean cache) {
		super(url, cmd, cache);
		distinguishUid = true;
	}

	@Override
	public String getParamString(int page) {
		URLParam urlParam = new URLParam(mCmd);
		urlParam.addParam("qty", DEFAULT_PAGE);
		urlParam.addParam("page", page);
		return urlParam.outputBase64Encode(true, true);
	}

	@Override
	public List<FriendInfo> jsonToList(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("data");
		int size = jsonArray.length();
		List<FriendInfo> list = new ArrayList<FriendInfo>();
		for (int i = 0; i < size; i++) {
			UserInfo userInfo = new UserInfo(jsonArray.optJSONObject(i));
			// Each item is wrapped, so the list type matches the FriendInfo element type of the
			// base class.
			FriendInfo friendInfo = new FriendInfo(userInfo);
			list.add(friendInfo);
		}
		return list;
	}
}
