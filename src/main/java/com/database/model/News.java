/*
 * Represents one news item loaded from a database cursor, with a process-wide cache keyed by the
 * row's _id so that repeated loads of the same row return the same object. Setters for stored
 * columns also record their value in a ContentValues, which getContentValues hands out for writing
 * the row back. fromCursor fills a new object only on a cache miss; on a hit it refreshes just
 * read, dirty and uid. The object can also pass through a Parcel, carrying its ContentValues
 * along.
 */
package com.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class News implements Parcelable {
    /**
     * Shared by every fromCursor call and keyed by _id; callers holding the same News see each
     * other's changes.
     */
    private static SparseArray<News> CACHE = new SparseArray<>();

    private int _id;
    private int mNewsId;
    private int mType;
    private long mTime;
    private long mStarttime;
    private long mEndtime;
    private String mJson = "";
    private int mRead;
    private String message = "";

    private int dirty;
    private int uid;

    /**
     * Receives values only from setNewsId, setTime, setStarttime, setEndtime, setType, setJson and
     * setRead; setId, setMessage, setDirty and setUid leave it untouched.
     */
    private ContentValues mValues = new ContentValues();
    public News() {}

    /**
     * Returns the field itself, so edits by the caller change this object's pending values.
     */
    public ContentValues getContentValues(){
        return mValues;
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public void setNewsId(int news_id) {
        mNewsId = news_id;
        // The news id goes into the ContentValues under "news_id", the column fromCursor reads it
        // from.
        mValues.put("news_id", news_id);
    }

    public int getNewsId(){
        return mNewsId;
    }

    public void setTime(long time){
        mTime = time;
        mValues.put("time", time);
    }

    public long getTime() {
        return mTime;
    }

    public void setStarttime(long starttime){
        mStarttime = starttime;
        mValues.put("start_time", starttime);
    }

    public long getStarttime() {
        return mStarttime;
    }

    public void setEndtime(long endtime){
        mEndtime = endtime;
        mValues.put("end_time", endtime);
    }

    /**
     * Returns the stored long widened to double.
     */
    public double getEndtime() {
        return mEndtime;
    }

    public void setType(int type){
        mType = type;
        mValues.put("type", type);
    }


    public int getType() {
        return mType;
    }

    public String getMessage() {
        return message;
    }

    /**
     * fromCursor fills message from the json field; it is never put into mValues.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setJson(String json) {
        mJson = json;
        mValues.put("json", json);
    }

    public String getJson() {
        return mJson;
    }

    public void setRead(int read){
        mRead = read;
        mValues.put("read", read);
    }

    public int getRead() {
        return mRead;
    }

    public int getDirty() {
        return dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * On a cache miss the row's columns are copied in and message is taken from the "message" key
     * of the json column, where optString yields an empty string if the key is absent. A json
     * value that fails to parse is only logged, leaving message empty. On a hit, time, type, json
     * and the other fields keep the values from the first load.
     */
    public static News fromCursor(Cursor cursor){
        int newsId =  cursor.getInt(cursor.getColumnIndex("_id"));
        News news = CACHE.get(newsId);
        if(news == null) {
            news = new News();
            news.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            news.setNewsId(cursor.getInt(cursor.getColumnIndex("news_id")));
            news.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            news.setStarttime(cursor.getLong(cursor.getColumnIndex("start_time")));
            news.setEndtime(cursor.getLong(cursor.getColumnIndex("end_time")));
            news.setType(cursor.getInt(cursor.getColumnIndex("type")));
            news.setJson(cursor.getString(cursor.getColumnIndex("json")));
            try {
                JSONObject data = new JSONObject(news.getJson());
                news.message = data.optString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Refreshed on every call, hit or miss, so a cached object picks up the row's current
        // read, dirty and uid.
        news.setRead(cursor.getInt(cursor.getColumnIndex("read")));
        news.setDirty(cursor.getInt(cursor.getColumnIndex("dirty")));
        news.setUid(cursor.getInt(cursor.getColumnIndex("uid")));

        // On a hit this puts back the same instance, so the cache entry is unchanged.
        CACHE.put(newsId, news);

        return news;
    }

    /**
     * A null or empty cursor gives an empty list. Otherwise every row from the first is converted,
     * and the cursor ends past the last row.
     */
    public static List<News> listFromCursor(Cursor cursor){
       List<News> news = new ArrayList<>();
       if(cursor != null && cursor.moveToFirst()){
           do {
               news.add(fromCursor(cursor));
           }while(cursor.moveToNext());
       }
       return news;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this._id);
        dest.writeInt(this.mNewsId);
        dest.writeLong(this.mTime);
        dest.writeLong(this.mStarttime);
        dest.writeLong(this.mEndtime);
        dest.writeInt(this.mType);
        dest.writeString(this.mJson);
        dest.writeInt(this.mRead);
        dest.writeInt(this.dirty);
        dest.writeInt(this.uid);
        dest.writeString(this.message);
        // The ContentValues is written last and read last in the private constructor; both sides
        // must keep the same order.
        dest.writeParcelable(this.mValues, 0);
    }

    /**
     * Objects rebuilt here are not placed in CACHE.
     */
    private News(Parcel in) {
        this._id = in.readInt();
        this.mNewsId = in.readInt();
        this.mTime = in.readLong();
        this.mStarttime = in.readLong();
        this.mEndtime = in.readLong();
        this.mType = in.readInt();
        this.mJson = in.readString();
        this.mRead = in.readInt();
        this.dirty = in.readInt();
        this.uid = in.readInt();
        this.message = in.readString();
        this.mValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
