/*
 * Carries an area's id and name between the database and the screens. It is built from a cursor
 * row, and it is written to and rebuilt from a Parcel in the same field order.
 */
package com.database.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the area table: its id and name.
 */
public class Area implements Parcelable {
    private String areaId;
    private String areaName;

    public Area() {
    }

    /**
     * The cursor must already be on a row that has area_id and area_name columns.
     */
    public Area(Cursor cursor) {
        areaId = cursor.getString(cursor.getColumnIndex("area_id"));
        areaName = cursor.getString(cursor.getColumnIndex("area_name"));
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    /** The name, as list and wheel adapters show it. */
    @Override
    public String toString() {
        return areaName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the id and then the name, so this write order must stay the same
        // as that read order.
        dest.writeString(areaId);
        dest.writeString(areaName);
    }

    public static final Creator<Area> CREATOR = new Creator<Area>() {
        @Override
        public Area createFromParcel(Parcel in) {
            // Uses the no-argument constructor and sets the private fields directly, because it is
            // nested in the same class.
            Area a = new Area();
            a.areaId = in.readString();
            a.areaName = in.readString();
            return a;
        }

        @Override
        public Area[] newArray(int size) {
            return new Area[size];
        }
    };
}
