/*
 * Lists the friend groups held by ImManager under a header row that creates a group. Tapping a
 * group renames it and its icon deletes it; groups whose id is not positive are shown but cannot
 * be edited. Each action opens a dialog, shows the loading overlay and sends a request through the
 * shared BannerRequestManager. onSuccess tells the commands apart by the "cmd" parameter parsed
 * from the request tag, updates ImManager on a successful response and hides the overlay, while
 * onError hides it and shows a toast. ImManager then calls refreshList, which reloads the adapter
 * from its groups; both listeners are registered in initView and removed in onFragmentDestroyView.
 */
package com.obtalin.im.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.dialog.InputDialog;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.fragments.SimpleListFragment;
import com.obtalin.im.model.FriendGroup;
import com.obtalin.im.utils.ImManager;
import com.obtalin.model.loader.ListLoader;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.Util;
import com.obtalin.util.ResourceUtils;
import com.obtalin.util.ToastUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages friend groups: add, rename and delete.
 */
public class IMGroupManageFragment extends SimpleListFragment<FriendGroup>
        implements BannerRequestManager.EventListener, ImManager.ImListener {

    private BannerRequestManager groupRequester;
    private ImManager imManager;
    /**
     * Lives inside loadingView and carries the message showLoading sets.
     */
    private TextView titleView;
    private View loadingView;

    @Override
    protected void initView(View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        loadingView = findViewById(R.id.loading);
        titleView = (TextView) loadingView.findViewById(R.id.title);
        // header row that adds a new group
        View headerView = View.inflate(view.getContext(), R.layout.item_friends_group_manage, null);
        // An empty name shows a toast and returns false; otherwise the overlay is shown, the
        // create request sent, and true returned.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog inputDialog = InputDialog.newInstance(getString(R.string.friend_group_add),
                        getString(R.string.friend_group_name_hint, 20),
                        20,
                        new InputDialog.OnConfirmListener() {
                            @Override
                            public boolean onConfirm(String value) {
                                if (TextUtils.isEmpty(value)) {
                                    ToastUtils.show(getString(R.string.input_empty));
                                    return false;
                                }
                                // The loader is hidden again in onSuccess or onError.
                                showLoading(getString(R.string.friend_group_adding));
                                groupRequester.createGroup(value);
                                return true;
                            }
                        });
                inputDialog.show(getChildFragmentManager(), "new_friend_group_dialog");
            }
        });
        // Given explicit params because View.inflate with a null parent creates the header without
        // any, and it should span the list's width.
        RecyclerView.LayoutParams headerParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(headerParams);
        listAdapter.addHeaderView(headerView);
        TextView titleText = (TextView) findViewById(R.id.action_title);
        titleText.setText(R.string.im_menu_manage_group);

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
        });

        groupRequester = BannerRequestManager.getInstance();
        // One request object lists all three commands, so this listener receives create, edit and
        // delete responses.
        HttpRequest preHandlerHttpRequest = new HttpRequest("friend.createGroup");
        preHandlerHttpRequest.addCmd("friend.editGroup");
        preHandlerHttpRequest.addCmd("friend.delGroup");
        // listen for create, edit and delete group responses
        groupRequester.addListener(this, preHandlerHttpRequest);

        imManager = ImManager.getInstance();
        imManager.addListener(this);
        listAdapter.setItemClickCallback(new BaseListAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(View v, int position) {
                final FriendGroup group = listAdapter.getItem(position);
                // Only groups with a positive id open the rename dialog, prefilled with the
                // current name.
                if (group.getId() > 0) {
                    InputDialog inputDialog = InputDialog.newInstance(getString(R.string.friend_group_name_modify),
                            getString(R.string.friend_group_name_hint, 20),
                            group.getName(),
                            20,
                            new InputDialog.OnConfirmListener() {
                                @Override
                                public boolean onConfirm(String value) {
                                    if (TextUtils.isEmpty(value)) {
                                        ToastUtils.show(getString(R.string.input_empty));
                                        return false;
                                    }
                                    showLoading(getString(R.string.friend_group_modifying));
                                    groupRequester.editGroup(group.getId(), value);
                                    return true;
                                }
                            });
                    inputDialog.show(getChildFragmentManager(), "new_friend_group_dialog");
                }
            }
        });
    }

    @Override
    protected void onFragmentDestroyView() {
        super.onFragmentDestroyView();
        groupRequester.removeListener(this);
        imManager.removeListener(this);
    }

    @Override
    public void onSuccess(String httpTag, Object result) {
        // The command and its parameters come from the tag, so rename and delete results can reuse
        // the id and name that were sent. The overlay is hidden after any command, including an
        // unmatched one.
        Map<String, String> requestParams = groupRequester.parseParams(httpTag);
        String cmd = requestParams.get("cmd");
        if ("friend.createGroup".equals(cmd)) {
            onCreateGroupResult((JSONObject) result);
        } else if ("friend.editGroup".equals(cmd)) {
            onRenameGroupResult(requestParams, (JSONObject) result);
        } else if ("friend.delGroup".equals(cmd)) {
            onDeleteGroupResult(requestParams, (JSONObject) result);
        }
        hideLoading();
    }

    /**
     * Called by ImManager after addGroup, renameGroup or removeGroup change its groups.
     */
    @Override
    public void refreshList() {
        listAdapter.setData(imManager.getGroups());
        listAdapter.notifyDataSetChanged();
    }

    private void onDeleteGroupResult(Map<String, String> requestParams, JSONObject result) {
        HttpJsonResponse jsonResponse = new HttpJsonResponse(result);
        if (jsonResponse.isSuccess()) {
            // The id comes from the sent "group" parameter, with -1 when missing or unparsable, so
            // only a positive id removes a group.
            int groupId = DensityUtils.parseInt(requestParams.get("group"), -1);
            if (groupId > 0) {
                imManager.removeGroup(groupId);
            }
        }
    }

    private void onRenameGroupResult(Map<String, String> requestParams, JSONObject result) {
        HttpJsonResponse jsonResponse = new HttpJsonResponse(result);
        if (jsonResponse.isSuccess()) {
            int groupId = DensityUtils.parseInt(requestParams.get("group"), -1);
            // The name is the one that was sent, since only the request parameters are read here,
            // not the response body.
            String name = requestParams.get("name");
            if (groupId > 0) {
                imManager.renameGroup(groupId, name);
            }
        }
    }

    private void onCreateGroupResult(JSONObject result) {
        HttpJsonResponse jsonResponse = new HttpJsonResponse(result);
        if (jsonResponse.isSuccess()) {
            // The new group is parsed from the response's "data" object; a null result leaves
            // ImManager unchanged.
            FriendGroup group = FriendGroup.fromJson(result.optJSONObject("data"));
            if (group != null) {
                imManager.addGroup(group);
            }
        }
    }

    @Override
    public void onError(String httpTag, HttpError error) {
        // Any failed request hides the overlay and shows the message mapped from its error code.
        hideLoading();
        ToastUtils.show(Util.getErrorMsg(error.getCode()));
    }

    @Override
    protected void setupListHolder(ListController listController) {
        super.setupListHolder(listController);
        // Dividers are inset 16dp on both sides and are 0.5dp thick.
        int padding = DensityUtils.dp2px(getContext(), 16f);
        listController.addItemDecoration(
                new DividerItemDecoration(true,
                        new ColorDrawable(Color.parseColor("#eaeaea")),
                        padding,
                        padding,
                        DensityUtils.dp2px(getContext(), 0.5f),// divider thickness
                        false,
                        false));
        setListBackground(Color.parseColor("#F6F6F6"));
    }

    @Override
    protected IAsyncDataSource<List<FriendGroup>> createLoader() {
        // Every page returns the same full group list from ImManager, since the groups are already
        // held in memory.
        return new ListLoader<FriendGroup>() {
            @Override
            protected List<FriendGroup> loadData(int page) {
                return ImManager.getInstance().getGroups();
            }
        };
    }

    @Override
    protected void bindItem(BaseListAdapter<FriendGroup>.ViewHolder holder, final FriendGroup data, int viewType, int position) {
        ImageView iconView = (ImageView) holder.getView(R.id.icon);
        TextView textView = (TextView) holder.getView(R.id.text);
        // Only positive ids get the delete icon. INVISIBLE rather than GONE keeps the name aligned
        // with the other rows, and both branches set visibility because rows are recycled.
        if (data.getId() > 0) {
            iconView.setImageResource(R.drawable.im_icon_delete);
            iconView.setVisibility(View.VISIBLE);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(data);
                }
            });
        } else {
            // default group cannot be deleted
            iconView.setVisibility(View.INVISIBLE);
        }
        textView.setText(data.getName());
    }

    private void confirmDelete(final FriendGroup group) {
        // Confirming shows the overlay and sends the delete request; the group leaves the list
        // only after a successful response reaches onDeleteGroupResult.
        new DialogUtils2.DialogBuilder(getActivity())
                .setTitle(ResourceUtils.getString(R.string.friend_group_delete_dialog_title, group.getName()))
                .setMessage(R.string.friend_group_delete_dialog_content).setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading(getString(R.string.friend_group_deleting));
                groupRequester.deleteGroup(group.getId());
            }
        }).show();
    }

    /**
     * Shared by create, rename and delete; onSuccess or onError hides it again.
     */
    public void showLoading(String text) {
        titleView.setText(text);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_simple_list_action_bar;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_friends_group_manage;
    }
}
