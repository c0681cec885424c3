/*
 * Holds one video material's id, creator and text fields. It is filled either from a JSON object
 * by parseJson or from a Parcel, and goes back out as JSON text via GsonTools or into a Parcel.
 * The Parcel writer and the protected reading constructor must handle the five fields in the same
 * order.
 */
package com.obtalin.videoclips.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.utils.GsonTools;

import org.json.JSONObject;

/**
 * 视频素材信息
 */
public class MaterialInfo implements Parcelable {

    /*
    * 素材ID
     */
    public long materialId;
    /*
     * 创建者UID
     */
    public int creatorUid;
    /*
     * 创建者昵称
     */
    public String nickname;
    /*
     * 素材标题
     */
    public String materialTitle;
    /*
     * 素材文本
     */
    public String text;

    public MaterialInfo(){}

    /**
     * A null json leaves every field unchanged. Missing keys give 0 for the numeric fields and an
     * empty string for the text fields.
     */
    public void parseJson(JSONObject json) {

        if (json != null) {

            this.materialId = json.optLong("materialId");
            this.creatorUid = json.optInt("creatorUid");
            this.nickname = json.optString("nickname");
            // Reads "materialTitle" first; when that key is absent it falls back to the
            // "meaterialTitle" key, and to an empty string if neither is present.
            this.materialTitle = json.optString("materialTitle", json.optString("meaterialTitle"));
            this.text = json.optString("text");
        }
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
        // The write order is materialId, creatorUid, nickname, materialTitle, text, and the Parcel
        // constructor below reads them back in exactly this order.
        dest.writeLong(this.materialId);
        dest.writeInt(this.creatorUid);
        dest.writeString(this.nickname);
        dest.writeString(this.materialTitle);
        dest.writeString(this.text);
    }

    protected MaterialInfo(Parcel in) {
        this.materialId = in.readLong();
        this.creatorUid = in.readInt();
        this.nickname = in.readString();
        this.materialTitle = in.readString();
        this.text = in.readString();
    }

    public static final Creator<MaterialInfo> CREATOR = new Creator<MaterialInfo>() {
        @Override
        public MaterialInfo createFromParcel(Parcel source) {
            return new MaterialInfo(source);
        }

        @Override
        public MaterialInfo[] newArray(int size) {
            return new MaterialInfo[size];
        }
    };
}
