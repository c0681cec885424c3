/*
 * Shows a family's members as ranked rows in the order the data was set, so the list has to be
 * sorted by contribution before setData. Each row shows the member's rank, avatar, name,
 * popularity title and formatted contribution.
 */
package com.obtalin.family.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.component.AvatarView;
import com.obtalin.family.model.FamilyMemberInfo;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.DensityUtils;

/**
 * The members of a family ranked by what they contributed.
 */
public class FamilyRankAdapter extends BaseRecyclerAdapter2<FamilyMemberInfo> {

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_member, parent, false)) {
            @Override
            public void bind(int position) {
                // The rank shown is the list position plus one, so the first member reads 1 and
                // the tenth reads 10.
                FamilyMemberInfo member = getItem(position);
                ((TextView) findView(R.id.tv_rank)).setText(String.valueOf(position + 1));
                AvatarView avatar = (AvatarView) findView(R.id.avatar);
                avatar.setUid(member.uid);
                avatar.setName(member.nick);
                avatar.loadAvatar(member.uid);
                ((TextView) findView(R.id.tv_name)).setText(member.nick);
                ((TextView) findView(R.id.tv_content)).setText(member.popularityTitle);
                ((TextView) findView(R.id.tv_count)).setText(DensityUtils.formatNumber(member.contribution));
            }
        };
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(position);
    }
}
