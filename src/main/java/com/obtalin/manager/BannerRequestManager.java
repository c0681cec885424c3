package com.obtalin.manager;

import com.http.HttpJsonResponse;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.event.ShowEvent;
import com.obtalin.model.WorkInfo;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the backend commands of the newer screens and tells their results to the listeners that
 * follow those commands. A listener follows the commands of an HttpRequest. A result reaches it on
 * the main thread with a tag, the parameters the request was sent with ("cmd=...&key=value", read
 * back by parseParams): onSuccess with the JSON answer, whatever its code, unless a method says
 * otherwise; onError when no JSON answer came.
 */
public class BannerRequestManager {
    private static final String API = "http://api.karaoke.example/?param=";
    private static BannerRequestManager sInstance;
    private final Map<EventListener, HttpRequest> listeners = new LinkedHashMap<EventListener, HttpRequest>();
    private final List<HttpJsonTask> running = new ArrayList<HttpJsonTask>();
    private int priority = Thread.NORM_PRIORITY;

    public interface EventListener {
        void onSuccess(String tag, Object data);

        void onError(String tag, HttpError error);
    }

    /** Turns a JSON answer, or null when none came, into what the listeners get. */
    private interface Parser {
        Object parse(JSONObject json);
    }

    public static synchronized BannerRequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new BannerRequestManager();
        }
        return sInstance;
    }

    public void addListener(EventListener listener, HttpRequest request) {
        listeners.put(listener, request);
    }

    /** Follows the request's commands and sends the request. */
    public void addRequest(EventListener listener, HttpRequest request) {
        addListener(listener, request);
        send(new URLParam(request.getCmd()), null);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** Drops the requests still running; their results reach no one. */
    public void cancelAll() {
        for (HttpJsonTask task : running) {
            task.cancelTask();
        }
        running.clear();
    }

    /** The thread priority requests are sent at, Thread.NORM_PRIORITY at first. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** The parameters in a tag; a value runs from the first "=" to the next "&". */
    public Map<String, String> parseParams(String tag) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : tag.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** 0 public, 1 private, 2 friends only. */
    public void changeSongShow(int songId, int show) {
        URLParam param = new URLParam("song.changSongShow");
        param.addParam("songId", songId);
        param.addParam("show", show);
        send(param, null);
    }

    public void judge(int issue, long songId, int star) {
        URLParam param = new URLParam("event.judge");
        param.addParam("issue", issue);
        param.addParam("songId", songId);
        param.addParam("star", star);
        send(param, null);
    }

    public void checkInEvent(long songId) {
        URLParam param = new URLParam("event.checkInEvent");
        param.addParam("songId", songId);
        send(param, null);
    }

    public void voteForSong(long songId) {
        URLParam param = new URLParam("event.voteForSong");
        param.addParam("songId", songId);
        send(param, null);
    }

    /**
     * A page of a user's works. Source type 2 asks for songs, short audio and short video together
     * and passes the JSON answer on; otherwise the listeners get the songs as a List of WorkInfo,
     * null when the answer is not a success.
     */
    public void requestSongs(String type, int uid, int qty, int page, int start, int sourceType) {
        URLParam param = new URLParam("song._getUserSongList");
        param.addParam("uid", uid);
        param.addParam("qty", qty);
        param.addParam("page", page);
        param.addParam("start", start);
        param.addParam("sourceType", sourceType);
        if (type != null && type.length() > 0) {
            param.addParam("type", type);
        }
        send(param, sourceType == 2 ? null : new Parser() {
            @Override
            public Object parse(JSONObject json) {
                return json != null && new HttpJsonResponse(json).isSuccess() ? parseWorks(json.optJSONArray("songList")) : null;
            }
        });
    }

    /** A page of a user's short videos, passed on as a List of WorkInfo (null when not a success). */
    public void requestList(String type, int uid, int page, int qty) {
        URLParam param = new URLParam("song._userShortVideo");
        param.addParam("uid", uid);
        param.addParam("page", page);
        param.addParam("qty", qty);
        if (type != null && type.length() > 0) {
            param.addParam("type", type);
        }
        send(param, new Parser() {
            @Override
            public Object parse(JSONObject json) {
                JSONObject data = json == null ? null : json.optJSONObject("data");
                return data != null && new HttpJsonResponse(json).isSuccess() ? parseWorks(data.optJSONArray("shortVideoList")) : null;
            }
        });
    }

    private static List<WorkInfo> parseWorks(JSONArray array) {
        List<WorkInfo> works = new ArrayList<WorkInfo>();
        for (int i = 0; array != null && i < array.length(); i++) {
            WorkInfo work = new WorkInfo();
            work.toObject(array.optJSONObject(i));
            works.add(work);
        }
        return works;
    }

    /** songIds: a JSON array of song ids. */
    public void deleteSongs(JSONArray songIds) {
        URLParam param = new URLParam("song.delSongList");
        param.addParam("song", songIds.toString());
        send(param, null);
    }

    public void createGroup(String name) {
        URLParam param = new URLParam("friend.createGroup");
        param.addParam("name", name);
        send(param, null);
    }

    public void editGroup(int group, String name) {
        URLParam param = new URLParam("friend.editGroup");
        param.addParam("group", group);
        param.addParam("name", name);
        send(param, null);
    }

    public void deleteGroup(int group) {
        URLParam param = new URLParam("friend.delGroup");
        param.addParam("group", group);
        send(param, null);
    }

    /** Moves the friend uid into the group. */
    public void changeFriendGroup(int group, int uid) {
        URLParam param = new URLParam("friend.changeFriendGroup");
        param.addParam("group", group);
        param.addParam("uid", uid);
        send(param, null);
    }

    public void createMusicSheet(String name) {
        URLParam param = new URLParam("musicbox.createMusicSheet");
        param.addParam("name", name);
        send(param, null);
    }

    public void deleteMusicSheet(int umsId) {
        URLParam param = new URLParam("musicbox.delMusicSheet");
        param.addParam("umsId", umsId);
        send(param, null);
    }

    /** songs: the song ids joined by ",". */
    public void moveSongs(int fromUmsId, int toUmsId, String songs) {
        changeSongs(fromUmsId, String.valueOf(toUmsId), songs);
    }

    /** Takes the songs out of the sheet: a move to no sheet. */
    public void removeSongs(int umsId, String songs) {
        changeSongs(umsId, "", songs);
    }

    private void changeSongs(int umsId, String newUmsId, String songs) {
        URLParam param = new URLParam("musicbox.changeSongs");
        param.addParam("umsId", umsId);
        param.addParam("newUmsId", newUmsId);
        param.addParam("songs", songs);
        send(param, null);
    }

    /** Fetches the sticker set; the listeners get its "data" array. */
    public void prepare() {
        send(new URLParam("sticker._getConfig"), new Parser() {
            @Override
            public Object parse(JSONObject json) {
                return json == null ? null : json.optJSONArray("data");
            }
        });
    }

    /** The banners of a place in the app. */
    public void loadPage(int position) {
        URLParam param = new URLParam("banner.getList");
        param.addParam("position", position);
        send(param, null);
    }

    public void addAdmin(int roomId, int uid) {
        sendRoomCommand("room.addAdmin", roomId, uid, null);
    }

    /** A success is also posted as ShowEvent 2108 with the uid. */
    public void removeAdmin(int roomId, int uid) {
        sendRoomCommand("room.removeAdmin", roomId, uid, new ShowEvent(2108, uid));
    }

    public void addBlackList(int roomId, int uid) {
        sendRoomCommand("room.addBlackList", roomId, uid, null);
    }

    /** A success is posted as ShowEvent 2106 with the password ("" makes the room public). */
    public void updateRoomPassword(int roomId, String password) {
        URLParam param = new URLParam("room.updatePassword");
        param.addParam("roomId", roomId);
        param.addParam("password", password);
        send(param, roomResult(new ShowEvent(2106, password)));
    }

    private void sendRoomCommand(String cmd, int roomId, int uid, ShowEvent done) {
        URLParam param = new URLParam(cmd);
        param.addParam("roomId", roomId);
        param.addParam("uid", uid);
        send(param, done == null ? null : roomResult(done));
    }

    /** Posts the event when the answer is a success, ShowEvent 2107 when it is not or none came. */
    private Parser roomResult(final ShowEvent done) {
        return new Parser() {
            @Override
            public Object parse(JSONObject json) {
                EventBus.getDefault().post(json != null && new HttpJsonResponse(json).isSuccess() ? done : new ShowEvent(2107, null));
                return json;
            }
        };
    }

    /** Sends on a task thread; the result comes back on the main thread. */
    private void send(URLParam param, final Parser parser) {
        final String tag = param.toString();
        final String cmd = parseParams(tag).get("cmd");
        final int threadPriority = priority;
        final HttpJsonTask task = new HttpJsonTask(4100, API, "POST", param.outputBase64Encode(true, true)) {
            @Override
            protected void doTask() {
                Thread thread = Thread.currentThread();
                int old = thread.getPriority();
                thread.setPriority(threadPriority);
                try {
                    super.doTask();
                } finally {
                    thread.setPriority(old);
                }
            }
        };
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int retCode, JSONObject json) {
                running.remove(task);
                Object data = parser == null ? json : parser.parse(json);
                HttpError error = json != null ? null : new HttpError(retCode,
                        retCode == 0 ? AppApplication.getContext().getString(R.string.net_error) : "HTTP " + retCode, null);
                for (Map.Entry<EventListener, HttpRequest> entry : new ArrayList<Map.Entry<EventListener, HttpRequest>>(listeners.entrySet())) {
                    if (entry.getValue().hasCmd(cmd) && listeners.containsKey(entry.getKey())) {
                        if (error == null) {
                            entry.getKey().onSuccess(tag, data);
                        } else {
                            entry.getKey().onError(tag, error);
                        }
                    }
                }
            }
        });
        running.add(task);
        TaskManager.getInstance().addTask(task);
    }
}
