/*
 * Drives a family page from several independent requests. start attaches the news and rank
 * adapters once and loads the first news page, then on every call reloads the family itself; the
 * rank loads only when tab 1 is first opened. Each request is kept in tasks until its response
 * arrives in onHttpTaskResponse, which tells them apart by task id, and the loaded family decides
 * what the manage, contribute and join actions do. destroy cancels pending tasks and drops the
 * view, after which responses are ignored.
 */
package com.obtalin.family.presenter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.component.AvatarView;
import com.obtalin.family.adapter.FamilyRankAdapter;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.family.model.FamilyMemberInfo;
import com.obtalin.url.URLParam;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.TipHelper;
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
 * A family's page: loads the family, its news (paged) and its members' contribution rank, and
 * handles joining, managing and contributing by the user's place in the family.
 */
public class FamilyPresenter implements FamilyContract.Presenter, HttpJsonTask.HttpResponseHandler {
    private static final int TASK_FAMILY = 4610;
    private static final int TASK_DYNAMICS = 4611;
    private static final int TASK_RANK = 4612;
    private static final int TASK_JOIN = 4613;
    /**
     * A news page shorter than this ends paging.
     */
    private static final int PAGE_SIZE = 20;
    private final Context context;
    /**
     * Not final: destroy sets it to null, and onHttpTaskResponse checks for that before touching
     * it.
     */
    private FamilyContract.View view;
    private final int familyId;
    private FamilyInfo family;
    private final BaseRecyclerAdapter2<JSONObject> dynamicAdapter;
    private final FamilyRankAdapter rankAdapter = new FamilyRankAdapter();
    /**
     * Requests sent and not yet answered, so destroy can cancel them and a news response can read
     * back the page it asked for.
     */
    private final List<HttpJsonTask> tasks = new ArrayList<>();
    private boolean adaptersSet;
    /**
     * Set only by a successful rank response, so a failed load is tried again the next time tab 1
     * opens.
     */
    private boolean rankLoaded;
    /**
     * Blocks a second news request while one is pending; any news response clears it, failed or
     * not.
     */
    private boolean loadingDynamics;
    private boolean hasMoreDynamics = true;
    /**
     * The last news page loaded successfully, starting from 0.
     */
    private int page;

    public FamilyPresenter(Context context, FamilyContract.View view, int familyId) {
        this.context = context;
        this.view = view;
        this.familyId = familyId;
        dynamicAdapter = new BaseRecyclerAdapter2<JSONObject>() {
            @Override
            public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_dynamic, parent, false)) {
                    @Override
                    public void bind(int position) {
                        JSONObject item = getItem(position);
                        AvatarView avatar = (AvatarView) findView(R.id.avatar);
                        avatar.setUid(item.optInt("uid"));
                        avatar.setName(item.optString("nick"));
                        avatar.loadAvatar(item.optInt("uid"));
                        ((TextView) findView(R.id.tv_name)).setText(item.optString("nick"));
                        ((TextView) findView(R.id.tv_content)).setText(item.optString("content"));
                        ((TextView) findView(R.id.tv_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                                .format(new Date(item.optLong("time") * 1000)));
                    }
                };
            }

            @Override
            public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
                ((BaseViewHolder) holder).bind(position);
            }
        };
    }

    @Override
    public void start() {
        // Adapters are attached and news loaded only once; later calls, such as the one after a
        // successful join, only reload the family.
        if (!adaptersSet) {
            adaptersSet = true;
            view.setDynamicAdapter(dynamicAdapter);
            view.setRankAdapter(rankAdapter);
            loadDynamics(true);
        }
        URLParam param = new URLParam("family._getFamily");
        param.addParam("familyId", familyId);
        request(TASK_FAMILY, param, 0);
    }

    private void request(int taskId, URLParam param, int tag) {
        HttpJsonTask task = new HttpJsonTask(taskId, param.outputBase64Encode(true, true));
        // For news requests the tag carries the requested page, for the others 0; the news
        // response reads it back.
        task.setTag(tag);
        task.setHandler(this);
        tasks.add(task);
        TaskManager.getInstance().addTask(task);
    }

    public void onTabChanged(int index) {
        if (index == 1 && !rankLoaded) {
            // Requests the first 500 members from offset 0 in a single call.
            loadRank(0, 500);
        }
    }

    public void loadRank(int offset, int limit) {
        view.setRankLoadingState(3);
        URLParam param = new URLParam("family._contributeRank");
        param.addParam("familyId", familyId);
        param.addParam("offset", offset);
        param.addParam("limit", limit);
        request(TASK_RANK, param, 0);
    }

    /** refresh: from the first page, replacing the news shown; otherwise the next page. */
    public void loadDynamics(boolean refresh) {
        if (loadingDynamics) return;
        loadingDynamics = true;
        view.setLoadMoreState(3);
        // A refresh asks for page 0; after page 2 has loaded, loading more asks for page 3.
        int next = refresh ? 0 : page + 1;
        URLParam param = new URLParam("family._dynamicList");
        param.addParam("familyId", familyId);
        param.addParam("page", next);
        param.addParam("qty", PAGE_SIZE);
        request(TASK_DYNAMICS, param, next);
    }

    public void loadMoreDynamics() {
        // After a short page this does nothing until a later response brings a full page again.
        if (hasMoreDynamics) {
            loadDynamics(false);
        }
    }

    private int getManageType() {
        // -1 when the family is not loaded or the user is not in it, 0 for a plain member, 1 only
        // when the user is both manager and creator, 2 for a manager who is not the creator.
        if (family == null || !family.isInFamily()) return -1;
        if (!family.isManager()) return 0;
        return family.isCreator() ? 1 : 2;
    }

    public void onManageClick() {
        if (family == null) return;
        int manageType = getManageType();
        // Outsiders get the join confirmation; members get the manage options, with
        // family.joinType passed as the family state.
        if (manageType < 0) {
            view.showConfirmDialog(context.getString(R.string.prompt), context.getString(R.string.family_join_confirm, family.name));
        } else {
            view.showManageOptions(family.joinType, manageType);
        }
    }

    public void onContributeClick() {
        if (family == null) return;
        if (family.isInFamily()) {
            view.showContributeDialog(true);
        } else {
            TipHelper.showShort(R.string.family_join_first);
        }
    }

    /** The user confirmed joining the family. */
    public void onConfirm() {
        // Sends the join request for this family; its response is handled under TASK_JOIN.
        URLParam param = new URLParam("family.applyJoin");
        param.addParam("familyId", familyId);
        request(TASK_JOIN, param, 0);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        // Once destroy has run, late responses are dropped here.
        if (view == null) return;
        HttpJsonResponse response = new HttpJsonResponse(data);
        // Null both for a failed response and for one without a "data" object.
        JSONObject body = response.isSuccess() ? response.optJSONObject("data") : null;
        switch (taskid) {
            case TASK_FAMILY:
                if (body != null) {
                    family = new FamilyInfo();
                    family.readFromJson(body);
                    view.showFamilyInfo(family);
                } else {
                    TipHelper.showShort(R.string.load_failed);
                }
                break;
            case TASK_RANK: {
                if (body == null) {
                    // Rank states: 2 failure, 4 empty, 0 content.
                    view.setRankLoadingState(2);
                    break;
                }
                rankLoaded = true;
                JSONArray array = body.optJSONArray("list");
                List<FamilyMemberInfo> members = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); i++) {
                    if (array.optJSONObject(i) == null) continue;
                    FamilyMemberInfo member = new FamilyMemberInfo();
                    member.readFromJson(array.optJSONObject(i));
                    members.add(member);
                }
                rankAdapter.setData(members);
                view.setRankLoadingState(members.isEmpty() ? 4 : 0);
                break;
            }
            case TASK_DYNAMICS: {
                loadingDynamics = false;
                if (body == null) {
                    view.setLoadMoreState(2);
                    break;
                }
                // The page requested is read from the tag of the first pending news task.
                int requested = (Integer) findTask(taskid).getTag();
                JSONArray array = body.optJSONArray("list");
                List<JSONObject> items = new ArrayList<>();
                // Page 0 replaces the news shown; a later page keeps the current items and
                // appends: with 20 shown and page 1 returning 13, the list holds 33,
                // hasMoreDynamics turns false and the state becomes 4.
                if (requested > 0) {
                    for (int i = 0; i < dynamicAdapter.getDataCount(); i++) items.add(dynamicAdapter.getItem(i));
                }
                int count = array == null ? 0 : array.length();
                for (int i = 0; i < count; i++) {
                    if (array.optJSONObject(i) != null) items.add(array.optJSONObject(i));
                }
                dynamicAdapter.setData(items);
                // The page only advances on a successful response, so a failed load-more asks for
                // the same page again.
                page = requested;
                hasMoreDynamics = count >= PAGE_SIZE;
                view.setLoadMoreState(hasMoreDynamics ? 0 : 4);
                break;
            }
            case TASK_JOIN:
                if (response.isSuccess()) {
                    TipHelper.showShort(R.string.family_apply_join_success);
                    // Reloads the family so the page reflects the new membership.
                    start();
                } else if (response.message != null) {
                    TipHelper.showShort(response.message);
                } else {
                    TipHelper.showShort(R.string.send_failed);
                }
                break;
        }
        // Drops the first pending task with this id so destroy does not cancel an answered
        // request.
        tasks.remove(findTask(taskid));
    }

    /**
     * Returns the first pending task whose name matches the id, or null when none does.
     */
    private HttpJsonTask findTask(int taskid) {
        for (HttpJsonTask task : tasks) {
            if (task.getTaskName() == taskid) return task;
        }
        return null;
    }

    @Override
    public void destroy() {
        // Cancels every pending request and clears the list before dropping the view, so no
        // response reaches a destroyed screen.
        for (HttpJsonTask task : tasks) task.cancelTask();
        tasks.clear();
        view = null;
    }
}
