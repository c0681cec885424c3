/*
 * Uploads an image from a local file path as a Base64-encoded JPEG in a URL-encoded form POST,
 * next to a caller-supplied param string, and returns the server's JSON reply through the
 * HttpJsonTask fields. doTask resets _retCode to -1, runs the upload, stores the parsed JSON or
 * null in _data and then calls fireCallback, so the callback runs after every attempt, including
 * failed ones.
 */
package com.obtalin.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.task.HttpJsonTask;
import com.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadIconTask extends HttpJsonTask {
	/**
	 * Local path of the image file; when it is null, no request is made and _data becomes null.
	 */
	private String uri;
	private String param;

	public UploadIconTask(int taskName, String url, String uri, String param) {
		super(taskName, url);
		this.uri = uri;
		this.param = param;
	}

	@Override
	public void cancelTask() {
		super.cancelTask();
	}

	@Override
	public void doTask() {
		// Reset first so that a null uri, or an exception before the request is sent, leaves -1 as
		// the code the callback sees.
		_retCode = -1;
		_data = uploadImage();

		fireCallback();
	}

	/***
	 * 使用HttpClient上传文件
	 */
	private JSONObject uploadImage() {
		if (uri == null)
			return null;

		JSONObject obj = null;
		try {
			HttpPost httpPost = new HttpPost(_strUrl);
			HttpClient client = new DefaultHttpClient();

			HttpResponse response = null;

			Bitmap bitmap = BitmapFactory.decodeFile(uri);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The decoded bitmap is re-encoded as JPEG at quality 100 whatever the source format;
			// decodeFile returns null for an unreadable file, and the resulting exception is
			// caught by the outer handler, so the method returns null.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			baos.flush();
			baos.close();
			String file = Base64.encodeToString(baos.toByteArray(),
					Base64.DEFAULT);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("param", param));
			nameValuePairs.add(new BasicNameValuePair("head", file));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			try {
				response = client.execute(httpPost);
				// A non-200 status stays in _retCode while obj stays null, so the callback gets
				// the HTTP code with no data.
				_retCode = response.getStatusLine().getStatusCode();

				if (_retCode == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					LogUtils.d("HttpJsonTask", "up:" + strResult);
					obj = new JSONObject(strResult);
					// 回收bitmap空间
					bitmap.recycle();
				}
			} catch (Exception e) {
				// An exception during the request or while parsing the reply replaces any HTTP
				// status already stored with -1.
				_retCode = -1;
				e.printStackTrace();
				bitmap.recycle();
			} finally {
				// Each call creates its own DefaultHttpClient, so its connections are shut down
				// here whether the request succeeded or failed.
				client.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}
}
