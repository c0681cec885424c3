/*
 * One entry of a popularity ranking: uid, nickname, value, level and title, read from a JSON
 * object or a Parcel and exposed through the RankItem getters for display. The display getter
 * derives an avatar URL from the uid through AvatarUrlHelper instead of storing one.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.util.AvatarUrlHelper;
import com.utils.GsonTools;

import org.json.JSONObject;

public class PopularityRankInfo implements RankItem,Parcelable {
    public int uid;
    public String nick;
    public int value;
    public int level;
    public String title;

    public PopularityRankInfo() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: int, string, int, int, string.
     */
    protected PopularityRankInfo(Parcel in) {
        uid = in.readInt();
        nick = in.readString();
        value = in.readInt();
        level = in.readInt();
        title = in.readString();
    }

    public void readFromJson(JSONObject json) {
        uid = json.optInt("uid");
        nick = json.optString("nick");
        value = json.optInt("value");
        // Level and title come from the popularityLevel and popularityTitle keys, not from plain
        // level and title keys; absent keys yield 0 or an empty string.
        level = json.optInt("popularityLevel");
        title = json.optString("popularityTitle");
    }

    public String toJsonString() {
        return GsonTools.toJson(this);
    }

    @Override
    public String getRankDisplay() {
        // Computed on each call from the current uid, so it follows any later change to uid.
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
        dest.writeInt(uid);
        dest.writeString(nick);
        dest.writeInt(value);
        dest.writeInt(level);
        dest.writeString(title);
    }

    public static final Creator<PopularityRankInfo> CREATOR = new Creator<PopularityRankInfo>() {
        @Override
        public PopularityRankInfo createFromParcel(Parcel source) {
            return new PopularityRankInfo(source);
        }

        @Override
        public PopularityRankInfo[] newArray(int size) {
            return new PopularityRankInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
