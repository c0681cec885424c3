package com.obtalin.model;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

public class WorkInfo implements IJsonToObject {
	public WorkInfo() {
		
	}
	
	/**
	 * Reads the whole JSON object as a SongSummary. isPlaying is never set from JSON.
	 */
	public WorkInfo(JSONObject json) {
		toObject(json);
	}
	public boolean isPlaying;
	/** A work of this device that may not be uploaded yet: its recording, upload status and progress (%). */
	public SingRecordData record;
	public boolean isLocal;
	public int status;
	public int progress;
	// 获得歌曲信息
	public SongSummary songSummary;

	@Override
	public void toObject(JSONObject json) {
		songSummary = new SongSummary(json);
	}
}
