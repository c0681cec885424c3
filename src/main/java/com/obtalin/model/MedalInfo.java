/*
 * A medal read from JSON: image url, name, description, tag, two time values and an overdue flag,
 * with a helper that formats the end time as a date.
 */
package com.obtalin.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MedalInfo {
    public int id;
    public String url;
    public String name;
    public String desc;
    public String tag;
    public long endTime;
    public long firstTime;
    public boolean overdue;

    public MedalInfo(JSONObject json){
        id = json.optInt("id");
        url = json.optString("url");
        name = json.optString("name");
        desc = json.optString("desc");
        tag = json.optString("tag");
        endTime = json.optLong("endTime");
        firstTime = json.optLong("firstTime");
        overdue = json.optBoolean("overdue");
    }

    public MedalInfo(){

    }

    /**
     * endTime holds seconds and is scaled to milliseconds. The date is formatted in the default
     * time zone, so 0 gives 1970.01.01 under UTC.
     */
    public String getEndTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        return sdf.format(new Date(endTime * 1000));
    }
}
