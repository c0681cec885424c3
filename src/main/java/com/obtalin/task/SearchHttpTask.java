/*
 * Runs an HttpJsonTask request, first committing the search history.
 */
package com.obtalin.task;

import com.obtalin.util.HistoryRecorder;
import com.task.HttpJsonTask;
import com.utils.LogUtils;

public class SearchHttpTask extends HttpJsonTask {
	
	public SearchHttpTask(int id, String ServerUrl, String serverCommand,
			String data) {
		super(id, ServerUrl, serverCommand, data);
	}

	public SearchHttpTask(int id, String jsonData) {
		super(id, jsonData);
	}
	
	public SearchHttpTask() {
		super();
	}

	@Override
	protected void doTask() {
		LogUtils.d("HttpJsonTask", "SearchHttpTask do task");
		// The commit runs on the task's thread and always before the request starts.
		HistoryRecorder.getInstance().commit();
		super.doTask();
	}
	

}
