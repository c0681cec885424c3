/*
 * Holds what a share dialog sends and passes it between components as a Parcel. The strings, the
 * nested SongSummary and the untyped extra are written and read in the same fixed order.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a share dialog shares: title, text, link and image, and for a work its song with an extra
 * text.
 */
public class ShareInfo implements Parcelable {
    public String title;
    public String content;
    public String url;
    public String imageUrl;
    public SongSummary song;
    public Object extra;

    public ShareInfo() {
    }

    protected ShareInfo(Parcel in) {
        title = in.readString();
        content = in.readString();
        url = in.readString();
        imageUrl = in.readString();
        // A null song written by writeParcelable reads back as null here.
        song = in.readParcelable(SongSummary.class.getClassLoader());
        // Read with writeValue's tagged format, so extra must be a type Parcel.writeValue can
        // write; any other type makes writing throw.
        extra = in.readValue(ShareInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeParcelable(song, flags);
        dest.writeValue(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel in) {
            return new ShareInfo(in);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };
}
