/*
 * Builds each family, rank and room request as a Request that holds a command name and its
 * parameters, and queues it on the shared TaskManager. Plain requests go through send as an
 * HttpJsonTask whose handler turns a JSON reply into a success event and a missing reply into an
 * error. Create and picture upload go through upload, which runs a multipart upload inside a Task
 * and posts the outcome back through mainHandler. Each public method only chains add calls, so
 * every value lands both in the request body and in the JSON text that the events carry.
 */
package com.obtalin.family.request;

import android.os.Handler;
import android.os.Looper;

import com.http.HttpClientUploader;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.Task;
import com.task.TaskManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends the family requests (and the rank and room requests of the family screens). The listener
 * gets every reply in onSuccess, with the request's parameters as JSON text (holding its "cmd") and
 * the reply; a request that got no reply ends in onError.
 */
public class FamilyRequestManager {
    /**
     * Only upload uses this endpoint; send gives HttpJsonTask a number and the encoded body
     * instead.
     */
    private static final String API = "http://api.karaoke.example/?param=";
    private static final FamilyRequestManager instance = new FamilyRequestManager();
    /**
     * Bound to the main looper, so upload's listener calls run on the UI thread although doTask
     * does not.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FamilyRequestManager getInstance() {
        return instance;
    }

    /** The cmd and its parameters, both as the request string and as JSON text for the events. */
    private static class Request {
        final URLParam param;
        /**
         * Kept in step with param by add, so the events show exactly what was sent.
         */
        final JSONObject json = new JSONObject();

        Request(String cmd) {
            param = new URLParam(cmd);
            // The URLParam gets the cmd through its constructor, so only the JSON needs it added
            // here.
            put("cmd", cmd);
        }

        /**
         * The raw value goes to the JSON, so familyId 12 stays the number 12 there while the
         * request string holds the text "12".
         */
        Request add(String key, Object value) {
            param.addParam(key, String.valueOf(value));
            put(key, value);
            return this;
        }

        /**
         * A JSONException is only printed, so that key is missing from the event JSON while the
         * request string still carries it.
         */
        private void put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The protocol carries a description URL-encoded (UTF-8). */
    private static String encode(String text) {
        try {
            // Spaces become plus signs and other non-ASCII bytes become %XX escapes; "a b" becomes
            // "a+b".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this fallback to the raw text is not expected
            // to run.
            return text;
        }
    }

    private void send(final Request request, final FamilyListener listener) {
        // Captured before queuing, so the event shows the parameters as they were at send time.
        final String params = request.json.toString();
        HttpJsonTask task = new HttpJsonTask(4630, request.param.outputBase64Encode(true, true));
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
                // Any non-null reply counts as success whatever retCode says; null becomes an
                // error whose message repeats the code, so retCode 500 gives "network error 500".
                if (data != null) {
                    listener.onSuccess(new FamilySuccessEvent(params, data));
                } else {
                    listener.onError(new ErrorEvent(params, retCode, "network error " + retCode));
                }
            }
        });
        // The handler is set before queuing, so the task already has it when the reply arrives.
        TaskManager.getInstance().addTask(task);
    }

    /** Sends the request with a file part, off the main thread; the reply comes back on it. */
    private void upload(final Request request, final String part, final File file, final FamilyListener listener) {
        final String params = request.json.toString();
        // Built on the calling thread, before the task runs.
        final String body = request.param.outputBase64Encode(true, true);
        TaskManager.getInstance().addTask(new Task() {
            @Override
            protected void doTask() {
                HttpClientUploader uploader = new HttpClientUploader();
                uploader.init(API, file.getPath(), part, body, null);
                // Blocks the task's thread until the upload ends.
                final String result = uploader.upload();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only null or empty text is an error, with code -1; any other text is
                        // passed on unparsed as a success.
                        if (result == null || result.length() == 0) {
                            listener.onError(new ErrorEvent(params, -1, "network error"));
                        } else {
                            listener.onSuccess(new FamilySuccessEvent(params, result));
                        }
                    }
                });
            }
        });
    }

    public void getFamily(int familyId, FamilyListener listener) {
        send(new Request("family._getFamily").add("familyId", familyId), listener);
    }

    public void createFamily(String name, String desc, int size, int joinStyle, File cover, int ktvRoomId,
                             FamilyListener listener) {
        // The description is URL-encoded but the name is not; the cover goes as the "cover" file
        // part.
        upload(new Request("family.setUpFamily").add("name", name).add("desc", encode(desc)).add("size", size)
                .add("joinStyle", joinStyle).add("ktvRoomId", ktvRoomId), "cover", cover, listener);
    }

    public void editFamily(int familyId, String name, String desc, int size, int joinStyle, int ktvRoomId,
                           FamilyListener listener) {
        // Same fields as createFamily minus the cover, sent without a file part; a new picture
        // goes through uploadFamilyPic.
        send(new Request("family.editFamily").add("familyId", familyId).add("name", name).add("desc", encode(desc))
                .add("size", size).add("joinStyle", joinStyle).add("ktvRoomId", ktvRoomId), listener);
    }

    public void uploadFamilyPic(int familyId, File pic, FamilyListener listener) {
        upload(new Request("family._uploadFamilyPic").add("familyId", familyId), "pic", pic, listener);
    }

    public void getSetUpConditions(FamilyListener listener) {
        send(new Request("family.setUpConditions"), listener);
    }

    public void checkSetUp(FamilyListener listener) {
        send(new Request("family.checkSetUp"), listener);
    }

    public void getApplyJoinList(int familyId, int page, int qty, FamilyListener listener) {
        send(new Request("family.applyJoinList").add("familyId", familyId).add("page", page).add("qty", qty), listener);
    }

    /** operation: 0 agree, 1 refuse. */
    public void reviewApplyJoin(int familyId, int applyId, int operation, FamilyListener listener) {
        send(new Request("family.reviewApplyJoin").add("familyId", familyId).add("applyId", applyId)
                .add("operation", operation), listener);
    }

    public void contribute(int familyId, int popularity, FamilyListener listener) {
        send(new Request("family.contribute").add("familyId", familyId).add("popularity", popularity), listener);
    }

    public void requestFamilyRankList(int category, int offset, int limit, FamilyListener listener) {
        // This list pages by offset and limit, while the apply and search lists use a page number
        // and size.
        send(new Request("family._familyRankList").add("category", category).add("offset", offset)
                .add("limit", limit), listener);
    }

    public void searchByName(String keyword, int page, int pageSize, FamilyListener listener) {
        send(new Request("family._searchByName").add("keyword", keyword).add("page", page)
                .add("pageSize", pageSize), listener);
    }

    /** The KTV rooms the user may control, to bind one to a family. */
    public void requestRoomUserCtrl(FamilyListener listener) {
        send(new Request("room.getRoomUserCtrl"), listener);
    }

    public void getUserWealthRank(int uid, int offset, int pageSize, FamilyListener listener) {
        // The wealth and popularity lists share parameters and differ only in cmd.
        send(new Request("tool._userWealthList").add("uid", uid).add("offset", offset).add("pageSize", pageSize), listener);
    }

    public void getUserPopularityRank(int uid, int offset, int pageSize, FamilyListener listener) {
        send(new Request("tool._userPopularityList").add("uid", uid).add("offset", offset).add("pageSize", pageSize), listener);
    }
}
