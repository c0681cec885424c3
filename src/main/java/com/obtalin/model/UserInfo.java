/*
 * Models a user profile that is parsed from JSON and passed between Android components as a
 * Parcelable. Every constructor loads the localized male and female labels and runs init, which
 * builds a static table of extra areas from a string-array resource while that table is still
 * null. updateInfo is the JSON path, shared by the JSON constructor and toObject; it normalizes
 * area and birthday through setArea and setBirthday. setArea looks up the area name in a content
 * provider first and falls back to the static table. Only part of the fields cross a Parcel. The
 * copy constructor and updateFrom share list references rather than duplicating the lists.
 */
package com.obtalin.model;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.database.RcProvider;
import com.database.model.Area;
import com.obtalin.AppApplication;
import com.google.gson.reflect.TypeToken;
import com.obtalin.R;
import com.obtalin.family.model.PopularityInfo;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;
import com.obtalin.template.IJsonToObject;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.TimeFormatHelper;
import com.utils.GsonTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfo implements Parcelable, IJsonToObject {
    /**
     * Key names that updateInfo reads from a user JSON object.
     */
    public final static String UID = "uid";
    public final static String SIGN = "sign";
    public final static String NICK = "nickname";
    public final static String FOCUS = "focusNum";
    public final static String FANS = "fanNum";
    public final static String SEX = "sex";
    public final static String BIRTHDAY = "birthday";
    public final static String AREA = "area";
    public final static String AVATAR_URL = "head";
    public final static String AVATAR_URL_RAW = "headRaw";
    public final static String IS_FAN = "isFan";
    public final static String SONG_NUM = "songNum";
    public final static String DEFAULT_IMAGE = "/img/default_face.png";

    /**
     * Stays 0 until set. updateInfo also leaves 0 when the uid key is absent.
     */
    private int uid = 0;
    private String sign;
    private String areaCode;
    private String areaName;
    private String nick;
    private int focus = 0;
    private int fans = 0;
    private int sex;
    private String birthdayStr;
    private Date birthday;
    private String avatarUrl;
    private boolean isFan;
    public int fanType;
    public int songNum;
    // wallet balances, received gifts, popularity and the right to send red envelopes
    public int gold;
    public int diamond;
    public ArrayList<KtvGiftInfo> gifts;
    public PopularityInfo popularityInfo;
    public boolean sendPermission;
    public String headRaw;
    public ArrayList<PhotoInfo> mPhotoList;
    public ArrayList<MedalInfo> medalInfos;

    /**
     * -1 means no level; updateInfo keeps -1 when the JSON has no level key.
     */
    public int level = -1;
    /** The family brand shown beside the user's name; null when the user wears none. */
    public UserTitle brandInfo;

    /**
     * Localized labels read from string resources. Because they are final, every constructor has
     * to assign them.
     */
    private final String MALE;
    private final String FEMALE;

    /**
     * init runs here, as in every constructor, so the static area table exists before setArea can
     * fall back to it.
     */
    public UserInfo() {
        super();
        Resources res = AppApplication.getContext().getResources();
        MALE = res.getString(R.string.male);
        FEMALE = res.getString(R.string.female);
        init();
    }

    /**
     * Reads in writeToParcel order. Fields the parcel does not carry, such as songNum, gold, gifts
     * and medalInfos, keep their defaults.
     */
    protected UserInfo(Parcel in) {
        uid = in.readInt();
        sign = in.readString();
        areaCode = in.readString();
        areaName = in.readString();
        nick = in.readString();
        focus = in.readInt();
        fans = in.readInt();
        sex = in.readInt();
        isFan = in.readByte() != 0;

        long tmpBirthday = in.readLong();
        // -1 is the sentinel writeToParcel uses for a null birthday.
        birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        birthdayStr = in.readString();
        avatarUrl = in.readString();
        fanType = in.readInt();
        mPhotoList = in.createTypedArrayList(PhotoInfo.CREATOR);
        level = in.readInt();

        Resources res = AppApplication.getContext().getResources();
        MALE = res.getString(R.string.male);
        FEMALE = res.getString(R.string.female);
        init();
    }

    /**
     * The photo and medal lists are shared with info, not copied. gold, diamond, gifts,
     * popularityInfo, sendPermission and brandInfo are not taken from info and stay at their
     * defaults.
     */
    public UserInfo(UserInfo info) {
        uid = info.uid;
        sign = info.sign;
        areaCode = info.areaCode;
        areaName = info.areaName;
        nick = info.nick;
        focus = info.focus;
        fans = info.fans;
        sex = info.sex;
        birthday = info.birthday;
        birthdayStr = info.birthdayStr;
        avatarUrl = info.avatarUrl;
        isFan = info.isFan;
        fanType = info.fanType;
        songNum = info.songNum;
        headRaw = info.headRaw;
        level = info.level;
        mPhotoList = info.mPhotoList;
        medalInfos = info.medalInfos;
        Resources res = AppApplication.getContext().getResources();
        MALE = res.getString(R.string.male);
        FEMALE = res.getString(R.string.female);
        init();
    }

    public UserInfo(JSONObject object) {
        Resources res = AppApplication.getContext().getResources();
        MALE = res.getString(R.string.male);
        FEMALE = res.getString(R.string.female);
        // init must come before updateInfo, because setArea reads twAreas and mTw when the
        // provider has no row for the area code.
        init();
        updateInfo(object);
    }

    /**
     * Localized prefix that setArea puts before a fallback area name; it is set together with
     * twAreas.
     */
    private static String mTw;
    private static Area[] twAreas;
    public static Area[] getTwAreas() {
        return twAreas;
    }
    /**
     * Builds the shared area table only while it is null. Each resource entry is split at commas,
     * with the first part as the area id and the second as the name; an entry without a comma
     * would throw on splits[1].
     */
    private void init() {
        if (twAreas == null) {
            Resources res = AppApplication.getContext().getResources();
            String[] twCities = res.getStringArray(R.array.tw_cities);
            int length = twCities.length;
            Area[] twAreas = new Area[length];
            Area area;
            String[] splits;
            for (int i = 0; i < length; i++) {
                area = new Area();
                splits = twCities[i].split(",");
                area.setAreaId(splits[0]);
                area.setAreaName(splits[1]);
                twAreas[i] = area;
            }
            // The local array is published only after every slot is filled, so code reading
            // twAreas never sees a partly built table.
            UserInfo.twAreas = twAreas;
            mTw = res.getString(R.string.taiwan);
        }
    }

    @Override
    public void toObject(JSONObject json) {
        updateInfo(json);
    }

    /**
     * Overwrites the scalar fields from data; an absent key gives 0, "" or false. The photo, gift,
     * popularity and medal fields are replaced only when their JSON entries are present, so a
     * partial object keeps the earlier values for those.
     */
    public void updateInfo(JSONObject data) {
        uid = data.optInt(UID);
        sign = data.optString(SIGN);
        nick = data.optString(NICK);

        setArea(data.optString(AREA));

        sex = data.optInt(SEX);
        setBirthday(data.optString(BIRTHDAY));
        fans = data.optInt(FANS);
        focus = data.optInt(FOCUS);
        avatarUrl = data.optString(AVATAR_URL);
        headRaw = data.optString(AVATAR_URL_RAW);
        isFan = data.optBoolean(IS_FAN);
        fanType = data.optInt("fanType");
        songNum = data.optInt(SONG_NUM);
        // An explicit -1 fallback, so a missing level stays distinguishable from level 0.
        level = data.optInt("level", -1);
        // brandInfo is reset to null when the JSON has no brandInfo object.
        brandInfo = data.optJSONObject("brandInfo") == null ? null : UserTitle.parse(data.optJSONObject("brandInfo"));

        JSONArray array = data.optJSONArray("photoWall");
        // An absent or empty photoWall keeps the previous list, or null.
        if (array != null && array.length() > 0) {
            mPhotoList = new ArrayList<PhotoInfo>();
            int length = array.length();
            PhotoInfo info;
            for (int i = 0; i < length; i++) {
                info = new PhotoInfo(array.optJSONObject(i));
                mPhotoList.add(info);
            }
        }

        gold = data.optInt("gold");
        diamond = data.optInt("diamond");
        sendPermission = data.optBoolean("sendPermission");
        JSONArray giftArray = data.optJSONArray("gifts");
        if (giftArray != null) {
            // The TypeToken subclass carries the generic list type at runtime so Gson can build
            // KtvGiftInfo elements.
            gifts = GsonTools.fromJson(giftArray.toString(), new TypeToken<ArrayList<KtvGiftInfo>>() {}.getType());
        }
        JSONObject popularity = data.optJSONObject("popularityInfo");
        if (popularity != null) {
            popularityInfo = new PopularityInfo();
            popularityInfo.readFromJson(popularity);
        }

        JSONArray medalArray = data.optJSONArray("badgeInfo");
        if (medalArray != null && medalArray.length() > 0) {
            int length = medalArray.length();
            medalInfos = new ArrayList<MedalInfo>(length);
            MedalInfo info;
            // Current time in seconds, compared with each medal's endTime. With nowTime 1000, a
            // medal ending at 1000 is kept and one ending at 999 is dropped.
            long nowTime = System.currentTimeMillis()/1000;
            for (int i = 0; i < length; i++) {
                info = new MedalInfo(medalArray.optJSONObject(i));
                if(nowTime <= info.endTime) {
                    medalInfos.add(info);
                }
            }
        }
    }

    /**
     * Stores the raw code, then resolves a display name. The empty string, null and "0" all map to
     * "-".
     */
    public void setArea(String area) {
        areaCode = area;
        if (area == null || area.length() == 0 || area.equals("0")) {
            areaName = "-";
            return;
        }
        // Queries the area table through the content provider for a row whose area_id equals the
        // code.
        Cursor cursor = AppApplication.getContext().getContentResolver()
                .query(RcProvider.AREA_CONTENT_URI, null, "area_id=?",
                        new String[]{area}, null);
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            // Takes area_name from the first matching row.
            areaName = cursor.getString(cursor.getColumnIndex("area_name"));
        } else {
            // Fallback scan of the static table. The loop does not stop at a match, so the last
            // matching entry sets the name. If nothing matches, areaName keeps its previous value.
            int length = twAreas.length;
            Area twArea;
            for (int i = 0; i < length; i++) {
                twArea = twAreas[i];
                if (twArea.getAreaId().equals(area)) {
                    areaName = mTw + " " + twArea.getAreaName();
                }
            }
        }
        // The cursor is closed on both the found and the fallback branch.
        if (cursor != null) {
            cursor.close();
        }
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    /**
     * Accepts two forms: exactly 8 characters as yyyyMMdd, or a longer string of seconds since the
     * epoch. Null or anything shorter than 8 clears both fields.
     */
    public void setBirthday(String birthdayStr) {
        this.birthdayStr = birthdayStr;
        if (birthdayStr == null || birthdayStr.length() < 8) {
            this.birthdayStr = null;
            this.birthday = null;
        } else if (birthdayStr.length() == 8) {
            try {
                int y = Integer.valueOf(birthdayStr.substring(0, 4));
                int m = Integer.valueOf(birthdayStr.substring(4, 6));
                int d = Integer.valueOf(birthdayStr.substring(6, 8));
                Calendar calendar = Calendar.getInstance();
                // Calendar months start at 0. "19900215" gives y=1990, m=2 and d=15, set as month
                // index 1. The time of day is taken from the current clock.
                calendar.set(y, m - 1, d);
                this.birthday = calendar.getTime();
            } catch (Exception e) {
                ExceptionLogUtil.logException(e);
            }
        } else {
            // Seconds are multiplied by 1000 to get milliseconds, and birthdayStr is rewritten in
            // the helper's date format. A non-numeric value here throws NumberFormatException to
            // the caller.
            birthday = new Date();
            birthday.setTime(Long.valueOf(birthdayStr) * 1000);
            this.birthdayStr = TimeFormatHelper.getInstance().getDateToString2(birthday);
        }
    }

    /**
     * Any nonzero code maps to the male label; only 0 maps to female.
     */
    public static String getSexString(int sex) {
        Resources res = AppApplication.getContext().getResources();
        return sex != 0 ? res.getString(R.string.male) : res.getString(R.string.female);
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getUid() {
        return uid;
    }

    public String getSign() {
        return sign;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getNick() {
        return nick;
    }

    public int getFocus() {
        return focus;
    }

    public int getFans() {
        return fans;
    }

    public int getSex() {
        return sex;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getBirthdayStr() {
        return birthdayStr;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }


    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isFan() {
        return isFan;
    }

    public void setIsFan(boolean isFan) {
        this.isFan = isFan;
    }

    /**
     * Copies onto an existing instance. songNum, headRaw, medalInfos and brandInfo keep their
     * current values. mPhotoList and gifts become shared references to the source's lists.
     */
    public void updateFrom(UserInfo source) {
        this.fans = source.fans;
        this.focus = source.focus;
        this.sex = source.sex;

        uid = source.uid;
        sign = source.sign;
        areaCode = source.areaCode;
        areaName = source.areaName;
        nick = source.nick;
        birthday = source.birthday;
        birthdayStr = source.birthdayStr;
        avatarUrl = source.avatarUrl;
        isFan = source.isFan;
        fanType = source.fanType;
        mPhotoList = source.mPhotoList;
        level = source.level;
        gold = source.gold;
        diamond = source.diamond;
        gifts = source.gifts;
        popularityInfo = source.popularityInfo;
        sendPermission = source.sendPermission;
    }

    @Override
    public String toString() {
        // Produces a short form such as "[uid:5,name:x, avatar:y]".
        return "[uid:" + uid + ",name:" + nick + ", avatar:" + avatarUrl + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these values are parcelled. songNum, headRaw, gold, diamond, gifts, popularityInfo,
        // sendPermission, medalInfos and brandInfo are not written, so they arrive at their
        // defaults.
        dest.writeInt(uid);
        dest.writeString(sign);
        dest.writeString(areaCode);
        dest.writeString(areaName);
        dest.writeString(nick);
        dest.writeInt(focus);
        dest.writeInt(fans);
        dest.writeInt(sex);
        dest.writeByte(isFan ? (byte) 1 : (byte) 0);
        // Writes milliseconds, or -1 for a null birthday, which the Parcel constructor turns back
        // into null.
        dest.writeLong(birthday != null ? birthday.getTime() : -1);
        dest.writeString(birthdayStr);
        dest.writeString(avatarUrl);
        dest.writeInt(fanType);
        // The Parcel constructor reads this back with createTypedArrayList and PhotoInfo.CREATOR;
        // it must stay between fanType and level.
        dest.writeTypedList(mPhotoList);
        dest.writeInt(level);
    }

    /**
     * Android looks up this static field by name to rebuild instances; createFromParcel hands the
     * parcel to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
