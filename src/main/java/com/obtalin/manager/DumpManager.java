/*
 * Uploads ".dmp" files from the app dump cache folder, one at a time on a background thread.
 * checkDumpFileList collects the files, builds an encoded parameter string with the user id, app
 * version, device fields, local time and two native library versions, then starts UploadThread.
 * The completion listener clears mThread and dumpFiles, which lets a later call start a new round.
 * While mThread is set, further calls return at once. A file is deleted only after a server reply
 * that contains "code":0.
 */
package com.obtalin.manager;

import android.os.Build;

import com.http.HttpClientUploader;
import com.http.HttpUploader;
import com.obtalin.AppCacheDir;
import com.obtalin.AppData;
import com.obtalin.audio.AudioToolbox;
import com.obtalin.im.IMProto;
import com.obtalin.model.TokenInfo;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.url.URLParam;
import com.utils.BaseThread;
import com.utils.FileUtils;
import com.utils.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DumpManager {

	private static DumpManager mInstance = null;
	
	private DumpManager() {
		
	}
	
	/**
	 * Lazy creation without a lock; concurrent first calls could each create an instance.
	 */
	public static DumpManager inst() {
		if (mInstance == null)
			mInstance = new DumpManager();
		return mInstance;
	}
	
	
	public void checkDumpFileList() {
		// A running upload round blocks a new one until its completion listener clears mThread.
		if (mThread != null)
			return;
		dumpFiles = FileUtils.getFileListByLike(AppCacheDir.getAppDump(null), ".dmp");
		if (dumpFiles == null || dumpFiles.size() <= 0)
			return;
		
		// upload the dump files together with device and library info
		TokenInfo token = AppData.getInstance().tokenInfo;
		long t = System.currentTimeMillis();
		// Formatted in the device's default time zone and locale.
		String t_str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
		
		
		String log_content = "";
		
		
		byte[] buff = new byte[256];
		// AudioToolbox fills the buffer and returns how many bytes it wrote, and only that many
		// bytes become the version string.
		int v_len = AudioToolbox.getVersion(buff);
		String lib_v = new String(buff, 0, v_len);
		log_content += "libauraj.so ver=>" + lib_v;
		
		
		lib_v = IMProto.version();
		log_content += ",libimproto.so ver=>" + lib_v;
		
		URLParam url_param = new URLParam("exception._uploadException");
		url_param.addParam("uid", AppData.getInstance().tokenInfo.uid);
		url_param.addParam("versionName", AppData.getInstance().getVersionInfo().getVersionName());
		url_param.addParam("versionCode", ""+AppData.getInstance().getVersionInfo().getVersionCode());
		url_param.addParam("vendor", android.os.Build.MANUFACTURER);
		url_param.addParam("model", android.os.Build.MODEL);
		url_param.addParam("cpu", android.os.Build.CPU_ABI);
		url_param.addParam("logTime", t_str);
		url_param.addParam("logContent", log_content);
		url_param.addParam("logType", "dump");
		// The whole parameter set travels as one encoded string, which UploadThread passes
		// unchanged to each file upload.
		String url_p = url_param.outputBase64Encode(true, true);
		mThread = new UploadThread();
		mThread.init("http://upload.example/?param=", dumpFiles, url_p);
		mThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {

			@Override
			public void onCompletion(Long data) {
				
				dumpFiles = null;
				mThread = null;
			}
		});
		mThread.start();
	}
	
	class UploadThread extends BaseThread {
		private String uploadUrl;
		private ArrayList<File> files;
		private String params;
		public String result = "";
		HttpUploader uploader = null;

		public void init(String uploadUrl, ArrayList<File> files, String params) {
			this.uploadUrl = uploadUrl;
			this.files = files;
			this.params = params;
			// Starts as a failing reply, so a file counts as uploaded only after the server
			// actually answers with code 0.
			this.result = "{\"code\":-1}";
		}

		@Override
		public void over() {

			// Ending the thread also cancels the upload in flight, not just the loop.
			if (uploader != null)
				uploader.cancel();
			super.over();
		}

		@Override
		public void run2() {

			if (files == null || files.size() == 0)
				return;

			int len = files.size();
			for (int i = 0; i < len; i++) {
				File file = files.get(i);
				String fileName = file.getPath();
				// A new uploader for each file, kept in the field so that over can cancel the
				// current one.
				uploader = new HttpClientUploader();
				uploader.init(uploadUrl, fileName, "file", params, null);
				result = uploader.upload();
				LogUtils.d("DumpManager", "updated=>" + fileName);
				// The match must lie past position 0, which holds for a JSON reply that begins
				// with "{". Files that are not deleted are found again by the next
				// checkDumpFileList.
				if (result.indexOf("\"code\":0") > 0) {
					FileUtils.deleteFile(fileName);
				}
			}
			uploader = null;
		}

	};
	private UploadThread mThread = null;
	private ArrayList<File> dumpFiles = null;
	
}
