/*
 * Lists requests to join a family and passes clicks on each row's agree and refuse buttons, with
 * the row's position, to one listener set from outside. removeItem drops a handled request by its
 * apply id and rebinds every row, so the positions later clicks report match the shortened list.
 */
package com.obtalin.family.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.component.AvatarView;
import com.obtalin.family.model.FamilyApplyItem;
import com.obtalin.util.BaseViewHolder;

/**
 * Requests to join a family, each with agree and refuse buttons.
 */
public class FamilyApplyAdapter extends BaseRecyclerAdapter2<FamilyApplyItem> {

    public interface OnApplyActionListener {
        void onAgreeClick(int position, View v);

        void onRefuseClick(int position, View v);
    }

    /**
     * Null until setOnApplyActionListener is called; clicks made before that are ignored.
     */
    private OnApplyActionListener listener;

    public void setOnApplyActionListener(OnApplyActionListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the request with this apply id.
     */
    public void removeItem(int applyId) {
        // Scans from the front and removes only the first request whose apply id matches, then
        // stops; an id that is not in the list leaves the data and the views untouched.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getApplyId() == applyId) {
                data.remove(i);
                // Rebinding every row refreshes the position each row's click listeners captured,
                // since the removal moves every later request up by one.
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_apply, parent, false)) {
            @Override
            public void bind(final int position) {
                FamilyApplyItem item = getItem(position);
                AvatarView avatar = (AvatarView) findView(R.id.avatar);
                avatar.setUid(item.getUid());
                avatar.loadAvatar(item.getUid());
                ((TextView) findView(R.id.tv_name)).setText(item.getNick());
                ((TextView) findView(R.id.tv_content)).setText(item.getDescription());
                findView(R.id.tv_agree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position passed is the one captured when this row was last bound.
                        if (listener != null) listener.onAgreeClick(position, v);
                    }
                });
                findView(R.id.tv_refuse).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onRefuseClick(position, v);
                    }
                });
            }
        };
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(position);
    }
}
