/*
 * Holds the signed-in session and passes it in a Parcel. Fields are written and read in one fixed
 * order, and nothing is checked.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in session: user id, token, and the login type and kind sent with requests.
 */
public class TokenInfo implements Parcelable {
    public int uid;
    public String token;
    public int type;
    public String kind;

    public TokenInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(token);
        dest.writeInt(type);
        dest.writeString(kind);
    }

    public static final Creator<TokenInfo> CREATOR = new Creator<TokenInfo>() {
        @Override
        public TokenInfo createFromParcel(Parcel in) {
            // The read order uid, token, type, kind must stay in step with writeToParcel.
            TokenInfo info = new TokenInfo();
            info.uid = in.readInt();
            info.token = in.readString();
            info.type = in.readInt();
            info.kind = in.readString();
            return info;
        }

        @Override
        public TokenInfo[] newArray(int size) {
            return new TokenInfo[size];
        }
    };
}
