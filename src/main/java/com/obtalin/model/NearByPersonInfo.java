/*
 * Model for a nearby person, filled from a JSON object by toObject; the JSON constructor simply
 * delegates to it.
 */
package com.obtalin.model;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

public class NearByPersonInfo implements IJsonToObject {
    public String sign;
    public int uid;
    public long birthday;
    public int sex;
    public int distance;
    public long time;
    public int areaCode;
    public String nick;
    public String icon;

    public NearByPersonInfo() {
    }

    public NearByPersonInfo(JSONObject jsonObj) {
        toObject(jsonObj);
    }

    /**
     * Missing keys become "" or 0 through the opt getters. The "nickname" key feeds nick and the
     * "head" key feeds icon.
     */
    @Override
    public void toObject(JSONObject jsonObj) {
        sign = jsonObj.optString("sign");
        uid = jsonObj.optInt("uid");
        birthday = jsonObj.optLong("birthday");
        sex = jsonObj.optInt("sex");
        distance = jsonObj.optInt("distance");
        time = jsonObj.optLong("time");
        areaCode = jsonObj.optInt("areaCode");
        nick = jsonObj.optString("nickname");
        icon = jsonObj.optString("head");
    }
}
