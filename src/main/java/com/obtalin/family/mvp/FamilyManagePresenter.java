/*
 * Loads a family's member list into an adapter it owns and runs the management actions on it.
 * start hands the adapter to the view once and calls refresh, which sends the member-list request.
 * Each row's buttons open a confirm dialog, and a confirmed action sends its own request whose
 * success triggers another refresh. Responses come back through onHttpTaskResponse, told apart by
 * task id, and set the screen state and the loading overlay on the view.
 */
package com.obtalin.family.mvp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.component.AvatarView;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.family.model.FamilyMemberInfo;
import com.obtalin.url.URLParam;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.TipHelper;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a family's members. The creator (manage type 1) can make a member a manager or take that
 * back; the creator and managers (type 2) can remove ordinary members; plain members only see the
 * list.
 */
public class FamilyManagePresenter implements FamilyManageContract.Presenter, HttpJsonTask.HttpResponseHandler {
    /**
     * Task ids that tell the two kinds of response apart in onHttpTaskResponse.
     */
    private static final int TASK_LIST = 4620;
    private static final int TASK_ACTION = 4621;
    private final Context context;
    private final FamilyManageContract.View view;
    private final int familyId;
    /**
     * Decides which row buttons appear: 1 shows the manager toggle and removal, 2 shows only
     * removal, any other value shows neither.
     */
    private final int manageType;
    private final BaseRecyclerAdapter2<FamilyMemberInfo> adapter;
    /**
     * Keeps a second start from reattaching the adapter and reloading the list.
     */
    private boolean started;

    public FamilyManagePresenter(Context context, FamilyManageContract.View view, int familyId, int manageType) {
        this.context = context;
        this.view = view;
        this.familyId = familyId;
        this.manageType = manageType;
        adapter = new BaseRecyclerAdapter2<FamilyMemberInfo>() {
            @Override
            public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
                return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_manage, parent, false)) {
                    @Override
                    public void bind(int position) {
                        // Final, so the click listeners below act on the member bound here.
                        final FamilyMemberInfo member = getItem(position);
                        AvatarView avatar = (AvatarView) findView(R.id.avatar);
                        avatar.setUid(member.uid);
                        avatar.setName(member.nick);
                        avatar.loadAvatar(member.uid);
                        ((TextView) findView(R.id.tv_name)).setText(member.nick);
                        ((TextView) findView(R.id.tv_content)).setText(member.isOwner() ? R.string.family_owner
                                : member.isManager() ? R.string.family_manager : R.string.family_member);
                        TextView managerButton = (TextView) findView(R.id.tv_set_manager);
                        // The manager toggle is shown only to the creator, and never on the
                        // owner's own row.
                        managerButton.setVisibility(manageType == 1 && !member.isOwner() ? View.VISIBLE : View.GONE);
                        // Both the text and the command sent on click follow the member's current
                        // role: a manager gets the cancel command, anyone else the set command.
                        managerButton.setText(member.isManager() ? R.string.family_cancel_manager : R.string.family_set_manager);
                        managerButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirm(member, member.isManager() ? "family.cancelManager" : "family.setManager",
                                        member.isManager() ? R.string.family_cancel_manager : R.string.family_set_manager);
                            }
                        });
                        View removeButton = findView(R.id.tv_remove);
                        // Removal is offered to the creator and to managers, and only on rows
                        // whose member passes isMember.
                        removeButton.setVisibility((manageType == 1 || manageType == 2) && member.isMember() ? View.VISIBLE : View.GONE);
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirm(member, "family.removeMember", R.string.family_remove_member);
                            }
                        });
                    }
                };
            }

            @Override
            public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
                ((BaseViewHolder) holder).bind(position);
            }
        };
    }

    /**
     * Opens a dialog titled with the action's text and a message formatted from that text and the
     * member's nick. Only a confirm sends cmd with this family's id and the member's uid; cancel
     * just closes the dialog.
     */
    private void confirm(final FamilyMemberInfo member, final String cmd, int actionRes) {
        String action = context.getString(actionRes);
        view.showConfirmDialog(action, context.getString(R.string.family_manage_confirm, action, member.nick),
                new FamilyManageContract.ConfirmListener() {
                    @Override
                    public void onConfirm(AlertDialog dialog, View v) {
                        dialog.dismiss();
                        // The overlay stays until the TASK_ACTION response hides it, whether that
                        // response succeeds or fails.
                        view.showLoading(true);
                        URLParam param = new URLParam(cmd);
                        param.addParam("familyId", familyId);
                        param.addParam("uid", member.uid);
                        request(TASK_ACTION, param);
                    }

                    @Override
                    public void onCancel(AlertDialog dialog, View v) {
                        dialog.dismiss();
                    }
                });
    }

    private void request(int taskId, URLParam param) {
        // The request runs through TaskManager, and its response reaches onHttpTaskResponse with
        // this taskId.
        HttpJsonTask task = new HttpJsonTask(taskId, param.outputBase64Encode(true, true));
        task.setHandler(this, view);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void start() {
        if (!started) {
            started = true;
            view.setAdapter(adapter);
            refresh();
        }
    }

    @Override
    public void refresh() {
        // State 1 shows loading until the response replaces it with 0, 2 or 3.
        view.showState(1);
        URLParam param = new URLParam("family.memberList");
        param.addParam("familyId", familyId);
        request(TASK_LIST, param);
    }

    @Override
    public void retry() {
        // Retry sends the same list request as refresh.
        refresh();
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        HttpJsonResponse response = new HttpJsonResponse(data);
        // An action response does not edit the list itself: a success reloads it from the server
        // so the changed role or the removal shows, a failure shows the server's message or a
        // generic send-failed text.
        if (taskid == TASK_ACTION) {
            view.showLoading(false);
            if (response.isSuccess()) {
                refresh();
            } else {
                TipHelper.showShort(response.message != null ? response.message : context.getString(R.string.send_failed));
            }
            return;
        }
        // Any task id other than TASK_ACTION is taken as the member list; a failed response or one
        // without a "data" object shows failure state 3.
        JSONObject body = response.isSuccess() ? response.optJSONObject("data") : null;
        if (body == null) {
            view.showState(3);
            return;
        }
        JSONArray array = body.optJSONArray("list");
        List<FamilyMemberInfo> members = new ArrayList<>();
        // Entries that are not JSON objects are skipped, so a list of 5 with one null entry gives
        // 4 members; a missing "list" gives none and state 2.
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) == null) continue;
            FamilyMemberInfo member = new FamilyMemberInfo();
            member.readFromJson(array.optJSONObject(i));
            members.add(member);
        }
        // Replaces the whole list rather than appending to it.
        adapter.setData(members);
        view.showState(members.isEmpty() ? 2 : 0);
    }
}
