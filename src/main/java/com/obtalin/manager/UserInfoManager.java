/*
 * Caches user profiles in memory by uid and as one JSON file per uid on disk, fetching missing
 * ones from the server, while the signed-in user's profile lives apart in _myInfo. getUserInfo
 * checks memory and then calls updateUserInfo. Its UserInfoListener caches the reply and tells the
 * caller's listener and each registered listener. mUpdatingUids keeps at most one pending request
 * per uid, and mMyUserInfoListener retries failed own fetches with a growing delay.
 */
package com.obtalin.manager;

import android.os.Handler;
import android.util.SparseArray;

import com.base64.Base64;
import com.obtalin.AppCacheDir;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.utils.IMMsgManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.FileUtils;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class UserInfoManager {
	/**
	 * Failed own-profile fetches are retried after 1, 2 and 3 seconds; the fourth failure
	 * schedules nothing more.
	 */
	private static final int MAX_FAILED_TRY_COUNT = 3;
	/**
	 * Negative ids never start a fetch, because getUserInfo fetches only for a uid above zero.
	 */
	public static final int PUSH_PROMPT_UID = -2;
	public static final int PUSH_COMMENT_UID = -3;
	public static final int PUSH_SERVER_UID = -4;
	public static final String TAG = "UserInfoManager";
	private static UserInfoManager instance;
	private UserInfo _myInfo = new UserInfo();
	private int _myUid;
	private String myAccount;
	/**
	 * Set by updateMyInfo and cleared by mMyUserInfoListener on any reply, so repeated
	 * updateMyInfo calls queue one fetch at a time.
	 */
	private volatile boolean mIsFetch = false;
	private int _tryFailedCount;
	
	private SparseArray<UserInfo> mCacheUsersByUid = new SparseArray<UserInfo>();
	/**
	 * Guarded by synchronizing on itself; a uid is added before its task is queued and removed
	 * when its reply arrives.
	 */
	private SparseArray<Boolean> mUpdatingUids = new SparseArray<Boolean>();
	// told of every fetched user, besides the listener of the fetch
	private final List<OnUserInfoUpdateListener> mListeners = new CopyOnWriteArrayList<OnUserInfoUpdateListener>();

	/**
	 * _myUid must be set before loadFromCache, which reads the disk file chosen by it.
	 */
	private UserInfoManager() {
		_myUid = Configure.ins().getLastUid();
		_myInfo.setUid(_myUid);
		loadFromCache();
		setMyAccount(Configure.ins().getLastAccount());
	}
	
	private void loadFromCache(){
		UserInfo info = readUserFromOnDisk(_myUid);
		if (info != null) {
			_myInfo.updateFrom(info);
		}
	}
	
	public static UserInfoManager getInstance() {
		if (instance == null) {
			instance = new UserInfoManager();
		}

		return instance;
	}
	
	/**
	 * Only PUSH_SERVER_UID has an icon; every other uid, including the other push ids, gives -1.
	 */
	public int getResIdByUid(int uid) {
		int resId = -1;
		switch (uid) {
			case PUSH_SERVER_UID:
			resId = R.drawable.secretary_icon;
			break;
		}
		
		return resId;
	}
	
	public void gc(){
		_myUid = 0;
		mCacheUsersByUid.clear();
	}

	public UserInfo getCacheUserInfo(int uid) {
		// The own uid is served from _myInfo and never from the map, so a map entry for that uid
		// is not returned here.
		return uid == _myUid ? _myInfo : mCacheUsersByUid.get(uid);
	}
	
	public void cacheUserInfo(UserInfo user) {
		if (user != null) {
			mCacheUsersByUid.put(user.getUid(), user);
		}
	}
	
	public void cacheUserOnDisk(JSONObject jsonUser){
		// Nothing is written without a uid key, since the file path is derived from that value.
		if (!jsonUser.has("uid")){
			LogUtils.d(TAG, "cacheUserOnDisk has not uid:" + jsonUser.toString());
			return;
		}
		String path = AppCacheDir.getPathFromUid(jsonUser.optString("uid"));
		File file = new File(path);
		FileUtils.write(file, jsonUser.toString());
	}
	
	/**
	 * Returns null when the file is missing, when read returns null, or when the text is not valid
	 * JSON; each call parses the file again.
	 */
	public UserInfo readUserFromOnDisk(int uid){
		String path = AppCacheDir.getPathFromUid(String.valueOf(uid));
		File file = new File(path);
		if (!file.exists()){
			return null;
		}
		String json = FileUtils.read(file);
		if (json != null){
			try {
				JSONObject jsonUser = new JSONObject(json);
				return new UserInfo(jsonUser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
		return null;
	}
	
	public UserInfo getUserInfo(int uid, OnUserInfoUpdateListener listener) {
		return getUserInfo(uid, true, listener);
	}
	
	public UserInfo getUserInfo(int uid, boolean cacheMemory, OnUserInfoUpdateListener listener) {
		return getUserInfo(uid, cacheMemory, false, listener);
	}
	
	/**
	 * 此接口先从缓存获取userinfo，如果没有，就从网络拉取，拉取成功后，后续再获取，就从缓存获取了
	 * @param uid
	 * @param cacheMemory
	 * @param cacheInDisk
	 * @param listener
	 * @return
	 */
	public UserInfo getUserInfo(int uid, boolean cacheMemory, boolean cacheInDisk, OnUserInfoUpdateListener listener) {
		// On a miss the fetch only starts, and its result reaches the listener later. For uid 42
		// absent from memory but saved on disk, a fetch is queued and the disk copy returned; for
		// uid -2 only the disk is read.
		UserInfo info = getCacheUserInfo(uid);
		if (info == null){
			if (uid > 0) {
				updateUserInfo(uid, cacheMemory, cacheInDisk, listener);	
			}

			info = readUserFromOnDisk(uid);
		}

		return info;
	}
	
	/**
	 * Takes the uid from the current token rather than _myUid, and does nothing when there is no
	 * token.
	 */
	public void updateMyInfo() {	
		TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
		
		if (!mIsFetch) {
			LogUtils.e(TAG, "updateMyInfo,id:");
			if (tokenInfo != null){
				mIsFetch = true;
				updateUserInfo(tokenInfo.uid,true,true,mMyUserInfoListener);
			}
		}
	}
	
	public void updateUserInfo(int uid, OnUserInfoUpdateListener listener){
		updateUserInfo(uid, true, listener);
	}
	
	public void updateUserInfo(int uid, boolean cacheMemory, OnUserInfoUpdateListener listener){
		updateUserInfo(uid, cacheMemory, false, listener);
	}
	
	/**
	 * 从服务端拉取userinfo, 再根据条件cache
	 * @param uid
	 * @param cacheMemory
	 * @param cacheInDisk
	 * @param listener
	 */
	public void updateUserInfo(int uid, boolean cacheMemory, boolean cacheInDisk, OnUserInfoUpdateListener listener) {
		LogUtils.d(TAG, "updateUserInfo,id:%d", uid);
		String getInfoUrl = "http://api.karaoke.example/?param=";
		TokenInfo tInfo = AppData.getInstance().tokenInfo;
		
		// A second call for a uid already in flight returns here without attaching its listener,
		// so it hears the result only through addListener.
		synchronized (mUpdatingUids) {
			if (mUpdatingUids.indexOfKey(uid) >= 0) {
				return;
			}
			mUpdatingUids.append(uid, true);
		}

		HttpJsonTask task = null;
		
		// Without a token the encoded query is appended to the URL with the id under uid; with a
		// token, a POST body carries it under singer.
		if (tInfo == null) {
			String URL_EXT = "cmd=user._getInfo&uid=";
			String paramStr = Base64.encode(URL_EXT + uid);
			task = new HttpJsonTask(TaskConst.GET_USER_INFO, getInfoUrl + paramStr);
		} else {
			URLParam urlParam = new URLParam();
			urlParam.addParam("cmd", "user._getInfo");
			urlParam.addParam("singer", uid);
			String paramStr = urlParam.outputBase64Encode(true,true);		
			task = new HttpJsonTask(TaskConst.GET_USER_INFO, getInfoUrl, "POST", paramStr);
		}
		
		LogUtils.e("getPersonInfo", ">>>>>updateUserInfo>>>>>>PGetUserInfo,my_uid:%d,token:%s", uid, tInfo == null ? null : tInfo.token);
		TaskManager.getInstance().delTask(task.getTaskName());
		task.setHandler(new UserInfoListener(uid, cacheMemory, cacheInDisk, listener));
		TaskManager.getInstance().addTask(task);
	}
	
	private class UserInfoListener implements HttpJsonTask.HttpResponseHandler {
		int uid;
		OnUserInfoUpdateListener listener;
		private boolean cacheMemory;
		private boolean cacheInDisk;

		public UserInfoListener(int uid, boolean cacheMemory, boolean cacheInDisk, OnUserInfoUpdateListener listener) {
			this.uid = uid;
			this.listener = listener;
			this.cacheMemory = cacheMemory;
			this.cacheInDisk = cacheInDisk;
		}

		public void onHttpTaskResponse(int action_id, int ret_code, JSONObject obj) {
			UserInfo userInfo = null;
			
			// The uid is released before any listener runs, so a callback may start a new fetch
			// for the same uid.
			synchronized (mUpdatingUids) {
				mUpdatingUids.remove(uid);	
			}
			
			// Only code 0 counts as success; any other reply, or a null body, reaches the
			// listeners with a null user.
			if (obj != null && obj.optInt("code", -1) == 0) {
				JSONObject jsonUser = obj.optJSONObject("user");
				userInfo = new UserInfo();
				userInfo.updateInfo(jsonUser);
				if (cacheMemory) {
					cacheUserInfo(userInfo);
				}
				
				if (cacheInDisk && userInfo != null){
					cacheUserOnDisk(jsonUser);
				}
			}
			
			if (listener != null) {
				listener.onUpdated(uid, userInfo, false);
			}
			for (OnUserInfoUpdateListener l : mListeners) {
				l.onUpdated(uid, userInfo, false);
			}
		}
	}
	
	/**
	 * Returns null when no own uid is set. When _myInfo still has uid 0, a fetch is started, and
	 * the disk copy, if any, is merged in and returned.
	 */
	public UserInfo getMyInfo() {
		if (_myUid == 0){
			LogUtils.e(TAG, "getMyInfo,my uid 0!!!!");
			return null;
		}
		if (_myInfo.getUid() == 0) {
			updateMyInfo();
			UserInfo cacheInfo = readUserFromOnDisk(_myUid);
			if (cacheInfo != null){
				_myInfo.updateFrom(cacheInfo);
				return _myInfo;
			}
			return null;
		}
		
		return _myInfo;
	}
	
	/**
	 * Replaces _myInfo with a new object, so references taken earlier keep the old profile.
	 */
	public void cleanMyInfo() {
		_myInfo = new UserInfo();
		_myUid = 0;
		myAccount = "";
	}
	
	/**
	 * Applied only while no own uid is set; the uid is then taken from the restored info.
	 */
	public void restoreMyInfoFromBundle(UserInfo info) {
		if (_myUid == 0){
			LogUtils.i(TAG, "restoreMyInfoFromBundle");
			_myInfo.updateFrom(info);
			LogUtils.d(TAG, "uid:%d,nick:%s", _myInfo.getUid(),_myInfo.getNick());
			_myUid = _myInfo.getUid();
		}else{
			LogUtils.i(TAG, "restoreMyInfoFromBundle,but ingore!");
		}
	}
	
	/**
	 * IMMsgManager gets the uid only if it has none. When the uid changes or the nick is null, the
	 * nick becomes empty and a matching disk copy is loaded and announced. A fetch with retry
	 * follows every time.
	 */
	public void setMyUid(int uid) {
		_myUid = uid;	
		
		IMMsgManager im = IMMsgManager.getInstance();	
		if (im.getUid() == 0){
			im.setUid(uid);	
		}
		
		UserActionTracker.setUserInfo(_myUid);
		
		if (_myUid != _myInfo.getUid() || _myInfo.getNick() == null){
			_myInfo.setUid(uid);
			_myInfo.setNick("");
			UserInfo info = readUserFromOnDisk(uid);
			if (info != null && info.getUid() == uid){
				_myInfo.updateFrom(info);
				EventBus.getDefault().post(new ClientEvent(
						ClientEvent.B_MY_INFO_UPDATE, null));	
			}
		}
		
		LogUtils.e(TAG, "setMyUiduid:%d,nick:%s", _myInfo.getUid(),_myInfo.getNick());
		updateUserInfo(uid,true,true,mMyUserInfoListener);			
	}
	
	/**
	 * Success resets the failure count. A failure posts setMyUid(_myUid) on a new Handler, which
	 * needs a Looper on the calling thread, after the failure count times 1000 ms, so the second
	 * failure waits 2000 ms.
	 */
	private OnUserInfoUpdateListener mMyUserInfoListener = new OnUserInfoUpdateListener() {
		public void onUpdated(int uid, UserInfo info, boolean fromCache) {
			mIsFetch = false;
			if (info != null) {
				_tryFailedCount = 0;
				_myInfo.updateFrom(info);
				LogUtils.d(TAG, "OnUserInfoUpdateListeneruid:%d,nick:%s", _myInfo.getUid(),_myInfo.getNick());
				EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));		
			}else{
				_tryFailedCount ++;
				if (_tryFailedCount <= MAX_FAILED_TRY_COUNT){
					Handler h = new Handler();
					h.postDelayed(new Runnable(){
						public void run(){
							setMyUid(_myUid);
						}
					},_tryFailedCount * 1000);

				}
			}	
		}
	};

	public void setMyAccount(String account) {
		myAccount = account;
	}
	
	public String getMyAccount() {
		return myAccount;
	}

	public int getMyUid() {
		return _myUid;
	}
	
	public void addListener(OnUserInfoUpdateListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(OnUserInfoUpdateListener listener) {
		mListeners.remove(listener);
	}

	public static interface OnUserInfoUpdateListener {
		void onUpdated(int uid, UserInfo user, boolean fromCache);
	}
}
