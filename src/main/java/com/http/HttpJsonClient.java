/*
 * Sends one GET or form-encoded POST and parses a 200 reply body into a JSONObject, returning null
 * for any other status or failure. The current request, its URL and its status code are kept per
 * instance. Every new request first calls cancel, so an instance runs one request at a time and
 * cancel aborts whichever one is active. getRetCode reports the last HTTP status, or 0 if no
 * response arrived or the request was cancelled.
 */
package com.http;

import com.obtalin.util.ExceptionLogUtil;
import com.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpJsonClient {
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final boolean DEBUG_LOG = true;
	public static final String TAG = "HttpJsonClient";

	HttpUriRequest _httpUriRequest;
	String _url;
	int _retCode;

	/**
	 * 取消/终止
	 */
	public void cancel() {
		if (_httpUriRequest != null) {
			_httpUriRequest.abort();
			_httpUriRequest = null;
		}
		_url = null;
		_retCode = 0;
	}

	/**
	 * HTTP返回码
	 * 
	 * @return
	 */
	public int getRetCode() {
		return _retCode;
	}


	/**
	 * HTTP请求JSON数据,若失败,返回null
	 * 
	 * @param url
	 * @param method
	 * @param param
	 * @return
	 */
	public JSONObject rqJsonData(String url, String method, String param) {
		// The method is compared case-insensitively and must not be null. Any value other than
		// POST, for example "put", is sent as a GET, and param is dropped.
		if (method.equalsIgnoreCase(HttpJsonClient.POST))
			return postJsonData(url, param);

		return getJsonData(url);
	}

	/**
	 * HTTP请求JSON数据,若失败,返回null
	 * 
	 * @param url
	 * @return
	 */
	public JSONObject rqJsonData(String url) {
		return getJsonData(url);
	}
	
	/**
	 * @category GET方式请求
	 * @param url
	 * @return
	 */
	protected JSONObject getJsonData(String url) {
		cancel();
		this._url = url;
		this._retCode = 0;
		_httpUriRequest = new HttpGet(url);
		return getUriJsonRequest();
	}

	/**
	 * @category POST方式请求
	 * @param url
	 * @param param
	 * @return
	 */
	protected JSONObject postJsonData(String url, String param) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();	
		NameValuePair p = new BasicNameValuePair("param", param);
		// The "mask" field is param with a fixed suffix appended. A null param becomes the text
		// "null" followed by the suffix.
		NameValuePair m = new BasicNameValuePair("mask", param+"aIdYL8GL2oaPoMQzmK");
		params.add(p);
		params.add(m);

		// Cancelling clears the state of the previous request before the new URL and request are
		// stored.
		cancel();
		this._url = url;
		this._retCode = 0;
		HttpPost httppost = new HttpPost(url);
		_httpUriRequest = httppost;
		try {
			// If encoding fails, the exception is logged and the POST still goes out without a
			// body.
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			ExceptionLogUtil.logException(e);
		}

		return getUriJsonRequest();
	}

	/**
	 * 取得HttpUriRequest请求JSON结果.
	 * 
	 * @return
	 */
	private JSONObject getUriJsonRequest() {
		String data = "", strResult;
		JSONObject ret = null;
		HttpClient hc = new DefaultHttpClient();
		try {
			HttpResponse response = hc.execute(_httpUriRequest);
			// The status is stored before the body is read, so getRetCode shows it even when
			// reading or parsing the body fails.
			_retCode = response.getStatusLine().getStatusCode();
			if (_retCode == 200) {
				strResult = EntityUtils.toString(response.getEntity());
				data += strResult;
				// A body that is not a JSON object, such as an array, throws here and is logged,
				// so ret stays null.
				ret = new JSONObject(strResult);
			}
		} catch (Exception e) {
			ExceptionLogUtil.logException(e);
		} finally {
			hc.getConnectionManager().shutdown();
		}
		// Because DEBUG_LOG is a true constant, every call logs the URL, the status and the raw
		// body, which is empty unless the status was 200.
		if (DEBUG_LOG)
			LogUtils.d(TAG, "httpRequest:%s,retCode:%d,data:%s", _url,
					_retCode, data);
		return ret;
	}

}
