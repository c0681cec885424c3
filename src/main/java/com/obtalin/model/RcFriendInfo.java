/*
 * Holds one user's profile fields, filled from a JSON object either by the JSON constructor or by
 * toObject. Both routes delegate to parseJson, so there is a single place that maps keys to
 * fields.
 */
package com.obtalin.model;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

public class RcFriendInfo implements IJsonToObject{

	public int uid;
	public int platformUid;
	public String platformNick;
	public String face;
	public boolean isFan;
	public int fansNum;
	// 作者类型，如：好声音达人
	public String desc;
	
	public RcFriendInfo(){
		
	}
	
	public RcFriendInfo(JSONObject object){
		parseJson(object);
	}
	
	/**
	 * Missing numeric or boolean keys give 0 or false, and missing plain string keys give an empty
	 * string.
	 */
	public void parseJson(JSONObject jObject){
		this.uid = jObject.optInt("uid");
		this.platformUid = jObject.optInt("platformUid");
		this.platformNick = jObject.optString("platformNick");
		this.face = jObject.optString("face");
		this.isFan = jObject.optBoolean("isFan");
		// The count is read from the "fans" key, not from a key named after the field.
		this.fansNum = jObject.optInt("fans");
		// When "type" is missing, desc falls back to a localized string resource, so the
		// application context must be available whenever parsing runs.
		this.desc = jObject.optString("type"
		        , AppApplication.getContext().getString(R.string.good_singer));
	}

	@Override
	public void toObject(JSONObject object) {
		parseJson(object);
	}
	
	public void setFan(){
	    this.isFan = true;
	}

	public boolean isFan() {
		return isFan;
	}

}
