/*
 * Uploads one file to a server in numbered blocks and can resume later, because per-block success
 * flags are saved in SharedPreferences under the file path. upload() registers the path in a
 * static map and calls prepare(), which loads or creates the saved record. prepare() then fetches
 * an auth token on a background thread when none is stored. The GET_AUTH message starts one
 * HttpBlockUploader for each block not yet done. Workers report bytes through append() and results
 * through onEnd(), both under one lock; when all blocks are done and the byte count reaches the
 * file length, mergeMvPiece() asks the server to join the pieces. Listener calls go through a
 * Handler, and each final callback drops the listener so later final events are not reported.
 */
package com.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.obtalin.model.UploadData;
import com.obtalin.model.UploadInfo;
import com.obtalin.model.UploadStateData;
import com.obtalin.template.OnUploadStateListener;
import com.obtalin.url.URLParam;
import com.obtalin.util.HttpUtil;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 文件块上传
 *
 */
public class FileBlockUploader {

	/**
	 * Message codes handled by the handler below; the Timer and the worker threads post them so
	 * the listener is called on the handler's thread.
	 */
	private static final int ON_PROGRESS = 0;
	private static final int ON_SUCCESS = 1;
	private static final int ON_FAIL = 2;
	private static final int GET_AUTH = 3;

	/**
	 * Shared by every instance: maps a file path to its task id, so a path cannot start again
	 * until clear() removes it.
	 */
	private static Map<String, Integer> idMap = Collections
			.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Incremented in upload() before use, so the first id handed out is 1.
	 */
	private static int idCounter = 0;
	private Context context;
	String PREFERENCE_NAME = "com_obtalin_blockuploader_preferences";
	private SharedPreferences preferences;
	private OnUploadStateListener listener;
	private String filePath;
	/**
	 * Saved with toString() and read back with Gson in prepare(), so the two formats must stay
	 * compatible.
	 */
	private UploadInfo uploadInfo; // 上传信息
	/**
	 * Bytes counted toward progress; block workers add to it through append(), and startUpload()
	 * adds blocks that were already done so the merge check in onEnd() can be reached.
	 */
	private long uploadSize = 0; // 已经上传的尺寸
	private long fileLength = 0; // 文件长度
	/**
	 * One entry per block at position blockIndex - 1: 1 for a block not yet done, 3 for a
	 * succeeded block, 2 for a block the server rejected.
	 */
	public List<UploadStateData> stateDatas = new ArrayList<UploadStateData>();
	/**
	 * Keyed by zero-based block index; onEnd() removes an entry on success, and an empty list is
	 * part of the merge condition.
	 */
	public SparseArray<HttpBlockUploader> taskList = new SparseArray<HttpBlockUploader>();
	private int blockCount;
	/**
	 * Guards uploadSize, taskList and the saved record while workers run at the same time.
	 */
	private ReentrantLock lock = new ReentrantLock();
	public boolean canceled = false;
	/**
	 * A Handler built without an explicit Looper runs its messages on the looper of the thread
	 * that constructs this object.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ON_PROGRESS:
				if (listener != null) {
					listener.onProgress(uploadSize, fileLength);
				}
				break;
			// arg1 is the zero-based block index, or -1 when the merge step failed.
			case ON_FAIL:
				if (listener != null) {
					listener.onFail(msg.arg1, (String) msg.obj);
					listener = null;
				}
				break;
			case ON_SUCCESS:
				if (listener != null) {
					listener.onSuccess((String) msg.obj);
					listener = null;
				}
				break;
			// Arrives from fetchAuth() after the request, or straight from prepare() when a saved
			// token exists; an empty token is treated as failure, and msg.obj holds the raw reply.
			case GET_AUTH:
				LogUtils.d("uploadMvAuth " + uploadInfo.auth);
				if (TextUtils.isEmpty(uploadInfo.auth)) {
					TipHelper.showShort("auth 獲取失敗 " + (String) msg.obj);
					clear();
					if (listener != null) {
						listener.onFail(-1, (String) msg.obj);
						listener = null;
					}
				} else {
					startUpload();
				}
				break;
			}
			return true;
		}

	});

	/**
	 * Created by startUpload() and cancelled by clear(); while it runs, it posts progress every
	 * 500 ms.
	 */
	private Timer timer = null;

	private TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts a message instead of calling the listener
			// itself.
			handler.sendEmptyMessage(ON_PROGRESS);
		}
	};

	/**
	 * 分块上传，初始化构造
	 * 
	 * @param context
	 *            上下文
	 * @param path
	 *            文件路径
	 * @param count
	 *            分块数
	 */
	public FileBlockUploader(Context context, String path, int count) {
		// Nothing is read or sent here; work starts in upload().
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		this.filePath = path;
		this.blockCount = count;
	}

	/**
	 * 检测是否有记录，并将块状态添加到列表
	 */
	private void prepare() {
		// The key is the file path, so a restart with the same path finds the earlier record.
		String json = preferences.getString(filePath, null);
		if (!TextUtils.isEmpty(json)) {
			try {
				uploadInfo = new Gson().fromJson(json, UploadInfo.class);
			} catch (Exception e) {

			}
			// A parse error leaves uploadInfo null, so a broken record is replaced by a fresh one.
			if (uploadInfo == null || uploadInfo.blockCount <= 0) {
				initInfo();
			} else
				for (int i = 0; i < uploadInfo.blockCount; i++) {
					// The saved block count wins over the constructor's count, so a resumed upload
					// keeps its original block layout.
					if (uploadInfo.isSuccesses.get(i))
						stateDatas.add(new UploadStateData(3, null));
					else
						stateDatas.add(new UploadStateData(1, null));
				}
		} else {
			initInfo();
		}
		LogUtils.i("uploadInfo " + uploadInfo);
		// When every saved flag is already true, only the merge is left; it is a blocking network
		// call, so it runs on its own thread.
		if (checkSuccess()) {
			uploadSize = fileLength;
			handler.sendEmptyMessage(ON_PROGRESS);
			new Thread(new Runnable() {

				@Override
				public void run() {
					mergeMvPiece();
				}
			}).start();

		} else {
			if (TextUtils.isEmpty(uploadInfo.auth)) {
				fetchAuth();
			} else {
				handler.sendEmptyMessage(GET_AUTH);
			}
		}
	}

	/**
	 * 初始化
	 */
	private void initInfo() {
		// The new record is written at once, so a later run finds the block count even if no block
		// finishes.
		uploadInfo = new UploadInfo();
		uploadInfo.blockCount = blockCount;
		for (int i = 0; i < blockCount; i++) {
			uploadInfo.isSuccesses.add(false);
			stateDatas.add(new UploadStateData(1, null));
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(filePath, uploadInfo.toString());
		editor.commit();
	}

	/**
	 * 获取验证信息，并保存
	 */
	private void fetchAuth() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				URLParam urlParam = new URLParam();
				urlParam.addParam("cmd", "song.getUploadMvAuth");
				urlParam.addParam("total", uploadInfo.blockCount); // 总块数
				urlParam.addParam(
						"ext",
						filePath.substring(filePath.lastIndexOf(".") + 1));
				String json = urlParam.outputBase64Encode(true, true);
				// Stays empty if the POST throws; GET_AUTH is still sent, and the handler decides
				// success by whether auth was set.
				String result = "";

				try {
					result = HttpUtil.readContentFromPost(
							"http://api.karaoke.example/?param=", json);
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtils.d("song.getUploadMvAuth_result : " + result);
				HttpJsonResponse resp = new HttpJsonResponse(result);
				if (resp.isSuccess() && resp.has("data")) {
					JSONObject jsonObject = resp.optJSONObject("data");
					uploadInfo.auth = jsonObject.optString("auth");
					if (!TextUtils.isEmpty(uploadInfo.auth)) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(filePath, uploadInfo.toString());
						editor.commit();
					}
				}

				handler.sendMessage(handler.obtainMessage(GET_AUTH, result));
			}
		}).start();

	}

	/**
	 * 上传文件
	 * 
	 * @param l
	 *            监听器
	 * @return 返回上传任务的id，任务已存在时通知监听器并返回原id，文件不存在时返回-1
	 */
	public int upload(OnUploadStateListener l) {
		// The map is static, so a path registered by any instance returns that id and only
		// triggers onExists().
		int id = -1;
		if (idMap.get(filePath) != null) {
			if (l != null)
				l.onExists(stateDatas);
			id = idMap.get(filePath);
		} else {
			File file = new File(filePath);
			// A missing file registers nothing and returns -1.
			if (file.exists()) {
				fileLength = file.length();
				listener = l;
				prepare();
				idMap.put(filePath, ++idCounter);
				id = idCounter;
			}
		}
		return id;
	}

	/**
	 * 开始上传
	 */
	private void startUpload() {
		// Integer division, with the remainder going to the last block. For example, 10 485 765
		// bytes in 10 blocks gives 1 048 576 each, and the last block gets 10 485 765 - 9 × 1 048
		// 576 = 1 048 581.
		long blcokSize = fileLength / uploadInfo.blockCount;
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		for (int i = 0; i < uploadInfo.blockCount; i++) {
			int index = i + 1;
			if (index == uploadInfo.blockCount) {
				// 最后一块
				blcokSize = fileLength - i * blcokSize;
			}
			// The size check protects against a saved list shorter than blockCount.
			if (uploadInfo.isSuccesses.size() > i
					&& uploadInfo.isSuccesses.get(i)) {
				uploadSize += blcokSize;
				LogUtils.i("跳过 " + index);
			} else {
				UploadData data = new UploadData();
				data.url = "http://api.karaoke.example/?param=";
				data.blockCount = uploadInfo.blockCount;
				data.blockIndex = index;
				data.filePath = filePath;
				data.blockSize = blcokSize;
				data.fileName = fileName;
				URLParam urlParam = new URLParam();
				urlParam.addParam("cmd", "song.uploadMvByPiece");
				// The server receives the zero-based index here, while data.blockIndex is
				// one-based.
				urlParam.addParam("current", i);
				urlParam.addParam("auth", uploadInfo.auth);
				data.params = urlParam.outputBase64Encode(true, true);
				HttpBlockUploader uploader = new HttpBlockUploader(data, this);
				// Workers may already be removing entries in onEnd(), so the insert takes the same
				// lock.
				lock.lock();
				try {
					taskList.put(i, uploader);
				} finally {
					lock.unlock();
				}
				uploader.uploadAsync();
			}
		}
		if (timer == null) {
			timer = new Timer();
			timer.schedule(timerTask, 0, 500);
		}
	}

	/**
	 * 判断文件是否已经上传完毕
	 * 
	 * @return true: 上传完毕，false：上传未完成
	 */
	private boolean checkSuccess() {
		// All flags true, or an empty list, gives true.
		boolean ok = true;
		for (boolean b : uploadInfo.isSuccesses) {
			if (!b)
				ok &= false;
		}
		return ok;
	}

	/**
	 * 清除管理器记录并取消线程
	 */
	private void clear() {
		// Unregisters the path and stops the timer and the workers, but keeps the saved record so
		// a later run can resume.
		idMap.remove(filePath);
		stateDatas.clear();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		for (int i = 0; i < taskList.size(); i++) {
			taskList.valueAt(i).cancel();
		}
	}

	/**
	 * 取消上传，释放资源
	 */
	public void cancel() {
		// clear() runs on every call; onCancel fires only the first time, and canceled also
		// silences failure reports in onEnd().
		clear();
		if (!canceled) {
			canceled = true;
			if (listener != null) {
				listener.onCancel();
				listener = null;
			}

		}
	}

	/**
	 * 添加已经上传的数据
	 * 
	 * @param len
	 */
	public void append(long len) {
		// Called by worker threads with the number of new bytes sent.
		lock.lock();
		try {
			uploadSize += len;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 当块上传结束时
	 * 
	 * @param index
	 *            块索引
	 * @param isSuccess
	 *            是否成功
	 */
	public void onEnd(int index, boolean isSuccess, String result) {
		// Called on a worker thread with a zero-based index; the whole update runs under the lock.
		lock.lock();
		try {
			if (isSuccess) {
				// Saved at once, so a later run skips this block even if other blocks fail.
				uploadInfo.isSuccesses.set(index, true);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(filePath, uploadInfo.toString());
				editor.commit();
				taskList.remove(index);
				// Merging needs both the full byte count and no remaining task; it runs on this
				// worker thread while the lock is held.
				if (uploadSize >= fileLength && taskList.size() == 0) {
					mergeMvPiece();
				}
			} else {
				// After cancel(), block failures are not reported.
				if (!canceled) {
					Response response = new Response(result);
					// For these two server codes the saved record is deleted, so the next attempt
					// starts from scratch.
					if (response.getCode() == 204009
							|| response.getCode() == 204010)
						cleanInfo();
					Message msg = new Message();
					msg.what = ON_FAIL;
					msg.obj = result;
					msg.arg1 = index;
					handler.sendMessage(msg);
					clear();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 合并片段
	 */
	private void mergeMvPiece() {
		// A blocking network call, so callers run it off the main thread.
		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "song.mergeMvPiece");
		urlParam.addParam("auth", uploadInfo.auth);
		String json = urlParam.outputBase64Encode(true, true);
		try {
			String result = HttpUtil.readContentFromPost(
					"http://api.karaoke.example/?param=", json);
			LogUtils.d("MvMergePiece result " + result);
			Response response = new Response(result);
			// The saved record is removed whether the merge succeeded or not.
			cleanInfo();
			if (response.isSuccess()) {
				handler.sendMessage(handler.obtainMessage(ON_SUCCESS, result));
			} else {
				Message msg = new Message();
				msg.what = ON_FAIL;
				msg.obj = result;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			onException(-1, e);
		}
		// Runs after success, failure or an exception alike.
		clear();
	}

	/**
	 * 清除sharedpreference
	 */
	private void cleanInfo() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(filePath);
		editor.commit();
	}

	/**
	 * 当发生异常的时候
	 * 
	 * @param index
	 *            发生异常的断块
	 * @param e
	 *            产生的异常
	 */
	public void onException(final int index, final Exception e) {
		// Posted to the handler, so clear() and the listener run on the handler's thread. A
		// FileNotFoundException also drops the saved record.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (e != null && e instanceof FileNotFoundException) {
					cleanInfo();
				}
				clear();
				if (listener != null) {
					listener.onException(index, e);
					listener = null;
				}
			}
		});

	}

	public OnUploadStateListener getListener() {
		return listener;
	}

	public FileBlockUploader setListener(OnUploadStateListener listener) {
		this.listener = listener;
		return this;
	}

}
