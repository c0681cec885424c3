/*
 * Compact family summary card. bindFamily loads the family picture as a rounded avatar and fills
 * the name, member count, rank, honor and title texts from a FamilyInfo. A null FamilyInfo leaves
 * every view unchanged.
 */
package com.obtalin.family.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.util.DensityUtils;
import com.utils.ViewInject;
import com.utils.ViewInjector;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class FamilyInfoView extends LinearLayout implements View.OnClickListener {

    @ViewInject(id = R.id.avatar)
    private ImageView avatar;
    @ViewInject(id = R.id.tv_name)
    private TextView tv_name;
    @ViewInject(id = R.id.tv_members)
    private TextView tv_members;
    @ViewInject(id = R.id.tv_level)
    private TextView tv_level;
    @ViewInject(id = R.id.tv_family_rank)
    private TextView tv_family_rank;
    @ViewInject(id = R.id.tv_honor_rank)
    private TextView tv_honor_rank;

    public FamilyInfoView(Context context) {
        super(context);
        init();
    }

    public FamilyInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflation must come before injection because the annotated ids live in this layout.
        inflate(getContext(), R.layout.view_family_info, this);

        ViewInjector.inject(this, this, this);
    }


    public void bindFamily(FamilyInfo familyInfo) {
        if (familyInfo != null) {
            // Loaded through the application context, so the request is not tied to one activity's
            // lifecycle. The image is decoded as a bitmap, sized to 160 by 160, rounded on all
            // corners with radius 10 and no margin, and cached on disk after transformation, so
            // later binds of the same picture skip the resize and rounding.
            Glide.with(AppApplication.getContext()).load(familyInfo.pic)
                    .asBitmap()
                    .override(160, 160)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .transform(new Transformation[]{new RoundedCornersTransformation(getContext(), 10, 0, RoundedCornersTransformation.CornerType.ALL)})
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .dontAnimate()
                    .into(avatar);
            tv_name.setText(familyInfo.name);
            // Member count, rank and honor are inserted as strings into format resources; honor
            // goes through DensityUtils.formatHonor first.
            tv_members.setText(getResources().getString(R.string.family_info_member_format, String.valueOf(familyInfo.group)));
            tv_family_rank.setText(getResources().getString(R.string.family_rank_format, String.valueOf(familyInfo.rank)));
            tv_honor_rank.setText(getResources().getString(R.string.family_honner_format, DensityUtils.formatHonor(familyInfo.honor)));
            tv_level.setText(familyInfo.familyTitle);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
