/*
 * Sends user behaviour reports to the server as HTTP tasks through one shared instance.
 * reportShareSong builds and encodes the parameters, upload queues the task, and the reply is only
 * logged.
 */
package com.obtalin.manager;

import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.LogUtils;

import org.json.JSONObject;

public class ReportManager implements HttpJsonTask.HttpResponseHandler {
	private static ReportManager instance;
	
	private ReportManager(){
		
	}
	
	public static ReportManager inst(){
		if (instance == null){
			instance = new ReportManager();
		}
		return instance;
	}
	
	/**
	 * paramStr is passed to the task as given.
	 */
	public void upload(String paramStr){
		HttpJsonTask task = new HttpJsonTask(TaskConst.REPORT_UPLOAD,paramStr);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
	}
	
	/**
	 * Report replies come here whatever their task id; a null body is ignored.
	 */
	public void onHttpTaskResponse(int task_id,int retCode,JSONObject obj){
		if (obj != null){
			LogUtils.d("ReportManager",obj.toString());
		}
	}
	
	public void reportShareSong(String type_,long songId){
		// The constructor argument carries the command; action, type and songId are added before
		// Base64 encoding.
		URLParam urlParam = new URLParam("user.behavior");
		urlParam.addParam("action",  "shareSong");
		urlParam.addParam("type",type_);
		urlParam.addParam("songId",songId);
		String paramStr = urlParam.outputBase64Encode(true,true);	
		upload(paramStr);
	}
}
