package com.obtalin.im.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A friend as the friend-group list gives it. Flag bit 1 means the friend is in the KTV room
 * ktvRoomId.
 */
public class FriendInfo {
    private int uid;
    private String nickname;
    private String remark;
    private String avatar;
    private String signature;
    private int flags;
    private int ktvRoomId;

    public static FriendInfo fromJson(JSONObject json) {
        FriendInfo info = new FriendInfo();
        info.uid = json.optInt("uid");
        info.nickname = json.optString("nickname");
        info.remark = json.optString("remark");
        info.avatar = json.optString("head");
        info.signature = json.optString("sign");
        info.flags = json.optInt("flags");
        info.ktvRoomId = json.optInt("ktvRoomId");
        return info;
    }

    public int getUid() { return uid; }
    public String getNickname() { return nickname; }
    public String getRemark() { return remark; }
    public String getAvatar() { return avatar; }
    public String getSignature() { return signature; }
    public int getFlags() { return flags; }
    public int getKtvRoomId() { return ktvRoomId; }

    /** The remark when there is one, else the nickname. */
    public String getDisplayName() {
        return TextUtils.isEmpty(remark) ? nickname : remark;
    }
}
