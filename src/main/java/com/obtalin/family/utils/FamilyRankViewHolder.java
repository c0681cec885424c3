/*
 * Shows one FamilyInfo row of a RankAdapter list. It adds its own ImageView to the base holder's
 * avatarContainer and fills the base name and score views in bindData. The bound family is kept in
 * a field, so a tap opens the family last bound to this recycled row.
 */
package com.obtalin.family.utils;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obtalin.R;
import com.obtalin.family.activity.FamilyActivity;
import com.obtalin.family.adapter.RankAdapter;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.DensityUtils;

/**
 * A family in the family rank list: picture, name and honor; a tap opens the family.
 */
public class FamilyRankViewHolder extends RankAdapter.RankViewHolder<FamilyInfo> implements View.OnClickListener {
    private final ImageView picView;
    /**
     * Null until the first bindData, so a tap before binding does nothing.
     */
    private FamilyInfo family;

    public FamilyRankViewHolder(View itemView, RankAdapter<FamilyInfo> adapter) {
        super(itemView, adapter);
        picView = new ImageView(itemView.getContext());
        avatarContainer.addView(picView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bindData(int position) {
        super.bindData(position);
        family = getRankItem(position);
        nameView.setText(family.name);
        scoreView.setText(DensityUtils.formatHonor(family.honor));
        // The default avatar serves as both placeholder and error image, so a failing picture URL
        // still shows the default.
        Glide.with(itemView.getContext()).load(family.pic).placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar).centerCrop().into(picView);
    }

    @Override
    public void onClick(View v) {
        if (family != null) {
            ActivityManager.startActivity(FamilyActivity.createIntent(v.getContext(), family.id));
        }
    }
}
