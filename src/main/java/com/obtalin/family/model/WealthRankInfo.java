/*
 * One entry of a wealth ranking. It has the same fields, parcel layout and RankItem getters as the
 * popularity ranking entry, but its level and title come from the wealth keys. Instances are built
 * from a JSON object or a Parcel; this class has no JSON output method.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.util.AvatarUrlHelper;

import org.json.JSONObject;

public class WealthRankInfo implements RankItem, Parcelable {
    public int uid;
    public String nick;
    public int value;
    public int level;
    public String title;

    public WealthRankInfo() {

    }

    protected WealthRankInfo(Parcel in) {
        uid = in.readInt();
        nick = in.readString();
        value = in.readInt();
        level = in.readInt();
        title = in.readString();
    }

    /**
     * value is read from the generic value key, while level and title use wealthLevel and
     * wealthTitle; missing keys give 0 or an empty string.
     */
    public void readFromJson(JSONObject json) {
        uid = json.optInt("uid");
        nick = json.optString("nick");
        value = json.optInt("value");
        level = json.optInt("wealthLevel");
        title = json.optString("wealthTitle");
    }

    @Override
    public String getRankDisplay() {
        return AvatarUrlHelper.getAvatarUrl(uid, true);
    }

    @Override
    public String getNick() {
        return nick;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public int getUid() {
        return uid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes int, string, int, int, string, the same sequence the Parcel constructor reads
        // back.
        dest.writeInt(uid);
        dest.writeString(nick);
        dest.writeInt(value);
        dest.writeInt(level);
        dest.writeString(title);
    }

    public static final Creator<WealthRankInfo> CREATOR = new Creator<WealthRankInfo>() {
        @Override
        public WealthRankInfo createFromParcel(Parcel source) {
            return new WealthRankInfo(source);
        }

        @Override
        public WealthRankInfo[] newArray(int size) {
            return new WealthRankInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
