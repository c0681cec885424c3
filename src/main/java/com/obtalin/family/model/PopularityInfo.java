/*
 * Holds a member's popularity figures, filled from a JSON object or rebuilt from a Parcel, and
 * also served through the RankItem getters. Only the level and the upward figure are exposed that
 * way; the uid getter gives 0 and the display, nick and title getters give null.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.utils.GsonTools;

import org.json.JSONObject;

public class PopularityInfo implements RankItem, Parcelable{
	public int popularity;
	public int popularityLevel;
	public int popularityUp;
	public String popularityTitle;
	public String popularityPic;
	
	public PopularityInfo(){}
	
	/**
	 * Missing or non-numeric keys leave the int fields at 0, and missing string keys give empty
	 * strings, so a partial payload never throws.
	 */
	public void readFromJson(JSONObject json) {
		popularity = json.optInt("popularity");
		popularityLevel = json.optInt("popularityLevel");
		popularityUp = json.optInt("popularityUp");
		popularityTitle = json.optString("popularityTitle");
		popularityPic = json.optString("popularityPic");
	}

	public String toJsonString() {
		return GsonTools.toJson(this);
	}

	@Override
	public int getLevel() {
		return popularityLevel;
	}

	@Override
	public int getValue() {
		// Reports the upward figure, not the total popularity, as the rank value.
		return popularityUp;
	}

	@Override
	public int getUid() {
		return 0;
	}

	@Override
	public String getRankDisplay() {
		return null;
	}

	@Override
	public String getNick() {
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in the Parcel constructor field by field;
		// reordering one side shifts every later field into the wrong slot.
		dest.writeInt(popularity);
		dest.writeInt(popularityLevel);
		dest.writeInt(popularityUp);
        dest.writeString(popularityTitle);
        dest.writeString(popularityPic);
	}

	protected PopularityInfo(Parcel in) {
		popularity = in.readInt();
		popularityLevel = in.readInt();
		popularityUp = in.readInt();
		popularityTitle = in.readString();
		popularityPic = in.readString();
	}

    public static final Creator<PopularityInfo> CREATOR = new Creator<PopularityInfo>() {
        @Override
        public PopularityInfo createFromParcel(Parcel source) {
            return new PopularityInfo(source);
        }

        @Override
        public PopularityInfo[] newArray(int size) {
            return new PopularityInfo[size];
        }
    };

}
