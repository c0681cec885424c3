package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The download state (100..105, see SongInfo and DwnToViewHelper) and progress of a song.
 */
public class DownloadInfo implements Parcelable {
    public int state;
    public int progress;

    public DownloadInfo() {
    }

    /**
     * Holds no handler: download progress reaches the rows through DwnToViewHelper's events, so
     * there is nothing to detach.
     */
    public void removeHandler() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(progress);
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            DownloadInfo info = new DownloadInfo();
            info.state = in.readInt();
            info.progress = in.readInt();
            return info;
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
