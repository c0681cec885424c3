/*
 * Sends a user's profile fields as a "user.editInfo" command in a multipart POST, then passes the
 * raw response body or null to an OnUploadUserListener together with the same UserInfo. doTask
 * runs upload first and then notifies the listener, so a set listener is called on every run. A
 * null result means no 200 reply with a body was read, or an exception was caught and printed.
 */
package com.obtalin.task;

import com.obtalin.model.UserInfo;
import com.obtalin.url.URLParam;
import com.task.Task;
import com.utils.LogUtils;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

/**
 * 上传用户信息
 * 
 */
public class UploadUserInfoTask extends Task {
	private final static String TAG = UploadUserInfoTask.class.getSimpleName();
	private OnUploadUserListener mListener;
	private String mUrl = "http://api.karaoke.example/?param=";

	private UserInfo mUserInfo;

	public UploadUserInfoTask(UserInfo userInfo) {
		super(TaskConst.UPLOAD_USER_INFO);
		mUserInfo = userInfo;
	}

	@Override
	protected void doTask() {
		String result = upload();
		if (mListener != null) {
			mListener.onUploaded(result, mUserInfo);
		}
	}

	public String upload() {
		String result = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			URLParam param = new URLParam();
			param.addParam("cmd", "user.editInfo");
			// Nickname, birthday, area and sign are added only when present; sex is always sent,
			// as the string form of getSex().
			if (mUserInfo.getNick() != null) {
				param.addParam("nickname", mUserInfo.getNick());
			}
			param.addParam("sex", String.valueOf(mUserInfo.getSex()));
			if (mUserInfo.getBirthday() != null) {
				// The birthday goes as whole seconds since the epoch: a Date at 1,000,000,500 ms
				// is sent as "1000000", with the remainder dropped by integer division.
				param.addParam("birthday", String.valueOf(mUserInfo.getBirthday().getTime() / 1000));
			}
			String areaCode = mUserInfo.getAreaCode();
			// An area code that is null, empty or "0" is left out of the request.
			if (areaCode != null && areaCode.length() > 0 && !areaCode.equals("0")) {
				param.addParam("area", mUserInfo.getAreaCode());
			}
			if (mUserInfo.getSign() != null) {
				// Only the signature is URL-encoded as UTF-8 before URLParam encodes the whole
				// set, so a space in it arrives as "+".
				param.addParam("sign", URLEncoder.encode(mUserInfo.getSign(), "utf-8"));
			}
			String sParam = param.outputBase64Encode(true, true);

			ContentBody paramStr = new StringBody(sParam);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("param", paramStr);

			HttpPost httpPost = new HttpPost(mUrl);
			httpPost.setEntity(reqEntity);

			HttpResponse response = httpClient.execute(httpPost);

			if (response != null) {
				int ret = response.getStatusLine().getStatusCode();
				HttpEntity resEntity = response.getEntity();
				// Any other status, a missing entity or an exception leaves result null.
				if (ret == 200 && resEntity != null) {
					result = EntityUtils.toString(resEntity);
					LogUtils.e(TAG, "result=>" + result);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				if (httpClient.getConnectionManager() != null) {
					// Each call creates its own client, so its connections are shut down here on
					// success and failure alike.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		return result;
	}

	public void setOnUploadUserListener(OnUploadUserListener listener) {
		mListener = listener;
	}

	/**
	 * Called by doTask with the response body or null, plus the UserInfo the task was built with.
	 */
	public interface OnUploadUserListener {
		public void onUploaded(String result, UserInfo userInfo);
	}

}
