/*
 * Base for paged list loaders that POST to one URL through Volley and turn each JSON reply into a
 * list of items. refresh and loadMore both go through loadData, which asks the subclass for an
 * encoded parameter string for the page and wraps it with a mask value into a form body. On a
 * successful reply it converts the JSON with the subclass's jsonToList, updates hasMore and
 * advances the page counter. When caching is on, the raw JSON of page 0 is stored under mCmd, and
 * loadCache reads it back so data can be shown before a network reply.
 */
package com.obtalin.model.datasource;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.http.HttpJsonResponse;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.component.ultraptr.mvc.IDataCacheLoader;
import com.obtalin.component.ultraptr.mvc.RequestHandle;
import com.obtalin.component.ultraptr.mvc.ResponseSender;
import com.obtalin.component.ultraptr.mvc.VolleyRequestHandle;
import com.obtalin.manager.CacheManager;
import com.obtalin.util.VolleyHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public abstract class BaseVolleySource<T> implements IAsyncDataSource<List<T>>,
		IDataCacheLoader<List<T>> {
	/**
	 * Starting page size that hasMore compares against; setQty replaces it.
	 */
	private static final int DEFAULT_PAGE = 16;
	private String mUrl;
	/**
	 * Lets loadCache return cached data once without forReLoad. It is cleared on the first cache
	 * read, which only happens when mCache is true.
	 */
	private boolean mIsFirst = true;
	private boolean mCache;
	private boolean mHasMore;
	protected String mCmd;
	/**
	 * Next page that loadMore requests. It is left unchanged after a failed request, so a retry
	 * asks for the same page.
	 */
	private int mPage = 0;
	protected int qty = DEFAULT_PAGE;// 每页数目
	/**
	 * Passed to CacheManager when storing and loading, so cached replies are kept apart per user.
	 */
	protected boolean distinguishUid; // 是否区分用户
	protected OnResultListener mListener;

	public BaseVolleySource(String url, String cmd, boolean cache) {
		mUrl = url;
		mCache = cache;
		mCmd = cmd;
	}

	public abstract String getParamString(int page);

	public void setQty(int qty) {
		this.qty = qty;
	}

	@Override
	public RequestHandle refresh(final ResponseSender<List<T>> sender)
			throws Exception {
		return loadData(sender, 0);
	}

	@Override
	public RequestHandle loadMore(ResponseSender<List<T>> sender)
			throws Exception {
		return loadData(sender, mPage);
	}

	/**
	 * Appends each pair to url with Uri.Builder and returns only the query part via getQuery. Any
	 * query already in url stays ahead of the new pairs, and the HashMap gives no fixed order
	 * between param and mask.
	 */
	private String appendParameter(String url, Map<String, String> params) {
		Uri uri = Uri.parse(url);
		Uri.Builder builder = uri.buildUpon();
		Iterator<Entry<String, String>> ite = params.entrySet().iterator();
		Entry<String, String> entry;
		while (ite.hasNext()) {
			entry = ite.next();
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().getQuery();
	}

	/**
	 * Both keys carry the same subclass string; mask is that string followed by a fixed suffix.
	 */
	private Map<String, String> getParamMap(int page) {
		String param = getParamString(page);
		Map<String, String> map = new HashMap<String, String>();
		map.put("param", param);
		map.put("mask", param + "MASK_SECRET_PLACEHOLDER");
		return map;
	}

	/**
	 * Only page 0 is cached, so a later loadCache restores the first page and never a later one.
	 */
	private List<T> onJsonToList(JSONObject response, int page) {
		List<T> list = jsonToList(response);
		if (page == 0
				&& mCache) {
			if (list.size() >= 0) {
				CacheManager.getInstance().cacheJson(mCmd, response,
						distinguishUid);
			}
		}
		return jsonToList(response);
	}

	private RequestHandle loadData(final ResponseSender<List<T>> sender,
			final int page) throws Exception {
		String requestBody = appendParameter(mUrl, getParamMap(page));
		RcJsonObjectRequest jsonObjRequest = new RcJsonObjectRequest(mUrl,
				requestBody, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						HttpJsonResponse res = new HttpJsonResponse(response);
						if (res.isSuccess()) {
							List<T> list = onJsonToList(response, page);
							int size = list.size();
							// Example: with qty 16, a reply of 16 items sets hasMore true and a
							// reply of 10 sets it false.
							if (size < qty) {
								mHasMore = false;
							} else {
								mHasMore = true;
							}
							sender.sendData(list);
							// Derived from the requested page rather than incremented, so a
							// refresh (page 0) resets the next loadMore to page 1.
							mPage = page + 1;
							
						} else {
							// A reply the server marks as failed goes down the same error path as
							// a network failure, with its result code in the message.
							sender.sendError(new VolleyError("error_code:" + res.result));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						sender.sendError(error);
					}
				});
		VolleyHelper.getRequestQueue().add(jsonObjRequest);

		return new VolleyRequestHandle(jsonObjRequest);
	}

	@Override
	public List<T> loadCache(boolean forReLoad) {
		List<T> list = null;
		// Reduces to forReLoad || mIsFirst: a forced reload always reads the cache, and otherwise
		// only the first call does. It returns null when caching is off or nothing is stored.
		if (forReLoad || (!forReLoad && mIsFirst)) {
			if (mCache) {
				JSONObject jsonObject = CacheManager.getInstance()
						.loadJsonFromCache(mCmd, distinguishUid);
				mIsFirst = false;
				if (jsonObject != null) {
					list = jsonToList(jsonObject);
				}
			}
		}
		return list;
	}

	public abstract List<T> jsonToList(JSONObject jsonObject);

	/**
	 * Gives a caller the raw reply JSON; the subclasses that use it call it from jsonToList.
	 */
	public interface OnResultListener {
		public void result(JSONObject jsonObject);
	}

	/**
	 * 功能描述: 设置返回结果的事件回调
	 */
	public void setOnResultListener(OnResultListener listener) {
		mListener = listener;
	}

	@Override
	public boolean hasMore() {
		return mHasMore;
	}
}
