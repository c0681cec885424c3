package com.obtalin.videoclips.api;

import com.http.HttpJsonResponse;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests of the short video and short audio lists. The result goes to the handler with the
 * request's parameters (cmd, uid, page, qty), so the screen can tell which page came back.
 */
public class VideoClipsApi {
    private static final int TASK_VIDEO_CLIPS = 4321;
    private static VideoClipsApi instance;

    public static synchronized VideoClipsApi getInstance() {
        if (instance == null) {
            instance = new VideoClipsApi();
        }
        return instance;
    }

    /** One page of the hot short videos (data.newList / data.hotList). */
    public void getHotShortVideo(int page, int pageSize, FamilyRequestHandler handler) {
        request(handler, "song._getHotShortVideo", -1, page, pageSize);
    }

    /** One page of the newest short videos. */
    public void requestNewVideos(int page, int pageSize, FamilyRequestHandler handler) {
        request(handler, "song._getNewShortVideo", -1, page, pageSize);
    }

    /** One page of a user's short videos. */
    public void requestList(FamilyRequestHandler handler, int uid, int page, int pageSize) {
        request(handler, "song._userShortVideo", uid, page, pageSize);
    }

    /** One page of a user's short audio clips. */
    public void requestShortWorks(FamilyRequestHandler handler, int uid, int page, int pageSize) {
        request(handler, "song._userShortAudio", uid, page, pageSize);
    }

    private void request(final FamilyRequestHandler handler, String cmd, int uid, int page, int pageSize) {
        URLParam param = new URLParam(cmd);
        final JSONObject params = new JSONObject();
        try {
            params.put("cmd", cmd);
            if (uid >= 0) {
                param.addParam("uid", uid);
                params.put("uid", uid);
            }
            params.put("page", page);
            params.put("qty", pageSize);
        } catch (JSONException e) {
            // only plain keys and numbers are put
        }
        param.addParam("page", page);
        param.addParam("qty", pageSize);
        HttpJsonTask task = new HttpJsonTask(TASK_VIDEO_CLIPS, param.outputBase64Encode(true, true));
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
                HttpJsonResponse response = new HttpJsonResponse(data);
                if (data != null) {
                    handler.onSuccess(new FamilySuccessEvent(params.toString(), data));
                } else {
                    handler.onError(new ErrorEvent(params.toString(), retCode, response.message));
                }
            }
        }, handler);
        TaskManager.getInstance().addTask(task);
    }
}
