/*
 * Task that loads the latest messages between two users by calling ChatRecordHelper.loadMsg with
 * the count held in listCount.
 */
package com.obtalin.im.task;

import com.obtalin.im.utils.ChatRecordHelper;
import com.obtalin.task.TaskConst;
import com.task.Task;

public class LoadRecordTask extends Task {
	private int meUid;
	private int otherUid;
	/**
	 * Static, so changing it alters the count for every later load, not just this task's.
	 */
	public static int listCount = 20;// 最后20条
	ChatRecordHelper mRecordHelper;

	public LoadRecordTask(int meUid, int otherUid) {
		super(TaskConst.LOAD_CHAT_RECORD);
		this.meUid = meUid;
		this.otherUid = otherUid;
	}

	@Override
	protected void doTask() {
		// The helper is fetched on the first run and reused after.
		if (mRecordHelper == null) {
			mRecordHelper = ChatRecordHelper.getInstance();
		}
		mRecordHelper.loadMsg(meUid, otherUid, listCount);
	}

}
