/*
 * Holds one family member row: uid, nick, role code, contribution, join time and popularity level
 * and title. It is filled from JSON or moved through a Parcel. isMember, isManager and isOwner
 * read the role from position.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FamilyMemberInfo implements Parcelable {
    public int uid;
    public String nick;
    /**
     * Role code: 0 member, 1 manager, 2 owner. Any other value makes all three checks false.
     */
    public int position;
    public int contribution;
    public long joinTime;
    public int popularityLevel;
    public String popularityTitle;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor, with joinTime as a long between the int
        // and string fields.
        dest.writeInt(this.uid);
        dest.writeString(this.nick);
        dest.writeInt(this.position);
        dest.writeInt(this.contribution);
        dest.writeLong(this.joinTime);
        dest.writeInt(this.popularityLevel);
        dest.writeString(this.popularityTitle);
    }

    public FamilyMemberInfo() {
    }

    protected FamilyMemberInfo(Parcel in) {
        this.uid = in.readInt();
        this.nick = in.readString();
        this.position = in.readInt();
        this.contribution = in.readInt();
        this.joinTime = in.readLong();
        this.popularityLevel = in.readInt();
        this.popularityTitle = in.readString();
    }

    public static final Creator<FamilyMemberInfo> CREATOR = new Creator<FamilyMemberInfo>() {
        @Override
        public FamilyMemberInfo createFromParcel(Parcel source) {
            return new FamilyMemberInfo(source);
        }

        @Override
        public FamilyMemberInfo[] newArray(int size) {
            return new FamilyMemberInfo[size];
        }
    };

    /**
     * Missing keys leave numbers at 0 and strings empty, as opt reads do in org.json.
     */
    public void readFromJson(JSONObject jsonObject) {
        this.uid = jsonObject.optInt("uid");
        this.nick = jsonObject.optString("nick");
        this.position = jsonObject.optInt("position");
        this.contribution = jsonObject.optInt("contribution");
        this.joinTime = jsonObject.optLong("joinTime");
        this.popularityLevel = jsonObject.optInt("popularityLevel");
        this.popularityTitle = jsonObject.optString("popularityTitle");
    }

    public boolean isManager() {
        return position == 1;
    }

    public boolean isOwner() {
        return position == 2;
    }

    public boolean isMember() {
        return position == 0;
    }

}
