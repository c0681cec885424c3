/*
 * Holds one request to join a family: the apply id, the applicant's uid and nick, and a time
 * value. It is filled either from JSON or from a Parcel, and exposed through FamilyApplyItem,
 * whose getDescription always gives null here.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FamilyApplyInfo implements Parcelable, FamilyApplyItem {

    public int applyId;
    public int uid;
    public String nick;
    public long time;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads, so a field added to one must be
        // added to the other at the same place.
        dest.writeInt(this.applyId);
        dest.writeInt(this.uid);
        dest.writeString(this.nick);
        dest.writeLong(this.time);
    }

    public FamilyApplyInfo() {
    }

    protected FamilyApplyInfo(Parcel in) {
        this.applyId = in.readInt();
        this.uid = in.readInt();
        this.nick = in.readString();
        this.time = in.readLong();
    }

    public static final Creator<FamilyApplyInfo> CREATOR = new Creator<FamilyApplyInfo>() {
        @Override
        public FamilyApplyInfo createFromParcel(Parcel source) {
            return new FamilyApplyInfo(source);
        }

        @Override
        public FamilyApplyInfo[] newArray(int size) {
            return new FamilyApplyInfo[size];
        }
    };

    /**
     * Keys that are missing give 0 for numbers and an empty string for nick, as opt reads do in
     * org.json.
     */
    public void readFromJson(JSONObject jsonObject) {
        this.applyId = jsonObject.optInt("applyId");
        this.uid = jsonObject.optInt("uid");
        this.nick = jsonObject.optString("nick");
        this.time = jsonObject.optLong("time");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getApplyId() {
        return applyId;
    }

    @Override
    public String getNick() {
        return nick;
    }

    @Override
    public int getUid() {
        return uid;
    }

}
