/*
 * Loads the face list configuration from "FaceConfig2.dat" into the shared client data, using the
 * application context.
 */
package com.obtalin.task;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.task.Task;

public class LoadFaceInfoTask extends Task {

	public LoadFaceInfoTask() {
		super(TaskConst.LOAD_FACEINFO_TASK);
	}

	@Override
	public void doTask() {
		AppData.getInstance().getClientData().getFaceList().loadConfigFile(AppApplication.getContext(), "FaceConfig2.dat");
	}

}
