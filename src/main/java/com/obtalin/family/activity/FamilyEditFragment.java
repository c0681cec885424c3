/*
 * Screen for creating a new family or editing an existing one, where any positive family id
 * argument means edit mode. In edit mode it fetches the family, fills the form through showFamily
 * and records the current member-limit tier; in create mode it starts from an empty form. Name and
 * introduction are edited in ContentEditActivity, the cover comes from camera or gallery through
 * GalleryFinal, and the K room from FamilyKRoomListActivity, with results arriving in
 * onActivityResult and onHanlderSuccess. Submitting checks the form, asks for confirmation when a
 * price is due, then sends a create or edit request. Every reply comes back to onSuccess or
 * onError and is routed by its command name to a handler.
 */
package com.obtalin.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.http.Response;
import com.obtalin.R;
import com.obtalin.activity.ContentEditActivity;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.dialog.SingleChoiceDialog;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.family.model.FamilySizeInfo;
import com.obtalin.family.utils.FamilyLifecycleCheck;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.family.utils.KeyboardUtils;
import com.obtalin.family.views.TipContentView;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.im.utils.PhotoUtils;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.PermissionUtils;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.ViewInject;
import com.utils.ViewInjector;
import com.utils.Logger;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FamilyEditFragment extends BaseFragment implements View.OnClickListener,
        GalleryFinal.OnHanlderResultCallback, FamilyListener, FamilyLifecycleCheck,
        TipContentView.OnTipButtonClickListener, AttenDialogFragment.OnItemClickListener,
        PermissionUtils.PermissionCallback2 {
    /**
     * Request codes derived from 100: camera 101, album 102, K room 103, name edit 104,
     * introduction edit 105. onActivityResult and onHanlderSuccess tell results apart by these
     * values, so they must stay distinct.
     */
    private final int defaultRequestCode = 100;
    private final int nickRequestCode = defaultRequestCode;
    private final int albumRequestCode = defaultRequestCode + 2;
    private final int cameraRequestCode = defaultRequestCode + 1;
    private final int ktvRoomRequestCode = defaultRequestCode + 3;
    private final int nickEditRequestCode = defaultRequestCode + 4;
    private final int introEditRequestCode = defaultRequestCode + 5;

    /**
     * Both this handler and familyListener are built with this fragment as listener, so every
     * reply comes back through onSuccess or onError.
     */
    private FamilyRequestHandler familyResultHandler;
    /**
     * Stays 0 when no argument was given, and isEditMode then reports create mode.
     */
    private int familyId;

    @ViewInject(id = R.id.loading)
    private View loading;
    @ViewInject(id = R.id.tipView)
    private TipContentView mTipView;
    @ViewInject(id = R.id.target)
    private View targetView;

    @ViewInject(id = R.id.img_photo)
    private ImageView img_photo;
    @ViewInject(id = R.id.tv_name)
    private TextView tv_name;
    @ViewInject(id = R.id.tv_people)
    private TextView tv_people;
    @ViewInject(id = R.id.edit_introduction)
    private EditText edit_introduction;
    @ViewInject(id = R.id.tv_join_style)
    private TextView tv_join_style;

    @ViewInject(bindClick = true, id = R.id.action_right)
    private TextView tv_right;
    @ViewInject(bindClick = true, id = R.id.action_back)
    private ImageView img_back;
    @ViewInject(id = R.id.action_title)
    private TextView tv_title;

    @ViewInject(bindClick = true, id = R.id.ll_name)
    private LinearLayout ll_name;
    @ViewInject(bindClick = true, id = R.id.ibtn_bind_room)
    private View ibtn_bind_room;
    @ViewInject(bindClick = true, id = R.id.tv_rebind)
    private TextView tv_rebind;
    @ViewInject(id = R.id.tv_bind_family)
    private TextView tv_bind_family;
    @ViewInject(id = R.id.fl_bind)
    private View fl_bind;
    @ViewInject(id = R.id.family_info)
    private View familyInfo;
    @ViewInject(id = R.id.img_bg)
    private ImageView img_bg;
    @ViewInject(id = R.id.tv_kroom_name)
    private TextView tv_kroom_name;
    @ViewInject(id = R.id.tv_kroom_notice)
    private TextView tv_kroom_notice;
    /**
     * Local path of a cover that passed the checks in setCoverPath; in create mode it is sent with
     * createFamily, and it is required before submitting.
     */
    private String coverPath;
    @ViewInject(bindClick = true, id = R.id.rl_size)
    private LinearLayout rl_size;
    @ViewInject(id = R.id.touch)
    private View touch;

    @ViewInject(bindClick = true, id = R.id.rl_join)
    private LinearLayout rl_join;
    @ViewInject(bindClick = true, id = R.id.rl_photos)
    private RelativeLayout rl_photos;

    private AlertLoadingDialog loadingDialog;
    private int ktvRoomId;
    private GestureDetector gestureDetector;
    /**
     * Index into both joinStyleNames and joinStyleValues: the name is shown, the matching value is
     * sent to the server.
     */
    private int joinStyleIndex;
    private String[] joinStyleNames;
    private int[] joinStyleValues;
    /**
     * Index into sizeList of the chosen member limit; submitFamily reads its size and cost.
     */
    private int sizeIndex;
    /**
     * In edit mode, the sizeList index of the family's current limit. The size dialog offers only
     * tiers from this index up, and the edit price is the cost difference from this tier.
     */
    private int minSizeIndex;

    private AlertDialog confirmDialog;
    private List<FamilySizeInfo> sizeList;
    /**
     * Family id is passed through the arguments Bundle, so it is restored with the fragment; 0 or
     * less opens create mode.
     */
    public static FamilyEditFragment newInstance(int familyId) {
        FamilyEditFragment fragment = new FamilyEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FamilyEditFragment.FAMILY_ID, familyId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private final static String FAMILY_ID = "family_id";

    /**
     * Used for the fetch and the photo upload, while familyResultHandler carries create and edit;
     * both deliver to this fragment's onSuccess and onError.
     */
    private FamilyListener familyListener = new FamilyRequestHandler(this, this);

    // 人数，文字，充值金额
    private Object sizeTable[][] = {
            {20, R.string.family_size_menu_1, 0},
            {50, R.string.family_size_menu_2, 100},
            {100, R.string.family_size_menu_3, 200},
            {250, R.string.family_size_menu_4, 300},
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument Bundle throws here and is caught, leaving familyId at 0, which means
        // create mode.
        try {
            familyId = getArguments().getInt(FAMILY_ID);
        }catch (Exception e){
            e.printStackTrace();
        }

        familyResultHandler = new FamilyRequestHandler(this, this);
        // sizeList must be filled before showFamily, the size dialog or submitFamily index into
        // it.
        initSizeOptions();

        joinStyleNames = getResources().getStringArray(R.array.family_join_style);
        joinStyleValues = getResources().getIntArray(R.array.family_join_style_int);

        // The introduction field is not typed into directly: this detector turns a tap on it into
        // a full-screen editor and hands the text back through introEditRequestCode.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            // Returning true on down is needed, or the detector would never see the rest of the
            // gesture and onSingleTapUp would not fire.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                String content = edit_introduction.getText().toString();
                String title = getString(R.string.edit_desc);
                // The editor is limited to 120 characters and starts from the current introduction
                // text.
                Intent intent = ContentEditActivity.createIntent(getContext(), title, content, getString(R.string.say_something), 120);
                startActivityForResult(intent, introEditRequestCode);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_family_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewInjector.inject(this, view, this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A touch on this area while the keyboard is up only hides the keyboard and is consumed;
        // otherwise it passes through to the views below.
        touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(KeyboardUtils.isKeyboardShown(edit_introduction)) {
                    KeyboardUtils.hideKeyboard(edit_introduction);
                    return true;
                }
                return false;
            }
        });
        // Because the listener returns the detector's result, which is true on down and on tap,
        // the EditText's own touch handling does not run for those events, so the keyboard does
        // not open from it.
        edit_introduction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        mTipView.setOnTipViewHandler(this);

        // Edit mode hides the form behind the loading view until fetchFamily's reply arrives;
        // handleFamilyResult then shows the done button and the content.
        if(isEditMode()){
            tv_right.setText(R.string.done);
            tv_title.setText(getString(R.string.family_edit));
            ll_name.setEnabled(true);

            tv_rebind.setVisibility(View.GONE);
            tv_bind_family.setVisibility(View.GONE);
            fl_bind.setVisibility(View.GONE);

            showLoadingState();
            fetchFamily();

        }else{
            // Create mode has nothing to load, so the form is shown at once with the done button
            // visible.
            showContentState();
            ll_name.setEnabled(true);
            tv_right.setText(R.string.done);
            tv_right.setVisibility(View.VISIBLE);
            tv_title.setText(getString(R.string.family_create));
            tv_rebind.setVisibility(View.GONE);
            tv_bind_family.setVisibility(View.GONE);
            fl_bind.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                ((FamilyCreateActivity)getActivity()).goBack();
                break;
            case R.id.action_right:
                submitFamily();
                break;
            case R.id.ll_name:
                String name = tv_name.getText().toString();
                // Name is edited in ContentEditActivity, limited to 12 characters; the result
                // comes back under the "content" extra.
                Intent intent = ContentEditActivity.createIntent(v.getContext(), getString(R.string.set_nick), name, getString(R.string.please_set_nick), 12);
                startActivityForResult(intent, nickEditRequestCode);
                break;
            case R.id.tv_rebind:
            case R.id.ibtn_bind_room:
                startActivityForResult(new Intent(getContext(), FamilyKRoomListActivity.class), ktvRoomRequestCode);
                break;
            case R.id.rl_photos:
                showPhotoChoice();
                break;
            case R.id.rl_join:
                // Dialog opens with the current style checked; the pick updates only the index and
                // the label, and is sent on submit.
                SingleChoiceDialog dialog = SingleChoiceDialog.newInstance(joinStyleIndex, getString(R.string.choice_family_join_style), joinStyleNames);
                dialog.setOnChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onItemSelected(DialogFragment fragment, int index, int size) {
                        joinStyleIndex = index;
                        updateJoinStyleText();
                        fragment.dismiss();
                    }
                });
                dialog.show(getChildFragmentManager(), null);
                break;
            case R.id.rl_size:
                List<SingleChoiceDialog.OnItemBindInfo> dataList = new ArrayList<>();
                // Edit mode offers only tiers at or above minSizeIndex, so the limit can be raised
                // but not lowered; create mode offers all of sizeList.
                if(isEditMode()){
                    int len = sizeList.size();
                    if(minSizeIndex < len){
                        FamilySizeInfo info;
                        for (int i=0; i<len; i++){
                            if(i >= minSizeIndex){
                                info = sizeList.get(i);
                                if(info != null){
                                    dataList.add(info);
                                }
                            }
                        }
                    }
                }else{
                    dataList.addAll(sizeList);
                }

                if(dataList.size() > 0) {
                    // Offset between sizeList positions and dialog positions. Example: current
                    // limit 50 gives minSizeIndex 1, the dialog lists 3 items, off is 4 - 3 = 1,
                    // so sizeIndex 2 (100 people) opens as dialog item 1.
                    int off = sizeList.size() - dataList.size();
                    SingleChoiceDialog sizeDialog = SingleChoiceDialog.newInstance(sizeIndex - off,
                            getString(R.string.choice_family_people_size), dataList);
                    sizeDialog.setOnChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
                        @Override
                        public void onItemSelected(DialogFragment fragment, int index, int size) {
                            // This converts the chosen position back to a sizeList index by adding
                            // the offset again. Here the offset is derived from size.
                            int off = sizeList.size() - size;
                            sizeIndex = index + off;
                            updatePeopleText();
                            fragment.dismiss();
                        }
                    });
                    sizeDialog.show(getChildFragmentManager(), null);
                }
                break;
        }
    }

    /**
     * Copies a fetched family into the form. Besides filling views, it sets sizeIndex,
     * minSizeIndex, joinStyleIndex and ktvRoomId, which submitFamily later sends.
     */
    private void showFamily(FamilyInfo info){
        if(info == null)
            return;

        // Loads the cover at 100x100, falling back to the default avatar while loading or on
        // failure.
        Glide.with(this).load(info.pic)
                .placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT).override(100, 100).centerCrop()
                .into(img_photo);

        tv_name.setText(info.name);

        // joinType is used directly as the index into joinStyleNames and joinStyleValues.
        joinStyleIndex = info.joinType;

        // Finds the tier whose size equals the family's limit and makes it both the selection and
        // the floor. If no tier matches, both indexes keep their previous values, 0 on a first
        // load.
        int len = sizeList.size();
        FamilySizeInfo sizeInfo;

        for(int i=0; i<len; i++){
            sizeInfo = sizeList.get(i);
            if(sizeInfo != null && sizeInfo.size == info.limit){
                sizeIndex = i;
                minSizeIndex = i;
                break;
            }
        }

        updatePeopleText();

        updateJoinStyleText();

        edit_introduction.setText(info.desc);

        // ktvRoomId is set from roomId even when no room details came back, so the binding is kept
        // on submit without being shown.
        if(info.roomId > 0){
            if(info.room != null) {
                KtvRoomInfo roomInfo = new KtvRoomInfo();
                roomInfo.setNotice(info.room.desc);
                roomInfo.setName(info.room.name);
                roomInfo.setId(info.room.id);
                roomInfo.setRoomCoverUrl(info.room.icon);
                bindKtvRoom(roomInfo);
            }
            ktvRoomId = info.roomId;
        }
    }

    /**
     * Checks a picked cover, shows it and, in edit mode, uploads it at once; in create mode it is
     * only kept for createFamily.
     */
    private void setCoverPath(String path){
        // The path is stored only once the file passes the checks below, so a refused photo is
        // never sent; submitFamily checks again in create mode that the file still exists.
        File file = new File(path);
        if(!file.exists()){
            ToastUtils2.show(R.string.file_not_exist);
            return;
        }

        // With inJustDecodeBounds only the width and height are read, without loading the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        final int w = options.outWidth;
        final int h = options.outHeight;

        // The photo must be exactly 100dp square in pixels, matching the crop size used for the
        // gallery. Example: at density 3.0 that is 300x300, and a 300x299 image is refused.
        int size = DensityUtils.dp2px(getContext(), 100f);
        if(w != size || h != size){
            ToastUtils2.show(R.string.photo_size_is_error);
            return;
        }
        coverPath = path;

        // Memory and disk caches are skipped so that a new file at the same path is not shown from
        // a stale cache.
        Glide.with(this).load(path).asBitmap()
                .placeholder(R.drawable.default_avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(size, size).dontAnimate()
                .into(img_photo);

        // Edit mode uploads the new cover right away and shows a non-cancelable loading dialog
        // until handleUploadResult clears it.
        if(isEditMode()) {
            if(familyId <= 0)
                return;

            showLoading(false);
            FamilyRequestManager.getInstance().uploadFamilyPic(familyId, file, familyListener);
        }
    }



    /**
     * Offers camera or album; the choice comes back in onClickItem.
     */
    private void showPhotoChoice(){
        AttenDialogFragment dialogFragment = AttenDialogFragment.newInstance(getResources().getStringArray(R.array.choice_photo_menu), null);
        dialogFragment.setOnItemClickListener(this);
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialogFragment, "AttenDialogFragment");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClickItem(ViewGroup adapterView, View view, int position, Parcelable tag) {
        switch (position) {
            case 0:// 拍照
                // Camera needs a runtime permission; on grant, onPermissionGranted opens the
                // camera. Tips are shown on refusal and on "never ask".
                PermissionUtils.requestCamera(getActivity(),
                        PermissionUtils.buildRejectTip(getContext(), R.string.permission_reject),
                        PermissionUtils.buildNeverAskTip(getContext(), R.string.permission_reject_never), this);

                break;
            case 1: // 相冊
                // Gallery crops to 100dp square, the exact size setCoverPath requires.
                PhotoUtils.getInstance().openCropGallery(albumRequestCode, DensityUtils.dp2px(getContext(), 100f), DensityUtils.dp2px(getContext(), 100f), this);
                break;
        }
    }
    @Override
    public void onPermissionGranted(int requestCode){
        // Only request code 1 opens the camera; other granted requests do nothing here.
        if(requestCode == 1){
            PhotoUtils.getInstance().openCamera(cameraRequestCode, this);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, String[] perms) {

    }

    /**
     * Camera and album results are handled the same way: the first photo's path goes to
     * setCoverPath.
     */
    @Override
    public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
        switch (reqeustCode){
            case cameraRequestCode: {
                PhotoInfo info = resultList.get(0);
                if (info != null) {
                    setCoverPath(info.getPhotoPath());
                }
            }
            break;
            case albumRequestCode:
                PhotoInfo info = resultList.get(0);
                if (info != null) {
                    setCoverPath(info.getPhotoPath());
                }
                break;
        }
    }

    @Override
    public void onHanlderFailure(int requestCode, String errorMsg) {

    }

    @Override
    public void onPermissionCancel(int requestCode) {

    }

    /**
     * Only RESULT_OK is handled; a cancelled editor or room picker leaves the form unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == nickEditRequestCode){
                String name = data.getStringExtra("content");
                tv_name.setText(name);
            }else if(requestCode == ktvRoomRequestCode){
                // The room list returns the chosen room as a Parcelable under "data"; a null
                // result unbinds the room in bindKtvRoom.
                KtvRoomInfo roomInfo  = data.getParcelableExtra("data");
                bindKtvRoom(roomInfo);
            }else if(requestCode == introEditRequestCode){
                String content = data.getStringExtra("content");
                // Introduction is trimmed here and again in submitFamily, so leading and trailing
                // spaces are never sent.
                content = content.trim();
                edit_introduction.setText(content);
            }
        }
    }

    /**
     * Shows a bound room card or hides it, and keeps ktvRoomId in step, since that id is what
     * create and edit send.
     */
    private void bindKtvRoom(KtvRoomInfo roomInfo){
        if(roomInfo == null){
            // With no room, the id falls back to 0 and the whole bind area is hidden.
            ktvRoomId = 0;
            tv_bind_family.setText(R.string.family_bind_room_title);
            tv_bind_family.setVisibility(View.GONE);
            tv_rebind.setVisibility(View.GONE);
            familyInfo.setVisibility(View.GONE);
            ibtn_bind_room.setVisibility(View.GONE);
            fl_bind.setVisibility(View.GONE);
            tv_rebind.setVisibility(View.GONE);
        }else{
            ibtn_bind_room.setVisibility(View.GONE);
            tv_bind_family.setText(R.string.family_is_bind);
            tv_rebind.setVisibility(View.GONE);
            familyInfo.setVisibility(View.VISIBLE);
            fl_bind.setVisibility(View.VISIBLE);

            tv_bind_family.setVisibility(View.VISIBLE);
            ktvRoomId = roomInfo.getId();
            // Room cover is loaded at 300x300 with a loading background as placeholder.
            Glide.with(getContext())
                    .load(roomInfo.getRoomCoverUrl())
                    .placeholder(R.drawable.defined_loading_bg).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT).override(300, 300)
                    .into(img_bg);

            tv_kroom_name.setText(roomInfo.getName());
            String announcement = roomInfo.getNotice();
            // A null notice is shown as empty text instead.
            tv_kroom_notice.setText(announcement == null?"":announcement);
        }
    }

    private void updatePeopleText(){
        // Shows the chosen tier's member count followed by the character for people.
        tv_people.setText(sizeList.get(sizeIndex).size + "人");
    }

    private void updateJoinStyleText(){
        tv_join_style.setText(joinStyleNames[joinStyleIndex]);
    }

    /**
     * Checks run in order, each stopping with a toast: cover (create only), then name, then
     * introduction.
     */
    private void submitFamily(){
        KeyboardUtils.hideKeyboard(edit_introduction);
        final String name = tv_name.getText().toString();
        final String desc = edit_introduction.getText().toString().trim();
        final int size = sizeList.get(sizeIndex).size;
        final int joinStyle = joinStyleValues[joinStyleIndex];
        int price;
        if(isEditMode()){
            // Edit price is what the upgrade costs over the current tier. Example: current 50
            // people costs 100, choosing 250 costs 300, so the price is 200; keeping the same tier
            // gives 0.
            price = sizeList.get(sizeIndex).cost - sizeList.get(minSizeIndex).cost;
        }else {
            price = getSelectedPrice();
        }

        // In create mode a cover is required, and the file must still exist at submit time.
        if(!isEditMode() && TextUtils.isEmpty(coverPath)){
            ToastUtils2.show(R.string.family_cover_not_set);
            return;
        }

        if(!isEditMode()){
            if(!TextUtils.isEmpty(coverPath)){
                File file = new File(coverPath);
                if(!file.exists()){
                    ToastUtils2.show(R.string.family_cover_not_set);
                    return;
                }
            }
        }

        if(TextUtils.isEmpty(name)){
            ToastUtils2.show(R.string.family_name_not_set);
            return;
        }
        if(TextUtils.isEmpty(desc)){
            ToastUtils2.show(R.string.family_desc_not_set);
            return;
        }

        if(isEditMode()){
            // A paid upgrade needs the user to confirm the amount before editFamily is sent; a
            // free edit is sent at once.
            if(price > 0){
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissConfirmDialog();
                        showLoading(true);
                        FamilyRequestManager.getInstance().editFamily(familyId, name, desc, size, joinStyle,
                                ktvRoomId, familyResultHandler);
                    }
                };
                showConfirmDialog(size, price, 0, price, listener);
            }else {
                showLoading(true);
                FamilyRequestManager.getInstance().editFamily(familyId, name, desc, size, joinStyle,
                        ktvRoomId, familyResultHandler);
            }
        }else {
            // Create mode always goes through a confirmation dialog.
            openConfirmForNewFamily(size, joinStyle, name, desc, price);
        }
    }

    /**
     * Create cost is a fixed base of 100 plus the tier's cost. Example: 100 people costs 200, so
     * the dialog shows a total of 300 with base 100 and 200 for the size.
     */
    private void openConfirmForNewFamily(final int size, final int joinStyle, final String name,
                                         final String desc, int price){
        final int basePrice = 100;
        final int total = basePrice + price;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissConfirmDialog();
                // Loading stays until handleCreateResult receives the reply.
                showLoading(true);
                FamilyRequestManager.getInstance().createFamily(name, desc, size, joinStyle,
                        new File(coverPath), ktvRoomId, familyResultHandler);
            }
        };
        showConfirmDialog(size, total, basePrice, price, listener);
    }

    /**
     * Any previous loading dialog is removed first, so at most one is shown and loadingDialog
     * always refers to the visible one.
     */
    private void showLoading(boolean cancelable){
        dismissLoading();
        loadingDialog = AlertLoadingDialog.newInstance("", cancelable);
        getChildFragmentManager().beginTransaction().add(loadingDialog, null).commitAllowingStateLoss();
    }

    private void dismissLoading(){
        if(loadingDialog != null){
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    /**
     * On success it closes the activity; a server failure shows the response code as a toast.
     */
    private void handleCreateResult(boolean success, Object data){
        dismissLoading();
        if(success){
            Response response = new Response(data.toString());
            if(response.isSuccess()){
                ToastUtils2.show("創建家族成功!");
                getActivity().finish();
            }else {
                ToastUtils.show(response.code);
            }
        }else {
            // A failure whose data is not an ErrorEvent only clears the loading dialog.
            if(data instanceof ErrorEvent){
                ErrorEvent errorEvent = (ErrorEvent)data;
                ToastUtils.show(errorEvent.getMessage());
            }
        }
    }

    /**
     * Only a successful response whose data has "result" true counts as saved and closes the
     * screen; a false result shows the edit-failed toast.
     */
    private void handleEditResult(boolean success, Object data){
        dismissLoading();
        if(success){
            Response response = new Response(data.toString());
            if(response.isSuccess()){
                JSONObject jsonObject = response.getJSONFromData();
                if(jsonObject.optBoolean("result")){
                    ToastUtils2.show(R.string.song_edit_success);
                    getActivity().finish();
                }else{
                    ToastUtils2.show(R.string.song_edit_failed);
                }
            }else{
                ToastUtils.show(response.code);
            }
        }else{
            // This cast relies on onError being the only caller with success false, and it
            // always passes an ErrorEvent.
            ErrorEvent errorEvent = (ErrorEvent)data;
            ToastUtils.show(errorEvent.getMessage());
        }
    }
    /**
     * 正在加载状态
     */
    protected void showLoadingState() {
        if (targetView != null)
            targetView.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        mTipView.setVisibility(View.GONE);
    }

    /**
     * 错误状态
     */
    protected void showErrorState() {
        if (targetView != null)
            targetView.setVisibility(View.GONE);
        mTipView.showLoadFailed();
        mTipView.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
    }

    /**
     * 正常内容
     */
    protected void showContentState() {
        if (targetView != null)
            targetView.setVisibility(View.VISIBLE);

        mTipView.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    /**
     * Any exception while parsing or showing the family switches to the error view, whose button
     * retries through onTipButtonClick.
     */
    private void handleFamilyResult(boolean requestSuccess, Object data, boolean isBackground){
        try {
            if (requestSuccess) {
                Response response = new Response(data.toString());

                if (response.isSuccess()) {
                    FamilyInfo familyInfo = new FamilyInfo();
                    familyInfo.readFromJson(response.getJSONFromData());
                    showFamily(familyInfo);
                    // The done button becomes visible only after the family has loaded, so an edit
                    // cannot be submitted over an empty form.
                    tv_right.setVisibility(View.VISIBLE);
                    showContentState();
                } else {
                    ToastUtils.show(response.code);
                    showErrorState();
                }
            } else {
                if (data instanceof ErrorEvent) {
                    ErrorEvent errorEvent = (ErrorEvent) data;
                    ToastUtils.show(errorEvent.getMessage());
                    showErrorState();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            showErrorState();
            ToastUtils2.show(R.string.is_error);
            Logger.log("Chat", "Error : " + e.toString());
        }
    }

    /**
     * Edit mode is decided only by the family id, so it never changes during the fragment's life.
     */
    private boolean isEditMode(){
        return familyId > 0;
    }

    /**
     * Retry from the error view runs only when a network is present; otherwise it shows a toast
     * and stays on the error view.
     */
    @Override
    public void onTipButtonClick(View v) {
        if(!NetworkUtils.hasNetwork(getContext())){
            ToastUtils2.show(R.string.net_error);
            return;
        }
        showLoadingState();
        fetchFamily();
    }

    /**
     * The reply arrives in onSuccess or onError and is routed by its "cmd".
     */
    private void fetchFamily(){
        FamilyRequestManager.getInstance().getFamily(familyId, familyListener);
    }

    /**
     * Routes each reply by the "cmd" in the original request JSON to one of four handlers; an
     * empty or unknown cmd is ignored.
     */
    @Override
    public void onSuccess(FamilySuccessEvent event) {
        FamilyJsonReader jsonReader = new FamilyJsonReader(event.getRequestJson());
        String cmd = jsonReader.getString("cmd");
        Logger.log("Chat", "Success : " + event.getResult());
        if(!TextUtils.isEmpty(cmd)){
            if(cmd.equals("family._uploadFamilyPic")){
                handleUploadResult(true, event.getResult());
            }else if(cmd.equals("family._getFamily")){
                handleFamilyResult(true, event.getResult(), false);
            }else if(cmd.equals("family.editFamily")){
                handleEditResult(true, event.getResult());
            }else if(cmd.equals("family.setUpFamily")){
                handleCreateResult(true, event.getResult());
            }
        }
    }

    /**
     * Same routing as onSuccess, passing the ErrorEvent itself as the handler data.
     */
    @Override
    public void onError(ErrorEvent errorEvent) {
        FamilyJsonReader jsonReader = new FamilyJsonReader(errorEvent.getRequestJson());
        String cmd = jsonReader.getString("cmd");
        Logger.log("Chat", "cmd : " + cmd + "  " + errorEvent.getErrorInfo());
        if(!TextUtils.isEmpty(cmd)){
            if(cmd.equals("family._uploadFamilyPic")){
                handleUploadResult(false, errorEvent);
            }else if(cmd.equals("family._getFamily")){
                handleFamilyResult(false, errorEvent, false);
            }else if(cmd.equals("family.editFamily")){
                handleEditResult(false, errorEvent);
            }else if(cmd.equals("family.setUpFamily")){
                handleCreateResult(false, errorEvent);
            }
        }
    }

    @Override
    public boolean isDialogActive() {
        return isAdded();
    }

    /**
     * Clears the loading dialog shown by setCoverPath, then reports the upload result; the cover
     * on screen is not reverted on failure.
     */
    private void handleUploadResult(boolean success, Object data){
        dismissLoading();
        if(success){
            Response response = new Response(data.toString());
            if(response.isSuccess()){
                ToastUtils2.show(R.string.upload_success);
            }else {
                ToastUtils.show(response.code);
            }
        }else {
            ErrorEvent errorEvent = (ErrorEvent)data;
            ToastUtils.show(errorEvent.getMessage());
        }
    }

    /**
     * Edit mode text shows only the new size and the upgrade price; create text also shows the
     * total and the fixed base price.
     */
    private void showConfirmDialog(int peopleSize, int price, int basePrice, int inputPrice,
                                   View.OnClickListener listener){
        dismissConfirmDialog();
        String content;
        if(isEditMode()){
            content = getString(R.string.family_edit_tip_content, String.valueOf(peopleSize),
                    String.valueOf(inputPrice));
        }else {
            content = getString(R.string.family_create_tip_content, String.valueOf(peopleSize),
                    String.valueOf(price), String.valueOf(basePrice), String.valueOf(inputPrice));
        }
        // Only the positive button gets the listener that sends the request.
        confirmDialog = AlertDialog.newInstance(getString(R.string.prompt), content, getString(R.string.submit), null);
        confirmDialog.setPositiveClickListener(listener);
        getChildFragmentManager().beginTransaction().add(confirmDialog, null).commitAllowingStateLoss();
    }

    /**
     * Called before showing a new dialog and when confirming, so at most one confirm dialog is
     * kept.
     */
    private void dismissConfirmDialog(){
        if(confirmDialog != null){
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    private int getSelectedPrice(){
        return sizeList.get(sizeIndex).cost;
    }

    /**
     * Turns each sizeTable row into a FamilySizeInfo in table order, so indexes into sizeList
     * match the table rows and rise with member count; rows are appended to any existing list.
     */
    private void initSizeOptions(){
        if(sizeList == null){
            sizeList = new ArrayList<>();
        }

        int len = sizeTable.length;
        Object object[];
        for (int i = 0; i < len; i++) {
            object = sizeTable[i];
            FamilySizeInfo sizeItem = new FamilySizeInfo();
            sizeItem.size = (int) object[0];
            sizeItem.label = getResources().getString((int) object[1]);
            sizeItem.cost = (int) object[2];
            sizeList.add(sizeItem);
        }
    }
}
