/*
 * Every server call except room creation goes through request. It shows the loading view, sends
 * the encoded parameters as an HttpJsonTask and runs a callback only when the answer's code is 0;
 * any other answer shows the network error tip. Room creation instead uploads the cover with the
 * parameters as a form field and finishes the activity on success. After release every answer is
 * ignored, so nothing touches the view or activity. Successful edits tell the view first, then
 * post the bus event.
 */
package com.obtalin.ktv.presenter;

import android.app.Activity;

import com.obtalin.R;
import com.obtalin.event.ShowEvent;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.presenter.contract.KtvRoomPresenterContract;
import com.obtalin.ktv.presenter.contract.KtvRoomView;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.url.URLParam;
import com.obtalin.util.TipHelper;
import com.obtalin.util.UploadTask;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and changes a KTV room's settings: room._getRoom, room.updateNotice,
 * room.updateMaxPeopleCount, room.deleteAdmin, and room.createRoom (multipart, cover as
 * "uploadFile"). A changed room goes out as bus event 2100, a removed admin as 2108.
 */
public class KtvRoomPresenter implements KtvRoomPresenterContract {
    /**
     * The upload endpoint; the parameters go in the form field "param", not appended to this URL.
     */
    private static final String UPLOAD_URL = "http://api.ktvroom.example/?param=";
    private final Activity activity;
    private final KtvRoomView view;
    private final int roomId;
    private final int mode;
    /**
     * Set by release and checked first in every callback.
     */
    private boolean released;

    /** mode 0 edits the room roomId, mode 1 creates a room. */
    public KtvRoomPresenter(Activity activity, KtvRoomView view, int roomId, int mode) {
        this.activity = activity;
        this.view = view;
        this.roomId = roomId;
        this.mode = mode;
    }

    @Override
    public void start() {
        // Creating a room has nothing to load.
        if (mode == 1) {
            return;
        }
        URLParam param = new URLParam("room._getRoom");
        param.addParam("id", roomId);
        request(param, new Done() {
            public void onDone(JSONObject json) {
                // A missing "data" object is replaced by an empty one, so the view still gets a
                // KtvRoomInfo.
                KtvRoomInfo room = new KtvRoomInfo(json.optJSONObject("data") != null ? json.optJSONObject("data") : new JSONObject());
                view.bindRoomInfo(room);
                // The screen is editable only when the logged-in user owns the room.
                view.setEditable(room.isOwner(UserInfoManager.getInstance().getMyUid()));
            }
        });
    }

    @Override
    public void updateNotice(final KtvRoomInfo room) {
        URLParam param = new URLParam("room.updateNotice");
        param.addParam("id", room.getId());
        param.addParam("notice", room.getNotice());
        request(param, new Done() {
            public void onDone(JSONObject json) {
                // The notice confirmed to the view and carried by event 2100 is taken from the
                // same room object that was sent.
                view.onNoticeConfirmed(room.getNotice());
                EventBus.getDefault().post(new ShowEvent(2100, room));
            }
        });
    }

    @Override
    public void updateMaxPeopleCount(final KtvRoomInfo room) {
        URLParam param = new URLParam("room.updateMaxPeopleCount");
        param.addParam("id", room.getId());
        param.addParam("count", room.getMaxPeopleCount());
        request(param, new Done() {
            public void onDone(JSONObject json) {
                view.onPeopleCountConfirmed(room.getMaxPeopleCount());
                EventBus.getDefault().post(new ShowEvent(2100, room));
            }
        });
    }

    @Override
    public void deleteAdmin(int roomId, final int uid) {
        URLParam param = new URLParam("room.deleteAdmin");
        // Uses the roomId parameter, not the field.
        param.addParam("id", roomId);
        param.addParam("uid", uid);
        request(param, new Done() {
            public void onDone(JSONObject json) {
                EventBus.getDefault().post(new ShowEvent(2108, uid));
            }
        });
    }

    @Override
    public void createRoom(int familyId, File cover, String name, String password, String notice, int maxPeopleCount) {
        URLParam param = new URLParam("room.createRoom");
        param.addParam("familyId", familyId);
        param.addParam("name", name);
        // Without a password, the key is left out of the request.
        if (password != null) param.addParam("password", password);
        param.addParam("notice", notice);
        param.addParam("count", maxPeopleCount);
        Map<String, String> form = new HashMap<String, String>();
        // The same Base64 encoding that request uses, carried here as a form field of the
        // multipart upload.
        form.put("param", param.outputBase64Encode(true, true));
        view.setLoading(true);
        new UploadTask(UPLOAD_URL, "uploadFile", cover, form, new UploadTask.UploadListener() {
            public void onStart(String code) {
            }

            public void onProgress(String code, long progress, long totalLength) {
            }

            // The result text isn't read; success just tips and closes the activity.
            public void onSuccess(String code, String result) {
                if (released) return;
                view.setLoading(false);
                TipHelper.showShort(R.string.family_kroom_created);
                activity.finish();
            }

            public void onFailure(String code, int httpCode, Exception e) {
                if (released) return;
                view.setLoading(false);
                TipHelper.showNetErrortip();
            }
        }).start();
    }

    @Override
    public void release() {
        released = true;
    }

    private interface Done {
        void onDone(JSONObject json);
    }

    /** Runs the request with the loading view up; done runs on an answer with code 0. */
    private void request(URLParam param, final Done done) {
        view.setLoading(true);
        // 4646 is the task id handed back to the handler.
        HttpJsonTask task = new HttpJsonTask(4646, param.outputBase64Encode(true, true));
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            public void onHttpTaskResponse(int taskid, int retCode, JSONObject json) {
                // A released presenter leaves the loading view as it is.
                if (released) return;
                view.setLoading(false);
                // optInt defaults to -1, so a missing code counts as failure, as does a null
                // answer.
                if (json != null && json.optInt("code", -1) == 0) {
                    done.onDone(json);
                } else {
                    TipHelper.showNetErrortip();
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }
}
