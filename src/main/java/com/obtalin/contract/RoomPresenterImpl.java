/*
 * start wires the adapter once and triggers the first refresh. refresh asks for page 0 and
 * loadMore for the page after the last one loaded, both through load, which first cancels any
 * request still running. Each reply is matched to the page recorded in loadingPage: page 0
 * replaces the list and later pages are appended. switchRoomType empties the list on screen and
 * reloads from page 0.
 */
package com.obtalin.contract;

import com.obtalin.adapter.RoomAdapter;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the KTV rooms of one type (1 public, 2 family) page by page (room._getAllRoom) into a
 * RoomAdapter.
 */
public class RoomPresenterImpl implements RoomContract.RoomPresenter, HttpJsonTask.HttpResponseHandler {
    /**
     * Page size, and the test for more: a reply with fewer rooms than this ends paging.
     */
    private static final int QTY = 20;
    private final RoomContract.RoomView view;
    private final RoomAdapter adapter = new RoomAdapter();
    private final List<KtvRoomInfo> rooms = new ArrayList<KtvRoomInfo>();
    private HttpJsonTask task;
    private int type = 1;
    /**
     * Last page that loaded successfully; loadMore asks for page + 1.
     */
    private int page;
    /**
     * Page of the request in flight, read by the reply because the handler is not told which page
     * it answers.
     */
    private int loadingPage;
    private boolean hasMore = true;
    private boolean started;

    public RoomPresenterImpl(RoomContract.RoomView view) {
        this.view = view;
    }

    @Override
    public void start() {
        // Stops a second start from setting the adapter and refreshing again.
        if (started) return;
        started = true;
        view.setAdapter(adapter);
        view.tryToInitView();
        refresh();
    }

    @Override
    public void refresh() {
        load(0);
    }

    @Override
    public void loadMore() {
        view.setLoadMoreState(3);
        load(page + 1);
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public void switchRoomType(int type) {
        if (this.type == type) return;
        this.type = type;
        rooms.clear();
        adapter.setData(rooms);
        // The empty list is shown at once, so rooms of the old type do not stay visible while the
        // new type loads.
        adapter.notifyDataSetChanged();
        refresh();
    }

    /** "loadMoreCompelete": the screen has shown the end of a page load. */
    @Override
    public void notifyEvent(String event) {
        if ("loadMoreCompelete".equals(event)) view.setLoadMoreState(hasMore ? 0 : 2);
    }

    private void load(int page) {
        if (task != null) task.cancelTask();
        URLParam param = new URLParam("room._getAllRoom");
        param.addParam("type", type);
        param.addParam("qty", QTY);
        param.addParam("page", page);
        // Recorded before sending; a later load overwrites it in the same step that cancels the
        // earlier task.
        loadingPage = page;
        task = new HttpJsonTask(4642, "http://api.app.example/?param=", "POST", param.outputBase64Encode(true, true));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject json) {
        int page = loadingPage;
        task = null;
        if (!view.isActivityAlive()) return;
        JSONArray list = null;
        if (json != null && json.optInt("code", -1) == 0) {
            JSONObject data = json.optJSONObject("data");
            // The rooms may sit at data.list, at data as an array, or at a top-level list; the
            // first one found is used.
            list = data != null ? data.optJSONArray("list") : json.optJSONArray("data");
            if (list == null) list = json.optJSONArray("list");
        }
        if (list == null) {
            // A failed further page shows the network error state and leaves page unchanged, so
            // the next loadMore asks for the same page again.
            if (page > 0) view.setLoadMoreState(1);
            view.onLoadFinished(page == 0);
            return;
        }
        if (page == 0) rooms.clear();
        for (int i = 0; i < list.length(); i++) rooms.add(new KtvRoomInfo(list.optJSONObject(i)));
        this.page = page;
        // e.g. a page of 20 rooms keeps hasMore true, while 13 rooms sets it false.
        hasMore = list.length() >= QTY;
        adapter.setData(rooms);
        adapter.notifyDataSetChanged();
        view.onLoadFinished(page == 0);
    }

    @Override
    public void destroy() {
        if (task != null) task.cancelTask();
        task = null;
    }
}
