/*
 * Holds the display data for one song recording: singer, counts, media url, lyric, and chorus,
 * video and tuning settings. It can be filled from a feed item, from a local recording that has
 * not been uploaded, from a JSON object through toObject, or from a Parcel. init copies another
 * instance field by field, and getDevice tidies the stored device label for display. writeToParcel
 * and the Parcel constructor must keep the same field order and types, because the parcel stores
 * values by position and carries no field names.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

/**
 * 歌曲基本信息
 */

public class SongSummary implements Parcelable, IJsonToObject {
    
    /**
     * -1 marks an unknown singer or song here, but toObject writes 0 when the uid or id key is
     * absent, because optInt and optLong default to 0.
     */
    public int singerID = -1;// 主唱
    public long songID = -1; // 歌曲ID
    public String songName = ""; // 歌曲名字
    public String singerNick = ""; // 主唱昵称
    public String singerImg = ""; // 主唱头像
    public int playTotal = 0;
    /**
     * Holds a remote link for songs read from a feed or JSON, but the local video or audio file
     * path for a recording built from SingRecordData.
     */
    public String url; // 下载地址
    public long createTime; // 创建时间
    public String desc;
    public long melodyId; // 伴奏ID
    public int commentCount;
    public int praiseCount;
    public String place;
    public String device;
    public String lyric;
    public String head;
    public boolean isDel;
    public String originalArtist;//原唱歌手
    public int singWithMic;
    public int duration;
    /**
     * True when the JSON mode equals "video", or when the video bit is set in a local recording's
     * recordModel.
     */
    public boolean isVedio;
    public boolean isChorus;
    /**
     * Filled from JSON or a parcel; the FeedInfo constructor leaves it at 0.
     */
    public int chorusTotal;//参与合唱人数
    public int chorusCreator;//合唱创建者id
    public int chorusSourceId;//原始录音id
    public int eqIndex;//调音模式
    
    
    /**
     * The recording constructor starts from these values through this().
     */
    public SongSummary() {
        singerID = -1;
        songID = -1;
        songName = "";
        singerNick = "";
        singerImg = "";
        playTotal = 0;
    }
    
    /**
     * Reads values in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only would shift every later read and scramble the rest of the object.
     */
    protected SongSummary(Parcel in) {
        singerID = in.readInt();
        songID = in.readLong();
        songName = in.readString();
        singerNick = in.readString();
        singerImg = in.readString();
        playTotal = in.readInt();
        url = in.readString();
        createTime = in.readLong();
        desc = in.readString();
        melodyId = in.readLong();
        commentCount = in.readInt();
        praiseCount = in.readInt();
        device = in.readString();
        place = in.readString();
        lyric = in.readString();
        head = in.readString();
        isDel = in.readByte() != 0;
        originalArtist = in.readString();
        singWithMic = in.readInt();
        duration = in.readInt();
        // Booleans travel as one byte. The writer only emits 0 or 1, so testing == 1 here gives
        // the same result as the != 0 test used for isDel.
        isVedio = in.readByte() == 1;
        isChorus = in.readByte() == 1;
        chorusTotal = in.readInt();
        chorusCreator = in.readInt();
        chorusSourceId = in.readInt();
        eqIndex = in.readInt();
    }
    
    /**
     * Singer uid, nick and head come from feedInfo.owner when it is set, otherwise from the feed
     * item's own uid, nickname and head. singerImg keeps its "" initializer value because this
     * path never sets it. feedInfo must not be null.
     */
    public SongSummary(FeedInfo feedInfo) {
        if (null != feedInfo.owner) {
            singerID = feedInfo.owner.uid;
            singerNick = feedInfo.owner.nickName;
            head = feedInfo.owner.head;
        } else {
            singerID = feedInfo.uid;
            singerNick = feedInfo.nickname;
            head = feedInfo.head;
        }
        songID = feedInfo.id;
        songName = feedInfo.name;
        url = feedInfo.mp3;
        createTime = feedInfo.createTime;
        desc = feedInfo.desc;
        melodyId = feedInfo.melodyId;
        
        commentCount = feedInfo.commentTotal;
        praiseCount = feedInfo.praiseTotal;
        playTotal = feedInfo.listen;
        place = feedInfo.place;
        device = feedInfo.device;
        lyric = feedInfo.lyric;

        singWithMic = feedInfo.singWithMic;
        isVedio = feedInfo.isVedio;
        isChorus = feedInfo.isChorus;

        chorusCreator = feedInfo.chorusCreator;
        chorusSourceId = feedInfo.chorusSourceId;
        eqIndex = feedInfo.eqIndex;

    }

    /**
     * A recording of this device that is not uploaded yet: named after its melody (from the
     * melody when it is known), its recorded file as the url.
     */
    public SongSummary(SingRecordData record, SongInfo song) {
        // Applies the -1 singer and song IDs, so the recording has no server ID yet.
        this();
        melodyId = record.musicID;
        // With no SongInfo, the name falls back to the recording's stored music name and the
        // original artist becomes "".
        songName = song != null ? song.name : record.musicName;
        originalArtist = song != null ? song.artist : "";
        // Masks recordModel with the video bit. If that bit is set, the url becomes the video save
        // path; otherwise it is the audio save path.
        isVedio = (record.recordModel & SingRecordData.RECORD_MODEL_VIDEO) != 0;
        url = isVedio ? record.videoSavePath : record.recordSavePath;
    }

    public SongSummary(JSONObject jsonObject) {
        // toObject assigns every field, so no initializer value survives. Absent keys end up as 0,
        // "" or false.
        toObject(jsonObject);
    }

    /**
     * Copies every field of songSummary onto this instance. The string fields share the same
     * immutable objects.
     */
    public void init(SongSummary songSummary) {
        singerID = songSummary.singerID;
        songID = songSummary.songID;
        songName = songSummary.songName;
        singerNick = songSummary.singerNick;
        singerImg = songSummary.singerImg;
        playTotal = songSummary.playTotal;
        duration = songSummary.duration;
        url = songSummary.url;
        createTime = songSummary.createTime;
        desc = songSummary.desc;
        melodyId = songSummary.melodyId;
        commentCount = songSummary.commentCount;
        praiseCount = songSummary.praiseCount;
        device = songSummary.device;
        place = songSummary.place;
        lyric = songSummary.lyric;
        head = songSummary.head;
        isDel = songSummary.isDel;
        originalArtist = songSummary.originalArtist;
        singWithMic = songSummary.singWithMic;
        eqIndex = songSummary.eqIndex;

        chorusTotal = songSummary.chorusTotal;
        isChorus = songSummary.isChorus;
        chorusSourceId = songSummary.chorusSourceId;
        chorusCreator = songSummary.chorusCreator;

        isVedio = songSummary.isVedio;
    }

    /**
     * Drops a repeated leading word from the device label. For example, "abc abc-x1" splits into
     * "abc" and "abc-x1"; the second part contains "abc", so the method returns "abc-x1". With
     * "abc x1" the second part lacks "abc", so the full label is returned. Null, empty and
     * single-word labels are returned unchanged.
     */
    public String getDevice() {
        if (!TextUtils.isEmpty(device) && device.contains(" ")) {
            // The limit of 2 splits only at the first space, so strs[1] holds the rest of the
            // label, spaces included.
            String[] strs = device.split(" ", 2);
            if (strs.length > 1 && strs[1].contains(strs[0])) {
                return strs[1];
            }
        }
        return device;
    }

    @Override
    public void toObject(JSONObject jsonObject) {
        // Each field is overwritten, not merged. A missing key leaves 0, "" or false from the opt
        // getters rather than the earlier value.
        singerID = jsonObject.optInt("uid");
        songID = jsonObject.optLong("id");
        songName = jsonObject.optString("name");
        url = jsonObject.optString("mp3");
        createTime = jsonObject.optLong("createTime");
        desc = jsonObject.optString("desc");
        melodyId = jsonObject.optLong("melodyId");

        commentCount = jsonObject.optInt("commentCount");
        praiseCount = jsonObject.optInt("praiseCount");
        singWithMic = jsonObject.optInt("singWithMic");

        // A nested singer object takes priority for nick and head; otherwise both come from
        // top-level keys.
        JSONObject obj_singer = jsonObject.optJSONObject("singer");
        if (null != obj_singer) {
            singerNick = obj_singer.optString("nick");
            // The null fallback separates a missing head key from an empty one, so the top-level
            // head is read only when the singer object has no head key at all.
            head = obj_singer.optString("head", null);
            if (head == null) {
                head = jsonObject.optString("head");
            }
        } else {
            // The key nickname wins over nick when both are present; if neither exists, singerNick
            // becomes "".
            if (jsonObject.has("nickname")) {
                singerNick = jsonObject.optString("nickname");
            } else {
                singerNick = jsonObject.optString("nick");
            }
            head = jsonObject.optString("head");
        }
        singerImg = jsonObject.optString("photo");

        playTotal = jsonObject.optInt("listen");
        place = jsonObject.optString("place");
        device = jsonObject.optString("device");
        lyric = jsonObject.optString("lyric");

        isDel = jsonObject.optBoolean("isDel", false);
        originalArtist = jsonObject.optString("originalArtist");
        duration = jsonObject.optInt("length");

        //是否是视频
        String mode = jsonObject.optString("mode", null);
        // Only the number 1 counts as a chorus. Any other value, or a missing key, gives false.
        isChorus = jsonObject.optInt("isChorus") == 1;
        // A missing mode gives false. Only the exact lower-case string "video" gives true.
        isVedio = mode != null ? mode.equals("video") : false;

        chorusSourceId = jsonObject.optInt("chorusSourceId");
        chorusCreator = jsonObject.optInt("chorusCreator");
        // chorusNumber is preferred. partnerCount is the fallback, and the value is 0 when both
        // keys are absent.
        if (jsonObject.has("chorusNumber")) {
            chorusTotal = jsonObject.optInt("chorusNumber");
        } else {
            chorusTotal = jsonObject.optInt("partnerCount");
        }
        eqIndex = jsonObject.optInt("eqIndex");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these values back in this exact sequence and with these
        // exact types.
        dest.writeInt(singerID);
        dest.writeLong(songID);
        dest.writeString(songName);
        dest.writeString(singerNick);
        dest.writeString(singerImg);
        dest.writeInt(playTotal);
        dest.writeString(url);
        dest.writeLong(createTime);
        dest.writeString(desc);
        dest.writeLong(melodyId);
        dest.writeInt(commentCount);
        dest.writeInt(praiseCount);
        dest.writeString(device);
        dest.writeString(place);
        dest.writeString(lyric);
        dest.writeString(head);
        dest.writeByte(isDel ? (byte) 1 : (byte) 0);
        dest.writeString(originalArtist);
        dest.writeInt(singWithMic);
        dest.writeInt(duration);
        dest.writeByte(isVedio ? (byte)1:(byte)0);//0:false 1:true
        dest.writeByte(isChorus ? (byte)1:(byte)0);
        dest.writeInt(chorusTotal);
        dest.writeInt(chorusCreator);
        dest.writeInt(chorusSourceId);
        dest.writeInt(eqIndex);
    }

    /**
     * Android looks up this static field by name to rebuild instances; createFromParcel hands the
     * parcel to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<SongSummary> CREATOR = new Parcelable.Creator<SongSummary>() {
        @Override
        public SongSummary createFromParcel(Parcel source) {
            return new SongSummary(source);
        }

        @Override
        public SongSummary[] newArray(int size) {
            return new SongSummary[size];
        }
    };
}
