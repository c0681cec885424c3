/*
 * Changes one notification setting on the server and fetches the full settings list. An instance
 * binds a checkbox, its progress bar, a category id and the target state. notice() hides the
 * checkbox, blocks clicks on its parent and queues an HTTP task. Its handler posts back to the
 * view's thread to restore the views, then either saves the new state in Configure or reverts the
 * checkbox. The static updata() shows no UI and writes to Configure only when the reply's code is
 * 0.
 */
package com.obtalin.manager;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.http.HttpJsonResponse;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.obtalin.util.TipHelper;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONObject;

public class NoticeDataMgr{
	private CheckBox cb;
	private ProgressBar pb;
	private int statuId;
	private boolean enabled;
	/**
	 * Returns a new instance on each call, not a shared one.
	 */
	public static NoticeDataMgr ins(CheckBox cb, ProgressBar pb, int id, boolean enabled){
		return new NoticeDataMgr(cb, pb, id, enabled);
	}
	
	private NoticeDataMgr(CheckBox cb, ProgressBar pb, int id, boolean enabled) {
		this.cb = cb;
		this.pb = pb;
		this.statuId = id;
		this.enabled = enabled;
	}
	
	public void notice(){
		cb.setVisibility(View.GONE);
		((View) cb.getParent()).setClickable(false);
		pb.setVisibility(View.VISIBLE);

		URLParam urlParam = new URLParam();
		urlParam.addParam("cmd", "notice.change");
		urlParam.addParam("id", statuId);
		// The server receives 1 to enable and 0 to disable.
		urlParam.addParam("status", enabled ? 1 : 0);
		String paramStr = urlParam.outputBase64Encode(true, true);
		// The task id differs by category and target state: id 3 enabled gives NOTICE_CHANGE +
		// 3003, and disabled gives NOTICE_CHANGE + 3000.
		int taskName = TaskConst.NOTICE_CHANGE + statuId * (enabled ? 1001 : 1000);
		HttpJsonTask httpJsonTask = new HttpJsonTask(taskName, paramStr);
		httpJsonTask.setHandler(new HandlerImp());
		TaskManager.getInstance().addTask(httpJsonTask);
	}

	class HandlerImp implements HttpJsonTask.HttpThreadResponseHandler {
		@Override
		public void onThreadHttpTaskResponse(int task, int httpStatusCode,
				final JSONObject jObject) {
			// The response arrives on a worker thread, so view updates are posted to the progress
			// bar's thread.
			pb.post(new Runnable() {
				public void run() {
					pb.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					((View) cb.getParent()).setClickable(true);
					HttpJsonResponse response = new HttpJsonResponse(jObject);
					if(response.isSuccess()){
						 cb.setChecked(enabled);
						Configure config = Configure.ins();
						// Ids 1 to 7 map to fans, friend, comment, like, new song push, reply and
						// join chorus; any other id changes no setting.
						switch (statuId) {
						case 1:
							config.setFansRemind(enabled);
							break;
						case 2:
							config.setFriendRemind(enabled);
							break;
						case 3:
							config.setCommentRemind(enabled);
							break;
						case 4:
							config.setLikeRemind(enabled);
							break;
						case 5:
							config.setNewSongPush(enabled);
							break;
						case 6:
							config.setReplyRemind(enabled);
							break;
						case 7:
							config.setJoinChorusRemind(enabled);
							break;
						}
					}else{
						// On failure the checkbox shows the opposite of the requested state.
						cb.setChecked(!enabled);
						TipHelper.showShort(R.string.setting_fail);
					}
				}
			});

		}
	}
	
	  public static void updata(){
		  URLParam urlParam = new URLParam();
			urlParam.addParam("cmd", "notice.list");
			String paramStr = urlParam.outputBase64Encode(true, true);
			int taskName = TaskConst.NOTICE_LIST;
			HttpJsonTask httpJsonTask = new HttpJsonTask(taskName, paramStr);

			httpJsonTask
					.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {

						@Override
						public void onThreadHttpTaskResponse(int task,
								int httpStatusCode, final JSONObject jsonObject) {
							boolean flag = false;
							// optInt defaults to 1 here, so a reply without a code counts as
							// failure and nothing is written.
							if(jsonObject != null && jsonObject.optInt("code", 1) == 0){
								try {
									flag = true;
									Configure config = Configure.ins();
									JSONObject data = jsonObject.optJSONObject("data");
									// If data or list is missing, the next call throws inside the
									// try. The exception is swallowed, and settings already
									// written stay.
									JSONObject list = data.optJSONObject("list");
									
									// flag is true at this point, so each setting becomes true
									// exactly when its key holds 1; a missing key reads as 0 and
									// gives false.
									config.setFansRemind(list.optInt("1") == 1 ? flag : false);
									config.setFriendRemind(list.optInt("2") == 1 ? flag : false);
									config.setCommentRemind(list.optInt("3") == 1 ? flag : false);
									config.setLikeRemind(list.optInt("4") == 1 ? flag : false);
									config.setNewSongPush(list.optInt("5") == 1 ? flag : false);
									config.setReplyRemind(list.optInt("6") == 1 ? flag : false);
									config.setJoinChorusRemind(list.optInt("7") == 1 ? flag : false);
								} catch (Exception e) {
								}
							}
							
						}
					});

			TaskManager.getInstance().addTask(httpJsonTask);
	    }
}
