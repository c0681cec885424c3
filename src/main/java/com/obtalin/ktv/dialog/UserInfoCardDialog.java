/*
 * Shows a profile card for one KTV room user and, when the viewer may manage that user, an admin
 * menu of room operations. Arguments from newInstance are read in onCreate, where a
 * UserCardPresenter is built. The presenter is started in onActivityCreated and pushes the loaded
 * UserInfo back through bindUserInfo, which fills the text views, status line and a row of up to
 * three photos. Admin choices flow from adminMenuListener to a BottomOptionsDialog, then to
 * showManageConfirm, and on confirmation to IM messages or BannerRequestManager calls that carry a
 * URL-encoded JSON payload. onDestroyView stops the presenter and clears the cached user.
 */
package com.obtalin.ktv.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.AppData;
import com.obtalin.mvp.BlackListContract;
import com.obtalin.component.AvatarView;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.dialog.BottomOptionsDialog;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.im.IMProtoControler;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.presenter.RoomUserContract;
import com.obtalin.ktv.presenter.UserCardPresenter;
import com.obtalin.ktv.utils.KtvUtils;
import com.obtalin.model.PhotoInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.ChatNavigator;
import com.obtalin.util.ExceptionLogUtil;
import com.utils.Logger;
import com.task.HttpJsonTask;
import com.codec.UrlCodec;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

/**
 * 个人信息卡
 */
public class UserInfoCardDialog extends BaseCustomDialog implements View.OnClickListener, RoomUserContract.View {

    /**
     * Id of the user the card describes; it is compared against the logged-in uid to hide
     * self-targeted actions.
     */
    private int userId;

    private LinearLayout photosLayout;
    private TextView nameView;
    private TextView focusView;
    private AvatarView avatarView;
    private TextView statusView;
    private TextView attentionView;
    private TextView talkView;
    private TextView moreView;
    private View adminView; // 管理

    private UserCardPresenter presenter;
    private UserInfo userInfo;

    /**
     * True only between onResume and onPause; exposed through applyWindowParams.
     */
    private boolean resumed;

    private KtvRoomInfo roomInfo;

    private int userStatus; // 0 -- waiting, 1 -- singing
    private int songId;
    private String songName;
    private boolean isChorus;

    /**
     * Dialog width in dp, converted to pixels in onCreate.
     */
    private final int maxDialogWidth = 300;
    /**
     * Caps how many photos bindUserInfo lays out, however many the user has.
     */
    private final int maxPhotos = 3;


    /**
     * The Bundle keys written here must match the keys read in onCreate; roomInfo may be null,
     * which turns off the admin menu and makes report submission fail.
     */
    public static UserInfoCardDialog newInstance(int userId, int userStatus, int songId, String songName, boolean isChorus, Parcelable roomInfo) {
        UserInfoCardDialog dialog = new UserInfoCardDialog();
        Bundle args = new Bundle();
        args.putInt("UID", userId);
        args.putInt("User_Status", userStatus);
        args.putString("Song_Name", songName);
        args.putBoolean("IS_CHORUS", isChorus);
        args.putParcelable("room_info", roomInfo);
        args.putInt("Song_Id", songId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setSize(DensityUtils.dpToPx(getContext(), maxDialogWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        disableAnimation();

        // A missing "UID" falls back to 0.
        userId = getArguments().getInt("UID", 0);
        userStatus = getArguments().getInt("User_Status");
        songName = getArguments().getString("Song_Name");
        songId = getArguments().getInt("Song_Id", 0);
        isChorus = getArguments().getBoolean("IS_CHORUS", false);
        roomInfo = getArguments().getParcelable("room_info");
        // The presenter is created after the arguments are read because it is built with userId;
        // the request only starts in onActivityCreated.
        super.onCreate(savedInstanceState);

        // 数据请求
        presenter = new UserCardPresenter(userId, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_user_info_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = (TextView) findView(R.id.tv_name);
        avatarView = (AvatarView) findView(R.id.avatar);
        focusView = (TextView) findView(R.id.tv_focus);
        statusView = (TextView) findView(R.id.tv_status);
        findView(R.id.close).setOnClickListener(this);
        photosLayout = (LinearLayout) findView(R.id.ll_photos);
        findView(R.id.touch).setOnClickListener(this);

        attentionView = (TextView) findView(R.id.tv_attention);
        attentionView.setOnClickListener(this);
        talkView = (TextView) findView(R.id.tv_talk);
        // Placeholder mention text; bindUserInfo replaces it according to the user's sex.
        talkView.setText("@他");
        talkView.setOnClickListener(this);
        moreView = (TextView) findView(R.id.tv_more);
        moreView.setOnClickListener(this);

        adminView = findView(R.id.tv_more1);
        UserInfoManager.getInstance().getUserInfo(userId, null);
        // Checked here and again in bindUserInfo; the admin listener is attached only when
        // canManage is true, which guarantees roomInfo is non-null when the menu builds.
        if (canManage()) {
            adminView.setVisibility(View.VISIBLE);
            adminView.setOnClickListener(adminMenuListener);
        }

        View reportView = findView(R.id.tv_report);
        reportView.setOnClickListener(this);

        // Reporting oneself is hidden; every other user gets the report entry.
        if (userId == AppData.getInstance().tokenInfo.uid) {
            reportView.setVisibility(View.GONE);
        } else {
            reportView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null once onDestroyView has run, so a recreated view does not restart a stopped
        // presenter.
        if (presenter != null) {
            presenter.start();
        }
    }

    /**
     * Presenter callback; a null info leaves the card unchanged.
     */
    @Override
    public void bindUserInfo(final UserInfo info) {
        if (info == null) {
            return;
        }

        if (adminView != null && canManage()) {
            adminView.setVisibility(View.VISIBLE);
            adminView.setOnClickListener(adminMenuListener);
        }

        // Backgrounds are cleared to transparent and widths set to wrap_content so the three text
        // views size to the real text being bound.
        clearBackground(nameView);
        clearBackground(focusView);
        clearBackground(statusView);

        setWrapWidth(nameView);
        setWrapWidth(statusView);
        setWrapWidth(focusView);

        // For one's own card both follow and mention are disabled; for others, follow stays
        // enabled only while the user is not yet a fan.
        if (info.getUid() == AppData.getInstance().tokenInfo.uid) {
            attentionView.setEnabled(false);
            talkView.setEnabled(false);
        } else {
            talkView.setEnabled(true);
            attentionView.setEnabled(!info.isFan());
        }

        if (info.isFan()) {
            attentionView.setText(getString(R.string.focused));
        } else {
            attentionView.setText(getString(R.string.attention));
        }

        // Sex 1 gets "@他"; any other value, including unknown, gets "@她".
        if (info.getSex() == 1) {
            talkView.setText("@他");
        } else {
            talkView.setText("@她");
        }

        userInfo = info;
        avatarView.loadAvatar(info.getUid());
        nameView.setText(info.getNick());

        focusView.setText(getString(R.string.people_focus_count, String.valueOf(info.getFocus())));

        // Status 0 formats the waiting text and 1 the singing text, both with songName; any other
        // status shows an empty line.
        String name = null;
        if (userStatus == 0) {
            name = getString(R.string.status_waiting, songName);
        } else if (userStatus == 1) {
            name = getString(R.string.status_singing, songName);

        } else {
            name = "";
        }
        statusView.setText(name);

        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the status opens the song only for a positive songId, passing along the
                // chorus flag.
                if (songId > 0) {
                    NavigationUtils.openSong(songId, isChorus);
                }
            }
        });

        // A null or empty photo list hides the row entirely.
        if (info.mPhotoList == null || info.mPhotoList.isEmpty()) {
            photosLayout.setVisibility(View.GONE);
        } else {
            photosLayout.setVisibility(View.VISIBLE);
            // Image size depends on the row's measured width, so the tiles are built from a global
            // layout callback instead of immediately.
            photosLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int w = photosLayout.getMeasuredWidth();
                    // Layout can report width 0 first; the listener stays registered until a
                    // positive width arrives, then removes itself so the tiles are built once.
                    if (w > 0) { // 布局结束后删除监听器
                        photosLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int count = Math.min(maxPhotos, info.mPhotoList.size());
                        photosLayout.removeAllViews(); // 避免重复添加
                        int margin = DensityUtils.dpToPx(getContext(), 8);
                        // Three equal squares plus two 8 dp gaps fill the width, e.g. w = 840 px
                        // and margin = 24 px gives (840 - 48) / 3 = 264 px per tile. The size
                        // stays a third of the width even when fewer photos exist.
                        int imageSize = (w - margin * 2) / 3; // 计算图片宽高，留中间间隔8dp
                        for (int i = 0; i < count; i++) {
                            PhotoInfo photo = info.mPhotoList.get(i);
                            ImageView imageView = new ImageView(getContext());
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setBackgroundColor(Color.parseColor("#F1F1F1"));
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
                            // Only tiles after the first get the left gap, so the gaps fall
                            // between the images and not at the edges.
                            if (i > 0) {
                                params.leftMargin = margin;
                            }
                            imageView.setLayoutParams(params);

                            // Loads each photo as a bitmap with rounded corners of radius 10 and
                            // margin 0, caching both source and result on disk.
                            com.bumptech.glide.Glide.with(getContext())
                                    .load(photo.url)
                                    .asBitmap()
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .transform(new RoundedCornersTransformation(getContext(), 10, 0))
                                    .into(imageView);
                            photosLayout.addView(imageView);
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when room info exists, the target is not the viewer, and either the viewer is a
     * room admin per KtvUtils or the viewer is the presenter and the target is not. && binds
     * tighter than ||, so a presenter who is also an admin passes through the admin branch.
     */
    private boolean canManage() {
        int myId = AppData.getInstance().tokenInfo.uid;
        return roomInfo != null && userId != myId
                &&
                (KtvUtils.isRoomAdmin(myId, roomInfo)
                || roomInfo.isPresenter(myId) && !roomInfo.isPresenter(userId));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // fall through
            case R.id.touch:
                dismissAllowingStateLoss();
                break;
            case R.id.tv_attention:
                if (presenter != null) {
                    presenter.toggleAttention();
                }
                break;
            case R.id.tv_talk:
                UserInfoManager manager = UserInfoManager.getInstance();
                // Mention target is the user's nick when a non-empty one is available, otherwise
                // the numeric uid as text.
                UserInfo info = manager.getUserInfo(userId, null);
                String id = String.valueOf(userId);
                ChatNavigator.openChat((info == null || TextUtils.isEmpty(info.getNick())) ? id : info.getNick());
                dismissAllowingStateLoss();
                break;
            case R.id.tv_more:
                // Before bindUserInfo has run, or after onDestroyView, the tap does nothing and
                // the dialog stays open.
                if (userInfo == null) {
                    return;
                }

                dismissAllowingStateLoss();
                NavigationUtils.openUserSpace(userInfo.getUid(), userInfo.getNick());
                break;
            case R.id.tv_report:
                showReportDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getThemeType() {
        return 2;
    }

    /**
     * Casts to UserCardPresenter, so passing any other presenter type throws ClassCastException.
     */
    @Override
    public void setPresenter(BlackListContract.Presenter presenter) {
        this.presenter = (UserCardPresenter) presenter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping and nulling the presenter keeps its callbacks away from the destroyed views and
        // makes the follow button a no-op.
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }
        userInfo = null;
    }

    private void setWrapWidth(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
    }

    private void clearBackground(View view) {
        view.setBackgroundColor(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Reports whether the dialog is between onResume and onPause.
     */
    public boolean applyWindowParams() {
        return resumed;
    }

    /**
     * Kept in a field so its own button listeners can dismiss it.
     */
    private AlertDialog reportDialog;
    // 举报
    public void showReportDialog() {

        // Confirm submits the report and then closes; cancel only closes.
        reportDialog = DialogUtils2.showConfirm(R.string.title_tip, R.string.report_text_with_ktv,
                R.string.conform, R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitReport(); // 发起举报
                        reportDialog.dismissAllowingStateLoss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportDialog.dismissAllowingStateLoss();
                    }
                });
    }

    /**
     * Sends the room id and a fixed report text through the exception upload channel under the
     * "ktvFeedback" tag, and shows the success toast only when the response parses as success. Any
     * thrown exception, including one from a null roomInfo, ends in the failure toast.
     */
    private void submitReport() {
        try {
            JSONObject data = new JSONObject();
            data.put("id", roomInfo.getId());
            data.put("text", getResources().getString(R.string.report_content));
            ExceptionLogUtil.uploadException("ktvFeedback", data.toString(), new HttpJsonTask.HttpResponseHandler() {
                @Override
                public void onHttpTaskResponse(int index, int code, JSONObject data) {
                    HttpJsonResponse rsp = new HttpJsonResponse(data);
                    if (rsp.isSuccess()) {
                        ToastUtils2.showToast(R.string.report_success);
                    } else {
                        ToastUtils2.showToast(R.string.report_fail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils2.showToast(R.string.report_fail);
        }
    }

    /**
     * op is the string resource id of the chosen menu option and userName is that option's display
     * text.
     */
    private void showManageConfirm(final int op, String userName) {
        // Shown name falls back from the cached non-empty nick to the uid.
        String txt = String.valueOf(userId);
        UserInfo userInfo = UserInfoManager.getInstance().getCacheUserInfo(userId);
        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.getNick())) {
                txt = userInfo.getNick();
            }
        }

        String msg;
        // Adding to the black list and handing over presenter use fixed warning texts; every other
        // operation shows the target name joined with the option text.
        if (op == R.string.ktv_admin_menu_black_list_add) {
            msg = getString(R.string.tips_ktv_admin_menu_black_list_add); // 添加黑名单除了文字说明，还有移出房间的隐含操作
        } else if (op == R.string.presenter_opt_set_presenter) {
            msg = getString(R.string.tips_presenter_opt_set_presenter);
        } else {
            msg = getString(R.string.are_you_sure_confirm, txt + userName);
        }
        final AlertDialog confirm = AlertDialog.newInstance(getString(R.string.warning), msg, getString(R.string.submit), getString(R.string.cancel));
        confirm.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty payload means encoding failed, so nothing is sent, but the confirm
                // dialog still closes.
                String encodeContent = buildEncodedPayload();
                if (!TextUtils.isEmpty(encodeContent)) {
                    KtvRoomInfo room = roomInfo;
                    switch (op) {
                        case R.string.ktv_admin_menu_mute:
                            IMProtoControler.getInstance().sendMessage(userId, 9, encodeContent);
                            break;
                        // The kick-off-mic message goes out only if the target is the current
                        // singer or is on a mic, per KtvManager.
                        case R.string.ktv_admin_menu_kick_off_mic:
                            // 离开麦位推送
                            if (userId == KtvManager.getInstance().getCurrentSingerId() || KtvManager.getInstance().isOnMic(userId)) { // 已上麦，才发送下麦消息
                                IMProtoControler.getInstance().sendMessage(userId, 7, encodeContent);
                            }
                            break;
                        case R.string.ktv_admin_menu_kick_off_room:
                            sendRoomNotice(encodeContent);
                            break;
                        // Black-listing both records the user on the server and runs the same
                        // removal as kicking from the room.
                        case R.string.ktv_admin_menu_black_list_add:
                            BannerRequestManager.getInstance().addBlackList(room.getId(), userId);
                            // 把用户移出房间
                            sendRoomNotice(encodeContent);
                            break;
                        case R.string.ktv_admin_menu_admin_set:
                            BannerRequestManager.getInstance().addAdmin(room.getId(), userId);
                            break;
                        case R.string.ktv_admin_menu_admin_cancel:
                            BannerRequestManager.getInstance().removeAdmin(room.getId(), userId);
                            break;
                        case R.string.presenter_opt_set_presenter:
                            KtvManager2.getInstance().setRoomPresenter(userId);
                            break;
                    }

                }
                // Closes on every path, whether or not an operation was sent.
                confirm.dismiss();
            }
        });
        confirm.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.dismiss();
            }
        });
        confirm.show(getFragmentManager(), null);
    }

    /**
     * Builds JSON with roomId, toUid and managerUid, logs it, and URL-encodes it as UTF-8. Any
     * exception leaves the empty string, which the caller treats as failure.
     */
    private String buildEncodedPayload() {
        String encodeContent = "";
        try {
            JSONObject joObj = new JSONObject();
            joObj.put("roomId", roomInfo.getId());
            joObj.put("toUid", userId);
            joObj.put("managerUid", AppData.getInstance().tokenInfo.uid);
            Logger.log("Chat", "SendContent -------> " + joObj.toString());
            encodeContent = UrlCodec.encode(joObj.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeContent;
    }

    private void sendRoomNotice(String data) {
        // A null payload is ignored.
        if (data != null) {
            // 在麦上才能执行
            if (KtvManager.getInstance().getMicUserIds().contains(userId)) {
                // Runs only when the target is in the mic user list: it sends a type 8 message and
                // then asks KtvManager2 to kick the user. For users off the mic nothing happens.
                IMProtoControler.getInstance().sendMessage(userId, 8, data);
                KtvManager2.getInstance().kickUser(userId);
            }
        }
    }

    /**
     * Builds the option list in display order. The set-presenter option always comes first. The
     * presenter alone gets an admin set or cancel entry for non-presenter targets. An admin target
     * can be black-listed only by the presenter, while others can be black-listed by anyone
     * reaching this menu. Kick-off-mic, kick-off-room and mute always end the list.
     */
    private View.OnClickListener adminMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<Integer> list = new ArrayList<>();

            list.add(R.string.presenter_opt_set_presenter);

            // 主播 设置/解除 管理员
            if (roomInfo.getPresenterId() == UserInfoManager.getInstance().getMyUid()) {
                // e.g. for a presenter viewing an existing admin, the entry offered is admin
                // cancel rather than admin set.
                if (userId != roomInfo.getPresenterId()) {
                    if (roomInfo.isAdmin(userId)) {
                        list.add(R.string.ktv_admin_menu_admin_cancel);
                    } else {
                        list.add(R.string.ktv_admin_menu_admin_set);
                    }
                }
            }

            // 若是管理员，主播添加黑名单；若不是管理员，管理员或主播可以添加黑名单
            if (roomInfo.isAdmin(userId)) {
                if (roomInfo.getPresenterId() == UserInfoManager.getInstance().getMyUid()) { // 主播对管理员
                    list.add(R.string.ktv_admin_menu_black_list_add);
                }
            } else {
                list.add(R.string.ktv_admin_menu_black_list_add);
            }

            // Example: an admin who is not the presenter, viewing an ordinary user, sees set
            // presenter, black list, kick off mic, kick off room and mute.
            list.add(R.string.ktv_admin_menu_kick_off_mic);
            list.add(R.string.ktv_admin_menu_kick_off_room);
            list.add(R.string.ktv_admin_menu_mute);
            // The option id passed back is the string resource id added above, which
            // showManageConfirm switches on.
            BottomOptionsDialog.OptionListener listener = new BottomOptionsDialog.OptionListener() {
                @Override
                public void onOptionSelected(int position, int id, String text) {
                    showManageConfirm(id, text);
                }
            };
            BottomOptionsDialog dialog = BottomOptionsDialog.newInstance(list, true, listener);
            // Shown through the child fragment manager so the option sheet is tied to this dialog.
            dialog.show(getChildFragmentManager(), "ManageOptionDialog");
        }
    };
}
