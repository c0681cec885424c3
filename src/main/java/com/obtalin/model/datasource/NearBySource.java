/*
 * Loads nearby people for a position and a sex filter. Each request sends the fixed command
 * user.nearbyPeople with longitude, latitude, qty 20, page and sex. Each element of the top-level
 * list array becomes a NearByPersonInfo. setData must be called before refresh or loadMore for a
 * real position to be sent; until then the fields keep their default of 0.
 */
package com.obtalin.model.datasource;

import com.obtalin.model.NearByPersonInfo;
import com.obtalin.url.URLParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearBySource extends BaseVolleySource<NearByPersonInfo> {

	public NearBySource(String url, String cmd) {
		// Caching is off with this constructor.
		super(url, cmd, false);
	}

	private double mLat;
	private double mLng;
	private int mSex;
	private static final int DEFAULT_PAGE = 20;

	public NearBySource(String url, String cmd, boolean cache) {
		super(url, cmd, cache);
	}

	@Override
	public String getParamString(int page) {
		// The command is fixed here instead of taken from mCmd; mCmd is still used as the cache
		// key.
		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "user.nearbyPeople");
		urlParam.addParam("longitude", mLng);
		urlParam.addParam("latitude", mLat);
		urlParam.addParam("qty", DEFAULT_PAGE);
		urlParam.addParam("page", page);
		urlParam.addParam("sex", mSex);
		return urlParam.outputBase64Encode(true, true);
	}

	/**
	 * @param lat
	 *            自己的纬度
	 * @param lon
	 *            自己的经度
	 * @param sex
	 *            性別
	 */
	public void setData(double lat, double lon, int sex) {
		// These values are only read when the next request body is built, so a change takes effect
		// on the next refresh or loadMore.
		mLat = lat;
		mLng = lon;
		mSex = sex;
	}

	@Override
	public List<NearByPersonInfo> jsonToList(JSONObject jsonObject) {
		JSONArray jsonArray = jsonObject.optJSONArray("list");
		int size = jsonArray.length();
		List<NearByPersonInfo> list = new ArrayList<NearByPersonInfo>();
		for (int i = 0; i < size; i++) {
			NearByPersonInfo nearByPersonInfo = new NearByPersonInfo(jsonArray.optJSONObject(i));
			list.add(nearByPersonInfo);
		}
		return list;
	}
}
