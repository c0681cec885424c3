package com.obtalin.model;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

public class EvaluateInfo implements IJsonToObject {
	public SongSummary songSummary;
	public boolean isFans;
	public int startTime;
	public boolean isEvaluate;
	public EvaluateInfo() {
	}

	public EvaluateInfo(JSONObject jsonObject) {
		this.toObject(jsonObject);
	}
	
	public EvaluateInfo(SongSummary songSummary) {
		this.songSummary = songSummary;
	}
	
	@Override
	public void toObject(JSONObject json) {
		// An existing summary, e.g. one passed to the constructor, is updated in place instead of
		// being replaced.
		if (this.songSummary == null) {
			this.songSummary = new SongSummary(json);
		}else {
			this.songSummary.toObject(json);
		}
		// The JSON key is "isFan". isEvaluate is never set from JSON.
		isFans = json.optBoolean("isFan");
		startTime = json.optInt("startTime");
	}
	
}
