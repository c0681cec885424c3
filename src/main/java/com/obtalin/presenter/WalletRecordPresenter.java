/*
 * Loads wallet records page by page over HttpJsonTask and keeps them in a BaseRecyclerAdapter2 of
 * raw JSON objects. start attaches the adapter and asks for page 0; loadMore asks for the page
 * after the last one loaded. Each reply replaces the list for page 0 or is appended for later
 * pages, then sets the pull mode and shows empty or content. Only one request runs at a time, and
 * each task carries its page as a tag so the reply knows what it answers.
 */
package com.obtalin.presenter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.url.URLParam;
import com.obtalin.util.BaseViewHolder;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Pages through the wallet records of one currency (type 3 gold, type 2 diamond): what each change
 * was for, the amount and when. Tapping a record opens what it points at.
 */
public class WalletRecordPresenter implements BasePresenter.Presenter, HttpJsonTask.HttpResponseHandler,
        BaseRecyclerAdapter2.ContentListener {
    private static final int PAGE_SIZE = 20;
    private final int type;
    private BasePresenter.View view;
    private final BaseRecyclerAdapter2<JSONObject> adapter;
    private HttpJsonTask task;
    /**
     * Last page that loaded successfully; loadMore requests the one after it.
     */
    private int page;

    public WalletRecordPresenter(Context context, int type, BasePresenter.View view) {
        this.type = type;
        this.view = view;
        adapter = new BaseRecyclerAdapter2<JSONObject>() {
            @Override
            public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_record, parent, false)) {
                    @Override
                    public void bind(int position) {
                        JSONObject record = getItem(position);
                        // Positive amounts get a plus sign: 5 shows as +5, while -5 and 0 show as
                        // they are. The record's time is in seconds and is multiplied by 1000 for
                        // Date.
                        int amount = record.optInt("amount");
                        ((TextView) findView(R.id.tv_title)).setText(record.optString("title"));
                        ((TextView) findView(R.id.tv_count)).setText(amount > 0 ? "+" + amount : String.valueOf(amount));
                        ((TextView) findView(R.id.tv_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                                .format(new Date(record.optLong("time") * 1000)));
                    }
                };
            }

            @Override
            public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
                ((BaseViewHolder) holder).bind(position);
            }
        };
        // Item taps come back to onItemClick.
        adapter.setContentListener(this);
    }

    @Override
    public void start() {
        view.setAdapter(adapter);
        load(0);
    }

    public void refresh() {
        load(0);
    }

    public void reload() {
        load(0);
    }

    public void loadMore() {
        // Page numbers start at 0.
        load(page + 1);
    }

    private void load(int page) {
        // A new load cancels the one in flight, so a refresh during a load more replaces it.
        if (task != null) task.cancelTask();
        URLParam param = new URLParam("user._walletRecord");
        param.addParam("type", type);
        param.addParam("page", page);
        param.addParam("qty", PAGE_SIZE);
        task = new HttpJsonTask(4602, param.outputBase64Encode(true, true));
        // The page rides on the task and is read back in onHttpTaskResponse.
        task.setTag(page);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        // Read before task is cleared; the tag is the page this reply answers.
        int requested = (Integer) task.getTag();
        task = null;
        // No view after destroy: late replies are dropped.
        if (view == null) return;
        view.stopRefresh();
        HttpJsonResponse response = new HttpJsonResponse(data);
        if (!response.isSuccess()) {
            // Failure is shown only for the first page; a failed load more keeps the list and page
            // as they were.
            if (requested == 0) view.showFailure();
            return;
        }
        JSONObject body = response.optJSONObject("data");
        JSONArray array = body == null ? null : body.optJSONArray("list");
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) records.add(array.optJSONObject(i));
        }
        // Page 0 replaces the list; later pages copy the current items and append the new ones, as
        // setData takes a whole list.
        if (requested == 0) {
            adapter.setData(records);
        } else {
            List<JSONObject> all = new ArrayList<>();
            for (int i = 0; i < adapter.getDataCount(); i++) all.add(adapter.getItem(i));
            all.addAll(records);
            adapter.setData(all);
        }
        page = requested;
        // A short page means the end: with 20 per page, 13 records disable pulling from the end,
        // while 20 allow another load more.
        view.setRefreshMode(records.size() < PAGE_SIZE ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_END);
        // Counted after merging, so an empty later page on a non-empty list still shows content.
        if (adapter.getDataCount() == 0) {
            view.showEmpty();
        } else {
            view.showLoading(false);
        }
    }

    @Override
    public void onItemClick(android.view.View itemView, int position) {
        JSONObject record = adapter.getItem(position);
        // Records without a positive itemId open nothing.
        if (record.optInt("itemId") > 0) {
            view.navigate(record.optInt("itemType"), record.optInt("itemId"));
        }
    }

    @Override
    public void destroy() {
        if (task != null) task.cancelTask();
        task = null;
        view = null;
    }
}
