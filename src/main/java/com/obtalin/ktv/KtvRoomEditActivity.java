/*
 * Shows one form that either creates a karaoke room for a family or views and edits an existing
 * room; the "type" extra picks the case (1 creates, 0 edits). In edit mode the room is bound into
 * the views. Only the owner can change the cover, notice, people count, password, admins or
 * blacklist, and each change goes out through the presenter or request managers while a loading
 * overlay blocks the submit button. Results return through the KtvRoomView methods this activity
 * implements and through EventBus ShowEvents handled in onEventMainThread. In create mode the same
 * views gather a cover, name, notice, password and count, and the submit button validates them
 * before calling presenter.createRoom. Notice and count are typed in ContentEditFragment panels
 * slid over the form; editStep records which panel is open, drives the action bar, and makes back
 * close the panel before finishing.
 */
package com.obtalin.ktv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtalin.AppCacheDir;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.activity.BlackListActivity;
import com.obtalin.event.ShowEvent;
import com.obtalin.component.AvatarView;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.fragments.ContentEditFragment;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.im.utils.ParamsBuilder;
import com.obtalin.im.utils.PhotoUtils;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.presenter.KtvRoomPresenter;
import com.obtalin.ktv.presenter.contract.KtvRoomPresenterContract;
import com.obtalin.ktv.presenter.contract.KtvRoomView;
import com.obtalin.ktv.fragments.KtvPasswordDialog;
import com.obtalin.ktv.utils.KtvUtils;
import com.obtalin.ktv.views.KtvManagerListLayout;
import com.obtalin.ktv.views.RadioCheckedLayout;
import com.obtalin.util.DialogUtils;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.PermissionUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.UploadTask;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 新建房间/编辑房间
 */
public class KtvRoomEditActivity extends BaseActivity implements View.OnClickListener,
        GalleryFinal.OnHanlderResultCallback, KtvRoomView {
    /**
     * Built in onActivityCreate with the room id and mode, can be replaced through setPresenter,
     * and is released in onActivityDestroy.
     */
    private KtvRoomPresenter presenter;

    private TextView titleView, rightActionView;
    private KtvManagerListLayout managerList;
    private View loadingView,bgArrowView,announcementArrowView,peopleCountArrowView;
    private View roomNameLayout, blackListView;
    private AvatarView ownerAvatar;
    private RadioCheckedLayout permissionLayout;
    private TextView roomNameView, roomIdView, announcementView,peopleCountView;
    private ImageView roomBgView;
    private View roomIdLayout;
    private int mode;//0: edit room; 1: create room
    private KtvRoomInfo roomInfo; //编辑房间的房间信息
    private FamilyInfo familyInfo; //家族信息
    private ContentEditFragment noticeFragment ;
    private ContentEditFragment peopleCountFragment ;
    private String password,coverPath;//coverPath: 用来存储新建房间面封路径
    private int editStep;//0: none, 1: edit room notice, 2: edit people count
    /**
     * Maximum notice length handed to the notice editor: 100 by default, 1000 when the room id is
     * 100.
     */
    private int noticeMaxLength;
    /**
     * Upper bound for a room's max people count. It starts as the room's people limit and is
     * raised to the family capacity when familyInfo is present. Counts saved in edit mode and
     * submitted in create mode are clamped to it; 5 is the lower bound checked elsewhere.
     */
    private int peopleCountLimit;
    private final int requestCode = 100;
    private static final String tempPhotoPath = AppCacheDir.getAppTemp() + "temp.jpg";

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_ktv_room_edit);
        // Must run before the limits below are computed, because they read roomInfo and
        // familyInfo, which this call fills.
        readIntentExtras();

        roomBgView = (ImageView) findViewById(R.id.img_room_bg);
        roomNameView = (TextView) findViewById(R.id.tv_room_name);
        roomIdView = (TextView) findViewById(R.id.tv_room_id);
        ownerAvatar = (AvatarView) findViewById(R.id.avatar_owner);
        bgArrowView = findViewById(R.id.edit_bg_arrow_iv);
        announcementArrowView = findViewById(R.id.edit_announcement_arrow_iv);
        peopleCountArrowView = findViewById(R.id.edit_people_count_arrow_iv);
        announcementView = (TextView) findViewById(R.id.tv_room_announcement);
        peopleCountView = (TextView) findViewById(R.id.tv_room_people_count);

        loadingView = findViewById(R.id.loading);
        // mutate() gives this view its own drawable state, so the 120-of-255 alpha does not change
        // other views that share the same background drawable.
        loadingView.getBackground().mutate().setAlpha(120);
        findViewById(R.id.action_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.action_title);
        rightActionView = (TextView) findViewById(R.id.action_right);
        rightActionView.setText(getString(R.string.done));
        rightActionView.setOnClickListener(this);
        // INVISIBLE keeps the button's space in the bar. updateActionBar shows it in create mode,
        // and in edit mode only while an editor is open.
        rightActionView.setVisibility(View.INVISIBLE);
        findViewById(R.id.room_announcement_layout).setOnClickListener(this);
        findViewById(R.id.room_people_count_layout).setOnClickListener(this);
        findViewById(R.id.ktv_edit_bg_layout).setOnClickListener(this);
        blackListView = findViewById(R.id.room_black_list);
        blackListView.setOnClickListener(this);

        roomIdLayout = findViewById(R.id.rl_room_id);
        roomNameLayout = findViewById(R.id.rl_room_name);
        roomNameLayout.setOnClickListener(this);

        // Example: editing a room with people limit 30 and max count 20 gives limit 30 and label
        // "20". In create mode roomInfo is null, so the limit starts at 0 and becomes the family
        // capacity, say 50, and the label shows "50".
        noticeMaxLength = 100;
        if(roomInfo != null){
            if(roomInfo.getId()==100){
                noticeMaxLength = 1000;
            }
            peopleCountLimit = roomInfo.getPeopleLimit();
        }
        if(familyInfo != null) {//新建房间时
            peopleCountLimit = Math.max(peopleCountLimit, familyInfo.getCapacity());
        }
        int maxCount = peopleCountLimit;
        if(roomInfo != null) {
            maxCount = roomInfo.getMaxPeopleCount();
        }
        peopleCountView.setText(String.valueOf(maxCount));

        managerList = (KtvManagerListLayout) findViewById(R.id.room_manager_layout);
        // Only the owner gets the confirmation dialog, and both paths return false. The admin
        // leaves the list only when event 2108 later delivers the uid to onEventMainThread.
        managerList.setOnItemDeleteListener(new KtvManagerListLayout.OnItemDeleteListener() {
            @Override
            public boolean onDelete(int pos, int uid) {
                if(!isOwner()){
                    return false;
                }
                showDeleteAdminDialog(uid);
                return false;
            }

        });

        permissionLayout = (RadioCheckedLayout) findViewById(R.id.enter_permission_layout);
        if(mode == 0){
            // bindRoomInfo also calls refreshPermissionUi, which fills and wires the permission
            // list for edit mode.
            bindRoomInfo(roomInfo);
            permissionLayout.setVisibility(View.VISIBLE);
            managerList.setVisibility(View.VISIBLE);
            roomIdLayout.setVisibility(View.VISIBLE);
        }else{
            // Create mode starts with option 0 checked and password null, so createRoom receives a
            // null password unless option 1 is confirmed.
            permissionLayout.init(R.string.ktv_room_enter_permission, R.array.ktv_room_enter_permission_array, 0, true);
            permissionLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // For option 1, both the checked state and the password are applied only
                    // inside the dialog callback. Closing the dialog without confirming leaves the
                    // previous choice and password.
                    if(position == 1){//private room
                        final KtvPasswordDialog dialog = KtvPasswordDialog.newInstance(null, getString(R.string.ktv_room_set_password));
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, "KtvPasswordDialog");
                        ft.commitAllowingStateLoss();
                        dialog.setOnCallbackListener(new KtvPasswordDialog.OnCallback() {
                            @Override
                            public boolean onCallback(KtvPasswordDialog dialog, String passwd) {
                                password = passwd;
                                permissionLayout.setChecked(position);
                                return true;
                            }
                        });
                    }else{
                        permissionLayout.setChecked(position);
                        password = null;
                    }
                }
            });
            permissionLayout.setVisibility(View.VISIBLE);
            managerList.setVisibility(View.GONE);
            // A null binding sets hints only, so the name and notice texts stay empty until
            // filled. The name is prefilled from the family below, and submit rejects an empty
            // notice.
            bindRoomInfo( null);
            roomIdLayout.setVisibility(View.GONE);
            setActionTitle(getString(R.string.family_kroom_create));
            rightActionView.setVisibility(View.VISIBLE);
            rightActionView.setText(R.string.submit);

            if(familyInfo != null) {
                roomNameView.setText(familyInfo.name);
            }
        }

        // Create mode has no room yet, so the presenter gets id 0.
        presenter = new KtvRoomPresenter(this, this,  roomInfo != null ? roomInfo.getId() : 0, mode);
        presenter.start();

        // Registered last, after every view the event handlers touch exists; onActivityDestroy
        // undoes this.
        EventBus.getDefault().register(this);
    }


    /**
     * Called only for owners. Confirming shows the loading overlay and asks the presenter to
     * delete the admin; onEventMainThread clears the overlay when event 2108 arrives.
     */
    private void showDeleteAdminDialog(final int uid) {
        String content = getString(R.string.confirm_del_admin);
        final AlertDialog dialog = AlertDialog.newInstance(null, content, getString(R.string.ok),
                getString(R.string.cancel));
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                presenter.deleteAdmin(roomInfo.getId(),uid);
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissAllowingStateLoss();
            }
        });
        DialogUtils.show(getSupportFragmentManager(), dialog,"DelAdminDialog");
    }

    /**
     * Adds the fragment under the tag in R.id.container, or swaps out a different instance already
     * held by that tag, then shows it.
     */
    private void showFragment(Fragment fragment, @NonNull String tag) {
        FragmentManager fm = getSupportFragmentManager();

        Fragment oldFragment = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        if (oldFragment == null) {
            ft.add(R.id.container,fragment,tag);
        }else if(oldFragment != fragment){
            ft.remove(oldFragment);
            ft.add(R.id.container,fragment,tag);
        }
        ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
        // show() is needed because hideFragment only hides, and a reused instance would otherwise
        // stay hidden.
        ft.show(fragment);
        ft.commitAllowingStateLoss();
    }

    private void hideFragment(Fragment fragment){
        if(fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            //设置切换动画
            ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
            ft.hide(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Always builds a new editor seeded with the current notice label, so reopening shows what the
     * label holds now. It then marks step 1 so back and the action bar treat the notice panel as
     * open.
     */
    private void showNoticeEdit(){
        String content = announcementView.getText().toString();
        if(noticeFragment == null){
            noticeFragment = ContentEditFragment.newFragment(content, getString(R.string.set_room_notice), noticeMaxLength);
        }else{
            noticeFragment = ContentEditFragment.newFragment(content, getString(R.string.set_room_notice), noticeMaxLength);
        }
        showFragment(noticeFragment,"NoticeEditFragment");
        editStep = 1;
        updateActionBar();
    }

    private void hideNoticeEdit(){
        // Acting only when the panel is visible lets handleBack call both hide methods without
        // tracking which one is open.
        if(noticeFragment != null && noticeFragment.isVisible()) {
            // Only create mode hides the keyboard here, and keeps the typed notice for the form.
            if(mode == 1){
                noticeFragment.hideInputPanel();
                onContentConfirmed(noticeFragment, noticeFragment.getEditString());
            }
            hideFragment(noticeFragment);
            editStep = 0;
            updateActionBar();
        }
    }

    private void showPeopleCountEdit(){
        // The hint is formatted with the minimum 5 and the current limit. The limit is also passed
        // in the same third slot that the notice editor uses for its maximum length.
        String hint = getString(R.string.set_room_max_people_count_hint, 5, peopleCountLimit);
        String content = peopleCountView.getText().toString();
        if(peopleCountFragment == null){
            peopleCountFragment = ContentEditFragment.newFragment(content, hint, peopleCountLimit);
        }else{
            peopleCountFragment = ContentEditFragment.newFragment(content, hint, peopleCountLimit);
        }
        showFragment(peopleCountFragment,"PeopleCountEditFragment");
        editStep = 2;
        updateActionBar();
    }

    private void hidePeopleCountEdit(){
        if(peopleCountFragment != null && peopleCountFragment.isVisible()) {
            hideFragment(peopleCountFragment);
            // In create mode the typed count reaches the label only if onContentConfirmed parses
            // it as 5 or more. For example, "3" or "abc" keeps the previous count.
            if(mode == 1){
                peopleCountFragment.hideInputPanel();
                onContentConfirmed(peopleCountFragment, peopleCountFragment.getEditString());
            }
            editStep = 0;
            updateActionBar();
        }
    }

    /**
     * Needs a non-null roomInfo. It runs from bindRoomInfo and again after each password event, so
     * the list always mirrors roomInfo.hasPassword and roomInfo.password.
     */
    private void refreshPermissionUi(){
        //refresh permission checked state
        int checked = roomInfo.hasPassword ? 1 : 0;
        String[] array = getResources().getStringArray(R.array.ktv_room_enter_permission_array);
        // Only the owner sees the password, appended to option 1's label after two tabs. For
        // example, the label becomes the option text, then "\t\t", then the show_password text
        // formatted with the password.
        if(isOwner() && roomInfo.hasPassword&& !DensityUtils.isEmpty(roomInfo.password)){
            StringBuffer sb = new StringBuffer(array[1]);
            sb.append("\t\t").append(getString(R.string.show_password, roomInfo.password));
            array[1] = sb.toString();
        }
        permissionLayout.init(R.string.ktv_room_enter_permission, array,  checked, isOwner());

        if(isOwner()){
            setActionTitle(getString(R.string.ktv_room_setting));
            permissionLayout.setEnabled(true);
            bgArrowView.setVisibility(View.VISIBLE);
            announcementArrowView.setVisibility(View.VISIBLE);
            peopleCountArrowView.setVisibility(View.VISIBLE);
            blackListView.setVisibility(View.VISIBLE);

            // Neither branch changes the checked state here. Option 1 sends the password typed in
            // the dialog, and any other option sends an empty one. The check moves only when event
            // 2106 comes back.
            permissionLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //不是房主,不能修改权限
                    if(!isOwner()){
                        return;
                    }
                    if(position == 1 && roomInfo != null){//private room
                        final KtvPasswordDialog dialog = KtvPasswordDialog.newInstance(null, getString(R.string.ktv_room_set_password));
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, "KtvPasswordDialog");
                        ft.commitAllowingStateLoss();
                        dialog.setOnCallbackListener(new KtvPasswordDialog.OnCallback() {
                            @Override
                            public boolean onCallback(KtvPasswordDialog dialog, String passwd) {
                                updatePassword(passwd);
                                return true;
                            }
                        });
                    }else{
                        updatePassword("");
                    }
                }
            });
        }else{
            // Non-owners get a read-only page: the list is disabled, edit arrows and blacklist are
            // hidden, and the click listener is removed.
            setActionTitle(getString(R.string.ktv_room_details));
            permissionLayout.setEnabled(false);
            bgArrowView.setVisibility(View.GONE);
            announcementArrowView.setVisibility(View.GONE);
            peopleCountArrowView.setVisibility(View.GONE);
            permissionLayout.setOnItemClickListener(null);
            blackListView.setVisibility(View.GONE);
        }
        // The last argument tells the manager list whether the current user is the owner.
        managerList.init(R.string.ktv_room_admin, roomInfo.getRoomOwnerId(), roomInfo.getAdmins(), KtvUtils.isSelf(roomInfo.getRoomOwnerId()));
    }
    private boolean isOwner(){
        // Always false in create mode, because roomInfo is null there.
        return roomInfo != null && roomInfo.isOwner(AppData.getInstance().tokenInfo.uid);
    }

    /**
     * Sends the new password (empty to clear it) and shows the overlay; onEventMainThread hides
     * the overlay again on event 2106.
     */
    private void updatePassword(String passwd) {
        BannerRequestManager.getInstance().updateRoomPassword(roomInfo.getId(), passwd);
        setLoading(true);
    }

    @Override
    public void setPresenter(KtvRoomPresenterContract presenter) {
        this.presenter = (KtvRoomPresenter) presenter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                handleBack();
                break;
            case R.id.action_right:
                // Taps are ignored while the overlay is up, so a request still in flight cannot be
                // sent twice.
                if(loadingView.getVisibility() == View.VISIBLE){
                    return;
                }
                if(mode ==0){
                    // Step 0 has no case because the button is invisible then in edit mode.
                    switch(editStep){
                        case 1: //update notice
                            // The notice goes onto a new KtvRoomInfo built from roomInfo, not onto
                            // roomInfo itself; the label is updated right away.
                            KtvRoomInfo newRoomInfo = new KtvRoomInfo(roomInfo);
                            String notice = noticeFragment.getEditString();
                            newRoomInfo.setNotice(notice);
                            announcementView.setText(notice);
                            presenter.updateNotice(newRoomInfo);
                            break;
                        case 2: //update max people count
                            // Example with limit 50 and current "20": "3" or "abc" parses below 5
                            // and shows the minimum toast; "20" just closes the editor; "60" sends
                            // 50, as does "50".
                            String newCountStr = peopleCountFragment.getEditString().trim();
                            String oldCountStr = peopleCountView.getText().toString().trim();
                            int newCount = DensityUtils.parseInt(newCountStr, 0);
                            if(newCount < 5){
                                ToastUtils2.show(getString(R.string.tips_ktv_room_people_count_min, 5));
                                return;
                            }else if(newCount != DensityUtils.parseInt(oldCountStr, 0)){
                                newRoomInfo = new KtvRoomInfo(roomInfo);
                                newRoomInfo.setMaxPeopleCount(Math.min(newCount,peopleCountLimit));
                                presenter.updateMaxPeopleCount(newRoomInfo);
                            }else{
                                hidePeopleCountEdit();
                            }
                            break;
                    }
                }else if(mode ==1){ //create room
                   String roomName = roomNameView.getText().toString();
                   String notice = announcementView.getText().toString();
                   // A non-numeric label falls back to the limit, and larger values are clamped.
                   // For example, with limit 50, "80" gives 50 and "30" gives 30.
                   int count = Math.min(DensityUtils.parseInt(peopleCountView.getText().toString(),peopleCountLimit), peopleCountLimit);
                   // Checks run in order: cover chosen, name, notice, cover file still on disk,
                   // network. The first failure shows a toast and stops.
                   if(TextUtils.isEmpty(coverPath)){
                       ToastUtils2.show("請選擇房間封面!");
                       return;
                   }else if (TextUtils.isEmpty(roomName)) {
                        ToastUtils2.show("請設置房間名稱!");
                       return;
                   } else if (TextUtils.isEmpty(notice)) {
                        ToastUtils2.show("請設置房間公告!");
                        return;
                    }
                   final File file = new File(coverPath);
                   if (!file.exists()) {
                        ToastUtils2.show("請選擇房間封面!");
                        return;
                    }
                   if (!NetworkUtils.hasNetwork(getContext())) {
                        ToastUtils2.show(R.string.net_error);
                        return;
                    }
                   if (presenter != null && familyInfo != null) {
                        presenter.createRoom(familyInfo.id, file, roomName, password, notice, count);
                   }
                }
                break;
            case R.id.ktv_edit_bg_layout:
                if(mode == 0){
                    // In edit mode only the owner may change the cover; in create mode anyone
                    // filling the form can.
                    if(roomInfo != null && roomInfo.isOwner(AppData.getInstance().tokenInfo.uid)){
                       showCoverChooser();
                    }
                } else if (mode ==1){
                    showCoverChooser();
                }
                break;
            case R.id.room_announcement_layout:
                // Viewers of someone else's room cannot open the editors; create mode always can.
                if(mode == 0 && !isOwner()){
                    return;
                }
                showNoticeEdit();
                break;
            case R.id.room_black_list:
                if(roomInfo !=null) {
                    BlackListActivity.start(this, roomInfo.getId());
                }
                break;
            case R.id.room_people_count_layout:
                if(mode == 0 && !isOwner()){
                    return;
                }
                showPeopleCountEdit();
                break;
        }
    }

    private void showCoverChooser(){
            // The tapped row position picks the image source; only 0 and 1 do anything.
            AttenDialogFragment chooser = AttenDialogFragment.newInstance(getResources().getStringArray(R.array.photo_arrays), null);
            chooser.setOnItemClickListener(new AttenDialogFragment.OnItemClickListener() {
                @Override
                public void onClickItem(ViewGroup parent, View view, int pos, Parcelable data) {
                    onCoverSourceSelected(pos);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(chooser, "AttenDialogFragment");
            ft.commitAllowingStateLoss();
    }

    /**
     * @param source 0: use camera, 1: select from gallery
     */
    private void onCoverSourceSelected(int source) {
        switch (source) {
            case 0:
                openCamera();
                break;
            case 1:
                openGallery();
                break;
        }
    }

    private void openGallery() {
        // Limits the gallery to one image. PhotoCallback then sends it on to the square crop.
        FunctionConfig config = new FunctionConfig.Builder().setMutiSelectMaxSize(1).build();
        GalleryFinal.openGalleryMuti(1001, config, new PhotoCallback());
    }

    private void openCamera() {
        // The camera opens only after the permission result reaches permissionCallback.
        PermissionUtils.requestPermission(this, PermissionUtils.getTitle(this, R.string.permission_camera),
                PermissionUtils.getMessage(this, R.string.permission_camera), permissionCallback);

    }

    private void cropCapturedPhoto() {
        // Captures a photo with a 300x300 crop request under code 1003; PhotoCallback handles the
        // result.
        PhotoUtils.getInstance().openCropCamera(1003, 300, 300, new PhotoCallback());
    }

    /**
     * Shared by the gallery and camera requests. It takes only the first returned photo and passes
     * its path to startCrop; a null or empty list does nothing.
     */
    private class PhotoCallback implements GalleryFinal.OnHanlderResultCallback {
        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
            if (resultList == null || resultList.isEmpty()) {
                return;
            }
            String oldPath = resultList.get(0).getPhotoPath();
            startCrop(oldPath);
        }
        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
            // 1003 is the camera request code from cropCapturedPhoto, so camera failures show no
            // toast while gallery failures do.
            if (requestCode != 1003) {
                ToastUtils2.show(errorMsg);
            }
        }
    }

    /**
     * greenrobot EventBus calls onEventMainThread on the main thread, so views can be touched
     * here. Event 2106 carries the room password as a String, and null or empty means no password.
     * It rewrites roomInfo and rebuilds the permission list, so it needs edit mode's non-null
     * roomInfo.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2106:
                String passwd = (String) event.data;
                if(passwd != null && passwd.length() > 0){
                    permissionLayout.setChecked(1);
                    roomInfo.password = passwd;
                    roomInfo.hasPassword = true;
                }else{
                    roomInfo.hasPassword = false;
                    permissionLayout.setChecked(0);
                    roomInfo.password = null;
                }
                refreshPermissionUi();
                setLoading(false);
                break;
            case 2107:
                setLoading(false);
                break;
            case 2108:
                setLoading(false);
                // Event 2108 carries the removed admin's uid as an Integer.
                managerList.removeAdmin((Integer) event.data);
                break;
            case 2109:
                setLoading(false);
                break;
        }
    }

    public void setActionTitle(String title) {
        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    public void bindRoomInfo(KtvRoomInfo roomInfo) {
        if(roomInfo != null) {
            roomNameView.setText(roomInfo.getName());
            roomIdView.setText(String.valueOf(roomInfo.getId()));
            ownerAvatar.loadAvatar(roomInfo.getRoomOwnerId(), true);
            String coverUrl = roomInfo.getRoomCoverUrl();
            if (!TextUtils.isEmpty(coverUrl)) {
                // DiskCacheStrategy.RESULT caches the decoded, transformed image rather than the
                // source bytes.
                Glide.with(getContext()).load(coverUrl).diskCacheStrategy(DiskCacheStrategy.RESULT).into(roomBgView);
            }
            String announce = roomInfo.getNotice();
            if(!TextUtils.isEmpty(announce)){
                announcementView.setText(announce);
            }else{
                announcementView.setText(R.string.no_edit);
            }
            // Overwrites the count label set in onActivityCreate with the room's current value.
            peopleCountView.setText(String.valueOf(roomInfo.getMaxPeopleCount()));

            refreshPermissionUi();

        }else{
            roomNameView.setHint(R.string.no_edit);
            announcementView.setHint(R.string.no_edit);
        }
    }

    @Override
    public void setLoading(boolean isWorking) {
        loadingView.setVisibility(isWorking ? View.VISIBLE : View.GONE);
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            // The "Info" parcel is read as FamilyInfo when type is 1 and as KtvRoomInfo otherwise,
            // matching what start was given.
            mode = intent.getIntExtra("type", 0);
            if(mode == 1) { //新建房间时
                familyInfo = intent.getParcelableExtra("Info");
            }else{
                roomInfo = intent.getParcelableExtra("Info");//編輯房間時
            }
        }
    }

    @Override
    public boolean onBackAction() {
        // System back goes through handleBack too, so an open editor closes before the activity
        // finishes.
        handleBack();
        return true;
    }

    @Override
    public void goBack() {
        // BaseActivity gives the title bar's back arrow to goBack after onActivityCreate.
        handleBack();
    }

    /**
     * Pass type 1 with a FamilyInfo to create a room, or 0 with a KtvRoomInfo to edit one.
     */
    public static void start(Context context,int type,Parcelable dataInfo) {
        Intent intent = new Intent(context, KtvRoomEditActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("Info", dataInfo);
        ActivityLauncher.start(intent);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Pairs with the register call in onActivityCreate. The presenter is released after that,
        // so no events or presenter work reach this finished activity.
        EventBus.getDefault().unregister(this);
        if(presenter != null){
            presenter.release();
        }
    }

    @Override
    public void setEditable(boolean editable) {
        if(editable){
            permissionLayout.setEnabled(true);
        }else{
            permissionLayout.setEnabled(false);
        }

        if(KtvUtils.isSelf(roomInfo.getRoomOwnerId())){
            managerList.setEditable(editable);
        }
    }

    @Override
    public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
        //handled in PhotoCallback
    }

    @Override
    public void onHanlderFailure(int requestCode, String errorMsg) {
        //handled in PhotoCallback
    }

    /**
     * With an editor open, back closes it and stays on the form; otherwise it finishes.
     */
    private void handleBack(){
        if(editStep != 0){
            hideNoticeEdit();
            hidePeopleCountEdit();
            // Reset here as well, because the hide methods clear editStep only when their panel is
            // visible.
            editStep = 0;
        }else {
            finish();
        }
    }

    /**
     * Used only in edit mode, since it needs roomInfo's id for the form. On success it shows the
     * local cropped file as the background and posts ShowEvent 2105 with the path; on either
     * result it hides the overlay.
     */
    private void uploadCover(final String path) {
        setLoading(true);
        Map<String, String> formMap = ParamsBuilder.build("room._uploadRoomPic", "id",
                roomInfo.getId());
        new UploadTask("http://api.ktvroom.example/?param=", "uploadFile", new File(path), formMap, new UploadTask.UploadListener() {

            @Override
            public void onStart(String code) {
            }

            @Override
            public void onProgress(String code, long progress, long totalLength) {
                Logger.d(BaseActivity.TAG, "result: progress:%d, totalLength: %d", progress, totalLength);

            }

            @Override
            public void onSuccess(String code, String result) {
                Logger.d(BaseActivity.TAG, "ktv result: %s", result);
                setLoading(false);
                Glide.with(getContext()).load(path).diskCacheStrategy(DiskCacheStrategy.RESULT).into(roomBgView);
                EventBus.getDefault().post(new ShowEvent(2105, path));
                ToastUtils2.show(R.string.upload_success);
            }
            @Override
            public void onFailure(String code, int httpCode, Exception e) {
                setLoading(false);
                ToastUtils2.show(R.string.upload_faild);
            }
        }).start();
    }

    /**
     * Crops to a 300x300 square under code 1006. Edit mode uploads the result at once; create mode
     * keeps the path for submit.
     */
    protected void startCrop(String oldPath) {
        FunctionConfig config = new FunctionConfig.Builder().setCropSquare(true).setCropHeight(300).setCropWidth(300).build();
        GalleryFinal.openCrop(1006, config, oldPath, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                if (resultList == null || resultList.isEmpty()) {
                    return;
                }
                PhotoInfo photoInfo = resultList.get(0);
                if(mode == 0){
                    uploadCover(photoInfo.getPhotoPath());
                }else{ //new room & select cover
                    // The submit validation in onClick reads this path and checks that the file
                    // still exists.
                    coverPath = photoInfo.getPhotoPath();
                    Glide.with(KtvRoomEditActivity.this).load(photoInfo.getPhotoPath()).centerCrop().into(roomBgView);
                }
            }
            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                ToastUtils2.show(errorMsg);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionUtils can finish the request that openCamera started.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
    /**
     * Only status 1 continues to the camera; other statuses do nothing.
     */
    PermissionUtils.PermissionCallback2 permissionCallback = new PermissionUtils.PermissionCallbackAdapter() {
        @Override
        public void onPermissionResult(int statusCode) {
            if (statusCode == 1) { // permission granted
                cropCapturedPhoto();
            }
        }
    };

    /**
     * The hide methods call this in create mode to copy a panel's text into the form. A count
     * below 5 or one that does not parse is dropped, and it always returns false.
     */
    public boolean onContentConfirmed(ContentEditFragment fragment, String content) {
        if (fragment == noticeFragment) {
            announcementView.setText(content);
        } else if (fragment == peopleCountFragment) {
            int count = DensityUtils.parseInt(content.trim(), 0);
            if (count >= 5) {
                peopleCountView.setText(content);
            }
        }
        return false;
    }

    @Override
    public void onPeopleCountConfirmed(int peopleCount) {
        if(peopleCount >= 5){
            peopleCountView.setText(String.valueOf(peopleCount));
        }
        handleBack();
    }

    @Override
    public void onNoticeConfirmed(String notice){
        if(!TextUtils.isEmpty(notice)){
            announcementView.setText(notice);
        }
        handleBack();
    }

    /**
     * Sets the right button and title for editStep and mode; every change to editStep is followed
     * by a call here.
     */
    private void updateActionBar(){
        switch (editStep){
            case 0:
                if(mode == 0) {
                    if (isOwner()) {
                        rightActionView.setVisibility(View.INVISIBLE);
                        setActionTitle(getString(R.string.ktv_room_setting));
                    } else {
                        rightActionView.setVisibility(View.INVISIBLE);
                        setActionTitle(getString(R.string.ktv_room_details));
                    }
                }else{
                    rightActionView.setVisibility(View.VISIBLE);
                    setActionTitle(getString(R.string.family_kroom_create));
                }
                break;
            case 1:
                // While a create-mode editor is open the button is hidden, because back copies the
                // typed value. Its text stays "submit" for when the form returns.
                if(mode == 1) { //new room
                    rightActionView.setVisibility(View.INVISIBLE);
                }else{
                    rightActionView.setText(R.string.done);
                    rightActionView.setVisibility(View.VISIBLE);
                }
                setActionTitle(getString(R.string.set_room_notice));
                break;
            case 2:
                if(mode == 1) { //new room
                    rightActionView.setVisibility(View.INVISIBLE);
                }else{
                    rightActionView.setText(R.string.done);
                    rightActionView.setVisibility(View.VISIBLE);
                }
                setActionTitle(getString(R.string.set_room_max_people_count));
                break;
        }
    }

}
