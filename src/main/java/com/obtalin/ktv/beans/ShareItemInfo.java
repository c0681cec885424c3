/*
 * Describes one entry in a share or action grid: a numeric type used by click handlers, an icon
 * resource and a title. The entry is Parcelable so lists of items can travel in fragment
 * arguments.
 */
package com.obtalin.ktv.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareItemInfo implements Parcelable {
    public static final Creator<ShareItemInfo> CREATOR =  new Creator<ShareItemInfo>() {
        @Override
        public ShareItemInfo createFromParcel(Parcel source) {
            return new ShareItemInfo(source);
        }

        @Override
        public ShareItemInfo[] newArray(int size) {
            return new ShareItemInfo[size];
        }
    };

    public int type;
    public int iconResId;
    public String title;

    public ShareItemInfo() {

    }

    /**
     * Fields are read in the same order writeToParcel writes them: type, iconResId, title.
     */
    protected ShareItemInfo(Parcel in) {
        type = in.readInt();
        iconResId = in.readInt();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(iconResId);
        dest.writeString(title);
    }
}
