/*
 * Describes one song and its four resource files: original, mel, lyric and music. A SongInfo can
 * be built from JSON, a FeedInfo, another SongInfo, a database cursor or a Parcel. checkDownload
 * compares a row in the local melody table with DownloadMgr's file checks, sets downloadInfo.state
 * to 103 or 100, and deletes the row when the files are gone. getNextUrl and getProgress drive a
 * file-by-file download. toContentValues and cursorToObject use the same column names, so a song
 * written with one can be read back with the other.
 */
package com.obtalin.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.database.DbHelper;
import com.database.table.MelodyTable;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.template.IJsonToObject;

import java.io.File;

import org.json.JSONObject;

public class SongInfo implements DbHelper.CursorToObject,Parcelable,IJsonToObject {

    public int id;
    public String name;
    public String artist;
    public String size;
    public String singCount;
    public String original;
    public String music;
    public String lyric;
    public String mel;
    public String icon;
    /**
     * Download state and progress; the JSON, FeedInfo and copy constructors replace it with a new
     * instance before rechecking the state.
     */
    public DownloadInfo downloadInfo;
    /**
     * 合唱，伴奏
     */
    public boolean isChorus;
    /**
     * 开始结束时间，变长String
     */
    public String lyricCutInfo;
    /**
     * 合唱歌手ID
     */
    public int uid;
    /** Chorus parts of the lyric: as role text, or else as role data (JSON). */
    public String roleText;
    public String roleInfo;

    /**
     * 设置为临时，默认为public使用
     */
    public TabSongListAdapter.ViewHolder holder;

    /**
     * Weights of each file in the combined download percentage; the four add up to 100.
     */
    private static final int ORGINAL_PERCENT = 40;
    private static final int MUSIC_PERCENT = 40;
    private static final int MEL_PERCENT = 10;
    private static final int LYRIC_PERCENT = 10;
    
    public SongInfo() {
        downloadInfo = new DownloadInfo();
    }

    /**
     * A null JSON object leaves every field at its default, including a null downloadInfo.
     */
    public SongInfo(JSONObject jObject) {
        toObject(jObject);
    }
    
    /**
     * Copies only the fields a feed item shares, so music, uid, roleText and roleInfo stay unset.
     * It then queries the local table through checkDownload.
     */
    public SongInfo(FeedInfo info) {
        this.id = info.id;
        this.name = info.name;
        this.size = info.size;
        this.singCount = String.valueOf(info.listen);
        this.original = info.mp3;
        this.lyric = info.lyric;
        this.mel = info.mel;
        this.icon = info.photo;
        this.lyricCutInfo = info.chorusInfo;
        this.artist = info.nickname;
        this.isChorus = info.isChorus;
        downloadInfo = new DownloadInfo();
        checkDownload();
    }

    /**
     * A null source yields an empty song with a new DownloadInfo. Otherwise only the progress is
     * taken from the source's downloadInfo, which must be non-null, and the state is recomputed by
     * checkDownload. holder is not copied.
     */
    public SongInfo(SongInfo song) {
        downloadInfo = new DownloadInfo();
        if (song != null) {
            this.id = song.id;
            this.name = song.name;
            this.artist = song.artist;
            this.size = song.size;
            this.singCount = song.singCount;
            this.original = song.original;
            this.music = song.music;
            this.lyric = song.lyric;
            this.mel = song.mel;
            this.icon = song.icon;
            this.isChorus = song.isChorus;
            this.lyricCutInfo = song.lyricCutInfo;
            this.uid = song.uid;
            this.roleText = song.roleText;
            this.roleInfo = song.roleInfo;
            downloadInfo = new DownloadInfo();
            downloadInfo.progress = song.downloadInfo.progress;
            checkDownload();
        }
    }

    @Override
    public void toObject(JSONObject jObject) {
        if(jObject != null){
            this.id = jObject.optInt("id");
            this.name = jObject.optString("name");
            this.artist = jObject.optString("artist");
            this.size = jObject.optString("size");

            // optString returns an empty string for a missing key, which triggers the fallback to
            // "original".
            this.original = jObject.optString("originalMp3");
            if (this.original == null || this.original.length() == 0) {
                this.original = jObject.optString("original");
            }
            // Uses "music" whenever the key is present, even if its value is empty; otherwise it
            // falls back to "mp3".
            if (jObject.has("music"))
                this.music = jObject.optString("music");
            else
                this.music = jObject.optString("mp3");

            this.lyric = jObject.optString("lyric");
            this.mel = jObject.optString("mel");
            // The null fallback lets a missing "icon" be detected so that "photo" is tried next;
            // an icon that is present but empty is kept.
            this.icon = jObject.optString("icon", null);
            if (this.icon == null) {
                this.icon = jObject.optString("photo", null);
            }
            // Only the integer 1 counts as chorus. A chorus entry takes artist and singCount from
            // "nick" and "chorusNumber", overriding the artist read above.
            this.isChorus = (1 == jObject.optInt("isChorus"));
            if (isChorus) {
                this.artist = jObject.optString("nick");
                this.singCount = jObject.optString("chorusNumber");
            } else {
                this.singCount = jObject.optString("singCount");
                this.artist = jObject.optString("artist");
            }
            this.lyricCutInfo = jObject.optString("chorusInfo");
            this.uid = jObject.optInt("uid");
            // Replaces any earlier DownloadInfo, discarding its progress, before the state is
            // rechecked.
            downloadInfo = new DownloadInfo();
            checkDownload();
        }
    }
    
    /**
     * 检查该歌曲是否已经下载，设置下载信息
     */
    public void checkDownload() {
        // The lookup is by id, so id must be set before this is called.
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        // When no database is available, downloadInfo.state is left as it was.
        if (db != null) {
            Cursor cursor = db.rawQuery("select * from melody where _id = ?", new String[] {String.valueOf(id)});
            // A row for this id counts as downloaded only if isDownloaded below also finds the
            // files on disk.
            boolean isMp3Exist = true;
            if (cursor == null || cursor.getCount() <= 0) {
                isMp3Exist = false;
            }
            
            // The cursor is closed before the possible delete below, so no open cursor is left on
            // the table.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // 判断mp3本地地址，
            if (isMp3Exist && !isDownloaded()) {
                // 不存在就清空数据库，下次就是通知下载
                MelodyTable.delete("_id=?",
                                new String[] {String.valueOf(id)});
                isMp3Exist = false;
            }
            
            // 103：已下载，100：未下载
            downloadInfo.state = isMp3Exist ? 103 : 100;
        }
    }

    /**
     * Resolves each of the four URLs to a local path through DownloadMgr and deletes whichever
     * files exist; deleteFile skips null or empty results.
     */
    public void deleteAllFiles(){
        DownloadMgr mgr = DownloadMgr.getInstance();
        String[] filePaths = {mgr.getChosenSongPathExist(this.music), mgr
                .getChosenSongPathExist(this.original), mgr.getChosenSongPathExist(this.lyric), mgr
                                      .getChosenSongPathExist(this.mel)};
        for(String filePath:filePaths){
            deleteFile(filePath);
        }
    }

    private void deleteFile(String path){
        if(path == null || path.length() == 0)
            return;
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * url must be non-null; true when it equals any of the four file URLs.
     */
    public boolean isUrlInSong(String url){
        return url.equals(this.music) || url.equals(this.lyric)
                       || url.equals(this.original) || url.equals(this.mel);
    }
    /**
     * 获取下个要下载的地址，先后顺序是原唱、mel文件、歌词、伴奏
     *
     * @return 返回需要下载的地址，若当前歌曲都下载完成，则返回null
     */
    public String getNextUrl() {
        // Returns the first missing file in this order: original, mel, lyric, music. For example,
        // with original on disk and mel missing, mel is returned. Lyric is only checked once
        // original and mel are each present or empty.
        DownloadMgr mgr = DownloadMgr.getInstance();
        if (this.original != null && this.original.length() > 0 && !mgr.isChosenSongExist(this.original)) {
            return this.original;
        } else if (this.mel != null && this.mel.length() > 0 && !mgr.isChosenSongExist(this.mel)) {
            return this.mel;
        } else {
            if (this.lyric != null && this.lyric.length() > 0 && !mgr.isChosenSongExist(this.lyric)) {
                return this.lyric;
            }
        }
    
        // Unlike the other three, music has no null or empty check, so it is always passed to
        // isChosenSongExist.
        if (!mgr.isChosenSongExist(this.music)) {
            return this.music;
        }
    
        return null;//当前歌曲下载完成
    }
    
    /**
     * 根据单个文件下载进度，还回当前总进度
     *
     * @param url      当前更新文件地址
     * @param progress 当前更新文件百分比
     * @return 当前总进度
     */
    public int getProgress(String url, float progress) {
        // url must be non-null. With progress as a fraction from 0 to 1, the total runs from 0 to
        // 100. For example, lyric at 0.5 gives 40 + 10 + 5 = 55. Any URL that matches none of
        // original, mel and lyric is counted as music.
        if (url.equals(this.original)) {
            return (int) (progress * ORGINAL_PERCENT);
        } else if (url.equals(this.mel)) {
            return ORGINAL_PERCENT + (int) (progress * MEL_PERCENT);
        } else if (url.equals(this.lyric)) {
            return ORGINAL_PERCENT + MEL_PERCENT + (int) (progress * LYRIC_PERCENT);
        } else {
            return ORGINAL_PERCENT + MEL_PERCENT + LYRIC_PERCENT + (int) (progress * MUSIC_PERCENT);
        }
    }

    /**
     * 歌曲是否下载完成 只有原唱、伴奏、歌词、音效都存在
     */
    public boolean isDownloaded() {
        // An empty or null original, mel or lyric counts as present, but music must always exist.
        boolean melNoExist = mel == null || mel.length() == 0, oriNoExist = original == null
                                                                                    || original.length() == 0, lyricNoExist
                                     = lyric == null || lyric.length() == 0;
        // The non-short-circuit & and | run every DownloadMgr check, even after the result is
        // already known.
        return DownloadMgr.getInstance().isChosenSongExist(this.music)
                       & (lyricNoExist | DownloadMgr.getInstance().isChosenSongExist(this.lyric))
                       & (melNoExist | DownloadMgr.getInstance().isChosenSongExist(this.mel))
                       & (oriNoExist | DownloadMgr.getInstance().isChosenSongExist(this.original));
    }

    @Override
    public void cursorToObject(Cursor cursor) {
        // Reads the columns written by toContentValues; a non-zero type maps to chorus.
        this.id = cursor.getInt(cursor.getColumnIndex("_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.artist = cursor.getString(cursor.getColumnIndex("artist"));
        this.size = cursor.getString(cursor.getColumnIndex("size"));
        this.singCount = cursor.getString(cursor.getColumnIndex("sing_count"));
        this.original = cursor.getString(cursor.getColumnIndex("original"));
        this.music = cursor.getString(cursor.getColumnIndex("music"));
        this.lyric = cursor.getString(cursor.getColumnIndex("lyric"));
        this.mel = cursor.getString(cursor.getColumnIndex("mel"));
        this.icon = cursor.getString(cursor.getColumnIndex("icon"));
        isChorus = (cursor.getInt(cursor.getColumnIndex("type")) != 0);
        lyricCutInfo = cursor.getString(cursor.getColumnIndex("chorus_info"));
        uid = cursor.getInt(cursor.getColumnIndex("uid"));

        // The state is set to 103 without checking the files, unlike checkDownload. downloadInfo
        // must already be non-null, as the no-arg constructor leaves it.
        downloadInfo.state = 103;
    }

    /**
     * Stamps the current time into "date" on every call. roleText, roleInfo and downloadInfo are
     * not stored, so they do not survive a database round trip.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", this.id);
        contentValues.put("name", this.name);
        contentValues.put("artist", this.artist);
        contentValues.put("size", this.size);
        contentValues.put("sing_count", this.singCount);
        contentValues.put("original", this.original);
        contentValues.put("music", this.music);
        contentValues.put("lyric", this.lyric);
        contentValues.put("mel", this.mel);
        contentValues.put("icon", this.icon);
        contentValues.put("date", System.currentTimeMillis());
        contentValues.put("type", isChorus ? 1 : 0);
        contentValues.put("chorus_info", this.lyricCutInfo);
        contentValues.put("uid", this.uid);
        return contentValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the private Parcel constructor exactly.
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.artist);
        parcel.writeString(this.size);
        parcel.writeString(this.singCount);
        parcel.writeString(this.original);
        parcel.writeString(this.music);
        parcel.writeString(this.lyric);
        parcel.writeString(this.mel);
        parcel.writeString(this.icon);
        // The flag is passed on to DownloadInfo's own writeToParcel.
        parcel.writeParcelable(downloadInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        parcel.writeByte(isChorus ? (byte) 1 : (byte) 0);
        parcel.writeString(this.lyricCutInfo);
        parcel.writeInt(uid);
        parcel.writeString(this.roleText);
        parcel.writeString(this.roleInfo);
    }

    public static final Parcelable.Creator<SongInfo> CREATOR = new Parcelable.Creator<SongInfo>() {
        @Override
        public SongInfo createFromParcel(Parcel source) {
            return new SongInfo(source);
        }

        @Override
        public SongInfo[] newArray(int size) {
            return new SongInfo[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them. holder is not parcelled and stays null,
     * and checkDownload is not called, so the parcelled download state is kept as is.
     */
    private SongInfo(Parcel source) {
        this.id = source.readInt();
        this.name = source.readString();
        this.artist = source.readString();
        this.size = source.readString();
        this.singCount = source.readString();
        this.original = source.readString();
        this.music = source.readString();
        this.lyric = source.readString();
        this.mel = source.readString();
        this.icon = source.readString();
        // DownloadInfo's class loader is passed so the nested Parcelable can be created.
        this.downloadInfo = source.readParcelable(DownloadInfo.class.getClassLoader());
        this.isChorus = (0 != source.readByte());
        this.lyricCutInfo = source.readString();
        this.uid = source.readInt();
        this.roleText = source.readString();
        this.roleInfo = source.readString();
    }
    
}
