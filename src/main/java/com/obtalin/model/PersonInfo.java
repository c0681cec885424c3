/*
 * Holds a user profile that is filled from server JSON, copied from another instance or rebuilt
 * from a Parcel. updateInfo applies only the keys present in the JSON, through setters, several of
 * which do extra work. setArea looks up a display name through a content provider, setBirthday
 * parses and validates, setMobileNum strips a prefix and setMedal appends parsed medals.
 * writeToParcel and updateFrom(Parcel) must write and read fields in exactly the same order. The
 * medal list, accountTemp and isTemp do not travel through the Parcel.
 */
package com.obtalin.model;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.database.RcProvider;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.TimeFormatHelper;
import com.utils.LogUtils;
import com.utils.PhoneMisc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonInfo implements Parcelable {
    /**
     * JSON keys read by updateInfo; the bound phone number is read with the literal key
     * "bindPhone" instead of a constant.
     */
    public static final String UID = "uid";
    public static final String SIGN = "sign";
    public static final String FACE = "face";
    public static final String FACEID = "faceId";
    public static final String AREA = "area";
    public static final String NICK = "nick";
    public static final String SINGLERLEVEL = "singerLevel";
    public static final String COIN = "coin";
    public static final String FANS = "fans";
    public static final String ACCOUNT = "account";
    public static final String ACCOUNTTEMP = "resetAccount";
    public static final String RICHLEVEL = "richlevel";
    public static final String FOCUS = "focus";
    public static final String FLOWER = "flower";
    public static final String SINGERTITLE = "singerTitle";
    public static final String RICHNUM = "richNum";
    public static final String ISSINGER = "isSinger";
    public static final String EXPERIENCE = "experience";
    public static final String SEX = "sex";
    public static final String ISFAN = "isFan";
    public static final String SID = "sid";
    public static final String CID = "cid";
    public static final String BIRTHDAY = "birthday";
    public static final String ISTEMP = "isTemp";
    /**
     * 默认头像
     */
    public static final String DEFAULT_IMAGE = "/img/default_face.png";
    public static final String MEDAL = "medal";
    private int isFan;
    private int uid = 0;
    private String sign = "";
    private String face = "";
    private int faceId = 0;
    private String area = "";
    public String areaName = "";
    private String nick = "";
    private int singerLevel = 0;
    private int coin = 0;
    private int fans = 0;
    private String account = "";
    // 帐号是否为临时帐号
    private boolean accountTemp = false;
    private int richLevel = 0;
    private int focus = 0;
    private int flower = 0;
    private String singerTitle = "";
    private int richNum;
    private int isSinger;
    private int experience;
    private int sex;
    private int isTemp = 1;// 标志账号是否是GUEST用户

    // 主播SID
    private long sid = 0;
    // 歌房CID
    private long cid = 0;

    private String mobileNum = "";
    // 用于保存用户生日
    private String birthdaystr = "19000101";
    /**
     * The deprecated Date(year - 1900, month, day) constructor gives 1 January 1900 in the local
     * time zone, matching the default string 19000101.
     */
    private Date birthday = new Date(0, 0, 1);
    /**
     * Grows by appending in setMedal. updateFrom(PersonInfo) takes the source's list object, and
     * updateFrom(Parcel) replaces it with an empty one.
     */
    private List<Medal> listMedal = new ArrayList<>();

    /**
     * Parcel readers rebuild instances through the Parcel constructor, which reads fields in
     * writeToParcel's order.
     */
    public static final Creator<PersonInfo> CREATOR = new Creator<PersonInfo>() {
        @Override
        public PersonInfo createFromParcel(Parcel source) {
            return new PersonInfo(source);
        }

        @Override
        public PersonInfo[] newArray(int size) {
            return new PersonInfo[size];
        }
    };

    public PersonInfo() {

    }

    public PersonInfo(Parcel in) {
        updateFrom(in);
    }

    /**
     * Partial update: each key is applied only when present, so missing keys keep their current
     * values, and a null object changes nothing. For example, {"nick":"a","sex":1} changes only
     * nick and sex. A key that is present with a non-numeric value still calls its int setter,
     * with optInt supplying 0.
     */
    public void updateInfo(JSONObject obj) {
        if (null != obj) {
            if (obj.has(PersonInfo.UID)) {
                setUid(obj.optInt(PersonInfo.UID));
            }
            if (obj.has(PersonInfo.SIGN)) {
                setSign(obj.optString(PersonInfo.SIGN));
            }
            if (obj.has(PersonInfo.FACE)) {
                setFace(obj.optString(PersonInfo.FACE));
            }
            if (obj.has(PersonInfo.FACEID)) {
                setFaceId(obj.optInt(PersonInfo.FACEID));
            }
            // setArea also runs a content provider query on each call.
            if (obj.has(PersonInfo.AREA)) {
                String area = obj.optString(PersonInfo.AREA);
                setArea(area);
            }
            if (obj.has(PersonInfo.NICK)) {
                setNick(obj.optString(PersonInfo.NICK));
            }
            if (obj.has(PersonInfo.SINGLERLEVEL)) {
                setSingerLevel(obj.optInt(PersonInfo.SINGLERLEVEL));
            }
            if (obj.has(PersonInfo.COIN)) {
                setCoin(obj.optInt(PersonInfo.COIN));
            }
            if (obj.has(PersonInfo.FANS)) {
                setFans(obj.optInt(PersonInfo.FANS));
            }
            if (obj.has(PersonInfo.ACCOUNT)) {
                setAccount(obj.optString(ACCOUNT));
            }
            if (obj.has(PersonInfo.ACCOUNTTEMP)) {
                setAccountTemp(obj.optBoolean(PersonInfo.ACCOUNTTEMP));
            }
            if (obj.has(PersonInfo.RICHLEVEL)) {
                setRichLevel(obj.optInt(PersonInfo.RICHLEVEL));
            }
            if (obj.has(PersonInfo.FOCUS)) {
                setFocus(obj.optInt(PersonInfo.FOCUS));
            }
            if (obj.has(PersonInfo.FLOWER)) {
                setFlower(obj.optInt(PersonInfo.FLOWER));
            }
            if (obj.has(PersonInfo.SINGERTITLE)) {
                setSingerTitle(obj.optString(PersonInfo.SINGERTITLE));
            }
            if (obj.has(PersonInfo.RICHNUM)) {
                setRichNum(obj.optInt(PersonInfo.RICHNUM));
            }
            if (obj.has(PersonInfo.ISSINGER)) {
                setIsSinger(obj.optInt(PersonInfo.ISSINGER));
            }
            if (obj.has(PersonInfo.EXPERIENCE)) {
                setExperience(obj.optInt(PersonInfo.EXPERIENCE));
            }
            if (obj.has(PersonInfo.SEX)) {
                setSex(obj.optInt(PersonInfo.SEX));
            }
            if (obj.has(PersonInfo.ISFAN)) {
                setIsFan(obj.optInt(PersonInfo.ISFAN));
            }
            // optJSONArray yields null when the value is not an array. setMedal then fails on its
            // first length call and catches that failure itself.
            if (obj.has(PersonInfo.MEDAL)) {
                JSONArray ary = obj.optJSONArray(PersonInfo.MEDAL);
                setMedal(ary);
            }
            if (obj.has(PersonInfo.SID)) {
                setLiveSid(obj.optLong(PersonInfo.SID));
            }
            if (obj.has(PersonInfo.CID)) {
                setLiveCid(obj.optLong(PersonInfo.CID));
            }
            // Strings that are too short or cannot be parsed are logged, and the previous birthday
            // is kept.
            if (obj.has(PersonInfo.BIRTHDAY)) {
                setBirthday(obj.optString(PersonInfo.BIRTHDAY));
            }
            if (obj.has("bindPhone")) {
                setMobileNum(obj.optString("bindPhone"));
            }

            if (obj.has(ISTEMP)) {
                setIsTemp(obj.optInt(ISTEMP));
            }

        }
    }

    /**
     * Appends to the existing list without clearing it, so passing the same array twice lists each
     * medal twice. src and title are required because getString throws for a missing key. The
     * catch then ends the loop, and medals added before that entry stay in the list. endTime
     * defaults to 0, and the icon URL is a fixed host prefix followed by src.
     */
    public void setMedal(JSONArray ary) {
        try {
            for (int i = 0; i < ary.length(); i++) {
                JSONObject json = ary.getJSONObject(i);
                Medal medal = new Medal();
                medal.iconUrl = "http://www.songapp.example" + json.getString("src");
                medal.title = json.getString("title");
                medal.endTime = json.optLong("endTime", 0);
                listMedal.add(medal);
            }
        } catch (Exception e) {
            LogUtils.d("PersonInfo", e.getMessage());
        }
    }

    public List<Medal> getMedal() {
        return listMedal;
    }

    public int getIsFan() {
        return isFan;
    }

    public void setIsFan(int isFan) {
        this.isFan = isFan;
    }

    /**
     * Returns the int uid widened to long.
     */
    public long getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getFace() {
        return face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public int getFaceId() {
        return faceId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public String getArea() {
        return area;
    }

    /**
     * Stores the code, then copies area_name from the first area table row whose area_id equals
     * it. With no matching row or a null cursor, areaName keeps its previous value. The query runs
     * on the calling thread.
     */
    public void setArea(String area) {
        this.area = area;
        Cursor c = AppApplication.getContext().getContentResolver().query(RcProvider.AREA_CONTENT_URI, null, "area_id=?", new String[]{area}, null);
        if (c != null && c.moveToFirst()) {
            this.areaName = c.getString(c.getColumnIndex("area_name"));
        }
        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
    }

    public String getSexString() {
        Resources res = AppApplication.getContext().getResources();
        // Only 0 maps to the male string; every other value maps to the female string.
        return sex == 0 ? res.getString(R.string.male) : res.getString(R.string.female);
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isAccountTemp() {
        return accountTemp;
    }

    public void setAccountTemp(boolean accountTemp) {
        this.accountTemp = accountTemp;
    }

    public int getRichLevel() {
        return richLevel;
    }

    public void setRichLevel(int richLevel) {
        this.richLevel = richLevel;
    }

    public int getFocus() {
        return focus;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public int getFlower() {
        return flower;
    }

    public void setFlower(int flower) {
        this.flower = flower;
    }

    public int getSingerLevel() {
        return singerLevel;
    }

    public void setSingerLevel(int singerLevel) {
        this.singerLevel = singerLevel;
    }

    public String getSingerTitle() {
        return singerTitle;
    }

    public void setSingerTitle(String singerTitle) {
        this.singerTitle = singerTitle;
    }

    public int getRichNum() {
        return richNum;
    }

    public void setRichNum(int richNum) {
        this.richNum = richNum;
    }

    public int getIsSinger() {
        return isSinger;
    }

    public void setIsSinger(int isSinger) {
        this.isSinger = isSinger;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public long getLiveSid() {
        return sid;
    }

    public void setLiveSid(long sid) {
        this.sid = sid;
    }

    public long getLiveCid() {
        return cid;
    }

    public void setLiveCid(long cid) {
        this.cid = cid;
    }

    public Date getBirthday() {
        return this.birthday;
    }

    public String getBirthdayString() {
        return this.birthdaystr;
    }

    /**
     * Needs at least 8 characters, e.g. "19900515". Shorter strings, and strings the time helper
     * returns null for, are logged as exceptions, and both the Date and the string keep their
     * previous values. On success the string is stored exactly as given, so getBirthdayString
     * returns the caller's text.
     */
    public void setBirthday(String birthday_str) {
        if (null != birthday_str && birthday_str.length() >= 8) {
            Date date = TimeFormatHelper.getInstance()
                    .getStringToDate2(birthday_str);

            if (null == date) {
                ExceptionLogUtil
                        .logException(new RuntimeException(
                                "PersonInfo,setBirthday error!"));
            } else {
                this.birthday = date;
                this.birthdaystr = birthday_str;
            }
        } else {
            ExceptionLogUtil.logException(new RuntimeException(
                    "PersonInfo,setBirthday error!"));
        }
    }

    public String getMobileNum() {
        return this.mobileNum;
    }

    // 去除台湾手机号码的前缀
    public void setMobileNum(String mobileNum) {
        this.mobileNum = PhoneMisc.trimTwPhoneNumPrefix(mobileNum);
    }

    // 是否是GUEST用户
    public boolean getIsTemp() {
        // Only exactly 1 counts as a guest. Because the field starts at 1, a fresh instance
        // reports a guest until updateInfo sees isTemp.
        return isTemp == 1 ? true : false;
    }

    public void setIsTemp(int isTemp) {
        this.isTemp = isTemp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies the scalars and strings. birthday and listMedal are assigned by reference, so
     * afterwards both instances hold the same Date and medal list objects. accountTemp and isTemp
     * keep this instance's values.
     */
    public void updateFrom(PersonInfo src) {
        this.faceId = src.faceId;
        this.singerLevel = src.singerLevel;
        this.coin = src.coin;
        this.fans = src.fans;
        this.richLevel = src.richLevel;
        this.focus = src.focus;
        this.flower = src.flower;
        this.richNum = src.richNum;
        this.isSinger = src.isSinger;
        this.experience = src.experience;
        this.sex = src.sex;
        this.isFan = src.isFan;

        this.uid = src.uid;
        this.sid = src.sid;
        this.cid = src.cid;
        this.sign = src.sign;
        this.face = src.face;
        this.area = src.area;
        this.areaName = src.areaName;
        this.nick = src.nick;
        this.account = src.account;
        this.singerTitle = src.singerTitle;
        this.mobileNum = src.mobileNum;
        this.birthdaystr = src.birthdaystr;

        this.birthday = src.birthday;
        this.listMedal = src.listMedal;
    }

    /**
     * The order must match writeToParcel field by field; reading an int where a long was written
     * shifts every later field. Medals are not in the Parcel, so the list is reset to empty.
     */
    public void updateFrom(Parcel source) {
        this.faceId = source.readInt();
        this.singerLevel = source.readInt();
        this.coin = source.readInt();
        this.fans = source.readInt();
        this.richLevel = source.readInt();
        this.focus = source.readInt();
        this.flower = source.readInt();
        this.richNum = source.readInt();
        this.isSinger = source.readInt();
        this.experience = source.readInt();
        this.sex = source.readInt();
        this.isFan = source.readInt();

        this.uid = source.readInt();
        this.sid = source.readLong();
        this.cid = source.readLong();
        this.sign = source.readString();
        this.face = source.readString();
        this.area = source.readString();
        this.areaName = source.readString();
        this.nick = source.readString();
        this.account = source.readString();
        this.singerTitle = source.readString();
        this.mobileNum = source.readString();
        this.birthdaystr = source.readString();

        // Writes into the existing Date object instead of creating a new one.
        this.birthday.setTime(source.readLong());
        this.listMedal = new ArrayList<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(faceId);
        dest.writeInt(singerLevel);
        dest.writeInt(coin);
        dest.writeInt(fans);
        dest.writeInt(richLevel);
        dest.writeInt(focus);
        dest.writeInt(flower);
        dest.writeInt(richNum);
        dest.writeInt(isSinger);
        dest.writeInt(experience);
        dest.writeInt(sex);
        dest.writeInt(isFan);

        dest.writeInt(uid);
        dest.writeLong(sid);
        dest.writeLong(cid);
        dest.writeString(sign);
        dest.writeString(face);
        dest.writeString(area);
        dest.writeString(areaName);
        dest.writeString(nick);
        dest.writeString(account);
        dest.writeString(singerTitle);
        dest.writeString(mobileNum);
        dest.writeString(birthdaystr);
        dest.writeLong(birthday.getTime());
    }

    /**
     * A non-static inner class, so each Medal holds a reference to the PersonInfo that created it.
     * Its fields are filled by setMedal.
     */
    public class Medal {
        public String iconUrl;
        public String title;
        public long endTime;
    }

}
