/*
 * Maps a gift-giver page reply with Gson. The outer object only carries the reply's data object,
 * and only the inner class is Parcelable, so the list can be passed on its own.
 */
package com.obtalin.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Gson bean of a page of gift givers: the reply's "data" holds the list.
 */
public class GiftPeopleDataInfo {
    /**
     * The field name is the JSON key, so renaming it stops Gson from filling it.
     */
    public GiftPeopleDataInfo_ data;

    public static class GiftPeopleDataInfo_ implements Parcelable {
        public List<GiftPeopleInfo> list;

        public GiftPeopleDataInfo_() {
        }

        protected GiftPeopleDataInfo_(Parcel in) {
            // Pairs with writeTypedList in writeToParcel; a null list written there reads back as
            // null, and each entry is rebuilt by GiftPeopleInfo.CREATOR.
            list = in.createTypedArrayList(GiftPeopleInfo.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(list);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GiftPeopleDataInfo_> CREATOR = new Creator<GiftPeopleDataInfo_>() {
            @Override
            public GiftPeopleDataInfo_ createFromParcel(Parcel in) {
                return new GiftPeopleDataInfo_(in);
            }

            @Override
            public GiftPeopleDataInfo_[] newArray(int size) {
                return new GiftPeopleDataInfo_[size];
            }
        };
    }
}
