/*
 * Volley request that POSTs a prebuilt string as a form-encoded body and parses the reply as one
 * JSON object. The body is handed to JsonRequest, which sends it. The content type is overridden
 * to form encoding, using Volley's parameter charset.
 */
package com.obtalin.model.datasource;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RcJsonObjectRequest extends JsonRequest<JSONObject> {

	public RcJsonObjectRequest(String url, String requestBody, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, requestBody, listener, errorListener);
		stringRequest = requestBody;
	}
	String stringRequest;

	@Override
	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decodes the bytes with the charset named in the response headers, or Volley's
			// default when none is named. A decode or JSON failure becomes a ParseError, which
			// reaches the error listener.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// Passes the reply's cache headers to Volley so its cache can honour them.
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
