package com.obtalin.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's standing in a song event (event.checkInEvent data): the event issue, the song's score
 * and rank, the user's votes, judgements left and made, and the star the user gave. Gson bean: the
 * field names are the JSON keys.
 */
public class EventDataInfo implements Parcelable {
    public int issue;
    public int score;
    public int rank;
    public int myVotes;
    public int judgeNum;
    public int judgeCount;
    public int myStar;

    public EventDataInfo() {
    }

    protected EventDataInfo(Parcel in) {
        issue = in.readInt();
        score = in.readInt();
        rank = in.readInt();
        myVotes = in.readInt();
        judgeNum = in.readInt();
        judgeCount = in.readInt();
        myStar = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(issue);
        dest.writeInt(score);
        dest.writeInt(rank);
        dest.writeInt(myVotes);
        dest.writeInt(judgeNum);
        dest.writeInt(judgeCount);
        dest.writeInt(myStar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EventDataInfo> CREATOR = new Creator<EventDataInfo>() {
        @Override
        public EventDataInfo createFromParcel(Parcel in) {
            return new EventDataInfo(in);
        }

        @Override
        public EventDataInfo[] newArray(int size) {
            return new EventDataInfo[size];
        }
    };
}
