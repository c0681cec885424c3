/*
 * Uploads a local file as one part of a multipart POST, next to a "param" part holding the command
 * encoded by URLParam. The outcome goes to an OnUploadListener as a status code plus text, and
 * upload also returns the raw response body, or null if none was read. The listener is read only
 * while upload runs, so it must be set before the task starts. abort can cancel a request in
 * flight through the httpPost field, which upload sets for the length of the request and clears in
 * its finally block.
 */
package com.obtalin.task;

import android.content.Context;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.template.OnUploadListener;
import com.obtalin.url.URLParam;
import com.task.Task;
import com.utils.LogUtils;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 上传图片
 * 
 */
public class UploadPhotoTask extends Task {
	private final static String TAG = UploadUserInfoTask.class.getSimpleName();
	private OnUploadListener mListener;
	private String mUrl = "http://api.karaoke.example/?param=";

	/**
	 * Non-null only while upload is running, so abort has a request to cancel; before and after,
	 * it is null.
	 */
	HttpPost httpPost = null;

	/**
	 * path is the local file, cmd the server command placed in the param part, and name the
	 * multipart field name the file is sent under.
	 */
	private String path, cmd, name;

	public UploadPhotoTask(String path, String cmd, String name) {
		super(TaskConst.UPLOAD_PHOTO);
		this.path = path;
		this.cmd = cmd;
		this.name = name;
	}

	@Override
	protected void doTask() {
		upload();
	}

	public String upload() {
		String result = null;
		HttpClient httpClient = new DefaultHttpClient();
		httpPost = null;
		Context context = AppApplication.getContext();
		try {
			URLParam param = new URLParam();
			param.addParam("cmd", cmd);
			String sParam = param.outputBase64Encode(true, true);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			ContentBody paramStr = new StringBody(sParam);
			reqEntity.addPart("param", paramStr);

			File localFile = new File(path);
			// A missing file is not treated as an error: the request still goes out with only the
			// param part, and the server's reply decides the result.
			if (localFile.exists()) {
				FileBody bin = new FileBody(localFile);
				reqEntity.addPart(name, bin);
			}

			httpPost = new HttpPost(mUrl);
			httpPost.setEntity(reqEntity);

			HttpResponse response = httpClient.execute(httpPost);

			if (response != null) {
				int ret = response.getStatusLine().getStatusCode();
				HttpEntity resEntity = response.getEntity();
				if (ret == 200 && resEntity != null) {
					result = EntityUtils.toString(resEntity);
					LogUtils.e(TAG, "result=>" + result);
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					// Code 0 hands the JSON "head" value to the listener; any other "code" makes
					// it status 1 with the server "message". optInt gives 0 when "code" is absent,
					// so a reply with no code, such as {"head":"x"}, counts as success.
					if (code == 0) {
						if (mListener != null) {
							mListener.onUploaded(0, obj.optString("head"));
						}
					} else {
						if (mListener != null) {
							mListener.onUploaded(1, obj.optString("message"));
						}
					}

				} else {
					if (mListener != null) {
						// -3 covers a non-200 status or a missing body, and the protocol-error
						// handler below uses it too; -2 is a connect timeout and -1 any other
						// exception, including a reply that is not valid JSON.
						mListener.onUploaded(-3, context.getResources().getString(R.string.server_exception));
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onUploaded(-3, context.getResources().getString(R.string.server_exception));
			}

		} catch (ConnectTimeoutException e) {
			// Handlers are tried in order, so this one has to stay above the general Exception
			// handler or timeouts would be reported as -1.
			e.printStackTrace();
			if (mListener != null) {
				mListener.onUploaded(-2, context.getResources().getString(R.string.upload_timeout));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onUploaded(-1, context.getResources().getString(R.string.unknown_exception));
			}
		} finally {
			if (httpClient != null) {
				if (httpClient.getConnectionManager() != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			// Cleared once the request is over, so a later abort has nothing to cancel and returns
			// at once.
			httpPost = null;
		}
		return result;
	}

	public void setOnUploadListner(OnUploadListener listner) {
		mListener = listner;
	}

	public void abort() {
		// Read once into a local so that upload clearing the field in its finally block cannot
		// turn it null between the check and the abort call.
		HttpPost post = httpPost;
		if (post != null) {
			// Aborting makes the pending execute in upload throw, so the listener hears of the
			// cancellation through one of its error codes.
			post.abort();
		}
	}

}
