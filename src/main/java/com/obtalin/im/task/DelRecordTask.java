/*
 * Deletes a single chat record: the constructor captures both uids and the message, and doTask
 * hands them unchanged to deleteSingleRecord on the ChatRecordHelper singleton.
 */
package com.obtalin.im.task;

import com.obtalin.im.utils.ChatRecordHelper;
import com.obtalin.task.TaskConst;
import com.task.Task;

public class DelRecordTask extends Task {
	private int meUid;
	private int otherUid;
	private String msg;

	public DelRecordTask(int meUid, int otherUid, String msg) {
		super(TaskConst.DELETE_SINGLE_RECORD);
		this.meUid = meUid;
		this.otherUid = otherUid;
		this.msg = msg;
	}

	@Override
	protected void doTask() {
		ChatRecordHelper.getInstance().deleteSingleRecord(meUid, otherUid, msg);
	}

}
