/*
 * Describes one family size choice: a size, its cost, and the label shown as a row in
 * SingleChoiceDialog. It is Parcelable so a list of choices can go into that dialog's arguments,
 * and getLabel gives the row text.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.family.dialog.SingleChoiceDialog;

public class FamilySizeInfo implements SingleChoiceDialog.OnItemBindInfo {

    public int size;
    public int cost;
    public String label;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order matches the Parcel constructor: size, cost, then label.
        dest.writeInt(this.size);
        dest.writeInt(this.cost);
        dest.writeString(this.label);
    }

    public FamilySizeInfo() {
    }

    protected FamilySizeInfo(Parcel in) {
        this.size = in.readInt();
        this.cost = in.readInt();
        this.label = in.readString();
    }

    public static final Creator<FamilySizeInfo> CREATOR = new Creator<FamilySizeInfo>() {
        @Override
        public FamilySizeInfo createFromParcel(Parcel source) {
            return new FamilySizeInfo(source);
        }

        @Override
        public FamilySizeInfo[] newArray(int size) {
            return new FamilySizeInfo[size];
        }
    };

    @Override
    public String getLabel() {
        return label;
    }

}
