/*
 * Holds a member's wealth figures, filled from a JSON object by key name or rebuilt from a Parcel,
 * and turned back into a JSON string through GsonTools. Unlike the popularity counterpart, it does
 * not implement RankItem.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.utils.GsonTools;

import org.json.JSONObject;

public class WealthInfo implements Parcelable{
	public int wealth;
	public int wealthLevel;
	public int wealthUp;
	public String wealthTitle;
	public String wealthPic;
	
	public WealthInfo(){}
	
	/**
	 * optInt and optString fall back to 0 and an empty string, so absent keys never throw.
	 */
	public void readFromJson(JSONObject json) {
		wealth = json.optInt("wealth");
		wealthLevel = json.optInt("wealthLevel");
		wealthUp = json.optInt("wealthUp");
		wealthTitle = json.optString("wealthTitle");
		wealthPic = json.optString("wealthPic");
	}

	public String toJsonString() {
		return GsonTools.toJson(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(wealth);
		dest.writeInt(wealthLevel);
		dest.writeInt(wealthUp);
        dest.writeString(wealthTitle);
        dest.writeString(wealthPic);
	}

	/**
	 * The field order here must mirror writeToParcel exactly, or the values land in the wrong
	 * fields.
	 */
	protected WealthInfo(Parcel in) {
		wealth = in.readInt();
		wealthLevel = in.readInt();
		wealthUp = in.readInt();
		wealthTitle = in.readString();
		wealthPic = in.readString();
	}

    public static final Creator<WealthInfo> CREATOR = new Creator<WealthInfo>() {
        @Override
        public WealthInfo createFromParcel(Parcel source) {
            return new WealthInfo(source);
        }

        @Override
        public WealthInfo[] newArray(int size) {
            return new WealthInfo[size];
        }
    };

}
