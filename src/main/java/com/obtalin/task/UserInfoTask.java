/*
 * Fetches JSON from the URL given at construction and posts it on the default EventBus as an
 * EventData tagged with this task's name, USER_INFO_TASK, so subscribers can match the data to
 * this request.
 */
package com.obtalin.task;

import com.http.HttpJsonClient;
import com.obtalin.event.EventData;
import com.task.Task;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class UserInfoTask extends Task {
	HttpJsonClient m_httpJsonClient = new HttpJsonClient();
	String m_strUrl = "";

	public UserInfoTask(String strUrl) {
		super(TaskConst.USER_INFO_TASK);

		m_strUrl = strUrl;
	}

	@Override
	public void cancelTask() {
		super.cancelTask();
	}

	@Override
	public void doTask() {

		JSONObject json = m_httpJsonClient.rqJsonData(m_strUrl);

		EventBus.getDefault().post(new EventData(getTaskName(), json));
	}
}
