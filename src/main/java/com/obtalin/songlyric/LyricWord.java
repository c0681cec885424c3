/*
 * One timed word of a lyric, which can be sent through a Parcel as four fields in a fixed order.
 */
package com.obtalin.songlyric;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One timed word of a lyric sentence (times in ms).
 */
public class LyricWord implements Parcelable {
    public int start;
    public int stop;
    public String word;
    // part of the song, as LyricSentence.type
    public int type;

    public LyricWord() {
    }

    public LyricWord(int start, int stop, String word, int type) {
        this.start = start;
        this.stop = stop;
        this.word = word;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.
        dest.writeInt(start);
        dest.writeInt(stop);
        dest.writeString(word);
        dest.writeInt(type);
    }

    public static final Creator<LyricWord> CREATOR = new Creator<LyricWord>() {
        @Override
        public LyricWord createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the fields are read back in the order
            // they were written.
            return new LyricWord(in.readInt(), in.readInt(), in.readString(), in.readInt());
        }

        @Override
        public LyricWord[] newArray(int size) {
            return new LyricWord[size];
        }
    };
}
