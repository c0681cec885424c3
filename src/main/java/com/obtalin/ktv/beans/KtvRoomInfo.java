/*
 * Holds one KTV room, built from a JSON object by toObject or from a Parcel by readFrom. The copy
 * constructor and CREATOR both go through readFrom, so writeToParcel and readFrom must write and
 * read the fields in exactly the same order. The class also supplies share data (title, text,
 * image) from the room, and answers owner, presenter and admin checks against the stored ids.
 */
package com.obtalin.ktv.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.model.IShareModel;
import com.obtalin.template.IJsonToObject;

import org.json.JSONArray;
import org.json.JSONObject;


public class KtvRoomInfo implements IJsonToObject, IShareModel
{
    /**
     * JSON keys for the fields that the search list displays.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String ROOM_COVER_URL = "roomCoverUrl";
    private static final String ROOM_OWNER_ID = "roomOwnerId";
    private static final String ROOM_OWNER_NAME = "roomOwnerName";
    private static final String PEOPLE_COUNT = "peopleCount";

    private int id;
    private String name;
    private int roomOwnerId;
    private String roomOwnerName;
    private int peopleCount;
    private String roomCoverUrl;
    // the live room's settings: read from the same JSON by their own keys
    private int maxPeopleCount;
    private int peopleLimit;
    private int upperPeopleCount;
    private int presenterId;
    private int roomType;
    private long curSingUid;
    private boolean hasPackets;
    private String notice;
    private String desc;
    private String background;
    /**
     * Starts empty, so isAdmin and getAdmins work before any JSON is read.
     */
    private int[] admins = new int[0];
    public boolean hasPassword;
    public String password;
    /** Seconds between two chat lines a user may send. */
    public int chatInterval;

    public KtvRoomInfo()
    {
    }

    /**
     * Copies a room by writing it to a pooled Parcel, rewinding to position 0 and reading it back;
     * createIntArray gives the copy its own admins array.
     */
    public KtvRoomInfo(KtvRoomInfo o)
    {
        Parcel p = Parcel.obtain();
        o.writeToParcel(p, 0);
        p.setDataPosition(0);
        readFrom(p);
        p.recycle();
    }

    public KtvRoomInfo(JSONObject jsonObject)
    {
        toObject(jsonObject);
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getRoomOwnerId()
    {
        return roomOwnerId;
    }

    public void setRoomOwnerId(int roomOwnerId)
    {
        this.roomOwnerId = roomOwnerId;
    }

    public String getRoomOwnerName()
    {
        return roomOwnerName;
    }

    public void setRoomOwnerName(String roomOwnerName)
    {
        this.roomOwnerName = roomOwnerName;
    }

    public int getPeopleCount()
    {
        return peopleCount;
    }

    public void setPeopleCount(int peopleCount)
    {
        this.peopleCount = peopleCount;
    }

    public String getRoomCoverUrl()
    {
        return roomCoverUrl;
    }

    public void setRoomCoverUrl(String roomCoverUrl)
    {
        this.roomCoverUrl = roomCoverUrl;
    }

    @Override
    public void toObject(JSONObject json)
    {
        // With org.json, a missing key gives 0 from optInt, false from optBoolean and "" from
        // optString, so absent fields never throw.
        id = json.optInt(ID);
        name = json.optString(NAME);
        roomOwnerId = json.optInt(ROOM_OWNER_ID);
        roomOwnerName = json.optString(ROOM_OWNER_NAME);
        peopleCount = json.optInt(PEOPLE_COUNT);
        roomCoverUrl = json.optString(ROOM_COVER_URL);
        maxPeopleCount = json.optInt("maxPeopleCount");
        peopleLimit = json.optInt("peopleLimit");
        upperPeopleCount = json.optInt("upperPeopleCount");
        presenterId = json.optInt("presenterId");
        roomType = json.optInt("type");
        curSingUid = json.optLong("curSingUid");
        hasPackets = json.optBoolean("hasPackets");
        notice = json.optString("notice");
        desc = json.optString("desc");
        background = json.optString("background");
        hasPassword = json.optBoolean("hasPassword");
        // Unlike the other strings, a missing password stays null rather than "".
        password = json.optString("password", null);
        chatInterval = json.optInt("chatInterval");
        JSONArray array = json.optJSONArray("admins");
        // A missing or non-array "admins" yields an empty array, and the loop then does nothing.
        admins = new int[array == null ? 0 : array.length()];
        for (int i = 0; i < admins.length; i++) admins[i] = array.optInt(i);
    }

    public int getMaxPeopleCount() { return maxPeopleCount; }
    public void setMaxPeopleCount(int count) { maxPeopleCount = count; }
    /** The highest people count the room may be set to. */
    public int getPeopleLimit() { return peopleLimit; }
    public int getUpperPeopleCount() { return upperPeopleCount; }
    public void setUpperPeopleCount(int count) { upperPeopleCount = count; }
    public int getPresenterId() { return presenterId; }
    /** 1 public, 2 family, 3 private room. */
    public int getRoomType() { return roomType; }
    public long getCurSingUid() { return curSingUid; }
    public void setCurSingUid(long uid) { curSingUid = uid; }
    public boolean hasPackets() { return hasPackets; }
    public void setHasPackets(boolean has) { hasPackets = has; }
    public String getNotice() { return notice; }
    public void setNotice(String notice) { this.notice = notice; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getBackground() { return background; }
    public void setBackground(String url) { background = url; }
    public int[] getAdmins() { return admins; }
    /**
     * Requires a positive uid, so a uid of 0 never counts as the owner, even when roomOwnerId
     * defaulted to 0.
     */
    public boolean isOwner(int uid) { return uid > 0 && uid == roomOwnerId; }
    public boolean isPresenter(int uid) { return uid > 0 && uid == presenterId; }
    /** The owner counts as an admin. */
    public boolean isAdmin(int uid) {
        if (isOwner(uid)) return true;
        // Admin entries are compared directly, without the positive-uid check that isOwner
        // applies.
        for (int admin : admins) if (admin == uid) return true;
        return false;
    }

    /**
     * The share link is built from the room id; the title, text and image come from the name, the
     * notice and the cover.
     */
    @Override
    public String getShareUrl() { return "http://singapp.example/room/" + id; }
    @Override
    public String getShareTitle() { return name; }
    @Override
    public String getShareText() { return notice; }
    @Override
    public String getShareImage() { return roomCoverUrl; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel p, int flags)
    {
        // Booleans are written as 1 or 0 ints, and the admins array is written with its length so
        // createIntArray can rebuild it.
        p.writeInt(id); p.writeString(name); p.writeInt(roomOwnerId); p.writeString(roomOwnerName);
        p.writeInt(peopleCount); p.writeString(roomCoverUrl); p.writeInt(maxPeopleCount); p.writeInt(peopleLimit);
        p.writeInt(upperPeopleCount); p.writeInt(presenterId); p.writeInt(roomType); p.writeLong(curSingUid);
        p.writeInt(hasPackets ? 1 : 0); p.writeString(notice); p.writeString(desc); p.writeString(background);
        p.writeIntArray(admins); p.writeInt(hasPassword ? 1 : 0); p.writeString(password); p.writeInt(chatInterval);
    }

    private void readFrom(Parcel p)
    {
        // Reads fields in the order writeToParcel wrote them; any change to one method needs the
        // same change to the other.
        id = p.readInt(); name = p.readString(); roomOwnerId = p.readInt(); roomOwnerName = p.readString();
        peopleCount = p.readInt(); roomCoverUrl = p.readString(); maxPeopleCount = p.readInt(); peopleLimit = p.readInt();
        upperPeopleCount = p.readInt(); presenterId = p.readInt(); roomType = p.readInt(); curSingUid = p.readLong();
        hasPackets = p.readInt() == 1; notice = p.readString(); desc = p.readString(); background = p.readString();
        admins = p.createIntArray(); hasPassword = p.readInt() == 1; password = p.readString();
        chatInterval = p.readInt();
    }

    /**
     * Builds a room from a Parcel by reading into a new empty instance.
     */
    public static final Parcelable.Creator<KtvRoomInfo> CREATOR = new Parcelable.Creator<KtvRoomInfo>() {
        @Override
        public KtvRoomInfo createFromParcel(Parcel p) {
            KtvRoomInfo info = new KtvRoomInfo();
            info.readFrom(p);
            return info;
        }

        @Override
        public KtvRoomInfo[] newArray(int size) {
            return new KtvRoomInfo[size];
        }
    };
}
