/*
 * Describes a phone region that can be built from a JSON entry or passed in a Parcel. Equality and
 * hashing use only the calling code, so regions that differ only by name count as the same.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A phone region: its name and its calling code (digits without "+"). Two regions are equal when
 * their codes are.
 */
public class PhoneRegion implements Parcelable {
    public String code;
    public String name;

    public PhoneRegion(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** Returns null when the entry has no code. */
    public static PhoneRegion fromJson(JSONObject json) {
        // optString gives an empty string for a missing key, so a missing code and an empty code
        // are both rejected; a missing name becomes an empty string.
        if (json == null || TextUtils.isEmpty(json.optString("code"))) {
            return null;
        }
        return new PhoneRegion(json.optString("code"), json.optString("name"));
    }

    @Override
    public boolean equals(Object o) {
        // Name is ignored, and TextUtils.equals also makes two regions with null codes equal.
        return o instanceof PhoneRegion && TextUtils.equals(code, ((PhoneRegion) o).code);
    }

    @Override
    public int hashCode() {
        // Uses only code, matching equals; a null code hashes to 0, so the equal null-code regions
        // hash alike.
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }

    public static final Creator<PhoneRegion> CREATOR = new Creator<PhoneRegion>() {
        @Override
        public PhoneRegion createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so code is read first and name second,
            // matching the write order.
            return new PhoneRegion(in.readString(), in.readString());
        }

        @Override
        public PhoneRegion[] newArray(int size) {
            return new PhoneRegion[size];
        }
    };
}
