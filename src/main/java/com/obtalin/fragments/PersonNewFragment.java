/*
 * Shows the signed-in user's profile header (avatar, a blurred copy of it as background, nickname,
 * id, level and brand icons, fan, focus, friend and favorite counts), the unread badges of four
 * message lists and the chat entry, and a set of entries that open other screens. onCreateView
 * offsets the header by the "top_padding" argument; initView binds views, fills guest or uid
 * placeholders and subscribes to EventBus; refreshUserInfo then fills the header from the
 * arguments or UserInfoManager. The arguments also serve as a cache: each refresh that finds a
 * user writes it and the session TokenInfo back as "info" and "token", and the next refresh reads
 * them first. EventBus events drive later header refreshes, badge counts and the IM spinner and
 * relogin bar.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.activity.FansActivity;
import com.obtalin.activity.FavoriteActivity;
import com.obtalin.activity.FocusActivity;
import com.obtalin.activity.MyWalletActivity;
import com.obtalin.activity.MyWorksNewActivity;
import com.obtalin.activity.PhotoActivity;
import com.obtalin.activity.PublishedChorusActivity;
import com.obtalin.activity.SettingActivity;
import com.obtalin.activity.UserInfoEditActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.AvatarView;
import com.obtalin.controller.LoginController;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.family.utils.RankIconHelper;
import com.obtalin.im.IMActivity;
import com.obtalin.im.IMProtoControler;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.util.BlurTransformation;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.ResourceUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.Logger;
import com.utils.ViewInject;
import com.utils.ViewInjector;

import de.greenrobot.event.EventBus;

/**
 * One click handler serves both the bindClick fields and the views wired in initViews, so every
 * tappable id is dispatched in onClick's switch.
 */
public class PersonNewFragment extends BaseLazyFragment implements
        View.OnClickListener {
    private static final String TAG = PersonFragment.class.getSimpleName();
    /**
     * Relogin bar, made visible by ON_IM_LOGIN_FAILED or ON_IM_DISCONNECT; a tap runs reLogin,
     * which swaps it for the spinner.
     */
    @ViewInject(id = R.id.ll_relogin, bindClick = true)
    private LinearLayout ll_relogin;
    /**
     * IM spinner: onFragmentResume shows it unless IM is logged in or the session is a guest, and
     * the EventData handler toggles it as the IM state changes.
     */
    @ViewInject(id = R.id.progressBar_im)
    private ProgressBar progressBar_im;
    @ViewInject(id = R.id.me_myfans_layout, bindClick = true)
    private TextView tv_fans;
    @ViewInject(id = R.id.me_focus_layout, bindClick = true)
    private TextView tv_focus;
    @ViewInject(id = R.id.me_favorite_layout, bindClick = true)
    private TextView tv_favorites;

    /**
     * The message entries below each hold their unread badge TextView at child index 1, which
     * refreshBadges reads by position.
     */
    @ViewInject(id = R.id.ll_notification, bindClick = true)
    private View ll_notification;
    @ViewInject(id = R.id.ll_gift, bindClick = true)
    private View ll_gift;
    @ViewInject(id = R.id.ll_comment, bindClick = true)
    private View ll_comment;
    @ViewInject(id = R.id.ll_secretary, bindClick = true)
    private View ll_secretary;

    /**
     * Pixel offset from the "top_padding" argument, applied as top padding to the info block and
     * as top margin to the spinner and relogin bar; 0 when absent.
     */
    private int topPadding;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView idText;
    private ImageView levelIcon;
    private ImageView brandIcon;
    @ViewInject(id = R.id.img_bg)
    private ImageView img_bg;
    @ViewInject(id = R.id.tv_friends, bindClick = true)
    private TextView tv_friends;
    @ViewInject(id = R.id.ll_msg, bindClick = true)
    private View ll_msg;

    /**
     * False until refreshUserInfo finds a UserInfo; while false, onFragmentResume retries the
     * refresh, and once true later changes arrive only through B_MY_INFO_UPDATE.
     */
    private boolean dataLoaded;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_person_new, container, false);
        Bundle args = getArguments();
        if (args != null) {
            topPadding = args.getInt("top_padding", 0);
        }
        // Sets only the top edge and zeroes the other three, overriding any padding the layout
        // gives person_info_layout.
        view.findViewById(R.id.person_info_layout).setPadding(0, topPadding, 0, 0);
        // The cast requires the spinner and relogin bar to sit directly in a FrameLayout; their
        // existing params are changed in place and take effect on the first layout pass.
        FrameLayout.LayoutParams layoutLp = (FrameLayout.LayoutParams) view.findViewById(R.id.progressBar_im).getLayoutParams();
        layoutLp.topMargin = topPadding;
        layoutLp = (FrameLayout.LayoutParams) view.findViewById(R.id.ll_relogin).getLayoutParams();
        layoutLp.topMargin = topPadding;
        return view;
    }

    @Override
    protected void initView(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        // Reset on every view creation so a recreated view is refilled on its next resume.
        dataLoaded = false;
        // Must run before initViews and refreshUserInfo, which read injected fields such as
        // tv_fans, tv_friends and img_bg.
        ViewInjector.inject(this, contentView, this);
        initViews(contentView);
        // Pairs with the unregister in onFragmentDestroyView; the onEventMainThread methods are
        // called on the main thread by EventBus, so they may touch views directly.
        EventBus.getDefault().register(this);
    }

    /**
     * The keys "LAZY" and "top_padding" must match the ones read back; onCreateView reads
     * "top_padding" and falls back to 0 when it is missing.
     */
    public static PersonNewFragment newInstance(int topPadding, boolean lazy) {
        PersonNewFragment personFragment = new PersonNewFragment();
        Bundle args = new Bundle();
        args.putBoolean("LAZY", lazy);
        args.putInt("top_padding", topPadding);
        personFragment.setArguments(args);

        return personFragment;
    }

    private void initViews(View view) {
        view.findViewById(R.id.me_myworks_layout).setOnClickListener(this);
        view.findViewById(R.id.me_settings_layout).setOnClickListener(this);
        view.findViewById(R.id.me_wallet_layout).setOnClickListener(this);
        view.findViewById(R.id.me_mine_layout).setOnClickListener(this);
        view.findViewById(R.id.me_album_layout).setOnClickListener(this);
        view.findViewById(R.id.designation_layout).setOnClickListener(this);
        view.findViewById(R.id.me_localsongs_layout).setOnClickListener(this);
        view.findViewById(R.id.me_mine_layout).setOnClickListener(this);
        view.findViewById(R.id.me_mychorus_layout).setOnClickListener(this);

        // avatarImage is cast to AvatarView when uid is non-zero, so the layout must use an
        // AvatarView for me_avatar_icon.
        ImageView avatarImage = (ImageView) view.findViewById(R.id.me_avatar_icon);
        TextView nameText = (TextView) view.findViewById(R.id.me_name_tv);
        idText = (TextView) view.findViewById(R.id.me_no_tv);
        levelIcon = (ImageView) view.findViewById(R.id.me_level_tv);
        levelIcon.setOnClickListener(this);
        brandIcon = (ImageView) view.findViewById(R.id.img_brand);

        this.avatarImage = avatarImage;
        this.nameText = nameText;

        // A uid of 0 is treated as no signed-in user here: the guest label, an empty id and a
        // tappable avatar.
        int uid = AppData.getInstance().tokenInfo.uid;
        if (uid == 0) {
            this.nameText.setText(R.string.guest);
            this.idText.setText("");
            // The avatar id has no case in onClick's switch, so a tap only reaches the guest check
            // at its start.
            avatarImage.setOnClickListener(this);
        } else {
            this.nameText.setText(SettingsManager.getInstance().getNickname());
            // rc_id is a format string filled with the uid, so uid 12345 is passed as its single
            // argument.
            idText.setText(getString(R.string.rc_id, uid));
            ((AvatarView) avatarImage).setUid(uid);
        }

        // The decorative frame stays hidden unless the screen counts as large.
        if (DensityUtils.isLargeScreen()) {
            View iv_person_frame = view.findViewById(R.id.iv_frame);
            iv_person_frame.setVisibility(View.VISIBLE);
        }

        // This call may replace the placeholders above with data from the arguments or from
        // UserInfoManager.
        refreshUserInfo();
    }

    @Override
    public void onFragmentResume() {
        // Avoids re-fetching on every resume once the header has been filled; badges and the
        // spinner are still updated below.
        if (!dataLoaded) {
            refreshUserInfo();
        }
        // Badge counts are read again on each resume rather than kept from the chat events.
        refreshBadges();

        // Guests never see the spinner, because IM is not expected to log them in; only the
        // spinner is set here, the relogin bar keeps its last state.
        boolean hideReloading = IMProtoControler.getInstance().isLogined() || LoginController.getInstance().isLoginByGuest();
        progressBar_im.setVisibility(hideReloading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onFragmentDestroyView() {
        // After this, events no longer reach handlers that would touch the destroyed views.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event code B_MY_INFO_UPDATE reloads the header. All other codes are ignored.
     */
    public void onEventMainThread(ClientEvent msg) {
        switch (msg.type) {
            case ClientEvent.B_MY_INFO_UPDATE:
                refreshUserInfo();
                break;

            default:
                break;
        }
    }

    /**
     * Finds the user to show. It uses the "info" argument first, then UserInfoManager's current user.
     * A "token" argument is written into the session. On success, both are stored back into the
     * arguments.
     */
    private void refreshUserInfo() {
        String token = AppData.getInstance().tokenInfo.token;
        // The literal string "null" is rejected as well as a null token; on this path the avatar,
        // icons, counts and dataLoaded are left as they were.
        if (token == null || token.equals("null") || LoginController.getInstance().isLoginByGuest()) {
            nameText.setText(R.string.guest);
            idText.setText("");
            return;
        }

        UserInfo userInfo = null;
        Bundle args = getArguments();
        if (args != null) {
            userInfo = args.getParcelable("info");
            if (userInfo != null) {
                // Seeds UserInfoManager only when it has no current user; getMyInfo is
                // dereferenced right after setMyUid, so setMyUid must leave a current user in
                // place.
                if (UserInfoManager.getInstance().getMyInfo() == null) {
                    UserInfoManager.getInstance().setMyUid(userInfo.getUid());
                    UserInfoManager.getInstance().getMyInfo().updateFrom(userInfo);
                }

                Logger.e("Pers", "userInfo " + userInfo);
            } else {
                // Without saved info the manager's current user is used, which may still be null.
                userInfo = UserInfoManager.getInstance().getMyInfo();
            }

            // Restores the saved token and uid into the session. Event B_UPDATE_FRIENDS is posted
            // and the user refreshed only when the previous uid was 0 or less. Restoring over an
            // existing uid posts nothing.
            TokenInfo tokenInfo = args.getParcelable("token");
            if (tokenInfo != null) {
                Logger.e("Pers", "tokenInfo uid:" + tokenInfo.uid);
                AppData.getInstance().tokenInfo.token = tokenInfo.token;
                int oldUid = AppData.getInstance().tokenInfo.uid;
                AppData.getInstance().tokenInfo.uid = tokenInfo.uid;
                if (oldUid <= 0) {
                    EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPDATE_FRIENDS, null));
                    UserInfoManager.getInstance().updateMyInfo();
                }
            }
        } else {
            // No arguments at all: the manager's user is the only source, and the block below then
            // creates the arguments.
            userInfo = UserInfoManager.getInstance().getMyInfo();
        }

        // With no user found, only the level icon is hidden; the friend and favorite counts at the
        // end are still refreshed.
        if (userInfo != null) {

            // The same avatar URL feeds two views: ImageLoader fills the avatar here, Glide fills
            // the blurred background below.
            ImageLoader.getInstance().displayImage(userInfo.getAvatarUrl(), avatarImage, AppApplication.getContext().getImageOptions());
            // Checked again because a restored token above may have just set the uid.
            if (AppData.getInstance().tokenInfo.uid == 0) {
                nameText.setText(R.string.guest);
            } else {
                // An empty nickname shows "loading..." until a later B_MY_INFO_UPDATE refresh
                // supplies it.
                nameText.setText(DensityUtils.isEmptyText(userInfo.getNick()) ? "loading..." : userInfo.getNick());
            }
            // The brand icon is set only for a positive brand id that maps to a positive resource;
            // otherwise the previous image stays.
            if (userInfo.brandInfo != null && userInfo.brandInfo.id > 0) {
                int src = RankIconHelper.getInstance().getRankIcon(userInfo.brandInfo.id);
                if (src > 0) {
                    brandIcon.setImageResource(src);
                }

            }
            // Level 0 or above shows its icon, for example level 3 maps through
            // ResourceUtils.getLevelIcon; a negative level such as -1 hides the icon.
            if (userInfo.level >= 0) {
                int levelIconRes = ResourceUtils.getLevelIcon(userInfo.level, getContext());
                levelIcon.setImageResource(levelIconRes);
                if (levelIcon.getVisibility() != View.VISIBLE) {
                    levelIcon.setVisibility(View.VISIBLE);
                }
            } else {
                levelIcon.setVisibility(View.GONE);
            }
            idText.setVisibility(View.VISIBLE);
            idText.setText(getString(R.string.rc_id, userInfo.getUid()));
            tv_fans.setText(getString(R.string.fans_num_format, userInfo.getFans()));
            tv_focus.setText(getString(R.string.focus_num_format, userInfo.getFocus()));

            // Placeholder and error both use the default header background, so a missing or
            // failing avatar URL still leaves a background; dontAnimate skips Glide's fade-in.
            Glide.with(this)
                    .load(userInfo.getAvatarUrl())
                    .asBitmap()
                    .placeholder(R.drawable.person_header_default_bg)
                    .error(R.drawable.person_header_default_bg)
                    .transform(new Transformation[]{new BlurTransformation(getContext(), 10)})
                    .dontAnimate()
                    .into(img_bg);
            // Set here, after the views are filled, so onFragmentResume stops retrying only once a
            // user has been shown.
            dataLoaded = true;
            // Saving both values lets a recreated fragment show the same user and restore the
            // token through the branch above.
            if (args == null) {
                args = new Bundle();
                args.putParcelable("info", userInfo);
                args.putParcelable("token", AppData.getInstance().tokenInfo);
                setArguments(args);
            } else {
                args.putParcelable("info", userInfo);
                args.putParcelable("token", AppData.getInstance().tokenInfo);
                Logger.e("pers", "save info:" + userInfo.getUid());
            }
        } else {
            levelIcon.setVisibility(View.GONE);
        }
        // Counts of 0 or less leave the text the layout already had.
        int count = SettingsManager.getInstance().getFriendCount();
        if (count > 0) {
            tv_friends.setText(getString(R.string.friends_format, count));
        }
        count = SettingsManager.getInstance().getFavoriteCount();
        if (count > 0) {
            tv_favorites.setText(getString(R.string.favorites_format, count));
        }
    }

    /**
     * IM state handling: ON_IM_RECONNECTINGD shows the spinner; ON_IM_LOGIN_SUCCESS hides both the
     * spinner and the relogin bar; ON_IM_LOGIN_FAILED and ON_IM_DISCONNECT replace the spinner with
     * the relogin bar; ON_IM_CHAT_MESSAGE and ON_IM_CHAT_CHNAGE recount the badges.
     * ON_LOGIN_BY_GUEST removes the saved info and token from the arguments, so the next refresh
     * ignores them.
     */
    public void onEventMainThread(EventData msg) {
        switch (msg.type) {

            case ShowEvent.ON_IM_CHAT_MESSAGE:
            case ShowEvent.ON_IM_CHAT_CHNAGE:
                refreshBadges();
                break;
            case ShowEvent.ON_IM_RECONNECTINGD:
                progressBar_im.setVisibility(View.VISIBLE);
                break;
            case ShowEvent.ON_IM_LOGIN_SUCCESS:
                progressBar_im.setVisibility(View.GONE);
                ll_relogin.setVisibility(View.GONE);
                break;
            case ShowEvent.ON_IM_LOGIN_FAILED:
            case ShowEvent.ON_IM_DISCONNECT:
                ll_relogin.setVisibility(View.VISIBLE);
                progressBar_im.setVisibility(View.GONE);
                break;
            // Clearing both keys also stops the next refresh from writing the previous token and
            // uid back into AppData.
            case ShowEvent.ON_LOGIN_BY_GUEST:
                Bundle args = getArguments();
                if (args != null) {
                    args.remove("info");
                    args.remove("token");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // When the guest check returns true, no entry opens, the relogin bar included.
        if (LoginController.getInstance().checkGuestLogin(true)) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_msg:
                // The same IMActivity opens from tv_friends with 1 instead of 0.
                ActivityLauncher.launch(IMActivity.newIntent(getActivity(), 0));
                break;
            case R.id.ll_notification:
                // Each message entry opens the list type whose unread total refreshBadges shows on
                // it, for example ll_gift opens -5 and its badge reads getUnReadTotal(-5); change
                // both places together.
                NavigationUtils.openMessageList(-2, (String) null);
                break;
            case R.id.ll_gift:
                NavigationUtils.openMessageList(-5, (String) null);
                break;
            case R.id.ll_comment:
                NavigationUtils.openMessageList(-3, (String) null);
                break;
            case R.id.ll_secretary:
                // Only the secretary list is given a title; the other lists pass null.
                NavigationUtils.openMessageList(-4, getString(R.string.secretary));
                break;
            case R.id.ll_relogin:
                reLogin();
                break;
            case R.id.me_myworks_layout:
                startActivity(new Intent(getActivity(), MyWorksNewActivity.class));
                break;
            case R.id.me_album_layout:
                startActivity(new Intent(getActivity(), PhotoActivity.class));
                break;
            case R.id.me_settings_layout:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case R.id.me_wallet_layout:
                ActivityLauncher.launch(MyWalletActivity.class);
                break;
            case R.id.designation_layout:
                NavigationUtils.openWebPage(ResourceUtils.getString(R.string.designation), "http://singapp.example/app/titleChenHao/");
                break;
            case R.id.me_mychorus_layout:
                ActivityLauncher.launch(PublishedChorusActivity.class);
                break;
            case R.id.me_localsongs_layout:
                NavigationUtils.openLocalSongs();
                break;
            case R.id.me_level_tv:
                NavigationUtils.openLevelPage();
                break;
            case R.id.me_mine_layout:
                UserInfo info = UserInfoManager.getInstance().getMyInfo();
                // With no current user a fetch is started and a toast shown, and the editor does
                // not open; the user taps again once the info has loaded.
                if (info == null) {
                    UserInfoManager.getInstance().updateMyInfo();
                    ToastUtils2.show(R.string.getting_user_info, Gravity.CENTER);
                    return;
                }
                Intent intent = new Intent(getActivity(), UserInfoEditActivity.class);
                intent.putExtra("info", info);
                startActivity(intent);

                break;
            case R.id.tv_friends:
                ActivityLauncher.launch(IMActivity.newIntent(getActivity(), 1));
                break;
            case R.id.me_myfans_layout:
                ActivityLauncher.launch(FansActivity.class);
                break;
            case R.id.me_focus_layout:
                ActivityLauncher.launch(FocusActivity.class);
                break;
            case R.id.me_favorite_layout:
                ActivityLauncher.launch(FavoriteActivity.class);
                break;
            case R.id.music_playing:
                ActivityLauncher.launch(WorkActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    // Child 1 of each entry layout is its unread badge
    private void refreshBadges() {
        ChatMsgHelper chatDao = ChatMsgHelper.getInstance();
        // Each badge's text is set even when it is hidden, so a count of 0 leaves "0" behind a
        // GONE view.
        TextView msgTip = (TextView) (((ViewGroup) ll_notification).getChildAt(1));
        msgTip.setVisibility(hasUnread(-2) ? View.VISIBLE : View.GONE);
        msgTip.setText(String.valueOf(chatDao.getUnReadTotal(-2)));

        msgTip = (TextView) ((ViewGroup) ll_gift).getChildAt(1);
        msgTip.setVisibility(hasUnread(-5) ? View.VISIBLE : View.GONE);
        msgTip.setText(String.valueOf(chatDao.getUnReadTotal(-5)));

        msgTip = (TextView) ((ViewGroup) ll_comment).getChildAt(1);
        msgTip.setVisibility(hasUnread(-3) ? View.VISIBLE : View.GONE);
        msgTip.setText(String.valueOf(chatDao.getUnReadTotal(-3)));

        msgTip = (TextView) ((ViewGroup) ll_secretary).getChildAt(1);
        msgTip.setVisibility(hasUnread(-4) ? View.VISIBLE : View.GONE);
        msgTip.setText(String.valueOf(chatDao.getUnReadTotal(-4)));

        msgTip = (TextView) ((ViewGroup) ll_msg).getChildAt(1);
        // The chat badge uses its own unread flag and chat count instead of a per-type total.
        msgTip.setVisibility(chatDao.isChatUnread() ? View.VISIBLE : View.GONE);
        msgTip.setText(String.valueOf(chatDao.getUnreadChatCount()));
    }

    /**
     * True only for a positive total; the count is read again in refreshBadges for the badge text.
     */
    private boolean hasUnread(int type) {
        return ChatMsgHelper.getInstance().getUnReadTotal(type) > 0;
    }

    /**
     * Starts the IM relogin and immediately swaps the relogin bar for the spinner. EventData
     * ON_IM_LOGIN_SUCCESS, ON_IM_LOGIN_FAILED or ON_IM_DISCONNECT later sets the final state.
     */
    public void reLogin() {

        IMProtoControler.getInstance().relogin();
        findViewById(R.id.ll_relogin).setVisibility(View.GONE);
        findViewById(R.id.progressBar_im).setVisibility(View.VISIBLE);
    }

}
