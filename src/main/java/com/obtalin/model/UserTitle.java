/*
 * Holds a user title or badge: id, name, description, tag, url, an overdue flag, end and first
 * times, a weight and a show value. It is built from a server JSON object, singly or as a list,
 * and carried as a Parcelable. writeToParcel and the Parcel constructor handle the fields in one
 * fixed order, and the boolean travels as a byte.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User Title
 */
public class UserTitle implements Parcelable {
    public int id;
    public String name;
    public String desc;
    public String tag;
    public String url;
    public boolean overdue;
    public long endTime;
    public long firstTime;
    public int weight;
    public long show;

    /**
     * Missing keys fall back to 0, "" or false through the opt* getters. Only a null jobj throws,
     * which is caught here and turned into a null return.
     */
    public static UserTitle parse(JSONObject jobj) {
        try {
            UserTitle title = new UserTitle();
            title.id = jobj.optInt("id");
            title.name = jobj.optString("name");
            title.desc = jobj.optString("desc");
            title.tag = jobj.optString("tag");
            title.url = jobj.optString("url");
            title.overdue = jobj.optBoolean("overdue");
            title.endTime = jobj.optLong("endTime");
            title.firstTime = jobj.optLong("firstTime");
            title.weight = jobj.optInt("weight");
            title.show = jobj.optLong("show");
            return title;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are dropped because
     * parse returns null for them.
     */
    public static List<UserTitle> parseList(JSONArray jArr) {
        List<UserTitle> titles = new ArrayList<>();
        if(null != jArr) {
            for (int i = 0, c = jArr.length(); i < c; ++i) {
                final UserTitle title = parse(jArr.optJSONObject(i));
                if (title != null)
                    titles.add(title);
            }
        }
        return titles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.tag);
        dest.writeString(this.url);
        // Parcel has no boolean writer here, so true becomes 1 and false becomes 0. The
        // constructor turns any nonzero byte back into true.
        dest.writeByte(this.overdue ? (byte) 1 : (byte) 0);
        dest.writeLong(this.endTime);
        dest.writeLong(this.firstTime);
        dest.writeInt(this.weight);
        dest.writeLong(this.show);
    }

    public UserTitle() {
    }

    /**
     * The reads must follow the write order exactly, since fields of the same type, such as
     * endTime, firstTime and show, would otherwise swap without error.
     */
    protected UserTitle(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.desc = in.readString();
        this.tag = in.readString();
        this.url = in.readString();
        this.overdue = in.readByte() != 0;
        this.endTime = in.readLong();
        this.firstTime = in.readLong();
        this.weight = in.readInt();
        this.show = in.readLong();
    }

    public static final Parcelable.Creator<UserTitle> CREATOR = new Parcelable.Creator<UserTitle>() {
        @Override
        public UserTitle createFromParcel(Parcel source) {
            return new UserTitle(source);
        }

        @Override
        public UserTitle[] newArray(int size) {
            return new UserTitle[size];
        }
    };
}
