/*
 * Lists users that match a search keyword, shows the keyword in red inside a nickname or ID, and
 * offers a follow button for users not yet followed. setKeyword stores the keyword and reloads;
 * addParams sends it with every page request; parseList turns the response into InviteInfo rows,
 * which bindItem renders. A follow tap only calls SongDataMgr.addFocus. The row switches to
 * followed when the matching ClientEvent arrives on the main thread, which needs the EventBus
 * registration made in initView and removed in onFragmentDestroyView.
 */
package com.obtalin.fragments;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.event.ClientEvent;
import com.obtalin.component.AvatarView;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.url.URLParam;
import com.obtalin.im.model.InviteInfo;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.KeywordListener;
import com.obtalin.util.ResourceUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User search results. The keyword arrives through setKeyword and is sent as the "string"
 * parameter.
 */
public class UserSearchFragment extends SimpleCmdListFragment<InviteInfo> implements KeywordListener {
    /**
     * Null until setKeyword runs. While null or empty, no "string" parameter is sent and nicknames
     * are not highlighted.
     */
    private String keyword;
    /**
     * Stores cmd and the flags as arguments, with keepRefreshing under AUTO_LOAD_DATA and the
     * search_empty_users text as the empty message.
     */
    public static UserSearchFragment newInstance(String cmd, boolean keepRefreshing, boolean canPullRefresh, boolean lazy) {
        UserSearchFragment fragment = new UserSearchFragment();
        Bundle args = new Bundle();
        args.putString("CMD", cmd);
        args.putBoolean("AUTO_LOAD_DATA", keepRefreshing);
        args.putBoolean("LAZY", lazy);
        args.putBoolean("PULL_TO_REFRESH", canPullRefresh);
        args.putString("EMPTY_TIPS", ResourceUtils.getString(R.string.search_empty_users));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initView(View v, @Nullable Bundle savedInstanceState) {
        super.initView(v, savedInstanceState);
        listHolder.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider_line_drawable));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onFragmentDestroyView() {
        super.onFragmentDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ClientEvent event) {
        // Event B_ADD_FOCUS_OVER carries ContentValues with boolean "focus" and integer "uid". Only
        // a follow (focus true) is applied here.
        if (event.type == ClientEvent.B_ADD_FOCUS_OVER) {
            if (listAdapter == null) {
                return;
            }
            ContentValues values = (ContentValues) event.data;
            if (values.getAsBoolean("focus")) {
                int uid = values.getAsInteger("uid");
                if (markFocused(uid)) {
                    listAdapter.notifyDataSetChanged();
                    ToastUtils2.show(R.string.focus_success, Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Sets isAccept on the first listed user with this uid and reports whether one was found. The
     * caller redraws and shows a toast only for a user present in these results.
     */
    public boolean markFocused(int uid) {
        Logger.e("SuerAdapter", "udi:" + uid);
        List<InviteInfo> users = listAdapter.getItems();
        for (InviteInfo info : users) {
            if (info.uid == uid) {
                info.isAccept = true;
                Logger.e("SuerAdapter", "isAccept:");
                return true;
            }
        }
        return false;
    }

    @Override
    protected void addParams(String cmd, URLParam builder, int page) {
        super.addParams(cmd, builder, page);
        if (!TextUtils.isEmpty(keyword)) {
            builder.addParam("string", keyword);
        }
    }

    @Override
    protected List<InviteInfo> parseList(boolean refresh, JSONObject response) {
        List<InviteInfo> users = new ArrayList<>();
        // Merges two sources. Each object in data.nickList becomes a row, then data.idList, read
        // as a single object, is appended last. Example: two nickname matches and an ID match give
        // three rows, with the ID match third. A missing data object gives an empty list.
        JSONObject data=response.optJSONObject("data");
        if(data!=null) {
            if (data.has("nickList")) {
                JSONArray nickList = data.optJSONArray("nickList");
                int n=nickList==null?0:nickList.length();
                for (int i = 0; i < n; i++) {
                    InviteInfo info = new InviteInfo();
                    info.toObject(nickList.optJSONObject(i));
                    users.add(info);
                }
            }

            if(data.has("idList")) {
                JSONObject item = data.optJSONObject("idList");
                InviteInfo info = new InviteInfo();
                info.toObject(item);
                users.add(info);
            }
        }
        return users;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.add_user_item;
    }

    @Override
    protected void bindItem(final BaseListAdapter<InviteInfo>.ViewHolder holder, final InviteInfo info, int position, int itemViewType) {
        TextView name = (TextView) holder.getView(R.id.name);
        AvatarView icon = (AvatarView) holder.getView(R.id.icon);
        TextView id = (TextView) holder.getView(R.id.id);
        TextView accept = (TextView) holder.getView(R.id.accept);

        String text = info.nick;
        if (text != null && keyword != null) {
            // Nickname matching ignores case and is skipped for rows with isUid, where the ID is
            // highlighted instead. The red span covers keyword.length() characters from the first
            // match.
            if (!info.isUid) {
                int pos = text.toLowerCase().indexOf(keyword.toLowerCase());
                if (pos >= 0) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    ssb.setSpan(new ForegroundColorSpan(Color.RED), pos, pos + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    name.setText(ssb);
                } else {
                    name.setText(info.nick);
                }
            } else {
                name.setText(info.nick);
            }
        } else {
            name.setText(text);
        }

        if(info.isUid) {
            // On ID rows, the first case-sensitive occurrence of keyword in the formatted rc_id
            // text is shown in red.
            String idStr = getString(R.string.rc_id, info.uid);
            int pos = idStr.indexOf(keyword);
            if (pos >= 0) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(idStr);
                ssb.setSpan(new ForegroundColorSpan(Color.RED), pos, pos + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                id.setText(ssb);
            } else {
                id.setText(idStr);
            }
        }else {
            id.setText(getString(R.string.rc_id, info.uid));
        }
        icon.loadAvatar(info.head, AppApplication.getContext().getAvatarOptions());
        icon.setUid(info.uid);
        icon.setName(info.nick);

        // Hides the follow button on the signed-in user's own row.
        if (info.uid== UserInfoManager.getInstance().getMyUid()) {
            accept.setVisibility(View.GONE);
        } else {
            accept.setVisibility(View.VISIBLE);
        }
        // Not-followed rows get the blue follow button. Followed rows get a plain label with the
        // listener cleared, because reused holders would otherwise keep an earlier row's click
        // handler.
        if (!info.isAccept) {
            accept.setText(R.string.attention);
            accept.setBackgroundResource(R.drawable.button_blue_bg);
            accept.setTextColor(ResourceUtils.getColor(R.color.defined_blue));
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row changes to followed only after event B_ADD_FOCUS_OVER comes back. The
                    // click itself changes nothing locally.
                    SongDataMgr.getInstance().addFocus(info.uid);
                }
            });
        } else {
            accept.setText(R.string.focused);
            accept.setBackgroundColor(Color.TRANSPARENT);
            accept.setOnClickListener(null);
            accept.setTextColor(ResourceUtils.getColor(R.color.defined_light_black));
        }
    }

    @Override
    public void setKeyword(int type, String keyword) {
        // Every call reloads, even with an unchanged keyword; type is not used.
        this.keyword = keyword;
        loadData();
    }

}
