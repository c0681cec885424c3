/*
 * Holds one locally saved recording and moves it between three forms: a row of the local_song
 * table, a ContentValues for writing that row, and an Android Parcel for passing it between
 * components. cursorToObject and toContentValues mirror each other over the same LocalSongTable
 * columns. The Parcel constructor and writeToParcel must keep the same field order. The runtime
 * fields isExpand and state travel through the Parcel but never reach the database.
 */
package com.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.database.DbHelper;
import com.database.table.LocalSongTable;

import java.util.Date;

public class LocalSongInfo implements Parcelable, DbHelper.CursorToObject {

    /**
     * Values for the state field, which starts at INIT on every object made with the no-argument
     * constructor.
     */
    public static final int INIT = 0x0;
    public static final int PLAYING = 0x1;
    public static final int PAUSE = 0x2;

    public int id;
    public String name;
    public String path;
    public Date recordDate;
    public int duration;
    public String artist;
    public String icon;
    public boolean isPublish;    //是否已发布

    public int recordScore;

    public int headsetOn;
    public int reverbType;
    public float recordVolume;
    public float musicVolume;
    public int musicPitch;
    public int recordModel;
    public String lyricCutPath;
    public boolean isCreateChorus;

    //运行时参数
    public boolean isExpand;
    public int state = INIT; //实时记录播放暂停状态

    /**
     * cursorToObject fills this Date in place with setTime rather than replacing it, so row
     * loading relies on the Date created here.
     */
    public LocalSongInfo() {
        recordDate = new Date();
    }

    @Override
    public void cursorToObject(Cursor cursor) {
        // Columns are looked up by name, so their order in the query result does not matter;
        // getColumnIndex gives -1 for a column the query did not return.
        id = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.ID));
        name = cursor.getString(cursor.getColumnIndex(LocalSongTable.COLUMNS.NAME));
        path = cursor.getString(cursor.getColumnIndex(LocalSongTable.COLUMNS.PATH));
        // record_date holds epoch milliseconds, the form toContentValues writes.
        recordDate.setTime(cursor.getLong(cursor.getColumnIndex(LocalSongTable.COLUMNS.RECORD_DATE)));
        duration = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.DURATION));
        artist = cursor.getString(cursor.getColumnIndex(LocalSongTable.COLUMNS.ARTIST));
        // Publish counts only an exact 1 as true, while the create_lyric flag below counts any
        // non-zero value; a stored 2 reads as false here and true there.
        isPublish = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.PUBLISH)) == 1;
        icon = cursor.getString(cursor.getColumnIndex(LocalSongTable.COLUMNS.ICON));
        recordScore = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.RECORD_SCORE));
        headsetOn = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.HEADSET_ON));
        reverbType = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.REVERB_TYPE));
        recordVolume = cursor.getFloat(cursor.getColumnIndex(LocalSongTable.COLUMNS.RECORD_VOLUME));
        musicVolume = cursor.getFloat(cursor.getColumnIndex(LocalSongTable.COLUMNS.MUSIC_VOLUME));
        musicPitch = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.MUSIC_PITCH));
        recordModel = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.RECORD_MODEL));
        lyricCutPath = cursor.getString(cursor.getColumnIndex(LocalSongTable.COLUMNS.LYRIC_CUT_PATH));
        // isCreateChorus is kept in the create_lyric column.
        isCreateChorus = cursor.getInt(cursor.getColumnIndex(LocalSongTable.COLUMNS.CREATE_LYRIC)) != 0;
    }


    /**
     * Builds a row for LocalSongTable.insert or update, including _id. Booleans become 1 or 0 and
     * the date becomes epoch milliseconds, the same encodings cursorToObject decodes. isExpand and
     * state are not written.
     */
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put(LocalSongTable.COLUMNS.ID, id);
        result.put(LocalSongTable.COLUMNS.NAME, name);
        result.put(LocalSongTable.COLUMNS.PATH, path);
        result.put(LocalSongTable.COLUMNS.RECORD_DATE, recordDate.getTime());
        result.put(LocalSongTable.COLUMNS.DURATION, duration);
        result.put(LocalSongTable.COLUMNS.ARTIST, artist);
        result.put(LocalSongTable.COLUMNS.PUBLISH, isPublish ? 1 : 0);
        result.put(LocalSongTable.COLUMNS.ICON, icon);
        result.put(LocalSongTable.COLUMNS.RECORD_SCORE, recordScore);
        result.put(LocalSongTable.COLUMNS.HEADSET_ON, headsetOn);
        result.put(LocalSongTable.COLUMNS.REVERB_TYPE, reverbType);
        result.put(LocalSongTable.COLUMNS.RECORD_VOLUME, recordVolume);
        result.put(LocalSongTable.COLUMNS.MUSIC_VOLUME, musicVolume);
        result.put(LocalSongTable.COLUMNS.MUSIC_PITCH, musicPitch);
        result.put(LocalSongTable.COLUMNS.RECORD_MODEL, recordModel);
        result.put(LocalSongTable.COLUMNS.LYRIC_CUT_PATH, lyricCutPath);
        result.put(LocalSongTable.COLUMNS.CREATE_LYRIC, isCreateChorus ? 1 : 0);

        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side only shifts every later read and corrupts the rest of the object.
     */
    protected LocalSongInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        path = in.readString();
        long tmpRecordDate = in.readLong();
        // -1 is the marker writeToParcel uses for a null date, so it comes back as null here.
        recordDate = tmpRecordDate == -1 ? null : new Date(tmpRecordDate);
        duration = in.readInt();
        artist = in.readString();
        icon = in.readString();
        isPublish = in.readByte() != 0;
        recordScore = in.readInt();
        isExpand = in.readByte() != 0;
        state = in.readInt();
        headsetOn = in.readInt();
        reverbType = in.readInt();
        recordVolume = in.readFloat();
        musicVolume = in.readFloat();
        musicPitch = in.readInt();
        recordModel = in.readInt();
        lyricCutPath = in.readString();
        isCreateChorus = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        // A null date is written as -1 so the reading constructor can restore null.
        dest.writeLong(recordDate != null ? recordDate.getTime() : -1);
        dest.writeInt(duration);
        dest.writeString(artist);
        dest.writeString(icon);
        dest.writeByte(isPublish ? (byte) 1 : (byte) 0);
        dest.writeInt(recordScore);
        dest.writeByte(isExpand ? (byte) 1 : (byte) 0);
        dest.writeInt(state);
        dest.writeInt(headsetOn);
        dest.writeInt(reverbType);
        dest.writeFloat(recordVolume);
        dest.writeFloat(musicVolume);
        dest.writeInt(musicPitch);
        dest.writeInt(recordModel);
        dest.writeString(lyricCutPath);
        dest.writeByte(isCreateChorus ? (byte) 1 : (byte) 0);
    }

    /**
     * Android calls this to rebuild objects from a Parcel, through the protected constructor.
     */
    public static final Creator<LocalSongInfo> CREATOR = new Creator<LocalSongInfo>() {
        @Override
        public LocalSongInfo createFromParcel(Parcel source) {
            return new LocalSongInfo(source);
        }

        @Override
        public LocalSongInfo[] newArray(int size) {
            return new LocalSongInfo[size];
        }
    };
}
