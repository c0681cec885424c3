package com.obtalin.ktv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.ktv.ClickableListAdapter;
import com.obtalin.ktv.beans.SimpleUserInfo;

import java.util.List;

/**
 * A row of room users' avatars; every user in it has the same card type.
 */
public class UserListAdapter extends ClickableListAdapter {
    private final Context context;
    private final List<SimpleUserInfo> users;
    private final int type;

    public UserListAdapter(Context context, List<SimpleUserInfo> users, int type) {
        this.context = context;
        this.users = users;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ktv_user, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SimpleUserInfo user = users.get(position);
        AvatarView avatar = (AvatarView) holder.itemView.findViewById(R.id.avatar);
        avatar.setName(user.nickname);
        avatar.loadAvatar(user.uid, false, 0);
        avatar.setClickable(false); // the item reports the tap
        bindClick(holder);
    }

    @Override
    public int getItemCount() {
        return getSize();
    }

    @Override
    public int getSize() {
        return users == null ? 0 : users.size();
    }

    @Override
    public int getUid(int index) {
        return users.get(index).uid;
    }

    @Override
    public int getType(int index) {
        return type;
    }
}
