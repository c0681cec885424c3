/*
 * Lists the friend groups a friend can be moved into, lets the user tick one, and saves the move
 * on the server. The candidate groups come from ImManager through the list loader, and a row tap
 * stores selectedPosition, which bindItem then uses to draw the check mark. Save sends a
 * friend.changeFriendGroup request through BannerRequestManager, and the reply arrives in
 * onSuccess or onError. On success the local ImManager state is updated and the fragment pops
 * itself. The listener is added in initView and removed in onFragmentDestroyView, so callbacks
 * only reach a live view.
 */
package com.obtalin.im.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.fragments.SimpleListFragment;
import com.obtalin.im.model.FriendGroup;
import com.obtalin.im.utils.ImManager;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.loader.ListLoader;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.ResourceUtils;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the request manager's listener so that replies to the change-group request come back
 * to this screen.
 */
public class IMGroupMoveToFragment extends SimpleListFragment<FriendGroup>
        implements BannerRequestManager.EventListener {
    private BannerRequestManager manager;
    private ImManager groupManager;

    private int uid;
    private int groupId;
    /**
     * Defaults to 0, so the first listed group starts out ticked. Both bindItem and the save
     * button read this value.
     */
    private int selectedPosition = 0;
    private int topPadding;

    /**
     * uid is the friend to move, and groupId is the group they are in now: that group is left out
     * of the list and is the source given to moveFriendToGroup. topPadding, when above zero, is
     * added at the top of the action bar.
     */
    public static IMGroupMoveToFragment newInstance(int uid, int groupId, int topPadding) {
        IMGroupMoveToFragment fragment = new IMGroupMoveToFragment();
        Bundle args = newArgs(true, false, false, false, ResourceUtils.getString(R.string.friend_group_moving_target_empty));
        args.putInt("UID", uid);
        args.putInt("GROUP_ID", groupId);
        args.putInt("TOP_PADDING", topPadding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument falls back to 0. With uid 0 the save button sends nothing,
            // because it requires uid > 0.
            uid = bundle.getInt("UID", 0);
            groupId = bundle.getInt("GROUP_ID", 0);
            topPadding = bundle.getInt("TOP_PADDING", 0);
        }
    }

    @Override
    protected void initView(View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        manager = BannerRequestManager.getInstance();
        HttpRequest request = new HttpRequest("friend.changeFriendGroup");
        // Registers for the friend.changeFriendGroup command so replies reach onSuccess and
        // onError. It must be paired with the removeListener call in onFragmentDestroyView.
        manager.addListener(this, request);

        groupManager = ImManager.getInstance();

        listAdapter.setItemClickCallback(new BaseListAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(View v, int layoutPosition) {
                // notifyDataSetChanged rebinds every row, so the previously ticked row is redrawn
                // unchecked.
                selectedPosition = layoutPosition;
                listAdapter.notifyDataSetChanged();
            }
        });
        // The loading views are looked up here, so showLoading and hideLoading only work after
        // initView has run.
        loadingView = findViewById(R.id.loading);
        titleView = (TextView) loadingView.findViewById(R.id.title);

        if (topPadding > 0) {
            View bar = rootView.findViewById(R.id.action_bar);
            // Only the top padding is replaced. The bar keeps its other three paddings.
            bar.setPadding(bar.getPaddingLeft(), topPadding, bar.getPaddingRight(), bar.getPaddingBottom());
        }

        TextView title = (TextView) findViewById(R.id.action_title);
        title.setText(R.string.friend_choose_group);

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    manager.popBackStack();
                }
            }
        });

        TextView save = (TextView) findViewById(R.id.action_right);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendGroup dst = listAdapter.getItem(selectedPosition);
                // If no item is returned or uid is not positive, nothing is sent and no loading
                // overlay appears.
                if (dst != null && uid > 0) {
                    showLoading(getString(R.string.saving));
                    // Sends the destination group id and the friend uid. The result arrives
                    // asynchronously in onSuccess or onError, which hide the overlay.
                    manager.changeFriendGroup(dst.getId(), uid);
                }
            }
        });
        save.setText(R.string.save);
        save.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFragmentDestroyView() {
        super.onFragmentDestroyView();
        manager.removeListener(this);
    }


    @Override
    public boolean onBackPressed() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess(String params, Object result) {
        // Replies are routed by the cmd value in the request's parameter string, and only the
        // change-group command is handled here.
        Map<String, String> paramMap = manager.parseParams(params);
        String cmd = paramMap.get("cmd");
        if ("friend.changeFriendGroup".equals(cmd)) {
            handleChangeGroupResponse(paramMap, (JSONObject) result);
        }
    }

    private void handleChangeGroupResponse(Map<String, String> params, JSONObject result) {
        HttpJsonResponse response = new HttpJsonResponse(result);
        if (response.isSuccess()) {
            // The destination id is read back from the request's group parameter rather than from
            // the selection, with -1 as the fallback. For example, group=5 moves the friend from
            // groupId to 5.
            int dstGroupId = DensityUtils.parseInt(params.get("group"), -1);
            // Keeps the cached groups in ImManager consistent with the server without reloading
            // them.
            groupManager.moveFriendToGroup(uid, groupId, dstGroupId);
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.popBackStack();
            }
        }
        // Runs for both successful and unsuccessful responses. An unsuccessful response leaves the
        // screen open and shows no message.
        hideLoading();
    }

    @Override
    public void onError(String params, HttpError error) {
        // Network or request errors hide the overlay and show the error text as a toast.
        hideLoading();
        ToastUtils2.show(ToastUtils.getErrorMessage(error.getMessage()));
    }

    private View loadingView;
    private TextView titleView;

    @Override
    protected void setupListHolder(ListController holder) {
        super.setupListHolder(holder);
        // A 16dp value, converted to pixels, is passed as both padding arguments of the divider,
        // with a 0.5dp line thickness.
        int padding = DensityUtils.dpToPx(getContext(), 16.0F);
        DividerItemDecoration decoration = new DividerItemDecoration(true,
                 new ColorDrawable(Color.parseColor("#eaeaea")),
                  padding,
                  padding,
                DensityUtils.dpToPx(getContext(), 0.5f),
                false, false);
        holder.addItemDecoration(decoration);
        setListBackground(Color.parseColor("#F6F6F6"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_simple_list_action_bar;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_friends_group_manage;
    }

    @Override
    protected IAsyncDataSource<List<FriendGroup>> createLoader() {
        return new ListLoader<FriendGroup>() {
            @Override
            protected List<FriendGroup> loadData(int page) {
                // The page number is ignored, so each load returns the full filtered list.
                return getSelectableGroups();
            }
        };
    }

    /**
     * Keeps groups whose id is non-negative and differs from the current group. For example, ids
     * -1, 0, 3, 5 with groupId 3 give 0 and 5.
     */
    private List<FriendGroup> getSelectableGroups() {
        List<FriendGroup> groups = new ArrayList<>();
        List<FriendGroup> allGroups = ImManager.getInstance().getGroups();
        for (FriendGroup group : allGroups) {
            int gid = group.getId();
            if (gid >= 0 && groupId != gid) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    protected void bindItem(BaseListAdapter<FriendGroup>.ViewHolder holder, FriendGroup data, int position, int layoutPosition) {
        ImageView check = (ImageView) holder.findViewById(R.id.icon);
        TextView name = (TextView) holder.findViewById(R.id.text);
        // Compares against the adapter position, while the click handler stores the layout
        // position.
        if (selectedPosition == position) {
            check.setImageResource(R.drawable.ck_button_checked);
        } else {
            check.setImageResource(R.drawable.ck_button_normal);
        }
        name.setText(data.getName());
    }

    public void showLoading(String msg) {
        titleView.setText(msg);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
