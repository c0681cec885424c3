/*
 * A follow event read from a JSON object: who followed whom, the follower's nickname, sex and
 * area, the time, and an attached message.
 */
package com.obtalin.model;

import org.json.JSONObject;

public class FollowInfo {
    /**
     * 被加关注人ID
     */
    public int toUid = 0;

    /**
     * 来源人用户ID
     */
    public int fromUid = 0;

    /**
     * 来源人昵称
     */
    public String fromNick = "";

    /**
     * 来源人性别
     */
    public int fromSex = 0;

    /**
     * 来源人地区
     */
    public int fromArea = 0;

    /**
     * 关注时间
     */
    public long followTime;

    /**
     * 留言消息
     */
    public String text;

    public FollowInfo() {

    }

	public FollowInfo(JSONObject json) {
        // A null object leaves the defaults: zero ids, an empty nickname, followTime 0 and a null
        // text.
        if(json!=null){
            toUid = json.optInt("toUid");
            fromUid = json.optInt("fromUid");
            fromNick = json.optString("fromNick");
            fromSex = json.optInt("fromSex");
            fromArea = json.optInt("fromArea");
            followTime = json.optLong("followTime");
            text = json.optString("text");
        }
	}
}
