/*
 * Holds one family as the client sees it: its identity, member limit, room, honor and ranking, the
 * caller's role in it, and the text shown on the contribute card. readFromJson fills it from a
 * server object, including the nested creator and room objects. The Parcel constructor and
 * writeToParcel move it between components, for example as the argument of FamilyContributeDialog.
 * getCapacity picks the member capacity from topRoomUsers when that is positive, and otherwise
 * from the table in getCapacityByLimit. The role checks compare flags to 1 and the creator id to
 * the token uid.
 */
package com.obtalin.family.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtalin.AppData;
import com.obtalin.model.TokenInfo;

import org.json.JSONObject;

public class FamilyInfo implements Parcelable {

    public int id;

    public long createTime;

    public int creatorId;

    public String name;

    public String desc;

    public String pic;

    public int limit;

    public int group;

    public int roomId;

    public int joinType;

    public int inFamily;

    public int canManager;

    public CreaterInfo creater;
    public KRoomInfo room;

    //家族荣耀
    public int honor;
    //家族荣耀等级
    public int honorLevel;
    //排名
    public int rank;
    public String familyTitle;

    //贡献内容
    public String contributeContent;

    public int values;

    /**
     * Private; only getCapacity reads it, and 0 or below means no value was sent.
     */
    private int topRoomUsers;


    /**
     * For example, topRoomUsers 0 with limit 50 gives 100, while topRoomUsers 80 gives 80 whatever
     * the limit.
     */
    public int getCapacity() {
        return topRoomUsers <= 0 ? getCapacityByLimit(limit) : topRoomUsers;
    }

    public void readFromJson(JSONObject object) {
        id = object.optInt("id");
        createTime = object.optLong("createTime");
        // The JSON key for the creator id is "creater".
        creatorId = object.optInt("creater");
        name = object.optString("name");
        desc = object.optString("desc");
        pic = object.optString("pic");
        limit = object.optInt("limit");
        group = object.optInt("group");
        roomId = object.optInt("roomId");
        joinType = object.optInt("joinType");
        inFamily = object.optInt("inFamily");
        canManager = object.optInt("canManager");
        rank = object.optInt("rank");
        honor = object.optInt("honor");
        honorLevel = object.optInt("honorLevel");
        familyTitle = object.optString("familyTitle");
        values = object.optInt("values");
        topRoomUsers = object.optInt("topRoomUsers");
        // The nested objects are replaced only when their key holds an object, so otherwise an
        // earlier creater or room stays.
        if (object.has("createrInfo")) {
            JSONObject creatorObj = object.optJSONObject("createrInfo");
            if (creatorObj != null) {
                CreaterInfo info = new CreaterInfo();
                info.readFromJson(creatorObj);
                creater = info;
            }
        }
        if (object.has("room")) {
            JSONObject roomObj = object.optJSONObject("room");
            if (roomObj != null) {
                KRoomInfo info = new KRoomInfo();
                info.readFromJson(roomObj);
                room = info;
            }
        }
        contributeContent = object.optString("contributeContent");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor read by read, including where the two
        // nested parcelables fall.
        dest.writeInt(this.id);
        dest.writeLong(this.createTime);
        dest.writeInt(this.creatorId);
        dest.writeString(this.name);
        dest.writeString(this.desc);
        dest.writeString(this.pic);
        dest.writeInt(this.limit);
        dest.writeInt(this.group);
        dest.writeInt(this.roomId);
        dest.writeInt(this.joinType);
        dest.writeInt(this.inFamily);
        dest.writeInt(this.canManager);
        dest.writeParcelable(this.creater, flags);
        dest.writeParcelable(this.room, flags);
        dest.writeInt(this.honor);
        dest.writeInt(this.honorLevel);
        dest.writeInt(this.rank);
        dest.writeString(this.familyTitle);
        dest.writeString(this.contributeContent);
        dest.writeInt(this.values);
        dest.writeInt(this.topRoomUsers);
    }

    public FamilyInfo() {
    }

    protected FamilyInfo(Parcel in) {
        this.id = in.readInt();
        this.createTime = in.readLong();
        this.creatorId = in.readInt();
        this.name = in.readString();
        this.desc = in.readString();
        this.pic = in.readString();
        this.limit = in.readInt();
        this.group = in.readInt();
        this.roomId = in.readInt();
        this.joinType = in.readInt();
        this.inFamily = in.readInt();
        this.canManager = in.readInt();
        // The nested class's loader is passed so its CREATOR can be found when unparcelling.
        this.creater = in.readParcelable(CreaterInfo.class.getClassLoader());
        this.room = in.readParcelable(KRoomInfo.class.getClassLoader());
        this.honor = in.readInt();
        this.honorLevel = in.readInt();
        this.rank = in.readInt();
        this.familyTitle = in.readString();
        this.contributeContent = in.readString();
        this.values = in.readInt();
        this.topRoomUsers = in.readInt();
    }

    public static final Creator<FamilyInfo> CREATOR = new Creator<FamilyInfo>() {
        @Override
        public FamilyInfo createFromParcel(Parcel source) {
            return new FamilyInfo(source);
        }

        @Override
        public FamilyInfo[] newArray(int size) {
            return new FamilyInfo[size];
        }
    };

    public boolean isManager() {
        // Only the flag value 1 counts as manager; any other value, 0 included, gives false.
        return canManager == 1;
    }

    public boolean isInFamily() { return inFamily == 1; }

    public boolean isCreator() {
        // Without a token there is no current user, so the result is false.
        TokenInfo info = AppData.getInstance().tokenInfo;
        if (info != null) {
            return info.uid == this.creatorId;
        }
        return false;
    }

    public static int getCapacityByLimit(int limit) {
        // Known limits map to fixed capacities, 20 to 50 and 250 to 500; any other limit is
        // doubled, so 30 gives 60 and 0 gives 0.
        switch (limit) {
        case 20: return 50;
        case 50: return 100;
        case 100: return 200;
        case 250: return 500;
        }
        return limit * 2;
    }

    public String getRoomSummary() {
        return null;
    }

    public static class CreaterInfo implements Parcelable {
        public int uid;
        public String nick;

        public CreaterInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.uid);
            dest.writeString(this.nick);
        }

        protected CreaterInfo(Parcel in) {
            this.uid = in.readInt();
            this.nick = in.readString();
        }

        public static final Creator<CreaterInfo> CREATOR = new Creator<CreaterInfo>() {
            @Override
            public CreaterInfo createFromParcel(Parcel source) {
                return new CreaterInfo(source);
            }

            @Override
            public CreaterInfo[] newArray(int size) {
                return new CreaterInfo[size];
            }
        };

        /**
         * Missing keys give uid 0 and an empty nick.
         */
        public void readFromJson(JSONObject object) {
            uid = object.optInt("uid");
            nick = object.optString("nick");
        }
    }

    public static class KRoomInfo implements Parcelable {
        public int id;
        public String name;
        public String icon;
        public String desc;

        public KRoomInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void readFromJson(JSONObject object) {
            id = object.optInt("id");
            name = object.optString("name");
            icon = object.optString("icon");
            desc = object.optString("desc");
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.name);
            dest.writeString(this.icon);
            dest.writeString(this.desc);
        }

        protected KRoomInfo(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
            this.icon = in.readString();
            this.desc = in.readString();
        }

        public static final Creator<KRoomInfo> CREATOR = new Creator<KRoomInfo>() {
            @Override
            public KRoomInfo createFromParcel(Parcel source) {
                return new KRoomInfo(source);
            }

            @Override
            public KRoomInfo[] newArray(int size) {
                return new KRoomInfo[size];
            }
        };
    }

}
