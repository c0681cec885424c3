/*
 * Wraps a SongSummary so it can travel as a Parcelable or through Java serialization. The Parcel
 * path writes and reads the single field with SongSummary's class loader. toString prints the
 * song's id, singer and name, or marks the track as null.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

public class TrackInfo implements Parcelable, Serializable {
    /**
     * Fixed at 1 so that serialized forms stay readable while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;
    private SongSummary track;

    public TrackInfo() {
    }

    public SongSummary getSongSummary() {
        return track;
    }

    public void setSongSummary(SongSummary song) {
        this.track = song;
    }

    /**
     * A null track written by writeParcelable reads back as null here.
     */
    protected TrackInfo(Parcel in) {
        track = in.readParcelable(SongSummary.class.getClassLoader());
    }

    public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
        @Override
        public TrackInfo createFromParcel(Parcel in) {
            return new TrackInfo(in);
        }

        @Override
        public TrackInfo[] newArray(int size) {
            return new TrackInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(this.track, flags);
    }

	 @Override
    public String toString() {

        // This guard keeps toString from dereferencing a null track, so logging an empty TrackInfo
        // is fine.
        if(track != null)
        {
            return "TrackInfo{" +
                    "id=" + track.songID +
                    ",singer:" + track.singerNick +
            ",songName:" + track.songName +
                    '}';
        }
        else {
            return "TrackInfo{" +
                    "track=" + null +
                    '}';
        }

    }
}
