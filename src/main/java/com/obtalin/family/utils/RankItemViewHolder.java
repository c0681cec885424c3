/*
 * Binds one RankItem of a RankAdapter list into the base holder's name, medal and score views, and
 * into an AvatarView that it adds to avatarContainer. rankType is fixed at construction and only
 * picks the small icon next to the score.
 */
package com.obtalin.family.utils;

import android.view.View;

import com.obtalin.component.AvatarView;
import com.obtalin.family.adapter.RankAdapter;
import com.obtalin.family.model.RankItem;
import com.obtalin.util.DensityUtils;

/**
 * A user in a wealth (rank type 0) or popularity (1) rank list: avatar, nick with title, and the
 * ranked value.
 */
public class RankItemViewHolder extends RankAdapter.RankViewHolder<RankItem> {
    private final AvatarView avatarView;
    private final int rankType;

    public RankItemViewHolder(View itemView, RankAdapter<RankItem> adapter, int rankType) {
        super(itemView, adapter);
        this.rankType = rankType;
        avatarView = new AvatarView(itemView.getContext());
        avatarContainer.addView(avatarView);
    }

    @Override
    public void bindData(int position) {
        super.bindData(position);
        RankItem item = getRankItem(position);
        nameView.setText(item.getNick());
        // The medal shows only for a level above 0.
        medalView.setVisibility(item.getLevel() > 0 ? View.VISIBLE : View.GONE);
        scoreView.setText(DensityUtils.formatNumber(item.getValue()));
        // Type 0 gets the gold icon; every other type gets the hot icon.
        scoreView.setCompoundDrawablesWithIntrinsicBounds(rankType == 0
                ? com.obtalin.R.drawable.icon_small_gold : com.obtalin.R.drawable.ico_family_small_hot, 0, 0, 0);
        // The uid and nick are set before loadAvatar runs.
        avatarView.setUid(item.getUid());
        avatarView.setName(item.getNick());
        avatarView.loadAvatar(item.getUid());
    }
}
