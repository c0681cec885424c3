/*
 * A comment read from a JSON object or passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, because a
 * Parcel is read back in sequence. isShowed is neither read from JSON nor parceled, so it is false
 * after either path.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CommentInfo implements Parcelable {

	public boolean isShowed;
	public int showTime;
	
    public long id;

    /**
     * 评论人用户ID
     */
    public int uid;

    /**
     * 评论人用户昵称
     */
    public String nick;

    public long createTime;

    /**
     * 评论内容
     */
    public String content;

    /**
     * 评论人头像
     */
    public String icon;
    
    /**
     * 被评论人昵称
     */
    public String toNick;
    
    /**
     * 被评论人ID
     */
    public int toUid;
    
    public String toText;

    public CommentInfo() {
    }

	/**
	 * Several JSON keys differ from the field names: nickname fills nick, createAt fills
	 * createTime and head fills icon. Absent keys give zero or an empty string.
	 */
	public CommentInfo(JSONObject json) {
	    this.id = json.optLong("id");
	    this.uid = json.optInt("uid");
	    this.nick = json.optString("nickname");
	    this.createTime = json.optLong("createAt");
	    this.content = json.optString("content");
	    this.icon = json.optString("head");
	    this.showTime = json.optInt("showTime");
	    this.toNick = json.optString("toNick");
	    this.toText = json.optString("toText");
	    this.toUid = json.optInt("toUid");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written in this order: id, uid, nick, createTime, content, icon, showTime, toNick, toUid,
	 * toText. A new field must be added at the same place in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(uid);
		dest.writeString(nick);
		dest.writeLong(createTime);
		dest.writeString(content);
		dest.writeString(icon);
		dest.writeInt(showTime);
		dest.writeString(toNick);
		dest.writeInt(toUid);
		dest.writeString(toText);
	}

    /**
     * Android looks up this static field to rebuild instances and arrays when unparceling.
     */
    public static final Creator<CommentInfo> CREATOR =
            new Creator<CommentInfo>() {
                @Override
                public CommentInfo createFromParcel(Parcel in) {
                    return new CommentInfo(in);
                }

                @Override
                public CommentInfo[] newArray(int size) {
                    return new CommentInfo[size];
                }
            };

	protected CommentInfo(Parcel in) {
		this.id = in.readLong();
		this.uid = in.readInt();
		this.nick = in.readString();
		this.createTime = in.readLong();
		this.content = in.readString();
		this.icon = in.readString();
		this.showTime = in.readInt();
		this.toNick = in.readString();
		this.toUid = in.readInt();
		this.toText = in.readString();
	}
}
