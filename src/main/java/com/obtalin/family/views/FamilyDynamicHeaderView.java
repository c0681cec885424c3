/*
 * Header card for a family's dynamic page. bindFamily fills the family notice, the KTV room block
 * and a background image from a FamilyInfo and keeps that object. onClick later reads it to open
 * the family page, enter the live room or start room creation. Which labels are clickable depends
 * on the showMoreContent flag passed at binding time, and a null FamilyInfo is ignored, leaving
 * the earlier binding in place.
 */
package com.obtalin.family.views;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.family.activity.FamilyActivity;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.ktv.KtvLiveActivity;
import com.obtalin.ktv.KtvRoomEditActivity;
import com.obtalin.util.ToastUtils2;
import com.utils.ViewInject;
import com.utils.ViewInjector;

public class FamilyDynamicHeaderView extends LinearLayout implements View.OnClickListener {
    @ViewInject(id = R.id.img_bg)
    private ImageView img_bg;
    @ViewInject(id = R.id.tv_name)
    private TextView tv_name;
    @ViewInject(id = R.id.tv_family_notice)
    private TextView tv_family_notice;
    @ViewInject(id = R.id.tv_kroom_name)
    private TextView tv_kroom_name;
    @ViewInject(id = R.id.tv_kroom_notice)
    private TextView tv_kroom_notice;
    @ViewInject(id = R.id.family_item)
    private View family_item;
    @ViewInject(id = R.id.divider)
    private View divider;
    @ViewInject(bindClick = true, id = R.id.tv_go_to_home)
    private TextView tv_go_to_home;
    @ViewInject(id = R.id.tv_go_to_family)
    private View tv_go_to_family;
    @ViewInject(bindClick = true, id = R.id.fl_container)
    private View fl_container;


    /**
     * The last family passed to bindFamily; it stays null until then, and every click path checks
     * it before acting.
     */
    private FamilyInfo familyInfo;

    public FamilyDynamicHeaderView(Context context) {
        super(context);
        init();
    }

    public FamilyDynamicHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflation comes first because the ids in the field annotations belong to this layout.
        inflate(getContext(), R.layout.view_family_dynamic, this);

        ViewInjector.inject(this, this, this);
    }

    public void setGotoHomeShow(boolean show) {
    }

    @Override
    public void onClick(View v) {
        // tv_name and tv_go_to_family reach here only after a binding with showMoreContent true,
        // since bindFamily sets or clears their listeners.
        switch (v.getId()) {
            case R.id.tv_name:
            case R.id.tv_go_to_home:
            case R.id.tv_go_to_family:
                if (familyInfo != null) {
                    ActivityLauncher.launch(FamilyActivity.createIntent(getContext(), familyInfo.id));
                }
                break;
            case R.id.fl_container:
                if (familyInfo != null) {
                    // An existing room (roomId above 0) opens directly. Otherwise, creating one
                    // needs at least 10 members: a group of 9 shows the toast with 10 filled in,
                    // while a group of 10 opens the room editor.
                    if (familyInfo.roomId > 0) {
                        Intent intent = new Intent(getContext(), KtvLiveActivity.class);
                        intent.putExtra("RoomId", familyInfo.roomId);
                        ActivityLauncher.launch(intent);
                    } else {
                        if (familyInfo.group >= 10) {
                            KtvRoomEditActivity.start(v.getContext(), 1, familyInfo);
                        } else {
                            ToastUtils2.show(getContext().getResources().getString(R.string.family_kroom_create_people_num_not_matcher, String.valueOf(10)));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Binds without the name link, so the header shows the introduction label and its links stay
     * unclickable.
     */
    public void setFamily(FamilyInfo familyInfo) {
        bindFamily(familyInfo, false);
    }

    public void bindFamily(FamilyInfo familyInfo, boolean showMoreContent) {
        if (familyInfo != null) {
            this.familyInfo = familyInfo;

            String notice = familyInfo.desc;
            if (TextUtils.isEmpty(notice)) {
                notice = getResources().getString(R.string.no_edit);
            }
            tv_family_notice.setText(notice);


            // Room details need both a room object and a positive roomId; a room with roomId 0
            // falls through to the creator-or-visitor branch below.
            if (familyInfo.room != null && familyInfo.roomId > 0) {
                family_item.setVisibility(VISIBLE);
                divider.setVisibility(VISIBLE);
                String name = familyInfo.room.name + "  ID:" + familyInfo.roomId;
                if (!TextUtils.isEmpty(name)) {
                    tv_kroom_name.setText(name);
                }
                // An empty room description skips setText, so text from an earlier binding stays.
                String roomNotice = familyInfo.room.desc;
                if (!TextUtils.isEmpty(roomNotice)) {
                    tv_kroom_notice.setText(roomNotice);
                }
            } else {
                //	k歌房：如无k歌房显示A，游客访问体验该family时，不显示“KTV”与“房间介绍”模块
                if (familyInfo.isCreator()) {
                    family_item.setVisibility(VISIBLE);
                    divider.setVisibility(VISIBLE);
                    tv_kroom_name.setText(R.string.family_kroom_not_set);
                    tv_kroom_notice.setText(R.string.family_kroom_create_condition);
                } else {
                    //	游客访问体验
                    family_item.setVisibility(GONE);
                    divider.setVisibility(GONE);
                }

            }

            // Defaults to an android.resource URI for the no-room background. Any non-null room
            // replaces it with its icon, and if that icon is empty Glide is not called and img_bg
            // keeps its earlier image.
            String bg = "" + resourceToUri(R.drawable.family_kroom_no_create_bg);
            if (familyInfo.room != null) {
                bg = familyInfo.room.icon;
            }
            if (!TextUtils.isEmpty(bg)) {
                Glide.with(AppApplication.getContext()).load(bg).centerCrop().into(img_bg);
            }


            String desc = getResources().getString(R.string.family_introduction);


            // With showMoreContent, the label becomes the family name plus " > ", e.g. "Stars > ",
            // and the name and family links become clickable.
            if (showMoreContent) {
                desc = familyInfo.name;
                desc = desc + " > ";
                tv_name.setOnClickListener(this);
                tv_go_to_family.setOnClickListener(this);
            } else {
                tv_name.setOnClickListener(null);
                tv_go_to_family.setOnClickListener(null);
            }
            tv_name.setText(desc);
        }
    }


    /**
     * drawable 2 uri
     *
     * @param resource drawable
     * @return uri
     */
    private Uri resourceToUri(int resource) {
        Resources r = getContext().getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + r.getResourcePackageName(resource)
                + "/" + r.getResourceTypeName(resource) + "/" + r.getResourceEntryName(resource));
    }

}
