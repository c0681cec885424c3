/*
 * Parses a JSON reply and takes its status from "code" and its text from "info". result stays -1
 * when the input is empty, cannot be parsed or has no "code". The typed opt accessors return the
 * caller's default when there is no object or the key is absent.
 */
package com.http;

import com.obtalin.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpJsonResponse {
	public int result = -1;
	public String message;
	public JSONObject object;

	public HttpJsonResponse(String strJSION) {
		JSONObject convert = null;
		try {
			// When parsing fails, the stack trace is printed and object stays null, so every
			// accessor falls back to its default.
			if(!Util.isEmptyStr(strJSION))
				convert = new JSONObject(strJSION);
		} catch (Exception e) {
			e.printStackTrace();
		}
		object = convert;
		if (object != null) {

			String key = "code";
			if (object.has(key)) {
				result = object.optInt(key);
				// message is read only when "code" is present; otherwise it stays null.
				if (object.has("info"))
					message = object.optString("info");
			}
		}
	}

	public HttpJsonResponse(JSONObject source) {
		object = source;
		if (object != null) {

			String key = "code";
			if (object.has(key)) {
				result = object.optInt(key);
				if (object.has("info"))
					message = object.optString("info");
			}
		}
	}

	public boolean isSuccess() {
		// Either 0 or 200 in "code" counts as success.
		return ((result == 0) || (result == 200));
	}

	public boolean has(String key) {
		return object != null ? object.has(key) : false;
	}
	
	public int optInt(String key, int defaultNumber) {
		try {
			if (object != null && object.has(key)) {
				// Checking has first means a missing key returns the caller's default, for example
				// -1, instead of optInt's own 0.
				defaultNumber = object.optInt(key);
			}
		} catch (Exception e) { }
		return defaultNumber;
	}
	
	public long optLong(String key, long defaultNumber) {
		try {
			if (object != null && object.has(key)) {
				defaultNumber = object.optLong(key);
			}
		} catch (Exception e) { }
		return defaultNumber;
	}
	
	public String optString(String key, String defaultString) {
		try {
			if (object != null && object.has(key)) {
				defaultString = object.optString(key);
			}
		} catch (Exception e) {
		}
		return defaultString;
	}
	
	public JSONObject optJSONObject(String key) {
		try {
			if (object != null && object.has(key)) {
				return object.optJSONObject(key);
			}
		} catch (Exception e) {}
		return null;
	}

	public JSONArray optJSONArray(String key) {
		try {
			if (object != null && object.has(key)) {
				return object.optJSONArray(key);
			}
		} catch (Exception e) {}
		return null;
	}
}
