/*
 * Builds runtime-log, feedback and exception reports and queues each one as a POST HttpJsonTask on
 * TaskManager. Every upload gathers the app version from AppData, device fields from
 * android.os.Build and a timestamp, then turns all fields into one base64 string with
 * outputBase64Encode. Runtime text is collected in the static mContent through log() and sent by
 * uploadLogToServer. The feedback and exception uploads take their text as an argument and pass it
 * through UrlCodec.encode. Replies go to the caller's handler.
 */
package com.obtalin.util;

import android.os.Build;

import com.codec.UrlCodec;
import com.obtalin.AppData;
import com.obtalin.model.VersionInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionLogUtil {
	/**
	 * Values sent as the logType field: uploadLogToServer always sends RUNTIME,
	 * sendFeedbackToServer always sends FEEDBACK, and uploadException sends whatever strType its
	 * caller passes.
	 */
	public static final String TAG = "ExceptionLogUtil";
	public static final String RUNTIME = "log";
	public static final String CRASH = "crash";
	public static final String DUMP = "dump";
	public static final String FEEDBACK = "feedback";
	public static final String REPORT = "songFeedback";
	public static final String SINGHELP = "recordFeedback";
	/**
	 * Runtime log text shared by every caller. log() appends with no separator, so log("a") then
	 * log("b") holds "ab". Nothing in this class resets it, so each uploadLogToServer call sends
	 * everything logged since the class was loaded.
	 */
	private static String mContent = "";

	public static void log(String msg) {
		mContent += msg;
	}

	public static void logException(Throwable ex) {
	}

	/**
	 * Always tags the upload as RUNTIME and queues it as task UPLOAD_RUNTIME_RESULT. The handler is
	 * set even when it is null.
	 */
	public static void uploadLogToServer(HttpJsonTask.HttpResponseHandler handler) {
		LogUtils.d(TAG, "uploadLogToServer:%s" + mContent);
		String baseUrl = "http://api.app.example/?param=";
		long current = System.currentTimeMillis();
		// A new SimpleDateFormat is built on each call and uses the device's default time zone, so
		// logTime is local time to the second.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "exception._uploadException");
		urlParam.addParam("uid", AppData.getInstance().tokenInfo.uid);
		urlParam.addParam("versionName", AppData.getInstance().getVersionInfo().getVersionName());
		urlParam.addParam("versionCode", AppData.getInstance().getVersionInfo().getVersionCode());
		urlParam.addParam("vendor", android.os.Build.MANUFACTURER);
		urlParam.addParam("model", android.os.Build.MODEL);
		urlParam.addParam("cpu", Build.CPU_ABI);
		urlParam.addParam("logTime", time);
		// The buffer is sent as it stands, while the feedback and exception uploads pass their
		// text through UrlCodec.encode first.
		urlParam.addParam("logContent", mContent);
		urlParam.addParam("logType", RUNTIME);
		// All fields are serialized into one base64 string, which the task carries as its POST
		// parameter to baseUrl.
		String paramStr = urlParam.outputBase64Encode(true, true);
		HttpJsonTask task = new HttpJsonTask(TaskConst.UPLOAD_RUNTIME_RESULT, baseUrl, "POST", paramStr);
		task.setHandler(handler);
		TaskManager.getInstance().addTask(task);
	}

	public static void sendToServer(String log, String logType) {
		LogUtils.i(TAG, "sendToServer:" + log);
	}

	/**
	 * Same command as the other uploads, but tagged FEEDBACK and queued as task
	 * UPLOAD_FEEDBACK_RESULT. It adds an os field built from the release and SDK level, such as
	 * "9_28". The queued task is returned so the caller can keep a handle on it.
	 */
	public static HttpJsonTask sendFeedbackToServer(String content, HttpJsonTask.HttpResponseHandler handler) {
		String baseUrl = "http://api.app.example/?param=";
		long current = System.currentTimeMillis();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "exception._uploadException");
		urlParam.addParam("uid", AppData.getInstance().tokenInfo.uid);
		urlParam.addParam("versionName", AppData.getInstance().getVersionInfo().getVersionName());
		// Here versionCode is made a String before it is added, unlike in uploadLogToServer.
		urlParam.addParam("versionCode", "" + AppData.getInstance().getVersionInfo().getVersionCode());
		urlParam.addParam("os", android.os.Build.VERSION.RELEASE + "_" + android.os.Build.VERSION.SDK_INT);
		urlParam.addParam("vendor", android.os.Build.MANUFACTURER);
		urlParam.addParam("model", android.os.Build.MODEL);
		urlParam.addParam("cpu", Build.CPU_ABI);
		urlParam.addParam("logTime", time);
		urlParam.addParam("logContent", UrlCodec.encode(content));
		urlParam.addParam("logType", FEEDBACK);
		String paramStr = urlParam.outputBase64Encode(true, true);
		HttpJsonTask task = new HttpJsonTask(TaskConst.UPLOAD_FEEDBACK_RESULT, baseUrl, "POST", paramStr);
		task.setHandler(handler);
		TaskManager.getInstance().addTask(task);
		return task;
	}

	/**
	 * Generic upload: the caller chooses logType, no uid field is sent, and the task is queued
	 * under the literal id 4008 rather than a TaskConst name. A handler is attached only when one
	 * is given, so with null the setHandler call is skipped.
	 */
	public static void uploadException(final String strType, final String strContent, final HttpJsonTask.HttpResponseHandler handler) {
		VersionInfo vInfo = AppData.getInstance().getVersionInfo();
		String baseUrl = "http://api.app.example/?param=";
		long current = System.currentTimeMillis();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "exception._uploadException");
		urlParam.addParam("versionName", vInfo.getVersionName());
		urlParam.addParam("versionCode", "" + vInfo.getVersionCode());
		urlParam.addParam("vendor", android.os.Build.MANUFACTURER);
		urlParam.addParam("model", android.os.Build.MODEL);
		urlParam.addParam("cpu", Build.CPU_ABI);
		urlParam.addParam("logTime", time);
		urlParam.addParam("logContent", UrlCodec.encode(strContent));
		urlParam.addParam("logType", strType);
		String paramStr = urlParam.outputBase64Encode(true, true);
		HttpJsonTask task = new HttpJsonTask(4008, baseUrl, "POST", paramStr);
		if (handler != null) {
			task.setHandler(handler);
		}
		TaskManager.getInstance().addTask(task);
	}
}
