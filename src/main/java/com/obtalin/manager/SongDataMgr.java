/*
 * Builds requests for the server's user, song, melody, comment, praise and favorite commands,
 * queues them on TaskManager, and turns each JSON reply into model objects or bus events. Every
 * request method fills a URLParam with a command name and its arguments, Base64-encodes it, and
 * hands it to an HttpJsonTask or a PageHttpJsonTask under a TaskConst task name. A reply goes one
 * of two ways. Some requests have an inline handler that posts ClientEvent, ShowEvent or EventData
 * on EventBus. Others reach this singleton's two response methods, which validate with checkJson
 * and pass parsed lists through mHandler to the OnLoadDataListener registered for that task name.
 * State kept across calls includes the listener map, a one-minute cache of the last plain melody
 * search, a queue that runs daily-recommendation dates one at a time, and the last artist list
 * read from disk.
 */
package com.obtalin.manager;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Handler;
import android.util.SparseArray;

import com.base64.Base64;
import com.codec.UrlCodec;
import com.http.HttpJsonResponse;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.model.InviteInfo;
import com.obtalin.im.utils.ContactManager;
import com.obtalin.model.ArtistInfo;
import com.obtalin.model.BankList;
import com.obtalin.model.BannerInfo;
import com.obtalin.model.CommentInfo;
import com.obtalin.model.CommentList;
import com.obtalin.model.DailyDataInfo;
import com.obtalin.model.EvaluateList;
import com.obtalin.model.FavoriteList;
import com.obtalin.model.FeedInfo;
import com.obtalin.model.NearByPersonInfo;
import com.obtalin.model.PageParseInfo;
import com.obtalin.model.PhotoInfo;
import com.obtalin.model.RcFriendInfo;
import com.obtalin.model.SearchResultInfo;
import com.obtalin.model.SongInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.model.UserInfo;
import com.obtalin.model.WorkInfo;
import com.obtalin.task.PageHttpJsonTask;
import com.obtalin.task.SearchHttpTask;
import com.obtalin.task.TaskConst;
import com.obtalin.template.IJsonToObject;
import com.obtalin.url.URLParam;
import com.obtalin.util.HistoryRecorder;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.FileUtils;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the response handler for the plain and paged tasks it starts with setHandler(this) or
 * setPageHttpThreadResponseHandler(this); requests given an inline handler never pass through
 * those two methods. The private constructor leaves getInstance as the only way to obtain it.
 */
public class SongDataMgr implements HttpJsonTask.HttpThreadResponseHandler,
        PageHttpJsonTask.PageHttpThreadResponseHandler {
    private static final String TAG = SongDataMgr.class.getSimpleName();

    /**
     * Receives -1 with the exception_tip string when no response arrived, otherwise the server's
     * nonzero "code" and its "message"; checkJson calls it through mHandler.
     */
    public interface OnErrorListener {
        public void onError(int errorCode, String errorMsg);
    }

    /**
     * For plain tasks the taskName passed back is the bare task name; for paged replies it is a
     * base number plus the page, so one registered listener can be handed several ids. The list
     * may be null when a page failed to parse or a reply had no data.
     */
    public interface OnLoadDataListener extends OnErrorListener {
        public void onLoadDataFinish(List<?> result, int taskName);
    }

    private static SongDataMgr mInstance = null;
    /**
     * Sixty thousand milliseconds; a cached plain search older than this is not reused.
     */
    private static final int ONE_MINUTE = 1000 * 60;
    private static final String FORMAT = "yyyyMMdd";
    private static final String INFO = "INFO";

    private SongDataMgr() {
    }

    /**
     * The Handler in mHandler is created along with the instance and bound to the Looper of the
     * thread that constructs it, so the first call here must come from a thread with a Looper, and
     * every callback posted through mHandler later runs on that thread.
     */
    public static SongDataMgr getInstance() {
        synchronized (SongDataMgr.class) {
            if (mInstance == null) {
                mInstance = new SongDataMgr();
            }
        }
        return mInstance;
    }

    /**
     * mSearchTask remembers the last search task so a repeated search can see whether it still
     * runs; mDailyTask and mLoadMoreRecSongTask are single task objects reused by every call of
     * their loaders.
     */
    private HttpJsonTask mRecSongTask, mLoadMoreRecSongTask, mSearchTask, mDailyTask,
            mSongTask, mLoadMoreSongTask;
    /**
     * Holds one listener per task name, and registering another under the same name replaces the
     * first. The response methods read it when a reply arrives, so a listener added after the
     * reply misses that result.
     */
    private SparseArray<OnLoadDataListener> mListenerByName = new SparseArray<OnLoadDataListener>();
    /**
     * Dates waiting for mDailyTask, guarded by synchronizing on the list itself; the front entry
     * runs next.
     */
    private List<String> mDailyTaskList = new ArrayList<String>();
    /** Whether mDailyTask has a date queued or running (its own state tells only the running). */
    private volatile boolean mDailyTaskBusy;
    private SearchResultInfo mSearchResultInfo = new SearchResultInfo();
    /**
     * Only key GET_ARTIST_LIST is used. It holds the last artist list read from disk, and the
     * response handler compares its lastModified against the server's.
     */
    private SparseArray<JSONObject> mCacheJson = new SparseArray<JSONObject>(); // for【获取明星列表】缓存
    /**
     * Moves listener callbacks and delayed daily work from the response callbacks onto the Looper
     * of the thread that created the singleton.
     */
    private Handler mHandler = new Handler();
    /**
     * Turns a Date into the eight-digit year, month, day string used both as the daily request's
     * "date" argument and as the daily cache key.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(FORMAT);

    public void addFocus(int focusUid) {
        // 固定参数
        URLParam urlParam = new URLParam();
        // Each command follows the same three steps: set "cmd", add the command's own arguments,
        // then encode with outputBase64Encode(true, true) before creating the task.
        urlParam.addParam("cmd", "user.addFocus");

        // APP特有参数
        urlParam.addParam("focusUid", focusUid);

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        // The response is posted as ClientEvent.B_ADD_FOCUS_OVER with a ContentValues payload.
        // "uid" is present only when the request succeeded and carried data. Otherwise only
        // focus=false is sent.
        HttpJsonTask task = new HttpJsonTask(TaskConst.ADD_FOCUS, paramStr);
        // This inline handler takes the place of setHandler(this), so the reply never reaches
        // onThreadHttpTaskResponse or any registered OnLoadDataListener.
        task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {
            @Override
            public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {
                ContentValues cv = new ContentValues();

                if (!checkJson(json, null)) {
                    cv.put("focus", false);
                } else {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        cv.put("focus", data.optBoolean("isFan", false));
                        cv.put("uid", data.optInt("uid"));
                    } else {
                        cv.put("focus", false);
                    }
                }

                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_ADD_FOCUS_OVER, cv));
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The reply is handled in onThreadHttpTaskResponse, which posts B_DEL_SONG with 0 on success
     * and -1 on any failure.
     */
    public void deleteMySong(long songId) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "song.delSong");

        // APP特有参数
        urlParam.addParam("song", String.valueOf(songId));

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.DEL_SONG, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The array is sent as its JSON text, so song ids 3 and 5 go out as the single argument
     * "[3,5]". The reply posts B_DEL_SONG_LIST with 0 or -1.
     */
    public void deleteMySong(JSONArray songIds) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "song.delSongList");

        // APP特有参数
        urlParam.addParam("song", songIds.toString());

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.DEL_SONG_LIST, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The reply posts B_CANCEL_FOCUS_OVER; a missing response, a nonzero code and a reply without
     * "data" all give isCancel false.
     */
    public void cancelFocus(final int uid) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "user.cancelFocus");

        // APP特有参数
        urlParam.addParam("focusUid", uid);
        LogUtils.d(TAG, "cancel focus:" + uid);

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.CANCEL_FOCUS, paramStr);
        task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {
            @Override
            public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {
                ContentValues cv = new ContentValues();

                if (!checkJson(json, null)) {
                    cv.put("isCancel", false);
                } else {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // isCancel is the inverse of isFan. Here "uid" is stored as a String,
                        // while addFocus stores it as an int, so consumers of B_ADD_FOCUS_OVER and
                        // B_CANCEL_FOCUS_OVER must read it differently.
                        cv.put("isCancel", !data.optBoolean("isFan", false));
                        cv.put("uid", data.optString("uid"));
                    } else {
                        cv.put("isCancel", false);
                    }
                }

                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_CANCEL_FOCUS_OVER, cv));
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * No handler is set, so the reply is not read and nothing is posted; callers get no word of
     * success or failure.
     */
    public void reportLocation(double latitude, double longitude) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "user.reportLocation");

        // APP特有参数
        urlParam.addParam("longitude", longitude);
        urlParam.addParam("latitude", latitude);

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.REPORT_LOCATION, paramStr);
        TaskManager.getInstance().addTask(task);
    }

    /** 获取附近的人 */
    public void loadNearByPerson(double latitude, double longitude, int sex, int qty, int page) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "user.nearbyPeople");

        // APP特有参数
        urlParam.addParam("longitude", longitude);
        urlParam.addParam("latitude", latitude);
        urlParam.addParam("qty", qty);
        urlParam.addParam("page", page);
        urlParam.addParam("sex", sex);

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        // page is both a request argument and the task's page, so the reply arrives as
        // NEARBY_PEOPLE plus page, with NearByPersonInfo items parsed from "list".
        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.NEARBY_PEOPLE, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        // delTask runs with the same task name before addTask, the step melodySearch marks as
        // removing duplicates, so a new request of this kind replaces an earlier one.
        TaskManager.getInstance().delTask(TaskConst.NEARBY_PEOPLE);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The reply's "data" object is parsed whole into an EvaluateList, not item by item.
     */
    public void loadEventSongList(int issue) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "event.getSongList");

        // APP特有参数
        urlParam.addParam("issue", issue);

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        // The page is always 0. The response reaches the GET_EVENT_SONGS listener with task id
        // GET_RANK + page, i.e. GET_RANK, not GET_EVENT_SONGS.
        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_EVENT_SONGS, paramStr, 0);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().delTask(TaskConst.GET_EVENT_SONGS);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The reply posts an EventData rather than a ClientEvent under B_JUDGE_SONG. Its ContentValues
     * hold flag true and, when present, the "score" from data; on failure they hold flag false
     * and, if a response came back, the server "code".
     */
    public void evaluateEventSong(final int issue, long songId, int star) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "event.judge");

        // APP特有参数
        urlParam.addParam("issue", issue);
        urlParam.addParam("songId", songId);
        urlParam.addParam("star", star);

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.JUDGE_EVENT_SONG, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().delTask(TaskConst.JUDGE_EVENT_SONG);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * On success the event also carries uid as a third argument, while both failure events carry
     * only -1.
     */
    public void checkFocus(int uid) {
        // 固定参数
        URLParam urlParam = new URLParam();
        urlParam.addParam("cmd", "user._isFan");

        // APP特有参数
        urlParam.addParam("focusUid", uid);

        // 2次处理请求参数
        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.CHECK_FOCUS, paramStr);
        task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {
            @Override
            public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {
                if (!checkJson(json, null)) {
                    // The B_CHECK_FOCUS_OVER payload is -1 on any failure, 0 when not a fan and 1
                    // when a fan.
                    EventBus.getDefault().post(new ClientEvent(ClientEvent.B_CHECK_FOCUS_OVER, -1));
                } else {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        boolean isFan = data.optBoolean("isFan", false);
                        int state = 0;
                        if (isFan) {
                            state = 1;
                        }
                        EventBus.getDefault().post(
                                new ClientEvent(ClientEvent.B_CHECK_FOCUS_OVER, state, uid));
                    } else {
                        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_CHECK_FOCUS_OVER, -1));
                    }
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The page number goes both into the request, through getPageString, and into the task, which
     * hands it back. The reply is delivered as GET_FOCUS_LIST plus the page, parsed from the
     * top-level "data" array into UserInfo.
     */
    public void loadFocusList(int page, int qty) {
        URLParam urlParam = getPageString(page, qty, "user.getFocusList");

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_FOCUS_LIST, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    public void loadFriendList(int page, int qty) {
        URLParam urlParam = getPageString(page, qty, "user.getFriendList");

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_FRIEND_LIST, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The reply lists the praising users as bare ids under "data"; the paged handler keeps only
     * the positive ones.
     */
    public void loadPraisePeople(long song, int page, int qty) {
        URLParam urlParam = getPageString(page, qty, "praise._getPraisePeople");
        urlParam.addParam("song", String.valueOf(song));

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_PRAISE_PEOPLE, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().delTask(TaskConst.GET_PRAISE_PEOPLE);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Builds its page arguments by hand rather than through getPageString and passes numbers, not
     * strings; the reply is parsed from "data" into UserInfo items.
     */
    public void loadFansList(int page, int qty) {
        URLParam urlParam = new URLParam("user.getMyFanList");
        urlParam.addParam("qty", qty);
        urlParam.addParam("page", page);

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_FANS_LIST, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The reply posts B_GET_SONG_OVER with a SongSummary built from "data", or with the failure
     * payload described at the GET_SONG_INFO case.
     */
    public void loadSongInfo(long songId) {
        URLParam urlParam = new URLParam("song._getSong");
        urlParam.addParam("id", songId);

        String paramStr = urlParam.outputBase64Encode(true, true);
        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_SONG_INFO, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
        LogUtils.d(TAG, "loadSongInfo:" + songId);
    }

    /**
     * On success the event carries the original, unencoded text together with toUid, so a listener
     * can show the comment without reloading.
     */
    public void addComment(final String comment, long song, int showTime, final int toUid,
            long toCommetId) {
        URLParam urlParam = new URLParam("comment.addComment");

        urlParam.addParam("song", String.valueOf(song));
        // A reply needs a positive toUid; with zero or a negative one, toCommetId is dropped and
        // the comment goes to the song itself. For example toUid 7 and toCommetId 42 add toId "42"
        // and toUid "7".
        if (toUid > 0) {
            urlParam.addParam("toId", String.valueOf(toCommetId));
            urlParam.addParam("toUid", String.valueOf(toUid));
        }
        String content = comment;
        try {
            // The text is URL-encoded as UTF-8 before outputBase64Encode runs. Every Java platform
            // must support UTF-8, so the catch branch, which would keep the raw text, is not
            // reached in practice.
            content = URLEncoder.encode(comment, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        urlParam.addParam("comment", content);
        urlParam.addParam("showTime", String.valueOf(showTime));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.ADD_COMMENT, paramStr);
        task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {

            @Override
            public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {
                if (checkJson(json, null)) {
                    CommentInfo commentInfo = new CommentInfo();
                    try {
                        // When "data" is absent the exception is swallowed and id keeps its field
                        // default; when only "id" is absent, optInt gives 0. Either way the event
                        // still reports a success.
                        commentInfo.id = json.getJSONObject("data").optInt("id");
                    } catch (Exception e) {
                    }

                    commentInfo.toUid = toUid;
                    commentInfo.content = comment;
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_ADD_COMMENT_OVER, commentInfo));
                } else {
                    // On failure the B_ADD_COMMENT_OVER payload is null, which tells listeners the
                    // comment was not added.
                    EventBus.getDefault().post(new ClientEvent(ClientEvent.B_ADD_COMMENT_OVER, null));
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    public void loadCommentList(long songuid, int qty, int page) {
        URLParam urlParam = new URLParam("comment.listComment");

        urlParam.addParam("song", String.valueOf(songuid));
        urlParam.addParam("qty", String.valueOf(qty));
        urlParam.addParam("page", String.valueOf(page));

        String paramStr = urlParam.outputBase64Encode(true, true);

        // The reply's "data" is parsed whole into a CommentList and delivered as LIST_COMMENT plus
        // page; delTask runs first, as in the other loaders that drop duplicates.
        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.LIST_COMMENT, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().delTask(TaskConst.LIST_COMMENT);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * The status is read from the top level of the reply, not from "data". A failed request posts
     * false, the same as a song that is not praised, so listeners cannot tell the two apart.
     */
    public void checkPraiseStatus(long song) {
        URLParam urlParam = new URLParam("praise.myPraiseStatus");
        urlParam.addParam("song", String.valueOf(song));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.PRAISE_STATUS, paramStr);
        task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {

            @Override
            public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {
                if (checkJson(json, null)) {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_CHECK_PRAISE_STATUS, json
                                    .optBoolean("status", false)));
                } else {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_CHECK_PRAISE_STATUS, false));
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * delTask with ADD_PRAISE runs before addTask, as in the other loaders that drop duplicates.
     * The event carries the new total, read from the top level of the reply.
     */
    public void addPraise(long song) {
        URLParam urlParam = new URLParam("praise.addPraise");
        urlParam.addParam("song", String.valueOf(song));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.ADD_PRAISE, paramStr);
        task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {

            @Override
            public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {
                if (checkJson(json, null)) {
                    // B_ADD_PRAISE_OVER carries "total", or -1 both on failure and when the field
                    // is absent.
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_ADD_PRAISE_OVER, json.optInt("total", -1)));
                } else {
                    EventBus.getDefault().post(new ClientEvent(ClientEvent.B_ADD_PRAISE_OVER, -1));
                }
            }
        });
        TaskManager.getInstance().delTask(TaskConst.ADD_PRAISE);
        TaskManager.getInstance().addTask(task);
    }

    /** 获取某个用户的作品 */
    public void loadUserWorks(int uid, int qty, int page, int start) {
        // Sends page, qty and start as separate arguments. Only page is echoed into the task, so
        // the reply arrives as GET_USER_WORKS plus page, with WorkInfo items from "songList".
        URLParam urlParam = new URLParam("song._getUserSongList");
        urlParam.addParam("uid", String.valueOf(uid));
        urlParam.addParam("qty", String.valueOf(qty));
        urlParam.addParam("page", String.valueOf(page));
        urlParam.addParam("start", String.valueOf(start));

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_USER_WORKS, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Gives callers the same date key that loadDailyData uses, so they can match DAILY_DATA_OVER
     * events to a date.
     */
    public String getDateString(Date date) {
        return mDateFormat.format(date);
    }

    /** 加载每日推荐的数据 */
    public void loadDailyData(Date date) {
        // A null date does nothing: no cache lookup, no request and no event.
        if (date != null) {
            String dateString = mDateFormat.format(date);
            String paramStr = getParamsByDate(dateString);
            loadDailyData(dateString, paramStr);
        }
    }

    /**
     * Public so the daily queue can rebuild the parameters for a queued date when that date
     * reaches the front.
     */
    public String getParamsByDate(String dateStr) {
        URLParam urlParam = new URLParam("melody._hotRecommend");
        urlParam.addParam("date", dateStr);
        return urlParam.outputBase64Encode(true, true);
    }

    /** 活动广告 */
    public void loadActivityInfo() {
        // The reply is parsed in onThreadHttpTaskResponse into BannerInfo items from the top-level
        // "data" array.
        URLParam urlParam = new URLParam("activity._getActivityBanner");
        String paramStr = urlParam.outputBase64Encode(true, true);
        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_ACTIVITY_BANNER, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /** 获取相互关注好友 */
    public void loadRcFriends() {
        // Shares numeric task name 4065 with loadRecommentFriends. Both replies are parsed the
        // same way, from data.list into RcFriendInfo, and go to whichever listener holds 4065,
        // delivered as 4065 plus page 0.
        URLParam urlParam = new URLParam("user.getFriendListJoined");
        urlParam.addParam("type", "1");
        String paramStr = urlParam.outputBase64Encode(true, true);
        HttpJsonTask task = new HttpJsonTask(4065, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /** 获取推荐关注的好友 */
    public void loadRecommentFriends() {
        // Uses the same task name as loadRcFriends, so a listener cannot tell which of the two
        // requests answered.
        URLParam urlParam = new URLParam("user.recommendFocus");
        String paramStr = urlParam.outputBase64Encode(true, true);
        HttpJsonTask task = new HttpJsonTask(4065, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Cache first. A cached response that passes checkJson is replayed as DAILY_DATA_OVER after 500
     * ms through mHandler, so the event never fires inside the caller's own call. A cached
     * response that fails checkJson is deleted and the date is fetched again.
     */
    private void loadDailyData(final String dateString, String paramStr) {

        // The daily cache is checked only on this path; dates passed straight to addDailyTask are
        // fetched without looking at the cache.
        JSONObject cacheJson = CacheManager.getInstance().loadDailyJson(dateString);
        if (cacheJson == null) {
            addDailyTask(dateString, paramStr);
        } else {
            if (checkJson(cacheJson, null)) {
                final ArrayList<SongInfo> list1 = new ArrayList<SongInfo>();
                // With a null listener this only fills list1. Task name GET_DAILY_DATA keeps the
                // search cache untouched.
                melodyJsonToList(cacheJson, null, list1, TaskConst.GET_DAILY_DATA);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        EventBus.getDefault().post(
                                new ShowEvent(ShowEvent.DAILY_DATA_OVER, new DailyDataInfo(
                                        dateString, list1)));
                    }
                }, 500);
            } else {
                CacheManager.getInstance().deleteDailyJson(dateString);
                addDailyTask(dateString, paramStr);
            }
        }
    }

    /**
     * Runs daily-recommendation requests one at a time through the single mDailyTask. The paramStr
     * argument is used only when the date starts at once. A queued date gets its parameters
     * rebuilt by getParamsByDate when it is polled, so callers must build paramStr the same way.
     */
    public void addDailyTask(final String date, String paramStr) {
        // The task and its handler are created on the first call only and reused afterwards. The
        // handler reads the date from the task's tag, not from the captured date parameter, which
        // would stay the first call's date.
        if (mDailyTask == null) {
            mDailyTask = new HttpJsonTask(TaskConst.GET_DAILY_DATA, paramStr);
            mDailyTask.setTag(date);
            mDailyTask.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {
                @Override
                public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {
                    // doNextTask set the tag just before the task was queued, so it names the date
                    // this reply belongs to.
                    String dateString = (String) mDailyTask.getTag();
                    if (checkJson(json, null)) {
                        final ArrayList<SongInfo> list = new ArrayList<SongInfo>();
                        melodyJsonToList(json, null, list, taskName);
                        // Only a reply that passes checkJson is written to the daily cache, after
                        // parsing; a later loadDailyData for the same date then replays it instead
                        // of fetching.
                        CacheManager.getInstance().cacheDailyJson(dateString, json);
                        EventBus.getDefault().post(
                                new ShowEvent(ShowEvent.DAILY_DATA_OVER, new DailyDataInfo(
                                        dateString, list)));
                    } else {
                        // A failed date still posts DAILY_DATA_OVER with a null list, so whoever
                        // waits on that date gets an answer.
                        EventBus.getDefault().post(
                                new ShowEvent(ShowEvent.DAILY_DATA_OVER, new DailyDataInfo(
                                        dateString, null)));
                    }
                    // The event for this date is posted before the queue is checked, so listeners
                    // see dates in the order they ran, not the order they were asked for.
                    synchronized (mDailyTaskList) {
                    if (!mDailyTaskList.isEmpty()) {
                        final String polledDate = mDailyTaskList.remove(0);
                        final String paramStr = getParamsByDate(polledDate);
                        // The next date starts 100 ms later through mHandler. mDailyTaskBusy stays
                        // true in the meantime, so dates asked for during that gap are queued
                        // rather than started as a second run.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doNextTask(polledDate, paramStr);
                            }
                        }, 100);
                    } else {
                        // The flag is cleared inside the same lock that addDailyTask takes, so a
                        // new date cannot be queued between the empty check and the reset and then
                        // be left with nothing to start it.
                        mDailyTaskBusy = false;
                    }
                    }
                }
            });
        }
        synchronized (mDailyTaskList) {
        if (mDailyTaskBusy) {
            // Requests are inserted at the front, so the newest waiting date runs next. For
            // example, asking for A, then B and C while A is queued or runs gives a queue of
            // [C, B]: C runs after A, then B. Repeated dates are not merged.
            mDailyTaskList.add(0, date);
        } else {
            doNextTask(date, paramStr);
        }
        }
    }

    /**
     * Callers either hold the lock on mDailyTaskList or run after the queue was polled under it.
     * The flag is set before addTask, so a very fast reply cannot clear it before it is raised and
     * leave it stuck at true.
     */
    private void doNextTask(String date, String paramStr) {
        mDailyTaskBusy = true;
        mDailyTask.setTag(date);
        mDailyTask.setParam(paramStr);
        TaskManager.getInstance().addTask(mDailyTask);
    }

    /** 加载更多推荐歌曲 */
    public void onLoadMoreRecSongs(int page, int qty) {
        URLParam urlParam = new URLParam("song._recommend");
        urlParam.addParam("page", String.valueOf(page));
        urlParam.addParam("qty", String.valueOf(qty));

        String paramStr = urlParam.outputBase64Encode(true, true);
        // The task is created once, with this object as its handler; later calls only swap its
        // parameters.
        if (mLoadMoreRecSongTask == null) {
            mLoadMoreRecSongTask = new HttpJsonTask(TaskConst.GET_MORE_REC_SONGS, paramStr);
            mLoadMoreRecSongTask.setHandler(this);
        } else {
            mLoadMoreRecSongTask.setParam(paramStr);
        }
        // A call made while the previous request still runs only replaces the parameters and
        // queues nothing. Replies go to the GET_MORE_REC_SONGS listener with SongSummary items
        // from "songList".
        if (!mLoadMoreRecSongTask.isRunning()) {
            TaskManager.getInstance().addTask(mLoadMoreRecSongTask);
        }
    }

    /** 显示最新歌曲列表 */
    public void onLoadMoreNewSongs(int page, int qty) {
        // Parsed from "songList" into SongSummary and delivered as GET_NEW_LIST plus page.
        URLParam urlParam = getPageString(page, qty, "song._newSong");

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_NEW_LIST, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /** 歌神400 */
    public void loadHottestSongs() {
        // Takes no paging arguments. The task carries page 0, so the reply arrives under
        // GET_HOTTEST_SONGS itself, with SongInfo items from "melodyList".
        URLParam urlParam = new URLParam("melody._hot");

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_HOTTEST_SONGS, paramStr, 0);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /** 获取照片墙图片列表 */
    public void onLoadPhotoWall() {
        // The reply is parsed from the top-level "list" array into PhotoInfo objects, one per
        // entry.
        URLParam urlParam = new URLParam("user.getPhotoWall");

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_PHOTO_WALL, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /** 删除照片墙图片 */
    public void deletePhotoWall(String ids) {
        URLParam urlParam = new URLParam("user.delPhotoWall");
        // String.valueOf on a String returns that string, and a null ids becomes the text "null".
        urlParam.addParam("id", String.valueOf(ids));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.DEL_PHOTO_WALL, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 获取明星列表
    public void loadArtistList(int type) {
        // 先读缓存再检查有无更新
        String cacheDir = AppCacheDir.getInfoCacheDir();
        // The cache file name is the Base64 of the command name plus the type, so each artist type
        // has its own file in the info cache directory.
        String fileName = Base64.encode("GetArtistByType" + type);
        File file = new File(cacheDir + fileName);
        String readJsonString = FileUtils.read(file);
        // Zero is sent when there is no file or the file fails to parse; otherwise the stored
        // lastModified goes to the server so the reply can be compared with the cache.
        long lastModified = 0;
        if (readJsonString != null) {
            try {
                JSONObject json = new JSONObject(readJsonString);
                lastModified = json.optLong("lastModified", 0);
                // Only a file that parses is kept in mCacheJson, under GET_ARTIST_LIST, for the
                // reply handler to compare against.
                mCacheJson.put(TaskConst.GET_ARTIST_LIST, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        URLParam urlParam = new URLParam("artist._getArtistByType");
        urlParam.addParam("type", String.valueOf(type));
        urlParam.addParam("lastModified", String.valueOf(lastModified));

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_ARTIST_LIST, paramStr, 0);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 增加K歌人数
    public void addSingCount(long songId) {
        // The reply is only logged in onThreadHttpTaskResponse.
        URLParam urlParam = new URLParam("song._singCount");
        urlParam.addParam("song", String.valueOf(songId));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.ADD_SING_COUNT, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 演唱会增加K歌人数
    public void addConcertCount(int songId) {
        URLParam urlParam = new URLParam("melody._singCount");
        urlParam.addParam("song", String.valueOf(songId));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.ADD_CONCERT_COUNT, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 搜索用户
    /** 搜索昵称下的用户，按分页加载 */
    public void searchUser(String searchString, int page, int qty) {
        // The reply combines an exact id match with nickname matches; see the SEARCH_USER case in
        // the paged handler.
        URLParam urlParam = getPageString(page, qty, "user.searchUser");
        urlParam.addParam("string", searchString);

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.SEARCH_USER, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 好友动态列表
    public void loadFriendDynamic(int page, int qty) {
        URLParam urlParam = getPageString(page, qty, "user.getFriendDynamic");

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_FRIEND_DYNAMIC, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Shares numeric task name 4056 with loadChorusMelodyInfo.
     */
    public void loadMelodyInfo(long id) {
        URLParam urlParam = new URLParam("melody._searchById");
        urlParam.addParam("id", String.valueOf(id));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(4056, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    public void loadChorusMelodyInfo(long id) {
        URLParam urlParam = new URLParam("song._getChorusMelody");
        urlParam.addParam("id", String.valueOf(id));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(4056, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    public void loadChorusMelodyRank(long song, int page, int qty) {
        // Sends the same command as loadChorusMelodyInfo but with paging and under its own task
        // name, so the reply is read from data.chorusRank into SongSummary items rather than into
        // a single SongInfo.
        URLParam urlParam = getPageString(page, qty, "song._getChorusMelody");
        urlParam.addParam("id", String.valueOf(song));

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_CHORUS_MELODY_RANK, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 转发动态
    public void loadShareDynamic(long songId, String comment, int shareToRc) {
        // The comment is encoded with UrlCodec here, whereas addComment uses URLEncoder. On
        // success the SHARE_DYNAMIC listener receives a null list.
        URLParam urlParam = new URLParam("user.shareDynamic");
        urlParam.addParam("song", String.valueOf(songId));
        urlParam.addParam("comment", UrlCodec.encode(comment));
        urlParam.addParam("shareToRC", String.valueOf(shareToRc));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.SHARE_DYNAMIC, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 查询收藏状态
    public void checkCollectStatus(long id) {
        URLParam urlParam = new URLParam("collect.status");
        urlParam.addParam("id", String.valueOf(id));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_COLLECT_STATUS, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 添加收藏
    public void addCollect(long id) {
        URLParam urlParam = new URLParam("collect.add");
        urlParam.addParam("id", String.valueOf(id));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_COLLECT_ADD, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 删除收藏
    public void delCollect(long id) {
        URLParam urlParam = new URLParam("collect.del");
        urlParam.addParam("id", String.valueOf(id));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_COLLECT_DEL, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 歌曲评论的删除
    public void delComment(long id) {
        // The reply is posted unchecked as the B_DEL_COMMENT payload, so subscribers receive the
        // raw JSON, or null when no response arrived, and must read "code" themselves.
        URLParam urlParam = new URLParam("comment.delComment");
        urlParam.addParam("id", String.valueOf(id));

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.GET_COMMENT_DEL, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 歌曲描述和标题的编辑
    public void editSongDesc(long id, String desc, String title) {
        // desc is always sent, but title only when not null, so passing null edits the description
        // alone. The reply posts B_EDIT_SONG with true or false.
        URLParam urlParam = new URLParam("song.editSongDesc");
        urlParam.addParam("id", String.valueOf(id));
        urlParam.addParam("desc", desc);
        if (title != null) {
            urlParam.addParam("title", title);
        }

        String paramStr = urlParam.outputBase64Encode(true, true);

        HttpJsonTask task = new HttpJsonTask(TaskConst.EDIT_SONG_DESC, paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 歌手下的歌曲列表
    public void loadSongByArtist(String string, int page, int qty) {
        // This builds the artist song list request on the "melody._searchByArtist" command with
        // page, qty and the search string. The response is handled under SEARCH_BY_ARTIST and
        // parsed from "melodyList".
        URLParam urlParam = getPageString(page, qty, "melody._searchByArtist");
        urlParam.addParam("string", string);

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.SEARCH_BY_ARTIST, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    // 歌曲的人气榜和同层榜
    public void loadRankBySong(int songId, int page, int qty) {
        // The whole reply is parsed into a BankList and delivered as GET_RANK plus page.
        URLParam urlParam = getPageString(page, qty, "melody._getRank");
        urlParam.addParam("song", String.valueOf(songId));
        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_RANK, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /** 获取收藏列表 */
    public void loadFaborite(int start, int qty, int page) {
        // The server gets start and qty but not page. page only goes into the task and sets the
        // delivery id, which is LIST_COMMENT plus page.
        URLParam urlParam = new URLParam("collect.list");
        urlParam.addParam("start", String.valueOf(start));
        urlParam.addParam("qty", String.valueOf(qty));

        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_COLLECT_LIST, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    public void loadChorusRankBySong(int songId, int page, int qty) {
        // GET_CHORUS_RANK shares the GET_RANK case in the paged handler, so this reply also
        // arrives as a BankList under GET_RANK plus page.
        URLParam urlParam = getPageString(page, qty, "melody._getChorusRank");
        urlParam.addParam("song", String.valueOf(songId));
        String paramStr = urlParam.outputBase64Encode(true, true);

        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_CHORUS_RANK, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().delTask(TaskConst.GET_CHORUS_RANK);
        TaskManager.getInstance().addTask(task);
    }

    /** 第几期歌曲的【好排名】 */
    public void loadEventRankBySong(int issue, int songId, int page, int qty) {
        URLParam urlParam = getPageString(page, qty, "melody._getEventRank");
        urlParam.addParam("song", String.valueOf(songId));
        urlParam.addParam("issue", String.valueOf(issue));
        String paramStr = urlParam.outputBase64Encode(true, true);

        // Shares task name GET_RANK with loadRankBySong. Both responses are parsed as BankList and
        // delivered as GET_RANK + page, so a listener cannot tell the two apart.
        PageHttpJsonTask task = new PageHttpJsonTask(TaskConst.GET_RANK, paramStr, page);
        task.setPageHttpThreadResponseHandler(this);
        TaskManager.getInstance().addTask(task);
        LogUtils.d(TAG, "GetEventRank");
    }

    /**
     * Returns the URLParam still unencoded so callers can add more arguments before
     * outputBase64Encode; page and qty are sent as strings.
     */
    public URLParam getPageString(int page, int qty, String cmd) {
        URLParam urlParam = new URLParam(cmd);
        urlParam.addParam("page", String.valueOf(page));
        urlParam.addParam("qty", String.valueOf(qty));

        return urlParam;
    }

    /** 搜索歌曲 */
    public synchronized void melodySearch(String searchWord, int qty, int page, boolean depthSearch) {
        // A depth search uses MELODY_SEARCH with SearchHttpTask. A plain search uses
        // MELODY_LENOVO with HttpJsonTask. Listeners are keyed by these two names.
        int taskName = depthSearch ? TaskConst.MELODY_SEARCH
                : TaskConst.MELODY_LENOVO;
        // The cache can serve only page 0 of the same word. A new word or any other page clears
        // the stored result and always sends a request, even while an earlier search is still
        // running.
        if (!searchWord.equals(mSearchResultInfo.word) || page != 0) {
            mSearchResultInfo.result = null;
        } else {
            long nowTime = System.currentTimeMillis();
            // A result counts as fresh when it was stored at most 60000 ms ago, and the time is
            // stamped when the reply is parsed, not when the request was sent. For example, a
            // reply stored at time 10000 serves repeats up to time 70000.
            if (mSearchResultInfo.time + ONE_MINUTE >= nowTime
                    && mSearchResultInfo.result != null) {
                OnLoadDataListener l = mListenerByName.get(taskName);
                // Clearing the word makes each cache hit single-use: the next identical call finds
                // a different word and sends a new request.
                mSearchResultInfo.word = "";
                if (l != null) {
                    // A cache hit calls the listener directly on the caller's thread, inside this
                    // synchronized method, instead of posting through mHandler as replies do.
                    l.onLoadDataFinish(mSearchResultInfo.result, taskName);
                }
                LogUtils.d(TAG, "load search cache");

                HistoryRecorder.getInstance().commit();

                return; // load cache
            } else {
                mSearchResultInfo.result = null;
                // With a stale or empty cache for the same word, the method returns without a
                // second request while the last one still runs.
                if (mSearchTask != null && mSearchTask.isRunning()) {
                    return; // task is running.
                }
            }
        }

        // The word is recorded before the request is sent, so a repeat during the run takes the
        // running-task branch above.
        mSearchResultInfo.word = searchWord;

        URLParam urlParam = new URLParam("melody._search");
        urlParam.addParam("string", searchWord);
        urlParam.addParam("qty", String.valueOf(qty));
        urlParam.addParam("page", String.valueOf(page));

        String paramStr = urlParam.outputBase64Encode(true, true);
        HttpJsonTask task;
        if (depthSearch) {
            // SearchHttpTask is used only for depth searches; both kinds share the handler and the
            // delTask step below.
            task = new SearchHttpTask(taskName, paramStr);
        } else {
            task = new HttpJsonTask(taskName, paramStr);
        }
        // Kept so that a later call can check whether this search still runs.
        mSearchTask = task;
        task.setHandler(this);
        TaskManager.getInstance().delTask(taskName);// 去重复
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Makes the next search miss the cache, whatever its word.
     */
    public void clearSearchCache() {
        mSearchResultInfo.word = "";
        mSearchResultInfo.result = null;
    }

    /**
     * Encodes a command that takes no arguments.
     */
    public String getBase64ParamString(String cmd) {
        URLParam urlParam = new URLParam(cmd);
        return urlParam.outputBase64Encode(true, true);
    }

    /**
     * A null listener is ignored and does not remove an earlier one; removeOnLoadDataListener does
     * that.
     */
    public void addOnLoadDataListener(OnLoadDataListener l, int taskName) {
        if (l != null) {
            mListenerByName.put(taskName, l);
        }
    }

    /**
     * Removing a listener only affects later replies; a callback already posted to mHandler still
     * reaches the listener it captured.
     */
    public void removeOnLoadDataListener(int taskName) {
        mListenerByName.remove(taskName);
    }

    /**
     * Result codes 210004 and 210005 count as an expired token. A true result is logged with the
     * whole reply, or with "???" when the reply is null.
     */
    public boolean isTokenTimeout(JSONObject json) {
        HttpJsonResponse response = new HttpJsonResponse(json);
        boolean ret = (response.result == 210004 || response.result == 210005);
        if (ret) {
            LogUtils.e(TAG, json != null ? json.toString() : "???");
        }
        return ret;
    }

    /**
     * Handles every plain task started with setHandler(this). The listener is looked up once by
     * task name; parsed results go to it through mHandler, while EventBus posts are made directly
     * on the thread that delivers the reply.
     */
    @Override
    public void onThreadHttpTaskResponse(int taskName, int resCode, JSONObject json) {

        final OnLoadDataListener listener = mListenerByName.get(taskName);

        switch (taskName) {
            case TaskConst.GET_ACTIVITY_BANNER: {
                if (checkJson(json, listener)) {
                    JSONArray array = json.optJSONArray("data");
                    // A missing or empty "data" array counts as a success with nothing to show and
                    // is delivered as a null list, not an empty one.
                    if (array == null || array.length() == 0) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLoadDataFinish(null, taskName);
                                }

                            }
                        });
                    } else {
                        final ArrayList<BannerInfo> list2 = new ArrayList<BannerInfo>();
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject jsonObject = array.optJSONObject(i);

                            // Entries that are not JSON objects are skipped, so the list can be
                            // shorter than the array.
                            if (jsonObject != null) {
                                BannerInfo bannerInfo = new BannerInfo(jsonObject);
                                list2.add(bannerInfo);
                            }
                        }
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLoadDataFinish(list2, taskName);
                                }
                            }
                        });
                    }
                } else {
                    LogUtils.d(TAG, "GET_ACTIVITY_BANNER failed:"
                            + (json == null ? "null" : json.toString()));
                }
            }
                break;
            // Paged parsing is reused with page 0, so the listener gets id 4065 plus 0 and
            // RcFriendInfo items from data.list, or null if that array is missing.
            case 4065: {
                if (checkJson(json, listener)) {
                    JSONObject data = json.optJSONObject("data");
                    PageParseInfo parseInfo = new PageParseInfo(data, taskName, 0,
                            RcFriendInfo.class, "list");
                    onPageDataParse(parseInfo, listener);
                }
            }
                break;
            case TaskConst.GET_MORE_REC_SONGS:
                // A new list is passed on each call, so a later page does not change a list
                // already delivered.
                if (checkJson(json, listener)) {
                    recomJsonToList(json, listener, new ArrayList<SongSummary>(), taskName);
                }
                break;
            case TaskConst.MELODY_LENOVO:
            case TaskConst.MELODY_SEARCH:
                // Both search kinds are parsed the same way; melodyJsonToList decides whether the
                // result also becomes the search cache.
                if (checkJson(json, listener)) {
                    ArrayList<SongInfo> list = new ArrayList<SongInfo>();

                    melodyJsonToList(json, listener, list, taskName);
                }
                break;

            case TaskConst.GET_PHOTO_WALL:
                if (checkJson(json, listener)) {
                    JSONArray array = json.optJSONArray("list");
                    final ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject object = array.optJSONObject(i);
                        // Every array slot becomes a PhotoInfo; a slot that is not an object is
                        // passed to the constructor as null.
                        PhotoInfo info = new PhotoInfo(object);
                        photoList.add(info);
                    }
                    if (listener != null) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onLoadDataFinish(photoList, taskName);
                                }
                            }
                        });
                    }
                }
                break;
            case TaskConst.DEL_PHOTO_WALL:
                if (checkJson(json, listener)) {
                    // { } 返回空值。code 为 0 即为成功。
                }
                break;

            // Shared by loadMelodyInfo and loadChorusMelodyInfo. With a registered listener the
            // song goes only to the listener. Without one it goes out as B_GET_MELODY_OVER.
            case 4056: {
                if (checkJson(json, listener)) {
                    SongInfo song = new SongInfo(json.optJSONObject("data"));
                    if (listener != null) {
                        final ArrayList<SongInfo> list = new ArrayList<SongInfo>();
                        list.add(song);

                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onLoadDataFinish(list, taskName);
                            }
                        });
                    } else {
                        EventBus.getDefault().post(
                                new ClientEvent(ClientEvent.B_GET_MELODY_OVER, song));
                    }

                }
            }
                break;

            case TaskConst.GET_SONG_INFO: {
                if (checkJson(json, listener)) {
                    SongSummary song = new SongSummary(json.optJSONObject("data"));
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_GET_SONG_OVER, song));
                } else {
                    // The B_GET_SONG_OVER failure payload is the integer "code" when a response
                    // exists and null when none does, so consumers check its type.
                    if (json != null) {
                        EventBus.getDefault().post(
                                new ClientEvent(ClientEvent.B_GET_SONG_OVER, json.optInt("code")));
                    } else {
                        EventBus.getDefault()
                                .post(new ClientEvent(ClientEvent.B_GET_SONG_OVER, null));
                    }
                }
            }
                break;
            case TaskConst.DEL_SONG: {
                if (checkJson(json, listener)) {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_DEL_SONG, Integer.valueOf(0)));
                } else {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_DEL_SONG, Integer.valueOf(-1)));
                }
            }
                break;
            case TaskConst.DEL_SONG_LIST: {
                if (checkJson(json, listener)) {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_DEL_SONG_LIST, Integer.valueOf(0)));
                } else {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_DEL_SONG_LIST, Integer.valueOf(-1)));
                }
            }
                break;

            case TaskConst.ADD_SING_COUNT:
                LogUtils.d(TAG, "ADD_SING_COUNT:" + (json != null ? json.toString() : " object => null"));
                break;

            case TaskConst.JUDGE_EVENT_SONG: {
                ContentValues cv = new ContentValues();
                if (checkJson(json, listener)) {
                    cv.put("flag", true);
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        cv.put("score", data.optInt("score"));
                    }
                } else {
                    cv.put("flag", false);
                    if (json != null) {
                        cv.put("code", json.optInt("code"));
                    }
                }
                EventBus.getDefault().post(
                        new EventData(ClientEvent.B_JUDGE_SONG, cv));
            }
                break;

            // Success carries no data, so the listener only learns that the share went through;
            // failures reach it through onError from checkJson.
            case TaskConst.SHARE_DYNAMIC: {
                if (checkJson(json, listener)) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadDataFinish(null, taskName);
                            }
                        }
                    });
                }
            }
                break;

            // GET_COLLECT_STATUS, GET_COLLECT_ADD and GET_COLLECT_DEL all post
            // B_CHECK_FAVORITE_OVER. "action" tells them apart: 0 query, 1 add, -1 delete. For the
            // query, "result" is 1 collected, 0 not collected and -1 failed. For add and delete it
            // is 0 success and -1 failed.
            case TaskConst.GET_COLLECT_STATUS: {
                ContentValues cv = new ContentValues();
                cv.put("action", 0);
                if (checkJson(json, listener)) {
                    JSONObject data = json.optJSONObject("data");
                    cv.put("result", data.optBoolean("status") ? 1 : 0);
                } else {
                    cv.put("result", -1);
                }
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_CHECK_FAVORITE_OVER, cv));
            }
                break;
            case TaskConst.GET_COLLECT_ADD: {
                ContentValues cv = new ContentValues();
                cv.put("action", 1);
                boolean success = checkJson(json, listener);
                if (!success) {
                    // A failed check whose code is 207002 is still reported as success, here and
                    // in the delete case below. By then checkJson has already sent onError to any
                    // registered listener.
                    if (json != null && json.optInt("code") == 207002) {
                        success = true;
                    }
                }
                int result = success ? 0 : -1;
                cv.put("result", result);
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_CHECK_FAVORITE_OVER, cv));
            }
                break;
            case TaskConst.GET_COLLECT_DEL: {
                ContentValues cv = new ContentValues();
                cv.put("action", -1); // -1表示删除
                boolean success = checkJson(json, listener);
                if (!success) {
                    if (json != null && json.optInt("code") == 207002) {
                        success = true;
                    }
                }
                int result = success ? 0 : -1;
                cv.put("result", result);
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_CHECK_FAVORITE_OVER, cv));
            }
                break;
            case TaskConst.GET_COMMENT_DEL: {
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_DEL_COMMENT, json));
            }
                break;

            case TaskConst.EDIT_SONG_DESC: {
                if (checkJson(json, listener)) {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_EDIT_SONG, Boolean.valueOf(true)));
                } else {
                    EventBus.getDefault().post(
                            new ClientEvent(ClientEvent.B_EDIT_SONG, Boolean.valueOf(false)));
                }
            }
                break;
        }
    }

    /**
     * Page results are delivered under the task name plus the page number. For example, friend
     * dynamics page 2 arrives as GET_FRIEND_DYNAMIC + 2 = 4043. Listeners subtract their own base
     * to get the page. Any failed check stops here after onError.
     */
    @Override
    public void onPageThreadHttpTaskResponse(int page, int taskName, int resCode, JSONObject json) {
        final OnLoadDataListener listener = mListenerByName.get(taskName);

        // The check runs once for every case here, unlike in the plain handler, so each case below
        // can assume a reply whose code is 0.
        if (!checkJson(json, listener)) {
            LogUtils.d(TAG, "failed taskName:" + taskName);
            return;
        }
        switch (taskName) {
            case TaskConst.GET_CHORUS_MELODY_RANK: {
                JSONObject jsonData = json.optJSONObject("data");
                PageParseInfo parseInfo = new PageParseInfo(jsonData, taskName, page,
                        SongSummary.class, "chorusRank");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.GET_ARTIST_LIST: {
                JSONObject jsonData = json.optJSONObject("data");
                boolean needWriteCache = false;
                JSONObject oldJson = mCacheJson.get(taskName);
                // The cache is replaced when nothing was read from disk or the server's
                // lastModified differs. Example: with 100 cached, a reply of 100 parses the cached
                // list and writes nothing, while a reply of 120 parses the new data and rewrites
                // the file.
                if (oldJson == null
                        || jsonData.optLong("lastModified") != oldJson.optLong("lastModified")) {
                    LogUtils.d(TAG, "write cache GET_ARTIST_LIST");
                    needWriteCache = true;
                } else {
                    // The cached object is the "data" object written earlier, so it parses exactly
                    // as a fresh one would.
                    jsonData = oldJson;
                }
                PageParseInfo parseInfo = new PageParseInfo(jsonData, taskName, page,
                        ArtistInfo.class, "list");
                ArrayList<IJsonToObject> list = onPageDataParse(parseInfo, listener);
                if (needWriteCache && list != null && !list.isEmpty()) {
                    // The file is named after the first artist's type, the name loadArtistList
                    // rebuilds from its own type argument; nothing is written when the list is
                    // empty or failed to parse.
                    ArtistInfo artistInfo = (ArtistInfo) list.get(0);
                    String cacheDir = AppCacheDir.getInfoCacheDir();
                    String fileName = Base64.encode("GetArtistByType" + artistInfo.type);
                    File file = new File(cacheDir + fileName);
                    FileUtils.write(file, jsonData.toString());
                }
            }
                break;

            case TaskConst.SEARCH_BY_ARTIST: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page, SongInfo.class,
                        "melodyList");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.GET_HOTTEST_SONGS: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page, SongInfo.class,
                        "melodyList");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.GET_COLLECT_LIST: {
                JSONObject data = json.optJSONObject("data");
                final FavoriteList list = new FavoriteList(data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Favorites are delivered under LIST_COMMENT, the base comment lists
                            // use, so one listener cannot tell them apart by id.
                            listener.onLoadDataFinish(list, page + TaskConst.LIST_COMMENT);
                        }
                    }
                });
            }
                break;
            case TaskConst.GET_PRAISE_PEOPLE: {
                JSONArray array = json.optJSONArray("data");
                final List<Integer> list = new ArrayList<Integer>();
                if (array != null && array.length() > 0) {
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        // Non-numeric entries fall back to -1 and are dropped along with zero and
                        // negative ids; for example [5, "x", 0, 9] gives [5, 9].
                        int uid = array.optInt(i, -1);
                        if (uid > 0) {
                            list.add(uid);
                        }
                    }
                }

                if (listener != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                // Delivered as GET_PRAISE_PEOPLE plus page, holding Integer ids
                                // rather than model objects.
                                listener.onLoadDataFinish(list, taskName + page);
                            }
                        }
                    });
                }
            }
                break;
            case TaskConst.GET_FANS_LIST: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page, UserInfo.class,
                        "data");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.GET_FRIEND_DYNAMIC: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page, FeedInfo.class,
                        "data");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.SEARCH_USER: {
                JSONObject dataJSon = json.optJSONObject("data");
                JSONObject jsonObject = dataJSon.optJSONObject("idList");
                InviteInfo idInfo = null;
                // An exact id match is used only when it carries a positive uid; it is then
                // flagged with isUid and placed first.
                if (jsonObject != null && jsonObject.optInt("uid") > 0) {
                    idInfo = new InviteInfo(jsonObject);
                    idInfo.isUid = true;
                    LogUtils.d(TAG, "info.isUid:" + idInfo.uid);
                }
                PageParseInfo parseInfo2 = new PageParseInfo(dataJSon, taskName, page,
                        InviteInfo.class, "nickList");
                ArrayList<IJsonToObject> list2 = onPageDataParseNoNotify(parseInfo2, listener);
                // Without nickname results the id match is delivered alone; with neither, the
                // listener receives null.
                if (list2 != null && idInfo != null) {
                    list2.add(0, idInfo);
                } else if (idInfo != null) {
                    list2 = new ArrayList<IJsonToObject>();
                    list2.add(idInfo);
                }
                final ArrayList<IJsonToObject> resultList = list2;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadDataFinish(resultList, taskName + page);
                        }
                    }
                });
            }
                break;
            case TaskConst.GET_USER_WORKS: {
                LogUtils.d(TAG, "GET_USER_WORKS:" + json.toString());
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page, WorkInfo.class,
                        "songList");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.GET_NEW_LIST: {
                if (checkJson(json, listener)) {
                    PageParseInfo parseInfo = new PageParseInfo(json, taskName, page,
                            SongSummary.class, "songList");
                    onPageDataParse(parseInfo, listener);
                }
            }
                break;
            case TaskConst.GET_FRIEND_LIST: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page, UserInfo.class,
                        "list");
                ArrayList<IJsonToObject> list = onPageDataParse(parseInfo, listener);
                int count = 0;
                if (list == null) {
                    count = 0;
                } else {
                    count = list.size();
                }
                if (count > 0) {
                    // The raw reply is cached per page through ContactManager only when it held at
                    // least one friend, so an empty or unparseable page is not cached.
                    ContactManager.getInstance().cacheContacts(json.toString(), page);
                }
            }
                break;
            case TaskConst.NEARBY_PEOPLE: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page,
                        NearByPersonInfo.class, "list");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.GET_EVENT_SONGS: {
                JSONObject data = json.optJSONObject("data");
                final EvaluateList list = new EvaluateList(data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Evaluation lists use the rank lists' base, so an event song page
                            // arrives as GET_RANK + page.
                            listener.onLoadDataFinish(list, page + TaskConst.GET_RANK);
                        }
                    }
                });
            }
                break;
            case TaskConst.GET_FOCUS_LIST: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page, UserInfo.class,
                        "data");
                onPageDataParse(parseInfo, listener);
            }
                break;
            case TaskConst.LIST_COMMENT: {
                JSONObject data = json.optJSONObject("data");
                final CommentList list = new CommentList(data);
                LogUtils.d(TAG, "comment list:" + (json == null ? "obj null" : json.toString()));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadDataFinish(list, page + TaskConst.LIST_COMMENT);
                        }
                    }
                });
            }
                break;
            case TaskConst.GET_CHORUS_RANK:
            case TaskConst.GET_RANK: {
                // BankList is built from the whole reply, not just from "data".
                final BankList list = new BankList(json);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadDataFinish(list, page + TaskConst.GET_RANK);
                        }
                    }
                });
            }
                break;
            // These three numeric task names share one parse: SongSummary items from "songList",
            // delivered as the task name plus page.
            case 4052:
            case 4053:
            case 4054: {
                PageParseInfo parseInfo = new PageParseInfo(json, taskName, page,
                        SongSummary.class, "songList");
                onPageDataParse(parseInfo, listener);
            }
                break;

            default:
                break;
        }
    }

    /**
     * Returns null when the named array is missing or when any single item fails, so one bad entry
     * drops the whole page. The listener argument is not read here.
     */
    private ArrayList<IJsonToObject> onPageDataParseNoNotify(PageParseInfo parseInfo,
            OnLoadDataListener listener) {
        JSONObject json = parseInfo.json;
        JSONArray data = json.optJSONArray(parseInfo.arrayName);
        if (data != null) {
            int length = data.length();
            final ArrayList<IJsonToObject> list = new ArrayList<IJsonToObject>(length);
            try {
                for (int i = 0; i < length; ++i) {
                    JSONObject jsonObject = data.optJSONObject(i);
                    // Items are created by reflection, so each class passed in a PageParseInfo
                    // needs a no-argument constructor that newInstance can reach.
                    IJsonToObject item = parseInfo.clazz.newInstance();
                    item.toObject(jsonObject);
                    list.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return list;
        }
        return null;
    }

    /**
     * Posts the result even when it is null, so a registered listener still hears about a page
     * that failed to parse. It also returns the same list so callers can keep using it after
     * delivery.
     */
    private ArrayList<IJsonToObject> onPageDataParse(final PageParseInfo parseInfo,
            final OnLoadDataListener listener) {
        final ArrayList<IJsonToObject> list = onPageDataParseNoNotify(parseInfo, listener);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadDataFinish(list, parseInfo.taskName + parseInfo.page);
                }
            }
        });
        return list;
    }

    /**
     * Fills the caller's list from "songList" and hands that same list object to the listener.
     */
    private void recomJsonToList(JSONObject json, final OnLoadDataListener listener,
            final List<SongSummary> list, final int taskName) {

        // get data.
        JSONArray array = json.optJSONArray("songList");
        int length = array.length();

        for (int i = 0; i < length; i++) {
            SongSummary song = new SongSummary(array.optJSONObject(i));

            list.add(song);
        }
        if (listener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onLoadDataFinish(list, taskName);

                }
            });
        }
    }

    /**
     * Fills the caller's list from "melodyList". For MELODY_LENOVO, that same list object becomes
     * the search cache, so a listener that modifies it changes what later cache hits return.
     */
    private void melodyJsonToList(JSONObject json, final OnLoadDataListener listener,
            final List<SongInfo> list, final int taskName) {

        // get data.
        JSONArray array = json.optJSONArray("melodyList");
        int length = array.length();

        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            SongInfo song = new SongInfo(jsonObject);
            list.add(song);
        }
        // Only plain searches are cached, but a cache hit in melodySearch can serve a
        // MELODY_SEARCH listener as well.
        if (taskName == TaskConst.MELODY_LENOVO) {
            mSearchResultInfo.time = System.currentTimeMillis();
            mSearchResultInfo.result = list;
        }

        if (listener != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadDataFinish(list, taskName);
                    }
                }
            });

        }
    }

    /**
     * Returns true only for a non-null reply whose "code" is 0; a missing code counts as 1, which
     * is a failure. Each failure is reported to a non-null listener through mHandler, not on the
     * calling thread.
     */
    private boolean checkJson(final JSONObject json, final OnErrorListener listener) {
        if (json == null) {
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Resources res = AppApplication.getContext().getResources();
                        listener.onError(-1, res.getString(R.string.exception_tip));
                    }
                });
            }
            return false;
        }

        final int error = json.optInt("code", 1);
        if (error != 0) {
            // An expired token is also broadcast as ON_TOKEN_TIMEOUT, with or without a listener,
            // before the listener's onError is posted.
            if (isTokenTimeout(json)) {
                EventBus.getDefault().post(new EventData(ShowEvent.ON_TOKEN_TIMEOUT, null));
            }
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error, json.optString("message"));
                    }
                });
            }
            return false;
        }
        return true;
    }

    /**
     * Drops the reference held in mRecSongTask.
     */
    public void gc() {
        mRecSongTask = null;
    }

}
