/*
 * Holds one music-box catalog entry: ids, a name, a count, a timestamp and a default flag. It can
 * be built from a server JSON object, singly or as a list, and carried between Android components
 * as a Parcelable. The parse methods fill fields from JSON keys of the same names, except that the
 * key "default" fills defaultFlag. The parcel constructor reads the fields back in the same order
 * that writeToParcel writes them.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐盒目录
 */

public class MusicBoxCatalog implements Parcelable {
    public int umsId;
    public int uid;
    public String name;
    public int num;
    public long time;
    //默认
    public int defaultFlag;

    /**
     * optInt, optString and optLong yield 0 or "" for missing keys, so a partial object still
     * parses. Only a null jObj throws, which is caught here and turns into a null return.
     */
    public static MusicBoxCatalog parse(JSONObject jObj) {
        try {
            MusicBoxCatalog catalog = new MusicBoxCatalog();
            catalog.umsId = jObj.optInt("umsId");
            catalog.uid = jObj.optInt("uid");
            catalog.name = jObj.optString("name");
            catalog.num = jObj.optInt("num");
            catalog.time = jObj.optLong("time");
            catalog.defaultFlag = jObj.optInt("default");
            return catalog;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null array gives an empty list. Elements that are not objects come back null from
     * optJSONObject, make parse return null, and are skipped.
     */
    public static List<MusicBoxCatalog> parseList(JSONArray jArr) {
        List<MusicBoxCatalog> musicBoxCatalogList = new ArrayList<>();
        if(jArr != null) {
            for (int i = 0, c = jArr.length(); i < c; ++i) {
                final MusicBoxCatalog musicBoxCatalog = parse(jArr.optJSONObject(i));
                if (musicBoxCatalog != null)
                    musicBoxCatalogList.add(musicBoxCatalog);
            }
        }
        return musicBoxCatalogList;
    }

    /**
     * 是否是默认
     */
    public boolean isDefault() {
        // A missing "default" key also reads as 0 through optInt, so such an entry counts as
        // default.
        return defaultFlag == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.umsId);
        dest.writeInt(this.uid);
        dest.writeString(this.name);
        dest.writeInt(this.num);
        dest.writeLong(this.time);
        dest.writeInt(this.defaultFlag);
    }

    public MusicBoxCatalog() {
    }

    /**
     * The read order must match writeToParcel field for field; swapping two int reads would
     * silently mix up umsId, uid or num.
     */
    protected MusicBoxCatalog(Parcel in) {
        this.umsId = in.readInt();
        this.uid = in.readInt();
        this.name = in.readString();
        this.num = in.readInt();
        this.time = in.readLong();
        this.defaultFlag = in.readInt();
    }

    public static final Parcelable.Creator<MusicBoxCatalog> CREATOR = new Parcelable.Creator<MusicBoxCatalog>() {
        @Override
        public MusicBoxCatalog createFromParcel(Parcel source) {
            return new MusicBoxCatalog(source);
        }

        @Override
        public MusicBoxCatalog[] newArray(int size) {
            return new MusicBoxCatalog[size];
        }
    };
}
