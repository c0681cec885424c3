/*
 * Describes one photo-wall photo that can be built from JSON or passed in a Parcel. The Parcel
 * form also carries the local isChosen mark, which JSON never sets.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A photo of a user's photo wall: its id, thumbnail and full-size urls; isChosen marks it for
 * deletion.
 */
public class PhotoInfo implements Parcelable {
    public int id;
    public String thumbnail;
    public String original;
    public String url;
    public boolean isChosen;

    public PhotoInfo() {
    }

    /**
     * The json is dereferenced directly, so it must not be null; a missing id reads as 0 and
     * missing strings as empty strings, while isChosen stays false.
     */
    public PhotoInfo(JSONObject json) {
        id = json.optInt("id");
        thumbnail = json.optString("thumbnail");
        original = json.optString("original");
        url = json.optString("url");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(thumbnail);
        dest.writeString(original);
        dest.writeString(url);
        // A Parcel has no plain boolean field here, so the flag goes as 1 or 0 and is read back
        // with != 0.
        dest.writeInt(isChosen ? 1 : 0);
    }

    public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel in) {
            // The reads must follow the write order exactly (id, thumbnail, original, url, flag),
            // or fields take one another's values.
            PhotoInfo info = new PhotoInfo();
            info.id = in.readInt();
            info.thumbnail = in.readString();
            info.original = in.readString();
            info.url = in.readString();
            info.isChosen = in.readInt() != 0;
            return info;
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
