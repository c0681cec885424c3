/*
 * Fetches the first page of 50 entries of a user rank list over an HttpJsonTask and hands the view
 * a rank adapter built from the reply. loadData cancels any request in flight, shows loading and
 * queues a new task; onHttpTaskResponse parses the data.list array into wealth or popularity items
 * and switches the view to failure, empty or content. destroy cancels the task and drops the view,
 * after which replies are ignored.
 */
package com.obtalin.presenter;

import android.view.View;
import android.view.ViewGroup;

import com.http.HttpJsonResponse;
import com.obtalin.family.adapter.BaseRankAdapter;
import com.obtalin.family.model.PopularityRankInfo;
import com.obtalin.family.model.RankItem;
import com.obtalin.family.model.WealthRankInfo;
import com.obtalin.family.utils.RankItemViewHolder;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.url.URLParam;
import com.obtalin.util.BaseViewHolder;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the wealth rank (load type 2) or the popularity rank (any other type) of users and shows it
 * as a rank list.
 */
public class GiftRankPresenter implements GiftRankContract.Presenter, HttpJsonTask.HttpResponseHandler {
    private static final int PAGE_SIZE = 50;
    /**
     * Fixed at construction; picks the request name, the item class and the holder style.
     */
    private final boolean wealth;
    private GiftRankContract.View view;
    private HttpJsonTask task;

    public GiftRankPresenter(int loadType, GiftRankContract.View view) {
        this.wealth = loadType == 2;
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void loadData() {
        // Only one request is kept in flight; a repeat call cancels the earlier one.
        if (task != null) task.cancelTask();
        view.showLoading();
        URLParam param = new URLParam(wealth ? "tool._userWealthList" : "tool._userPopularityList");
        param.addParam("uid", UserInfoManager.getInstance().getMyUid());
        // Always offset 0, so only the top PAGE_SIZE entries are requested.
        param.addParam("offset", 0);
        param.addParam("pageSize", PAGE_SIZE);
        task = new HttpJsonTask(4601, param.outputBase64Encode(true, true));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        // Cleared first so a later loadData or destroy has nothing to cancel.
        task = null;
        // view is null after destroy, so a late reply is dropped.
        if (view == null) return;
        HttpJsonResponse response = new HttpJsonResponse(data);
        if (!response.isSuccess()) {
            // false tells the view the load failed rather than that the list is empty.
            view.showEmpty(false);
            return;
        }
        JSONObject body = response.optJSONObject("data");
        JSONArray array = body == null ? null : body.optJSONArray("list");
        List<RankItem> list = new ArrayList<>();
        // A missing data object or list is treated like an empty list; entries that are not JSON
        // objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            if (wealth) {
                WealthRankInfo info = new WealthRankInfo();
                info.readFromJson(item);
                list.add(info);
            } else {
                PopularityRankInfo info = new PopularityRankInfo();
                info.readFromJson(item);
                list.add(info);
            }
        }
        if (list.isEmpty()) {
            // Also reached when every entry was skipped.
            view.showEmpty(true);
            return;
        }
        BaseRankAdapter<RankItem> adapter = new BaseRankAdapter<RankItem>() {
            @Override
            protected BaseViewHolder createHolder(ViewGroup parent, int viewType, int layoutId) {
                View itemView = android.view.LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                // Holder style 0 for wealth, 1 for popularity.
                return new RankItemViewHolder(itemView, this, wealth ? 0 : 1);
            }
        };
        adapter.setData(list);
        view.setAdapter(adapter);
        view.showContent();
    }

    @Override
    public void destroy() {
        if (task != null) task.cancelTask();
        task = null;
        view = null;
    }
}
