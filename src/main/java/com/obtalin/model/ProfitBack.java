/*
 * Holds a rebate entry: display text, a rebate amount kept as a string, and a type. It is filled
 * from a JSON object or restored from a Parcel, where the fields are written and read in the same
 * order. RechargeInfo embeds it.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ProfitBack implements Parcelable {

    private String title;//文案
    private String backCoins; //返利金额
    private String type; //类型

    public ProfitBack() {

    }

    /**
     * The read order must mirror writeToParcel: title, backCoins, then type.
     */
    protected ProfitBack(Parcel in) {
        title = in.readString();
        backCoins = in.readString();
        type = in.readString();
    }

    /**
     * A null object leaves every field null, while a present object with a missing key gives ""
     * from optString. Callers may therefore see either value for an absent field.
     */
    public ProfitBack(JSONObject j) {
        if (j == null) return;
        title = j.optString("title");
        backCoins = j.optString("backCoins");
        type = j.optString("type");
    }

    public static final Creator<ProfitBack> CREATOR = new Creator<ProfitBack>() {
        @Override
        public ProfitBack createFromParcel(Parcel in) {
            return new ProfitBack(in);
        }

        @Override
        public ProfitBack[] newArray(int size) {
            return new ProfitBack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(backCoins);
        dest.writeString(type);
    }

    public String getTitle() {
        return title;
    }

    public String getBackCoins() {
        return backCoins;
    }

    public String getType() {
        return type;
    }
}
