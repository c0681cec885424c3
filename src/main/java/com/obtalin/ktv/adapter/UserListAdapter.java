/*
 * Shows each uid in the list as an avatar, inflated with the context given at construction.
 * ClickableListAdapter reads each row's uid through getUid and the shared card type through
 * getType, and bindClick wires the row's tap. A null list shows no rows.
 */
package com.obtalin.ktv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.ktv.ClickableListAdapter;

import java.util.List;

/**
 * A row of room users' avatars (the list holds their uids); every user in it has the same card
 * type.
 */
public class UserListAdapter extends ClickableListAdapter {
    private final Context context;
    private final List<Integer> users;
    /**
     * Returned by getType for every row, whatever its index.
     */
    private final int type;

    public UserListAdapter(Context context, List<Integer> users, int type) {
        this.context = context;
        this.users = users;
        this.type = type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the stored context rather than the parent's.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ktv_user, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AvatarView avatar = (AvatarView) holder.itemView.findViewById(R.id.avatar);
        avatar.loadAvatar(users.get(position), false, 0);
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
        // The stored Integer is unboxed to the int uid.
        return users.get(index);
    }

    @Override
    public int getType(int index) {
        return type;
    }
}
