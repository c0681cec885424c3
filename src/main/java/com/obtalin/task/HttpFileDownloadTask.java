/*
 * Downloads one URL by HTTP GET into the given path plus ".tmp", then renames it to the real path
 * on status 200. Progress, state changes and the final result are posted as messages to a Handler
 * on the main looper, which fans them out to the registered HttpDownloadHandler listeners;
 * messages are posted only while at least one listener is registered. The result code is 200 on
 * success, the HTTP status when it is not 200, -1 on an error and -2 on cancellation or when the
 * folder cannot be created. cancelTask may run on another thread and interrupts a running transfer
 * by shutting down the shared client.
 */
package com.obtalin.task;

import android.os.Handler;
import android.os.Message;

import com.obtalin.AppApplication;
import com.obtalin.model.SongInfo;
import com.obtalin.util.ExceptionLogUtil;
import com.task.Task;
import com.utils.LockFactory;
import com.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpFileDownloadTask extends Task {

	public static final String TAG = "HttpFileDownloadTask";

	public static final int STATE_INIT = 0;
	public static final int STATE_DOWNLOAD_FINISH = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_WAIT = 3;
	
	private String _url;
	
	private Handler _EventHandler;

	private boolean _overWrite;

	private String _savePath;

	private int _id;
	
	/**
	 * Message code for state changes; finish messages use 1 and progress messages use 2, so
	 * handleMessage can tell them apart.
	 */
	private static final int STATE_CHANGE = 4096;
	
	private List<HttpDownloadHandler> _handlers;
	
	private DefaultHttpClient mHttpClient;

	private int mState = STATE_INIT;
	
	private int mCurrent;
	
	private int total;
	
	public SongInfo _songInfo;

	public int getTotal() {
		return total;
	}
	
	public int getCurrent() {
		return mCurrent;
	}
	
	/**
	 * The list is created on first use; adds, removals and dispatch all lock the same list, so
	 * listeners are not iterated while they are changed.
	 */
	public void addHandler(HttpDownloadHandler handler){
		if(_handlers == null){
			_handlers = new ArrayList<HttpDownloadHandler>();
		}
		synchronized(_handlers)
		{
			_handlers.add(handler);
		}
	}
	
	public void removeHandler(HttpDownloadHandler handler){
		if(_handlers == null){
			return;
		}
		synchronized(_handlers)
		{
			_handlers.remove(handler);
		}
	}
	
	public void removeAllHandlers(){
		if(_handlers == null){
			return;
		}
		synchronized(_handlers)
		{
			_handlers.clear();
		}
	}
	
	public List<HttpDownloadHandler> getHandlers(){
		return _handlers;
	}
	
	/**
	 * The 4-character ".tmp" suffix added here is what doTask strips on success.
	 */
	public HttpFileDownloadTask(String url, String savePath,
			boolean bExitstOverWrite, int id) {
		super();
		this._url = url;
		this._savePath = savePath + ".tmp";
		this._overWrite = bExitstOverWrite;
		this._id = id;
		_EventHandler = new MyHandle();
	}
	
	public HttpFileDownloadTask(String url, String savePath) {
		this(url, savePath, false, 0);
	}

	public HttpFileDownloadTask(String url, String savePath, int id) {
		this(url, savePath, false, id);
	}

	@Override
	public void cancelTask() {
		super.cancelTask();
		if(mHttpClient != null){
			try {
				mHttpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		setState(STATE_INIT);
	}

	/**
	 * Thrown inside the transfer loop to unwind it; the catch there turns it into result -2.
	 */
	public static class CancelException extends Exception {
		public CancelException(Throwable cause) {
			super(cause);
		}

		public CancelException() {
		}

		public CancelException(String detailMessage) {
			super(detailMessage);
		}

		public CancelException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	public int getId(){
		return _id;
	}
	
	public String getUrl(){
		return _url;
	}
	
	private boolean isHandlerEmpty(){
		return  (_handlers == null) || (_handlers.size() <= 0);
	}
	
	/**
	 * Listeners receive the change as arg1 = id and arg2 = state.
	 */
	public void setState(int state){
		mState = state;
		LogUtils.e(TAG, "state:%d", state);
		if(_EventHandler != null && !isHandlerEmpty()){
			Message msg = new Message();
			msg.what = STATE_CHANGE;
			msg.arg1 = _id;
			msg.arg2 = state;
			_EventHandler.sendMessage(msg);
		}
	}
	
	@Override
	protected void doTask() {
		// A task cancelled before it starts returns without any callback.
		if (isCancel()) {
			return;
		}
		LogUtils.d(TAG, "downloading _url:" + _url + ",id:" + _id);

		File saveFile = new File(_savePath);
		// An existing temp file is reported as 200 without any network access, and _savePath keeps
		// its ".tmp" suffix in that case.
		if (!_overWrite && saveFile.exists()) {
			onFinished(200);
		} else {
			String path = saveFile.getParent();
			// A bare file name has no parent, which is rejected here.
			if (path == null) {
				throw new IllegalArgumentException("path name illegal:"
						+ _savePath);
			}
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				// mkdir creates only the last folder, so its parent must already exist; failure is
				// reported as -2.
				if (!pathFile.mkdir()) {
					LogUtils.e(TAG, "make dir[%s] failed!", path);
					onFinished(-2);
					return;
				}
			}

			// The lock from LockFactory for the temp path is held from before the request until
			// the outer finally block.
			ReentrantReadWriteLock.WriteLock writeLock = LockFactory.createWriteLock(_savePath);
			int ret = -1;
			try {
				setState(STATE_DOWNLOADING);
				// Sends a first progress message with current 0 before connecting.
				onLoading(111, 0);
				writeLock.lock();
				HttpGet request = new HttpGet(_url);
				DefaultHttpClient client = new DefaultHttpClient();
				// Kept in a field so cancelTask can shut it down from another thread.
				mHttpClient = client;
				HttpResponse response = client.execute(request);
				ret = response.getStatusLine().getStatusCode();
				if (ret == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						BufferedInputStream inputStream = null;
						BufferedOutputStream fosRecord = null;
						try {
							FileOutputStream fos = new FileOutputStream(
									saveFile);
							// getContentLength is -1 when the server sends no length, and that
							// value is passed to listeners as it is.
							long total = entity.getContentLength();
							fosRecord = new BufferedOutputStream(fos);
							inputStream = new BufferedInputStream(
									entity.getContent());
							if (isCancel()) {
								throw new CancelException("user is cancel");
							}
							this.total = (int)total;
							long downloadCount = 0;
								byte[] tmp = new byte[4096];
								int len = 0;
								
								LogUtils.e(TAG, "write data begin:" + this);
								// Each chunk of up to 4096 bytes is written before the cancel
								// check, then reported; a 10000-byte body read as 4096, 4096 and
								// 1808 gives three progress messages, plus one more after the
								// flush.
								while ((len = inputStream.read(tmp)) != -1) {
									fosRecord.write(tmp, 0, len);
									if (isCancel()) {
										throw new CancelException(
												"user is cancel");
									}
									downloadCount += len;
									
									onLoading(total, downloadCount);
								}
								fosRecord.flush();
								onLoading(total, downloadCount);
						} catch (Exception e) {
							ret = -1;
							e.printStackTrace();
							saveFile.delete();
							if (e instanceof CancelException || isCancel()) {
								ret = -2;
							}else{
								ExceptionLogUtil.logException(e);
							}
							
						} finally {
							if(inputStream != null) {
								try {
									inputStream.close();
								} catch (Exception e) {
								}
							}
							if(fosRecord != null) {
								try {
									fosRecord.close();
								} catch (Exception e) {
								}
							}
							if(client != null) {
								try {
									client.getConnectionManager().shutdown();
								} catch (Exception ex) {
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Covers failures before the body is read, such as a failed connection.
				ret = -1;
				saveFile.delete();
			} finally {
				writeLock.unlock();
				if (mHttpClient != null) {
					try {
						mHttpClient.getConnectionManager().shutdown();
					} catch (Exception ex) {
					}
				}
				LogUtils.d(TAG, "_url:" + _url + ",id:" + _id);
			}
			// Only a 200 renames the file, and _savePath is updated so the finish message carries
			// the final path.
			if (ret == 200) {
				// strip the ".tmp" suffix
				File realFile = new File(_savePath.substring(0,
						_savePath.length() - 4));
				saveFile.renameTo(realFile);
				_savePath = realFile.getAbsolutePath();
			}
			onFinished(ret);
		}
	}

	/**
	 * The state change to STATE_DOWNLOAD_FINISH is posted before the finish message, so listeners
	 * see it first; arg2 carries the result code.
	 */
	private void onFinished(int ret) {
		LogUtils.d(TAG, "doTask:%s,ret:%d", _url, ret);
		setState(STATE_DOWNLOAD_FINISH);
		if(_EventHandler != null && !isHandlerEmpty()){
			Message msg = new Message();
			msg.what = STATE_DOWNLOAD_FINISH;
			msg.obj = this;
			msg.arg1 = _id;
			msg.arg2 = ret;
			_EventHandler.sendMessage(msg);
		}
	}
	
	/**
	 * mCurrent is updated even when no listener is registered.
	 */
	private void onLoading(long total,long current){
		mCurrent = (int)current;
		if(_EventHandler != null && !isHandlerEmpty()){
			Message msg = new Message();
			msg.obj = new long[]{total,current};
			msg.what = STATE_DOWNLOAD_FINISH + 1;
			_EventHandler.sendMessage(msg);
		}
	}

	public interface HttpDownloadHandler {
		public void onFileDownloadFinish(int id, int ret, String url,
				String filePath);

		public void onFileDownLoading(int id, long total, long current,
				String url);

		public void onFileStateChanged(int id, int state, String url);
	}
	
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread; the application
	 * context must exist when the task is built.
	 */
	class MyHandle extends Handler {
		public MyHandle() {
			super(AppApplication.getContext().getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Listeners are checked again at delivery, since they may have been removed after the
			// message was posted.
			if (_handlers == null || _handlers.size() <= 0) {
				LogUtils.e(TAG,
						"onFileDownloadFinish,not found callback,maybe callback is dead!");
				return;
			}
			if (msg.what == STATE_DOWNLOAD_FINISH) {
				// The task's fields are read here, on the main thread, so the path reflects the
				// rename done before posting.
				HttpFileDownloadTask task = (HttpFileDownloadTask) msg.obj;
				synchronized (_handlers) {
					for (int i = 0; i < _handlers.size(); i++) {
						final HttpDownloadHandler handler = _handlers.get(i);
						handler.onFileDownloadFinish(msg.arg1, msg.arg2,
								task._url, task._savePath);
					}
				}
			}else if(msg.what == STATE_DOWNLOAD_FINISH + 1 && !isCancel()){
				long[] temp = (long[]) msg.obj;
				synchronized (_handlers) {
					for(HttpDownloadHandler handler : _handlers){
						handler.onFileDownLoading(_id, temp[0], temp[1], _url);
					} 
				}
			}else if(msg.what == STATE_CHANGE){
				LogUtils.e(TAG, "STATE_CHANGE");
				synchronized (_handlers) {
					for(HttpDownloadHandler handler : _handlers){
						handler.onFileStateChanged(msg.arg1, msg.arg2, _url);
					}
				}
			}
		}
	}
}
