/*
 * Shows a ranking of users with avatar, nickname and score inside RankFragment's list and loading
 * states. Data arrives through showData, which creates the adapter on first use, hands it the list
 * and picks the empty, content or error state. createViewHolder supplies UserViewHolder rows; each
 * adds an icon beside the score and, on bind, resolves its user by rank type, adds an AvatarView
 * to the avatar container on first bind and loads the avatar with Glide.
 */
package com.obtalin.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.family.activity.RankFragment;
import com.obtalin.family.adapter.RankAdapter;
import com.obtalin.family.views.TipContentView;
import com.obtalin.model.RankUser;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class PopularPeopleRankFragment extends RankFragment<RankUser> {

    public static PopularPeopleRankFragment newInstance() {
        return new PopularPeopleRankFragment();
    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType, int layout) {
        // Inflating with a null parent means the item root's layout_ attributes are not applied.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, null);
        return new UserViewHolder(itemView, adapter);
    }

    private boolean isAdapterEmpty(RecyclerView.Adapter adapter) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes the next showData build a new one bound to the recreated
        // recyclerView.
        adapter = null;
    }

    /**
     * A null list counts as empty; on failure only the error state is shown and the adapter keeps
     * its previous data.
     */
    public void showData(boolean isSuccess, List<RankUser> datas) {
        if (isSuccess) {
            if (datas == null) {
                datas = new ArrayList<>();
            }
            if (adapter == null) {
                adapter = createAdapter();
                recyclerView.setAdapter(adapter);
            }
            adapter.setData(datas);
            if (isAdapterEmpty(adapter)) {
                showEmptyState();
            } else {
                showContentState();
            }
        } else {
            showErrorState();
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onReload() {
        loadData();
    }

    /**
     * The empty view must be a TipContentView; this sets its text for an empty ranking.
     */
    @Override
    protected void onViewReady(View rootView, @Nullable Bundle savedInstanceState) {
        ((TipContentView) loadingLayout.getEmptyView()).showEmptyTip(getString(R.string.tip_no_people_on_rank));
    }

    private class UserViewHolder extends RankAdapter.RankViewHolder<RankUser> {
        public AvatarView avatarView;
        /**
         * Each holder loads its own copy of the icon, used beside the score.
         */
        private Drawable rankIcon = getContext().getResources().getDrawable(R.drawable.ico_family_small_hot);

        public UserViewHolder(View itemView, RankAdapter<RankUser> adapter) {
            super(itemView, adapter);

            // Bounds are set by hand because setCompoundDrawables draws a drawable at its existing
            // bounds.
            rankIcon.setBounds(0, 0, rankIcon.getIntrinsicWidth(), rankIcon.getIntrinsicHeight());
            scoreView.setCompoundDrawables(rankIcon, null, null, null);

        }

        @Override
        public void bindData(int position) {
            super.bindData(position);
            // The medal is shown first and hidden once a user is found, so a row with no adapter
            // or no user keeps it visible.
            medalView.setVisibility(View.VISIBLE);
            if (adapter == null) {
                return;
            }
            RankUser user = null;
            // Rank types 0 and 1 always show items 0 and 1 whatever the position; any other type
            // uses the row's own position, so type 0 at position 5 still shows item 0.
            int rankType = adapter.getRankType(position);
            switch (rankType) {
                case 0: {
                    user = adapter.getItem(0);
                }
                break;
                case 1: {
                    user = adapter.getItem(1);
                }
                break;
                default: {
                    user = adapter.getItem(position);
                }
            }

            if (user == null) {
                return;
            }
            nameView.setText(user.nickname);
            medalView.setVisibility(View.GONE);

            scoreView.setText(DensityUtils.formatCount(user.score));

            // The first bind creates an AvatarView filling the container and keeps it in the
            // field.
            if (avatarView == null) {
                avatarView = new AvatarView(getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                avatarView.setLayoutParams(layoutParams);
                avatarContainer.addView(avatarView);
            } else {
                // Later binds read child 0 of the container, which must be that AvatarView, so the
                // container layout has to start empty.
                avatarView = (AvatarView) avatarContainer.getChildAt(0);
            }
            // The default avatar covers both loading and failure, and DiskCacheStrategy.SOURCE
            // keeps the original downloaded data in Glide's disk cache.
            Glide.with(PopularPeopleRankFragment.this).load(user.avatarUrl).placeholder(com.obtalin.R.drawable.default_avatar).error(com.obtalin.R.drawable.default_avatar).centerCrop().diskCacheStrategy(
                    DiskCacheStrategy.SOURCE).into(avatarView);
            // The bound RankUser is stored as a tag under the R.id.tv_name key, next to the uid
            // and name given to the AvatarView.
            avatarView.setTag(R.id.tv_name, user);
            avatarView.setUid(user.uid);
            avatarView.setName(user.nickname);
        }
    }
}
