/*
 * Uploads one local file as a multipart POST, optionally with a "param" text part, and returns the
 * server's reply body as a string. The caller runs init before upload. cancel may be called from
 * another thread: it sets a flag and aborts the request that upload has published in mHttpPost.
 * result is reset to a failure JSON by init and is replaced only by the body of a 200 response, so
 * any error, early cancel or other status returns that default.
 */
package com.http;

import com.obtalin.template.OnProgressListener;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpClientUploader implements HttpUploader {
	private String uploadUrl;
	private String params;
	private String fileName;
	private String uri;
	private long fileSize = 0;
	public String result = "";
	/**
	 * Both flags are volatile so that a cancel from another thread is seen by upload, and the
	 * published request is seen by cancel.
	 */
	private volatile boolean bCancel = false;
	private volatile HttpPost mHttpPost = null;
	private OnProgressListener<Long, Long> mOnProgressListener = null;

	@Override
	public boolean init(String uploadUrl_, String uri_, String fileName_,
			String params_, OnProgressListener<Long, Long> onProgressListener) {
		this.uploadUrl = uploadUrl_;
		this.uri = uri_;
		this.params = params_;
		this.fileName = fileName_;
		// This default reply is returned unchanged whenever the upload does not reach a 200
		// response with a body.
		this.result = "{\"code\":-1}";
		mOnProgressListener = onProgressListener;
		bCancel = false;
		return true;
	}

	@Override
	public void cancel() {
		bCancel = true;
		// Reads the field once, so the null check and the abort use the same request even if
		// upload replaces it in between.
		HttpPost post = mHttpPost;
		if (post != null) {
			post.abort();
		}
	}

	@Override
	public boolean isCancel() {
		return bCancel;
	}

	@Override
	public String upload() {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			if (this.params != null && this.params.length() > 0) {
				ContentBody paramBody = new StringBody(this.params);
				reqEntity.addPart("param", paramBody);
			}

			File file = new File(this.uri);
			this.fileSize = file.length();
			ContentBody fileBody = new FileBodyWithProgress(file,
					mOnProgressListener);
			// The file part's form field name is the fileName passed to init, not the name of the
			// file on disk.
			reqEntity.addPart(this.fileName, fileBody);

			HttpPost httpPost = new HttpPost(this.uploadUrl);
			httpPost.setEntity(reqEntity);
			// The request is published before the flag check. A cancel that comes before this
			// point returns the default early, and one that comes after aborts the execute call.
			mHttpPost = httpPost;
			if (bCancel) {
				return this.result;
			}
			HttpResponse response = httpClient.execute(httpPost);
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				HttpEntity httpEntity = response.getEntity();
				// Any status other than 200, or a missing entity, leaves result at its previous
				// value.
				if (statusCode == HttpStatus.SC_OK && httpEntity != null) {
					this.result = EntityUtils.toString(httpEntity);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null
					&& httpClient.getConnectionManager() != null) {
				// Each upload builds its own client, so shutting down its connection manager here
				// releases that call's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return this.result;
	}

}
