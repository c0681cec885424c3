/*
 * Reads "id,name" lines from the area.txt asset and replaces every row at the area content URI
 * with them, then records that area data has been set up.
 */
package com.obtalin.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.net.Uri;

import com.database.RcProvider;
import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.IoUtils;
import com.task.Task;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SaveAreaInfoTask extends Task {
	
	public SaveAreaInfoTask() {
		super(TaskConst.SAVE_AREA_INFO_TASK);
	}

	@Override
	public void doTask() {
		AssetManager manager = AppApplication.getContext().getAssets();
		BufferedReader reader = null;
		try {
			InputStream inputStream = manager.open("area.txt");
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream);
			// Bytes are decoded with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(
					bufferedInputStream));
			String line = null;
			List<ContentValues> areas = new ArrayList<ContentValues>();
			// A line without a comma throws on temps[1]; the exception is logged and nothing is
			// saved, since saving happens only after the whole file is read. Fields after the
			// second are ignored.
			while ((line = reader.readLine()) != null) {
				String[] temps = line.split(",");
				ContentValues value = new ContentValues(2);
				value.put("area_id", temps[0]);
				value.put("area_name", temps[1]);
				areas.add(value);
			}
			// An empty file leaves the stored rows and the setup flag untouched.
			if(areas.size() > 0)
			{
				saveAreas(areas);
				areas.clear();
			}
		} catch (Exception e) {
			ExceptionLogUtil.logException(e);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		
	}

	private void saveAreas(List<ContentValues> areas)
	{
		ContentResolver contentResolver = AppApplication.getContext()
				.getContentResolver();
		if (contentResolver != null) {
			Uri uri = RcProvider.AREA_CONTENT_URI;
			// All old rows are deleted before the bulk insert, so the asset fully replaces the
			// table.
			contentResolver.delete(uri, null, null);
			contentResolver.bulkInsert(uri, areas.toArray(new ContentValues[areas.size()]));
			Configure.ins().setAreaInfoInit(true);
		}
	}
}
