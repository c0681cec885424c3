/*
 * Fetches the discover plugin list from the server and keeps the parsed entries in memory, all
 * through one shared instance. init queues a POST task with this object as its handler and raises
 * the fetching flag. onHttpTaskResponse lowers the flag, replaces the list on a successful reply
 * and posts ON_DISCOVER_PLUGIN_LIST on the default EventBus, so views can reread
 * getDiscoverPluginInfos.
 */
package com.obtalin.manager;

import com.http.HttpJsonResponse;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.model.DiscoverPluginInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginManager implements HttpJsonTask.HttpResponseHandler {
	public static final String TAG = PluginManager.class.getSimpleName();
	private static PluginManager instance;
	
	private boolean bFetching = false;
	private ArrayList<DiscoverPluginInfo> lsDiscoverPluginInfos = new ArrayList<DiscoverPluginInfo>();
	
	private PluginManager(){
		
	}
	
	public static PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}

		return instance;
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see it cleared and refilled by later
	 * responses.
	 */
	public ArrayList<DiscoverPluginInfo> getDiscoverPluginInfos(){
		return lsDiscoverPluginInfos;
	}
	
	/**
	 * bFetching stays true until a response for task GET_DISCOVER_PLUGIN_LIST arrives, whether or
	 * not it succeeds.
	 */
	public void init(){
		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "activity._getActivityInfo");
		String paramStr = urlParam.outputBase64Encode(true,true);
		HttpJsonTask task = new HttpJsonTask(TaskConst.GET_DISCOVER_PLUGIN_LIST,"http://api.karaoke.example/?param=","POST",paramStr);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
		
		bFetching = true;
	}
	
	public boolean isFetching(){
		return bFetching;
	}
	
	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject obj) {
		if (taskName == TaskConst.GET_DISCOVER_PLUGIN_LIST){
			bFetching = false;
			HttpJsonResponse resp = new HttpJsonResponse(obj);
			if (resp.isSuccess()){
				// A failed reply, or one without a data array, keeps the old list and posts no
				// event. Entries that are not JSON objects are skipped: a three-entry array whose
				// second entry is a number gives two plugins.
				JSONArray ary = resp.optJSONArray("data");
				if (ary != null){
					lsDiscoverPluginInfos.clear();
					int size = ary.length();
					for (int i = 0; i < size; i ++){
						JSONObject pluginJson = ary.optJSONObject(i);
						if (pluginJson != null){
							DiscoverPluginInfo plginfo = new DiscoverPluginInfo(pluginJson);
							lsDiscoverPluginInfos.add(plginfo);
						}
					}
					EventBus.getDefault().post(new EventData(ShowEvent.ON_DISCOVER_PLUGIN_LIST));
				}
			}
		}
	}

	public void onEventMainThread(EventData ed) {
		
	}
	
	public void clear(){
		if (lsDiscoverPluginInfos != null){
			lsDiscoverPluginInfos.clear();
		}
	}
	
	/**
	 * Drops only the static reference; the next getInstance call builds a fresh manager with an
	 * empty list.
	 */
	public void gc(){
		instance = null;
	}
}
