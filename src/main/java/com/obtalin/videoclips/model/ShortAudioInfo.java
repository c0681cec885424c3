/*
 * Extends the SongSummary song record with material fields. materialType is added both to the JSON
 * parsing in toObject and to the Parcel form, where it comes after the superclass data.
 */
package com.obtalin.videoclips.model;

import android.os.Parcel;

import com.obtalin.model.SongSummary;

import org.json.JSONObject;

/**
 * 短音频类型数据实体类
 */
public class ShortAudioInfo extends SongSummary {

    /*
    * 素材排序号
     */
    public int sortOrder;

    /*
     * 素材状态
     */
    public int status;
    /*
     * 当前素材是否已被用户选中
     */
    public boolean isSelected;
    /*
     * 素材类型
     */
    public int materialType;

    public ShortAudioInfo() {
    }

    protected ShortAudioInfo(Parcel in) {
        // super(in) must run first because writeToParcel writes the superclass fields before
        // materialType.
        super(in);
        materialType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(materialType);

    }

    public static final Creator<ShortAudioInfo> CREATOR = new Creator<ShortAudioInfo>() {
        @Override
        public ShortAudioInfo createFromParcel(Parcel source) {
            return new ShortAudioInfo(source);
        }

        @Override
        public ShortAudioInfo[] newArray(int size) {
            return new ShortAudioInfo[size];
        }
    };

    @Override
    public void toObject(JSONObject json) {
        super.toObject(json);
        // A missing "material_type" key yields 0.
        this.materialType = json.optInt("material_type");
    }
}
