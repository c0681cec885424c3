package com.obtalin.ktv.beans;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

/**
 * One room entry from a search reply, filled from JSON by toObject.
 */
public class KtvRoomInfo implements IJsonToObject
{
    /**
     * These keys must match the field names in the server's JSON exactly.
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

    public KtvRoomInfo()
    {
    }

    /**
     * json must be non-null because toObject reads from it directly.
     */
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
        // optInt and optString do not throw on a missing key. A missing number reads as 0 and a
        // missing string as "". Every field is overwritten on each call, so values from an earlier
        // call are not merged.
        id = json.optInt(ID);
        name = json.optString(NAME);
        roomOwnerId = json.optInt(ROOM_OWNER_ID);
        roomOwnerName = json.optString(ROOM_OWNER_NAME);
        peopleCount = json.optInt(PEOPLE_COUNT);
        roomCoverUrl = json.optString(ROOM_COVER_URL);
    }
}
