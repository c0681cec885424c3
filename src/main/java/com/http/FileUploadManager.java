/*
 * Singleton that chooses a block count from the file size and starts a FileBlockUploader. It keeps
 * the uploader under the returned id so it can be cancelled later. EXECUTOR is the shared pool
 * that runs every block upload, so at most three blocks transfer at once.
 */
package com.http;

import android.content.Context;
import android.text.TextUtils;

import com.obtalin.template.OnUploadStateListener;
import com.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * http 文件上传任务管理器
 * 
 */
public class FileUploadManager {

	private static final int DEFAULT_THREAD_COUNT = 5;
	private static final int FILE_PICE_SIZE = 1024 * 1024; 
	private static  volatile FileUploadManager inst;
	public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3); 
	private Map<Integer, FileBlockUploader> tasks = new HashMap<Integer, FileBlockUploader>();
	private FileUploadManager() { 

	}
	

	public static FileUploadManager inst() {
		if (inst == null) {
			synchronized (FileUploadManager.class) {
				if (inst == null) {
					inst = new FileUploadManager();
				}
			}
		}
		return inst;
	}

	/**
	 * 开始上传
	 * 
	 * @param path
	 *            文件路径
	 * @param listener
	 *            监听器，用于显示进度
	 * @return 任务id，文件不存在时为-1
	 */
	public int upload(Context context, String path, OnUploadStateListener listener) {
		int blockCount = DEFAULT_THREAD_COUNT;
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists())
				blockCount = (int) (file.length() / FILE_PICE_SIZE);
		}
		if (blockCount < 1)
			blockCount = 1;
		LogUtils.d("分块数 " + blockCount);
		FileBlockUploader uploader = new FileBlockUploader(context, path,
				blockCount);
		int id = uploader.upload(listener);
		// An id of -1 is not stored; a repeated path returns its old id, which is then mapped to
		// this new uploader.
		if (id > 0) {
			tasks.put(id, uploader);
		}
		return id;
	}

	/**
	 * 取消上传
	 * 
	 * @param id
	 *            任务id
	 * @return true：存在任务id，否则false
	 */
	public boolean cancel(int id) {
		boolean canceled = false;
		// The entry is removed once cancelled, so a second call with the same id returns false.
		if (tasks.containsKey(id)) {
			tasks.get(id).cancel();
			tasks.remove(id);
			canceled = true;
		}
		return canceled;
	}

}
