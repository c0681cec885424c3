/*
 * Carries one invited user's profile, filled from a JSON object through setJson (directly, through
 * the JSON constructor, or through toObject) and passed between Android components as a
 * Parcelable.
 */
package com.obtalin.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

public class InviteInfo implements Parcelable, IJsonToObject {
    public boolean isUid;
    public int uid;
    public String nick;
    public boolean isAccept;
    public String sign;
    public String head;

    public InviteInfo() {

    }

    public InviteInfo(JSONObject json) {
        setJson(json);
    }

    /**
     * Missing keys fall back to org.json defaults: 0 for uid, an empty string for the text fields,
     * and false for isAccept, which is read from the isFan key.
     */
    public void setJson(JSONObject json) {
        uid = json.optInt("uid");
        nick = json.optString("nickname");
        sign = json.optString("sign");
        head = json.optString("head");
        isAccept = json.optBoolean("isFan");
    }

    @Override
    public void toObject(JSONObject json) {
        setJson(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; the boolean travels as one byte,
     * 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.uid);
        dest.writeString(this.nick);
        dest.writeByte(this.isAccept ? (byte) 1 : (byte) 0);
        dest.writeString(this.sign);
        dest.writeString(this.head);
    }

    public static final Creator<InviteInfo> CREATOR = new Creator<InviteInfo>() {
        @Override
        public InviteInfo createFromParcel(Parcel source) {
            return new InviteInfo(source);
        }

        @Override
        public InviteInfo[] newArray(int size) {
            return new InviteInfo[size];
        }
    };

    /**
     * Reads fields back in the same order writeToParcel wrote them; any nonzero byte counts as
     * accepted.
     */
    protected InviteInfo(Parcel in) {
        this.uid = in.readInt();
        this.nick = in.readString();
        this.isAccept = in.readByte() != 0;
        this.sign = in.readString();
        this.head = in.readString();
    }
}
