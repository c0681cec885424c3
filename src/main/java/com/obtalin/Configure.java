/*
 * Wraps one private SharedPreferences file, named after the package, behind a single instance
 * reached through ins(), turning each app setting into a typed getter and setter pair. Every
 * setter writes with commit(), so the value is on disk when the call returns. The recording
 * setters then post an EventBus event carrying the new value. Keys are scoped three ways: global
 * constants, USERKEY prefixes built from the uid given to init(), and prefixes built from
 * AppData's current tokenInfo.uid read at each call. The constructor also works out the
 * first-install state once, from the splash and install flags.
 */
package com.obtalin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Configure {
	public static final String CONFIG_INSTALL_FLAG = "CONFIG_INSTALL_FLAG";
	public static final String CONFIG_LAST_ACCOUNT = "CONFIG_LAST_ACCOUNT";
	public static final String CONFIG_LAST_PASSWORD = "CONFIG_LAST_PASSWORD";
	public static final String CONFIG_LAST_TOKEN = "CONFIG_LAST_TOKEN";
	public static final String CONFIG_LAST_UID = "CONFIG_LAST_UID";
	public static final String CONFIG_LAST_FBTOKEN = "CONFIG_LAST_FBTOKEN";

	private static final String CONFIG_GUIDE_ENABLE = "GUIDE_ENABLED";
	public static final String CONFIG_SHOW_SPLASH = "CONFIG_SHOW_SPLASH";
	public static final String CONFIG_AREA_INFO_INIT = "CONFIG_AREA_INFO_INIT";
	public static final String DISCOVER_PLUGIN_DETAIL = "DISCOVER_PLUGIN_DETAIL";
	public static final String COFING_CREATE_SHORTCUT = "COFING_CREATE_SHORTCUT";
	public static final String UPDATE_DOWNLOAD_APK_ID = "UPDATE_DOWNLOAD_APK_ID";
	public static final String CONFIG_LAST_ACCESS_SHOW_CARD_CENTER = "CONFIG_LAST_ACCESS_SHOW_CARD_CENTER";
	public static final String RECORD_VOICE_VOLUME = "RECORD_VOICE_VOLUME";
	public static final String RECORD_MUSIC_VOLUME = "RECORD_MUSIC_VOLUME";
	public static final String RECORD_MUSIC_TONE = "RECORD_MUSIC_TONE";
	public static final String RECORD_REVER_TYPE = "RECORD_REVER_TYPE";

	public static final String CONFIG_ENABLE_DENOISE = "enable_denoise";
	public static final String CONFIG_ENABLE_CACHE_VIDEO = "enable_cache_video";
	public static final String CONFIG_ENABLE_AAC_FORMAT = "enable_aac"; // 编码方式

	public static final String FEED_UNREAD_UID = "feed_unread_uid";

	public static final String RECORD_REVER_CUSTOM1 = "RECORD_REVER_CUSTOM1";
	public static final String FEEDBACK_TEMP = "FEEDBACK_TEMP";


	public static final String GA_REPORT_TIME = "ga_report_time";

	public static final String CONFIG_FRI_RECOM = "friends_recom";  //新的朋友推荐开关

	public static final String CONFIG_LOCATION_SEX = "location_sex";
	public static final String CONFIG_RECEIVE_TYPE = "receive_type";
	public static final String CONFIG_SING_MODE = "sing_mode";

	public static final String CONFIG_LBS_ADDRESS = "CONFIG_LBS_ADDRESS";
	public static final String CONFIG_NEW_SONG_PUSH = "new_song_push";
	public static final String CONFIG_FANS_REMIND = "fans_remind";
	public static final String CONFIG_FRIEND_REMIND = "friend_remind";
	public static final String CONFIG_LIKE_REMIND = "like_remind";
	public static final String CONFIG_COMMENT_REMIND = "comment_remind";
	public static final String CONFIG_REPLY_REMIND = "reply_remind";
	public static final String CONFIG_JOIN_CHORUS_REMIND = "join_chorus_remind";
	public static final String CONFIG_PLAY_ONLY_WIFI = "play_only_wifi";
	public static final String CONFIG_DOWNLOAD_ONLY_WIFI = "download_only_wifi";

	public static final String BARRAGE_SWITCH = "barrage_switch";

	/**
	 * Built during class initialization, so AppApplication.getContext() must already return the
	 * application before anything first touches Configure.
	 */
	private static Configure g_config = new Configure();

	// 通用配置
	private SharedPreferences _spf;

	/**
	 * True only when this launch found the splash flag and the install flag both unset or true. It
	 * is cleared by the constructor otherwise, and later by savefirstInstallCompelete().
	 */
	private boolean _isFirstInstall = true;

	/**
	 * Set by init(). While it stays 0 or negative, USERKEY() leaves keys unprefixed, so those
	 * settings land in a slot that belongs to no user.
	 */
	private int uid = 0;
	
	public static Configure ins() {
		return g_config;
	}
	
	private Configure() {
		AppApplication app = AppApplication.getContext();
		// _spf must be assigned before isFirstStart() runs on the next line, because that method
		// reads from it.
		_spf = app.getSharedPreferences(app.getPackageName(),Context.MODE_PRIVATE);

		// The install flag is read only while the splash flag, which defaults to true, is still
		// set. Once setFirstStart(false) has been stored, every later construction reports
		// not-first-install. On the first read the install flag defaults to true and is written
		// false right away, so a second process start reads false even if the splash flag is still
		// set.
		if (isFirstStart()) {
			_isFirstInstall = _spf.getBoolean(CONFIG_INSTALL_FLAG, true);
			// 首次启动时读取安装标记并立即清除；非首次启动则视为升级安装
			if (_isFirstInstall) {
				_spf.edit().putBoolean(CONFIG_INSTALL_FLAG, false).commit();
			}
		} else {
			_isFirstInstall = false;
		}
		LogUtils.e("Load Data " + " ");
	}

	public void init(int uid_) {
		this.uid = uid_;
	}

	/**
	 * Example: uid 42 and key FEEDBACK_TEMP give 42_FEEDBACK_TEMP, while uid 0 returns the key
	 * unchanged. This uses the uid from init(), not the AppData tokenInfo.uid used by the remind
	 * and password keys.
	 */
	public String USERKEY(String key) {
		return uid > 0 ? uid + "_" + key : key;
	}

	public String getLastAccount() {
		return _spf.getString(CONFIG_LAST_ACCOUNT, "");
	}

	public String getLastPassword() {
		return _spf.getString(CONFIG_LAST_PASSWORD, "");
	}

	public String getLastToken() {
		return _spf.getString(CONFIG_LAST_TOKEN, "");
	}

	public int getLastUid() {
		return _spf.getInt(CONFIG_LAST_UID, 0); 
	}

	public String getLastFbToekn() {
		return _spf.getString(CONFIG_LAST_FBTOKEN, "");
	}

	/**
	 * Stores account, token and uid in one commit. The password parameter is not written, and any
	 * stored password is removed, so getLastPassword() returns an empty string afterwards.
	 */
	public void saveLastAccount(String account, String password, String token, int uid) {
		Editor editor = _spf.edit();
		editor.putString(CONFIG_LAST_ACCOUNT, account);
		editor.remove(CONFIG_LAST_PASSWORD);
		editor.putString(CONFIG_LAST_TOKEN, token);
		editor.putInt(CONFIG_LAST_UID, uid);
		editor.commit();
	}

	public void saveFbToken(String fbToken_) {
		Editor editor = _spf.edit();
		editor.putString(CONFIG_LAST_FBTOKEN, fbToken_);
		editor.commit();
	}

	/**
	 * Returns true when the splash flag has never been written.
	 */
	public boolean isFirstStart() {
		return _spf.getBoolean(CONFIG_SHOW_SPLASH, true);
	}

	public void setFirstStart(boolean bFirstStart) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_SHOW_SPLASH, bFirstStart);
		editor.commit();
	}

	public boolean isAreaInfoInit() {
		return _spf.getBoolean(CONFIG_AREA_INFO_INIT, false);
	}

	public void setAreaInfoInit(boolean bInit) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_AREA_INFO_INIT, bInit);
		editor.commit();
	}

	public boolean isEnableCreateShortCut() {
		return _spf.getBoolean(COFING_CREATE_SHORTCUT, true);
	}

	public void setEnableCreateShortCut(boolean enable) {
		Editor editor = _spf.edit();
		editor.putBoolean(COFING_CREATE_SHORTCUT, enable);
		editor.commit();
	}

	/**
	 * The value is written before the event is posted, so a subscriber that calls
	 * getRecordVoiceVolume() on ON_VOICE_VOLUME sees the new value. The music volume, tone and
	 * reverb setters below keep the same order.
	 */
	public void setRecordVoiceVolume(float volume) {
		Editor editor = _spf.edit();
		editor.putFloat(RECORD_VOICE_VOLUME, volume);
		editor.commit();
		EventBus.getDefault().post(new EventData(ShowEvent.ON_VOICE_VOLUME, volume));
	}

	public float getRecordVoiceVolume() {
		return _spf.getFloat(RECORD_VOICE_VOLUME, 1f);
	}

	public void setRecordMusicVolume(float volume) {
		Editor editor = _spf.edit();
		editor.putFloat(RECORD_MUSIC_VOLUME, volume);
		editor.commit();
		EventBus.getDefault().post(new EventData(ShowEvent.ON_MUSIC_VOLUME, volume));
	}

	public float getRecordMusicVolume() {
		return _spf.getFloat(RECORD_MUSIC_VOLUME, 1f);
	}

	public void setRecordMusicTone(int value) {
		Editor editor = _spf.edit();
		editor.putInt(RECORD_MUSIC_TONE, value);
		editor.commit();
		EventBus.getDefault().post(new EventData(ShowEvent.ON_MUSIC_TONE, value));
	}

	public int getRecordMusicTone() {
		return _spf.getInt(RECORD_MUSIC_TONE, 0);
	}

	public void setRecordReverType(int type) {
		Editor editor = _spf.edit();
		editor.putInt(RECORD_REVER_TYPE, type);
		editor.commit();
		EventBus.getDefault().post(new EventData(ShowEvent.ON_REVER_CHANGED, type));
	}

	public int getRecordReverType() {
		return _spf.getInt(RECORD_REVER_TYPE, 0);
	}

	/**
	 * The parameter is stored as the value. The key is the current tokenInfo.uid followed directly
	 * by feed_unread_uid with no separator, so uid 42 gives 42feed_unread_uid.
	 */
	public void setFeedUnread(int uid) {
		Editor editor = _spf.edit();
		editor.putInt(AppData.getInstance().tokenInfo.uid + FEED_UNREAD_UID, uid);
		editor.commit();
	}

	/**
	 * Each tag's timestamp lives under the tag plus _time, so tag feed gives feed_time.
	 * getUpdateTime returns 0 for a tag never set.
	 */
	public void setUpdateTime(String tag, long ms) {
		Editor editor = _spf.edit();
		editor.putLong(tag + "_time", ms);
		editor.commit();
	}

	public long getUpdateTime(String tag) {
		return _spf.getLong(tag + "_time", 0);
	}

	public int getFeedUnreadUid() {
		return _spf.getInt(AppData.getInstance().tokenInfo.uid + FEED_UNREAD_UID, 0);
	}

	/**
	 * From here through isJoinChorusRemind, keys are prefixed with tokenInfo.uid read at each
	 * call. After an account switch, a getter therefore reads that account's value or the default:
	 * false for new-song push and true for all the others.
	 */
	public void setNewSongPush(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_NEW_SONG_PUSH, flag);
		editor.commit();
	}

	public boolean isNewSongPush() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_NEW_SONG_PUSH, false);
	}

	public void setFansRemind(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_FANS_REMIND, flag);
		editor.commit();
	}

	public boolean isFansRemind() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_FANS_REMIND, true);
	}

	public void setFriendRemind(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_FRIEND_REMIND, flag);
		editor.commit();
	}

	public boolean isFriendRemind() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_FRIEND_REMIND, true);
	}

	public void setLikeRemind(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_LIKE_REMIND, flag);
		editor.commit();
	}

	public boolean isLikeRemind() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_LIKE_REMIND, true);
	}

	public void setPlayWifiOnly(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_PLAY_ONLY_WIFI, flag);
		editor.commit();
	}

	public boolean isPlayWifiOnly() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_PLAY_ONLY_WIFI, true);
	}

	public void setDownloadWifiOnly(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_DOWNLOAD_ONLY_WIFI, flag);
		editor.commit();
	}

	public boolean isDownloadWifiOnly() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_DOWNLOAD_ONLY_WIFI, true);
	}

	public void setCommentRemind(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_COMMENT_REMIND, flag);
		editor.commit();
	}

	public boolean isCommentRemind() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_COMMENT_REMIND, true);
	}

	public void setReplyRemind(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_REPLY_REMIND, flag);
		editor.commit();
	}

	public boolean isReplyRemind() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_REPLY_REMIND, true);
	}

	public void setJoinChorusRemind(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_JOIN_CHORUS_REMIND, flag);
		editor.commit();
	}

	public boolean isJoinChorusRemind() {
		return _spf.getBoolean(AppData.getInstance().tokenInfo.uid + CONFIG_JOIN_CHORUS_REMIND, true);
	}

	/**
	 * Holds one int per option index, so option 3 is stored under RECORD_REVER_OPTION_3. Unset
	 * options read as 0, and these keys are not user-scoped.
	 */
	public void setRecordReverOption(int option, int value) {
		Editor editor = _spf.edit();
		editor.putInt("RECORD_REVER_OPTION_" + option, value);
		editor.commit();
	}

	public int getRecordReverOption(int option) {
		return _spf.getInt("RECORD_REVER_OPTION_" + option, 0);
	}

	public String getUUID() {
		return _spf.getString("UUID", "");
	}

	public void setUUID(String uuid) {
		Editor editor = _spf.edit();
		editor.putString("UUID", uuid);
		editor.commit();
	}

	public String getAppVersionName() {
		return _spf.getString("APP_VERSION_NAME", "");
	}

	public void setAppVersionName(String versionName) {
		Editor editor = _spf.edit();
		editor.putString("APP_VERSION_NAME", versionName);
		editor.commit();
	}

	public long getLastCheckNewVersionTime() {
		return _spf.getLong("LAST_CHECK_NEW_VERSION", 0);
	}

	public void setLastCheckNewVersionTime(long ms) {
		Editor editor = _spf.edit();
		editor.putLong("LAST_CHECK_NEW_VERSION", ms);
		editor.commit();
	}

	/**
	 * The denoise, video cache and AAC settings are global and all default to true.
	 */
	public void setEnableDenoise(boolean enable) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_ENABLE_DENOISE, enable);
		editor.commit();
	}

	public boolean isEnableDenoise() {
		return _spf.getBoolean(CONFIG_ENABLE_DENOISE, true);
	}

	public void setEnableCacheVideo(boolean enable) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_ENABLE_CACHE_VIDEO, enable);
		editor.commit();
	}

	public boolean isEnableCacheVideo() {
		return _spf.getBoolean(CONFIG_ENABLE_CACHE_VIDEO, true);
	}

	public void setUseAacFormat(boolean enable) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_ENABLE_AAC_FORMAT, enable);
		editor.commit();
	}

	public boolean isUseAacFormat() {
		return _spf.getBoolean(CONFIG_ENABLE_AAC_FORMAT, true);
	}

	public void setDisabledMusicOriginal(boolean checked) {
		Editor editor = _spf.edit();
		// USERKEY-scoped, so the slot written depends on the uid passed to init() before this
		// call.
		editor.putBoolean(USERKEY("DISABLED_MUSIC_ORIGINAL"), checked);
		editor.commit();
	}

	public boolean isMusicOriginalDisabled() {
		return _spf.getBoolean(USERKEY("DISABLED_MUSIC_ORIGINAL"), false);
	}

	/**
	 * 保存最后一次进入卡牌展示的时间
	 */
	public void setLastAccessShowCardCenter(long milliseconds) {
		Editor editor = _spf.edit();
		editor.putLong(USERKEY(CONFIG_LAST_ACCESS_SHOW_CARD_CENTER), milliseconds);
		editor.commit();
	}

	/**
	 * 上次访问卡牌的时间
	 */
	public long getLastAccessShowCardCenter() {
		// getLong throws ClassCastException when the key holds another type. That case is
		// swallowed and reported as 0, the same as never visited.
		try {
			return _spf.getLong(USERKEY(CONFIG_LAST_ACCESS_SHOW_CARD_CENTER), 0);
		} catch (Exception e) {

		}
		return 0;
	}

	/**
	 * 获取临时未提交的反馈
	 */
	public String getTempFeedbackSaved() {
		return _spf.getString(USERKEY(FEEDBACK_TEMP), "");
	}

	public void saveTempFeedback(String feedback) {
		Editor editor = _spf.edit();
		editor.putString(USERKEY(FEEDBACK_TEMP), feedback);
		editor.commit();
	}

	/**
	 * 获取详细页MD5数据
	 */
	public String getLastDetailMD5(int plugin_id) {
		// The key combines plugin id and user, so plugin 7 with uid 42 gives
		// 42_7_DISCOVER_PLUGIN_DETAIL.
		return _spf.getString(USERKEY(plugin_id + "_" + DISCOVER_PLUGIN_DETAIL), "");
	}

	public void setLastDetailMD5(int plugin_id, String detailMD5) {
		Editor editor = _spf.edit();
		editor.putString(USERKEY(plugin_id + "_" + DISCOVER_PLUGIN_DETAIL), detailMD5);
		editor.commit();
	}

	public void setReverCustom1(String string) {
		Editor editor = _spf.edit();
		// Stored Base64-encoded and decoded again by getReverCustom1, so callers only handle the
		// plain string.
		editor.putString(RECORD_REVER_CUSTOM1, com.base64.Base64.encode(string));
		editor.commit();
	}

	public String getReverCustom1() {
		return com.base64.Base64.decode(_spf.getString(RECORD_REVER_CUSTOM1, ""));
	}

	/**
	 * Counts the distinct days recorded by addGaReportCount under this user key. With no entries
	 * it returns 0.
	 */
	public int getGaReportCount() {
		Set<String> defValues = new HashSet<String>();
		Set<String> times = _spf.getStringSet(USERKEY(GA_REPORT_TIME), defValues);
		return times.size();
	}

	public int addGaReportCount() {
		Set<String> defValues = new HashSet<String>();
		// 复制一份，不能直接修改 getStringSet 返回的集合
		Set<String> times = new HashSet<String>(_spf.getStringSet(USERKEY(GA_REPORT_TIME), defValues));
		// Works at day resolution: one yy-MM-dd entry per calendar day, so repeat calls on the
		// same day add nothing. Example: with 3 stored days and today absent, the size becomes 4,
		// is written and is returned. A second call the same day finds the size unchanged, skips
		// the write and returns 4.
		SimpleDateFormat fmt = new SimpleDateFormat("yy-MM-dd");
		Date now = new Date();
		String date = fmt.format(now);
		int oldSize = times.size();
		times.add(date);
		int newSize = times.size();
		// Writes only when today was new, which avoids a commit on every call.
		if (oldSize != newSize) {
			Editor editor = _spf.edit();
			editor.putStringSet(USERKEY(GA_REPORT_TIME), times);
			editor.commit();
			oldSize = newSize;
		}
		return oldSize;
	}
	
	public String getLastLbsAddress() {
		// Unlike most getters here, the default is null, so callers must handle an address that
		// was never saved.
		return _spf.getString(USERKEY(CONFIG_LBS_ADDRESS), null);
	}
	
	public void setLastLbsAddress(String lbs) {
		Editor editor = _spf.edit();
		editor.putString(USERKEY(CONFIG_LBS_ADDRESS), lbs);
		editor.commit();
	}

	/**
	 * 设置附近筛选性别。默认为2
	 */
	public void setLocationSex(int sex) {
		Editor editor = _spf.edit();
		editor.putInt(CONFIG_LOCATION_SEX, sex);
		editor.commit();
	}

	public int getLocationSex() {
		// The default of 2 applies until setLocationSex is called. This setting is not
		// user-scoped.
		return _spf.getInt(CONFIG_LOCATION_SEX, 2);
	}

	public void setReceiveType(int type) {
		Editor editor = _spf.edit();
		editor.putInt(CONFIG_RECEIVE_TYPE, type);
		editor.commit();
	}

	public int getReceiveType() {
		return _spf.getInt(CONFIG_RECEIVE_TYPE, 0);
	}

	public void setSingUseOriginal(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_SING_MODE, flag);
		editor.commit();
	}

	public boolean isSingUseOriginal() {
		// The sing mode, friend recommendation, receive type and location settings are global
		// rather than per user.
		return _spf.getBoolean(CONFIG_SING_MODE, false);
	}

	public void setFriendRecomm(boolean flag) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_FRI_RECOM, flag);
		editor.commit();
	}

	public boolean isFriendRecomm() {
		return _spf.getBoolean(CONFIG_FRI_RECOM, true);
	}
	public void setBarrageSwitchOn(boolean isOn){
		Editor editor = _spf.edit();
		editor.putBoolean(USERKEY(BARRAGE_SWITCH), isOn);
		editor.commit();
	}

	public boolean isBarrageSwitchOn(){
		return _spf.getBoolean(USERKEY(BARRAGE_SWITCH), true);
	}

	public boolean isFirstInstall() {
		// Fixed at construction or by savefirstInstallCompelete(); it is not reread from storage.
		return _isFirstInstall;
	}

	/**
	 * The caller's flag completes this prefix, and tokenInfo.uid goes in front, so uid 42 and flag
	 * pay give 42CONFIG_PASSWORD_INPUT_MILLIS_pay. This key holds when the last failure was saved.
	 * The TIME key below holds an int set by the caller.
	 */
	private static final String CONFIG_PASSWORD_INPUT_MILLIS = "CONFIG_PASSWORD_INPUT_MILLIS_";

	private static final String CONFIG_PASSWORD_INPUT_TIME = "CONFIG_PASSWORD_INPUT_TIME_";

	public long getLastPasswordFalureTimeMillis(String flag) {
		if (!TextUtils.isEmpty(flag)) {
			return _spf.getLong(AppData.getInstance().tokenInfo.uid + CONFIG_PASSWORD_INPUT_MILLIS + flag, 0);
		} else {
			return 0;
		}
	}

	/**
	 * An empty or null flag returns 0 and writes nothing. Otherwise it returns the exact timestamp
	 * it stored, so the caller can compare it with later readings without reading it back.
	 */
	public long saveLastPasswordFalureTimeMillis(String flag) {
		if (TextUtils.isEmpty(flag)) {
			return 0;
		}
		long millis = System.currentTimeMillis();
		Editor editor = _spf.edit();
		editor.putLong(AppData.getInstance().tokenInfo.uid + CONFIG_PASSWORD_INPUT_MILLIS + flag, millis);
		editor.commit();
		return millis;
	}

	/**
	 * An empty or null flag reads as 0, and setPasswordFalureTime ignores it entirely.
	 */
	public int getPasswordFalureTime(String flag) {
		if (!TextUtils.isEmpty(flag)) {
			return _spf.getInt(AppData.getInstance().tokenInfo.uid + CONFIG_PASSWORD_INPUT_TIME + flag, 0);
		} else {
			return 0;
		}
	}

	public void setPasswordFalureTime(String flag, int time) {
		if (!TextUtils.isEmpty(flag)) {
			Editor editor = _spf.edit();
			editor.putInt(AppData.getInstance().tokenInfo.uid + CONFIG_PASSWORD_INPUT_TIME + flag, time);
			editor.commit();
		}
	}

	/**
	 * 设置是否开启引导
	 * @param enabled true:开启，false:关闭
	 */
	public void setShowGuideEnabled(boolean enabled) {
		Editor editor = _spf.edit();
		editor.putBoolean(CONFIG_GUIDE_ENABLE, enabled);
		editor.commit();
	}

	/**
	 * 标记首次安装已完成
	 */
	public void savefirstInstallCompelete() {
		// Updates the field and the stored install flag together, so this instance and the next
		// constructor both see false.
		_isFirstInstall = false;
		_spf.edit().putBoolean(CONFIG_INSTALL_FLAG, _isFirstInstall).commit();	
	}
	
	/**
	 * 获取引导是否开启,默认开启
	 * @return true:开启，false:关闭
	 */
	public boolean getGuideEnabled() {
		return _spf.getBoolean(CONFIG_GUIDE_ENABLE, true);
	}
	
	/**
	 * 清除保存的密码和令牌
	 */
	public void clear(){
		// Blanks the password and token with empty strings instead of removing them. Account and
		// uid stay, so getLastAccount() and getLastUid() still return the previous login.
		Editor editor = _spf.edit();
		editor.putString(CONFIG_LAST_PASSWORD, "");
		editor.putString(CONFIG_LAST_TOKEN, "");
		editor.commit();
	}
	

}
