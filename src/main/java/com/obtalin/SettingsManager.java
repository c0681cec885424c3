package com.obtalin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.obtalin.im.utils.ContactManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.FriendInfo;
import com.obtalin.model.PhoneRegion;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.UserInfo;
import com.utils.GsonTools;
import com.utils.PhoneMisc;

import java.util.List;
import java.util.Locale;

/**
 * Settings of the newer screens, kept in their own preferences file. The recording, barrage,
 * original-vocal and feed settings they share with the rest of the app are Configure's.
 */
public class SettingsManager {
    private static SettingsManager sInstance;
    private final SharedPreferences sp;

    public static synchronized SettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManager();
        }
        return sInstance;
    }

    private SettingsManager() {
        sp = AppApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** False while a code for this number was asked for less than the given seconds ago. */
    public boolean canRequestCode(String phone, int seconds) {
        return !phone.equals(sp.getString("last_phone", null))
                || System.currentTimeMillis() - sp.getLong("last_phone_time", 0) >= seconds * 1000L;
    }

    public void saveLastPhone(String phone) {
        sp.edit().putString("last_phone", phone).putLong("last_phone_time", System.currentTimeMillis()).apply();
    }

    /** The region chosen last, or null before any choice. */
    public PhoneRegion getSelectedRegion() {
        String json = sp.getString("region", null);
        return json == null ? null : GsonTools.fromJson(json, PhoneRegion.class);
    }

    /** The region a phone number is taken to be in: the one chosen last, else the app's home region (Taiwan). */
    public PhoneRegion getDefaultRegion() {
        PhoneRegion selected = getSelectedRegion();
        return selected != null ? selected : new PhoneRegion(PhoneMisc.TW_PHONE_PREFIX, new Locale("", "TW").getDisplayCountry());
    }

    public void saveRegion(PhoneRegion region) {
        sp.edit().putString("region", GsonTools.toJson(region)).apply();
    }

    public boolean isRedSoundEnabled() {
        return sp.getBoolean("red_sound", true);
    }

    public void setRedSoundEnabled(boolean enabled) {
        sp.edit().putBoolean("red_sound", enabled).apply();
    }

    public boolean isRedPromptEnabled() {
        return sp.getBoolean("red_prompt", true);
    }

    public void setRedPromptEnabled(boolean enabled) {
        sp.edit().putBoolean("red_prompt", enabled).apply();
    }

    public boolean isAutoExchangeEnabled() {
        return sp.getBoolean("auto_exchange", false);
    }

    public void setAutoExchangeEnabled(boolean enabled) {
        sp.edit().putBoolean("auto_exchange", enabled).apply();
    }

    public void setExchangeHintDisabled(boolean disabled) {
        sp.edit().putBoolean("exchange_hint_disabled", disabled).apply();
    }

    /** Whether deleting a chat record also deletes its messages, per user. */
    public boolean isDeleteAssociated(int uid) {
        return sp.getBoolean(uid + "_delete_associated", false);
    }

    public void setDeleteAssociated(int uid, boolean associated) {
        sp.edit().putBoolean(uid + "_delete_associated", associated).apply();
    }

    /** The unsent text of a chat between the two users, or null. */
    public String loadEditText(int ownerUid, int targetUid) {
        return sp.getString("draft_" + ownerUid + "_" + targetUid, null);
    }

    public void saveEditText(int ownerUid, int targetUid, String text) {
        sp.edit().putString("draft_" + ownerUid + "_" + targetUid, text).apply();
    }

    public void setKtvBroadcastShowTime(int time) {
        sp.edit().putInt("ktv_broadcast_show_time", time).apply();
    }

    /** The room's sing volume, 0 to 100. */
    public int getVolume() {
        return sp.getInt("ktv_volume", 50);
    }

    public void setVolume(Integer volume) {
        sp.edit().putInt("ktv_volume", volume).apply();
    }

    public boolean isImMicGuideNeeded() {
        return sp.getBoolean("im_mic_guide", true);
    }

    public void setImMicGuideNeeded(boolean needed) {
        sp.edit().putBoolean("im_mic_guide", needed).apply();
    }

    public int getFirstFaceLevel() {
        return sp.getInt("face_level_1", 0);
    }

    public void setFirstFaceLevel(int level) {
        sp.edit().putInt("face_level_1", level).apply();
    }

    public int getSecondFaceLevel() {
        return sp.getInt("face_level_2", 0);
    }

    public void setSecondFaceLevel(int level) {
        sp.edit().putInt("face_level_2", level).apply();
    }

    public int getThirdFaceLevel() {
        return sp.getInt("face_level_3", 0);
    }

    public void setThirdFaceLevel(int level) {
        sp.edit().putInt("face_level_3", level).apply();
    }

    /** The signed-in user's nickname, "" while it is unknown. */
    public String getNickname() {
        UserInfo me = UserInfoManager.getInstance().getMyInfo();
        return me == null || me.getNick() == null ? "" : me.getNick();
    }

    /** The number of friends in the contact list. */
    public int getFriendCount() {
        List<FriendInfo> friends = ContactManager.getInstance().getContactList();
        return friends == null ? 0 : friends.size();
    }

    public int getFavoriteCount() {
        return sp.getInt(AppData.getInstance().tokenInfo.uid + "_favorite_count", 0);
    }

    /** The local records of a work type (0 songs, 1 videos) not yet uploaded, or null. */
    public List<SingRecordData> getRecords(int workType) {
        String json = sp.getString("records_" + workType, null);
        return json == null ? null : GsonTools.<List<SingRecordData>>fromJson(json, new TypeToken<List<SingRecordData>>() {}.getType());
    }

    public void saveRecords(int workType, List<SingRecordData> records) {
        sp.edit().putString("records_" + workType, records == null ? null : GsonTools.toJson(records)).apply();
    }

    /** Whether the "new" mark of this link has been seen. */
    public boolean hasShown(String url) {
        return sp.getBoolean("shown_" + url, false);
    }

    public void markShown(String url) {
        sp.edit().putBoolean("shown_" + url, true).apply();
    }
}
