/*
 * Bundles the inputs for parsing one page of a JSON response: the source object, task id, page
 * number, target IJsonToObject class and array key.
 */
package com.obtalin.model;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

public class PageParseInfo {
    public JSONObject json;
    public int taskName;
    public int page;
    public Class<? extends IJsonToObject> clazz;
    public String arrayName;

    public PageParseInfo(JSONObject json, int taskName, int page,
                         Class clazz, String arrayName) {
        this.json = json;
        this.taskName = taskName;
        this.page = page;
        this.clazz = clazz;
        this.arrayName = arrayName;
    }
}
