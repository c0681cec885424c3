package com.obtalin.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson bean: one user who gave gifts, with what the gifts cost in total. Field names are the JSON
 * keys.
 */
public class GiftPeopleInfo implements Parcelable {
    public int uid;
    public String name;
    public int cost;

    public GiftPeopleInfo() {
    }

    protected GiftPeopleInfo(Parcel in) {
        uid = in.readInt();
        name = in.readString();
        cost = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(name);
        dest.writeInt(cost);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GiftPeopleInfo> CREATOR = new Creator<GiftPeopleInfo>() {
        @Override
        public GiftPeopleInfo createFromParcel(Parcel in) {
            return new GiftPeopleInfo(in);
        }

        @Override
        public GiftPeopleInfo[] newArray(int size) {
            return new GiftPeopleInfo[size];
        }
    };
}
