/*
 * Carries a user's rank-page header between Android components as a Parcel. The protected
 * constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR is how
 * the platform rebuilds an object from a parcel, so a new field has to be added at the same place
 * on both sides.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Head of a user's wealth or popularity rank page: the user, the level reached and the tip for the
 * next one.
 */
public class UserRankTitleInfo implements Parcelable {
    public int uid;
    public String nick;
    public String avatarUrl;
    public int level;
    public String levelTitle;
    public String nextLevelTip;
    public int score;
    public String title;
    public String subTitle;

    public UserRankTitleInfo() {
    }

    protected UserRankTitleInfo(Parcel in) {
        uid = in.readInt();
        nick = in.readString();
        avatarUrl = in.readString();
        level = in.readInt();
        levelTitle = in.readString();
        nextLevelTip = in.readString();
        score = in.readInt();
        title = in.readString();
        subTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(nick);
        dest.writeString(avatarUrl);
        dest.writeInt(level);
        dest.writeString(levelTitle);
        dest.writeString(nextLevelTip);
        dest.writeInt(score);
        dest.writeString(title);
        dest.writeString(subTitle);
    }

    /**
     * 0 states that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android unparcels a Parcelable through this public static field named CREATOR; newArray
     * serves typed arrays of it.
     */
    public static final Creator<UserRankTitleInfo> CREATOR = new Creator<UserRankTitleInfo>() {
        @Override
        public UserRankTitleInfo createFromParcel(Parcel source) {
            return new UserRankTitleInfo(source);
        }

        @Override
        public UserRankTitleInfo[] newArray(int size) {
            return new UserRankTitleInfo[size];
        }
    };
}
