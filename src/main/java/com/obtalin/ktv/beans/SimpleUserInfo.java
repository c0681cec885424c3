/*
 * Filled from a JSON user entry through toObject and passed between components as a Parcelable.
 * The parcel carries the three fields in a fixed order, which writeToParcel and CREATOR must keep
 * the same.
 */
package com.obtalin.ktv.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

/**
 * A user's id, nick and avatar, as user._getUsersInfo lists them.
 */
public class SimpleUserInfo implements IJsonToObject, Parcelable {
    public int uid;
    public String nickname;
    public String avatarUrl;

    public SimpleUserInfo() {
    }

    @Override
    public void toObject(JSONObject json) {
        uid = json.optInt("uid");
        nickname = json.optString("nickname");
        // The avatar comes from the "head" key. Missing keys give 0 or "".
        avatarUrl = json.optString("head");
    }

    public int getUid() {
        return uid;
    }

    public String getNick() {
        return nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order uid, nickname, avatarUrl. createFromParcel reads in this exact
        // order, so adding or moving a field means changing both.
        dest.writeInt(uid);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
    }

    public static final Creator<SimpleUserInfo> CREATOR = new Creator<SimpleUserInfo>() {
        @Override
        public SimpleUserInfo createFromParcel(Parcel in) {
            SimpleUserInfo info = new SimpleUserInfo();
            info.uid = in.readInt();
            info.nickname = in.readString();
            info.avatarUrl = in.readString();
            return info;
        }

        @Override
        public SimpleUserInfo[] newArray(int size) {
            return new SimpleUserInfo[size];
        }
    };
}
