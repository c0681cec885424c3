/*
 * Describes a short video clip by its title, clip type and the SongSummary it was made from. It
 * exposes that song through SongSummaryProvider and passes all three through a Parcel in the order
 * title, clipType, song.
 */
package com.obtalin.videoclips.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.provider.SongSummaryProvider;
import com.obtalin.model.SongSummary;

/**
 * 视频短剪作品实体数据结构
 */

public class VideoClipsInfo implements Parcelable, SongSummaryProvider {

    public VideoClipsInfo(){

    }
    /**
     * 视频类型
     */
    public int clipType = 0;
    /**
     * 视频短剪标题
     */
    public String title;

    /**
     * 视频短剪作品来源于哪首歌
     */
    public SongSummary song;

    @Override
    public SongSummary getSongSummary() {
        return song;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeInt(this.clipType);
        // writeParcelable records the song's class name along with its data, so a null song reads
        // back as null and a SongSummary subclass is recreated as that subclass.
        dest.writeParcelable(song, flags);
    }

    protected VideoClipsInfo(Parcel in) {
        this.title = in.readString();
        this.clipType = in.readInt();
        // The SongSummary class loader lets the stored song class be found when unparcelling.
        this.song = in.readParcelable(SongSummary.class.getClassLoader());
    }

    public static final Creator<VideoClipsInfo> CREATOR = new Creator<VideoClipsInfo>() {
        @Override
        public VideoClipsInfo createFromParcel(Parcel source) {
            return new VideoClipsInfo(source);
        }

        @Override
        public VideoClipsInfo[] newArray(int size) {
            return new VideoClipsInfo[size];
        }
    };
}
