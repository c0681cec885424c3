/*
 * Each search clears the results and sends two requests, one per room type. onHttpTaskResponse
 * filters each answer into the shared found list, which RoomsAdapter shows. pending counts the
 * outstanding answers; at zero the loading view is hidden, and the empty view is shown if nothing
 * matched. Emptying the text or calling destroy sets key to null, which makes late answers be
 * ignored.
 */
package com.obtalin.ktv.search;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.ktv.KtvLiveActivity;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds KTV rooms whose name contains the search word or whose id is the word, among the public
 * and the family rooms (room._getAllRoom). A found room opens on tap.
 */
public class SearchPresenter implements SearchContract.SearchPresenterView, HttpJsonTask.HttpResponseHandler {
    /**
     * Sent as qty with each request; only page 0 is asked for.
     */
    private static final int QTY = 100;
    private final SearchContract.SearchView view;
    private final List<KtvRoomInfo> found = new ArrayList<KtvRoomInfo>();
    private final RoomsAdapter adapter = new RoomsAdapter();
    private String key;
    private int pending;

    public SearchPresenter(SearchContract.SearchView view) {
        this.view = view;
    }

    @Override
    public void start() {
        view.setAdapter(adapter);
    }

    @Override
    public void search(String key) {
        key = key.trim();
        // A blank word is ignored and leaves the current results in place.
        if (key.length() == 0) return;
        this.key = key;
        found.clear();
        adapter.notifyDataSetChanged();
        view.setEmptyVisible(false);
        view.setLoadingVisible(true);
        // Set to the number of requests sent below.
        pending = 2;
        for (int type = 1; type <= 2; type++) {
            URLParam param = new URLParam("room._getAllRoom");
            param.addParam("type", type);
            param.addParam("qty", QTY);
            param.addParam("page", 0);
            HttpJsonTask task = new HttpJsonTask(4643, "http://api.app.example/?param=", "POST", param.outputBase64Encode(true, true));
            task.setHandler(this);
            TaskManager.getInstance().addTask(task);
        }
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject json) {
        // key is null after the text was emptied or destroy was called.
        if (key == null) return;
        JSONArray list = null;
        if (json != null && json.optInt("code", -1) == 0) {
            JSONObject data = json.optJSONObject("data");
            // The rooms are read from data.list, or from data itself when it is an array.
            list = data != null ? data.optJSONArray("list") : json.optJSONArray("data");
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            KtvRoomInfo room = new KtvRoomInfo(list.optJSONObject(i));
            // Example: the word "12" matches the room with id 12 exactly, and any room whose name
            // contains "12". It does not match id 120 unless that room's name contains "12".
            if (String.valueOf(room.getId()).equals(key) || (room.getName() != null && room.getName().contains(key))) {
                found.add(room);
            }
        }
        adapter.notifyDataSetChanged();
        // Failed answers count too, so the loading view goes away even when a request fails.
        if (--pending == 0) {
            view.setLoadingVisible(false);
            view.setEmptyVisible(found.isEmpty());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        view.setClearVisible(!TextUtils.isEmpty(s));
        if (TextUtils.isEmpty(s)) {
            key = null;
            found.clear();
            adapter.notifyDataSetChanged();
            view.setEmptyVisible(false);
            view.setLoadingVisible(false);
        }
    }

    @Override
    public void destroy() {
        // The requests are not stopped; their answers are just ignored.
        key = null;
    }

    private class RoomsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ktv_search_room, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final KtvRoomInfo room = found.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_room_name)).setText(room.getName());
            ((TextView) holder.itemView.findViewById(R.id.tv_room_id)).setText(String.valueOf(room.getId()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    // The room opens with its id under "RoomId" and the room object under "info".
                    context.startActivity(new Intent(context, KtvLiveActivity.class)
                            .putExtra("RoomId", room.getId()).putExtra("info", room));
                }
            });
        }

        @Override
        public int getItemCount() {
            return found.size();
        }
    }
}
