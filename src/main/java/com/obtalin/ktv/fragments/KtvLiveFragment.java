/*
 * Drives the live karaoke room screen. It inflates the room layout, wires its buttons and user
 * lists, and serves as the view for a room presenter injected through setPresenter and as
 * KtvManager's room listener, so both push state in through callbacks such as onPresenterChanged,
 * onMessageInserted, onLyricLoaded and startCountdown. EventBus events arrive in the two
 * onEventMainThread overloads, keyed by integer type, and become dialogs, gift animations, bans
 * and mic changes. Shared state includes the current singer, bottomStatus, the join flag and the
 * queue of full screen gift animations. onCreate reads the room id and registers with EventBus,
 * onCreateView builds views and starts the presenter, onActivityCreated checks bans and IM login
 * before joining, and onDestroyView leaves the room and unregisters.
 */
package com.obtalin.ktv.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.toolsfinal.coder.MD5Coder;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;
import com.nineoldandroids.view.ViewHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.codec.UrlCodec;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.chat.ImChatPanel;
import com.obtalin.component.AvatarView;
import com.obtalin.component.GiftTipView;
import com.obtalin.component.HeartView;
import com.obtalin.component.SingleTipLayout;
import com.obtalin.component.SingleTipView;
import com.obtalin.component.SpaceItemDecoration;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.BottomOptionsDialog;
import com.obtalin.dialog.GiftGivingDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.AudioSettingFragment;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.fragments.BaseShareCompatDialog;
import com.obtalin.fragments.ListDialogFragment;
import com.obtalin.fragments.WebViewFragment;
import com.obtalin.im.IMProtoControler;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.widget.AlertDialog2;
import com.obtalin.ktv.ClickableListAdapter;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.KtvRoomSettings;
import com.obtalin.ktv.KtvUserCache;
import com.obtalin.ktv.adapter.ChatAdapter;
import com.obtalin.ktv.adapter.OnlineUserAdapter;
import com.obtalin.ktv.adapter.UserListAdapter;
import com.obtalin.ktv.adapter.WaitUserAdapter;
import com.obtalin.ktv.beans.KtvQueueSong;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;
import com.obtalin.ktv.beans.gson.PluginInfo;
import com.obtalin.ktv.beans.tip.KtvTipInfo;
import com.obtalin.ktv.callback.KtvSingCallback;
import com.obtalin.ktv.dialog.KtvShareCompatDialog;
import com.obtalin.ktv.dialog.SingOverDialog;
import com.obtalin.ktv.dialog.SongActionTipDialog;
import com.obtalin.ktv.dialog.UserInfoCardDialog;
import com.obtalin.ktv.message.KtvMessage;
import com.obtalin.ktv.utils.KtvAnalyticsHelper;
import com.obtalin.ktv.utils.KtvUserTitles;
import com.obtalin.ktv.views.ChorusAvatarDrawer;
import com.obtalin.template.OnChangedListener;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.GiftResourceManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SimpleTipItemInfo;
import com.obtalin.model.SongInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.model.gson.GiftInfo;
import com.obtalin.model.gson.RedEnvelopesInfo;
import com.obtalin.songlyric.ChorusLyricView;
import com.obtalin.songlyric.ChorusLyricView2;
import com.obtalin.util.AvatarUrlHelper;
import com.obtalin.util.BlurTransformation;
import com.obtalin.util.CacheManager;
import com.obtalin.util.ConfigUtils;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.EllipsizeUtils;
import com.obtalin.util.IoUtils;
import com.obtalin.util.LyricUtils;
import com.obtalin.util.RedEnvelopesListener;
import com.obtalin.util.RedEnvelopesView;
import com.obtalin.util.ResourceUtils;
import com.obtalin.util.SmallRedEnvelopes;
import com.obtalin.util.StrokeTextView;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.ViewAnimEndListener;
import com.obtalin.util.ViewStateHelper;
import com.utils.AnimatorEndListener;
import com.utils.GsonTools;
import com.utils.Logger;
import com.utils.RecyclerViewUtils;
import com.utils.SoundPlayer;

import de.greenrobot.event.EventBus;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the room view interface and several listener interfaces, so one object receives
 * click, chat, room, lyric role, red envelope and view state callbacks, and all of them act on the
 * same fields below.
 */
public class KtvLiveFragment extends BaseFragment implements View.OnClickListener,
        ChatAdapter.ChatAdapterListener, KtvManager.KtvRoomListener, KtvRoomSettings.KtvRoomView, ChorusLyricView.RoleChangeListener,
        RedEnvelopesListener, ViewStateHelper.ViewStateListener {

    private static final String TAG = KtvLiveFragment.class.getSimpleName();
    private View contentView;
    private View loadingView;
    private RecyclerView onlineRecycler;
    private RecyclerView waitRecycler;
    private View rootView;
    private ImageView backgroundImage;
    private AvatarView singerAvatar;
    private TextView singerName;
    private TextView singerNumText;
    private TextView playTimeText;
    private TextView focusButton;
    private TextView roomInfoText;
    private RecyclerView chatRecyclerView;
    private ChatAdapter chatAdapter;
    private TextView wantSingButton;
    private View touchHandlerView;

    private TextView noBodyText;
    private LinearLayout singingPeopleLayout;
    private LinearLayout userInfoLayout;
    private View loadingLyricView;
    private View loadingLyricFailedView;

    /**
     * Seconds left in the current singing turn. tickCountdown decrements it once per tick on the
     * main handler and clamps it at zero, and startCountdown overwrites it for a new turn.
     */
    private volatile int countdownSeconds;
    /**
     * Seconds left before the local skip fires after a sing turn arrives without the tip dialog.
     * It is decremented on the Timer thread, which is why it is volatile, and onResume hands the
     * remaining value to showSongActionTip.
     */
    private volatile int skipSeconds;
    /**
     * Set by startCountdown when the new turn length differs from the stored one, so that the
     * first tick under mic control still redraws the time once before the control text replaces
     * it.
     */
    private boolean needsTimeRefresh;

    /**
     * Read from the hosting activity's "RoomId" intent extra in onCreate. A missing extra leaves
     * 0, and onActivityCreated rejects any value of 0 or less by finishing the activity.
     */
    private int roomId;  //房間ID
    /**
     * True between onResume and onPause. It gates the automatic rejoin of event 2087 and the
     * answer of isActive.
     */
    private boolean isResumed;
    /**
     * Controls whether new chat messages scroll the list to the bottom. A drag away from the end
     * turns it off, and it turns back on when a drag settles on the last row or the unread badge
     * is tapped.
     */
    private boolean autoScroll = true;
    /**
     * A sing over result that arrived while the fragment was stopped. onResume shows
     * pendingSingOverDialog and then clears both fields.
     */
    private boolean pendingSingOver;
    private SingOverDialog pendingSingOverDialog;
    /**
     * True from the start of a drag until the chat list goes idle. While it is set,
     * onMessageInserted leaves the unread badge alone.
     */
    private boolean isDragging;
    /**
     * Set on the first successful join. It makes onJoinRoomSuccess report to KtvManager only once,
     * and onStop marks the room status only for a joined room.
     */
    private boolean hasJoinedRoom;
    /**
     * Index of the last visible chat row, refreshed on every scroll. It is compared with the item
     * count to decide whether a drag ended at the bottom.
     */
    private int lastVisiblePosition;

    /**
     * User now holding the mic, or null when nobody sings. The sound, follow, gift target and stop
     * singing actions compare it with the logged in uid.
     */
    private UserInfo currentSinger;
    /**
     * Holds the song value passed to onPresenterChanged. getSongInfo returns it, and the singer's
     * user card shows it as the song name.
     */
    private String currentSingerName;
    /**
     * Injected through setPresenter. initViews calls start() on it without a null check, so the
     * presenter has to be set before onCreateView runs.
     */
    private KtvRoomSettings.KtvRoomPresenter roomPresenter;

    //上麥 0/待麥 1/下麥 2
    private int bottomStatus = 0; //初始为未申请，不排队也不上麦
    //評論發送背景
    private View contentBodyView;
    //系統消息
    private LinearLayout sysChatLayout;
    /**
     * Text, gift icon and count inside the system chat strip (sysChatLayout), which showTipMessage
     * fills and slides in.
     */
    private TextView contentText;
    private ImageView giftIcon;
    private TextView countText;

    /**
     * True between onStop and onStart. While it is set, showLike draws no hearts and showSingOver
     * defers its dialog until onResume.
     */
    private boolean isStopped;
    /**
     * Confirm dialog for leaving the mic. It is kept here so that either of its buttons can
     * dismiss it through dismissQueueDialog, which also clears the field.
     */
    private AlertDialog queueDialog;
    /**
     * Header strips of online and waiting users. Their item counts feed the tab labels through
     * updateQueueCounts.
     */
    private UserListAdapter onlineAdapter;
    private UserListAdapter waitAdapter;
    private ImageView giftButton;
    private View inputLayout;
    /**
     * Owns the keyboard and emoji panel for in room chat. It reports back through
     * onInputPanelShown and onInputPanelHidden, and onDestroyView releases it.
     */
    private ImChatPanel imChatPanel;

    private FrameLayout commentFrame;
    private LinearLayout commentLayout;
    /**
     * Badge for the private message unread count, set by updateImUnreadCount.
     */
    private TextView imMsgCountText;

    /**
     * Floating gift layer that event 2082 animates when the user sends a gift.
     */
    private LinearLayout animLayout;

    private ChorusLyricView2 lyricView;
    /**
     * Looked up in the activity's fragment manager rather than created here. While the user is
     * singing, the gift button toggles its panel as the music setting.
     */
    private AudioSettingFragment audioSettingFragment;

    /**
     * Timer thread for the local skip countdown started by event 2084. It is cancelled when a new
     * turn starts, on resume while the countdown runs, and in onDestroyView.
     */
    private Timer countdownTimer;
    private View presenterBottomContainer;

    private SingleTipLayout tipLayout;
    private SingleTipView redEnvelopeTip;
    private GiftTipView giftTipView;

    /**
     * Chat messages inserted since the reader left the bottom. unreadMsgText shows it, and it
     * returns to 0 whenever auto scroll is back on.
     */
    private int unreadCount;
    private TextView unreadMsgText;

    /**
     * The single blocking warning, whose button leaves the room. showWarning replaces any earlier
     * one, and a successful join dismisses it.
     */
    private AlertDialog2 warningDialog;
    /**
     * True while the skip countdown runs on the Timer thread. onResume turns a running countdown
     * into the tip dialog with the seconds that remain.
     */
    private volatile boolean isSkipCountdown;

    /**
     * Horizontal padding of the want to sing button in its idle state: 30dp on displays wider than
     * 480 pixels, otherwise 20dp.
     */
    private int buttonPaddingPx;
    /**
     * Shared user info manager. micListener is registered on it in onCreateView and removed in
     * onDestroyView.
     */
    private UserInfoManager micManager;
    private ImageView presenterAvatar;
    private TextView micActionText;
    private RedEnvelopesView redEnvelopesView;
    private RedEnvelopesView redEnvelopesBoxView;
    /**
     * Obtained in onCreate and recycled in onDestroy, so it is valid for the fragment's whole
     * life.
     */
    private TypedArray likeColors;
    private HeartView heartView;
    private SmallRedEnvelopes smallRedEnvelopes;
    /**
     * Pixel versions of gapSmall and gapLarge, computed in onCreate. gapLargePx is the lyric top
     * margin used while the header is hidden for typing.
     */
    private int gapSmallPx;
    private int gapLargePx;
    /**
     * Host for the full screen gift animation and its sender box.
     */
    private ViewGroup lottieContainer;
    private View rankView;

    /**
     * True while a full screen gift animation is loading or playing. New gifts only queue while it
     * is set, and the animator listener clears it and pulls the next gift.
     */
    private boolean isBigAnimating;
    /**
     * FIFO of received gifts waiting for the full screen animation. showNextBigAnimation drains it
     * one gift at a time, and onDestroyView clears it if an animation is running then.
     */
    private Queue<KtvGiftInfo> bigAnimQueue = new LinkedList<>();
    /**
     * Created lazily by initLottieView and set as the container background, so the animation draws
     * behind the sender box.
     */
    private LottieDrawable lottieDrawable;
    private View lottieMsgBox;
    private TextView lottieUserName;
    private TextView lottieGiftCount;
    private ImageView lottieGiftIcon;

    /**
     * Picks the heart color for likes from other users.
     */
    private Random random = new Random();
    /**
     * True only when the loaded song is a chorus and presenterUid is the logged in user. It drives
     * the part avatars and the role listener on the lyric view.
     */
    private boolean isChorus;
    /**
     * Open room password prompt. While it exists, later join results from event 2086 go to it
     * instead of opening new dialogs.
     */
    private KtvPasswordDialog passwordDialog;
    /**
     * Uid of the last singer bound by onPresenterChanged. micListener and onLyricLoaded compare
     * against it, and it keeps its value when the mic becomes empty.
     */
    private int presenterUid;

    /**
     * Repeats the field defaults. The framework recreates fragments through this public no
     * argument constructor, so arguments go through newInstance instead.
     */
    public KtvLiveFragment() {
        autoScroll = true;
        isBigAnimating = false;
    }

    /**
     * Rebinds the header only for the user whose uid equals presenterUid, and skips null users.
     */
    private UserInfoManager.OnUserInfoUpdateListener micListener = new UserInfoManager.OnUserInfoUpdateListener() {
        @Override
        public void onUpdated(int uid, UserInfo user, boolean fromCache) {
            if (presenterUid == uid && user != null) {
                bindUserInfo(user);
            }
        }
    };

    /**
     * Stores the header top margin in the arguments. initViews applies it to the header and
     * showGuideIfNeeded uses it as the guide's top padding, and both read it with a default of 0.
     */
    public static KtvLiveFragment newInstance(int top) {
        Bundle args = new Bundle();
        args.putInt("topMargin", top);
        KtvLiveFragment fragment = new KtvLiveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The like color array obtained here has to be recycled, which onDestroy does.
        likeColors = getResources().obtainTypedArray(R.array.like_colors);
        // The EventBus registration feeds both onEventMainThread overloads. It is undone in
        // onDestroyView, not in onDestroy.
        EventBus.getDefault().register(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A display 720 pixels wide gets 30dp of padding, and one exactly 480 pixels wide gets
        // 20dp.
        if (metrics.widthPixels > 480) {
            buttonPaddingPx = DensityUtils.dp2px(getContext(), 30);
        } else {
            buttonPaddingPx = DensityUtils.dp2px(getContext(), 20);
        }
        // gapLarge and gapSmall are compile time constants, so they already hold 25 and 16 here
        // even though they are declared further down.
        gapLargePx = DensityUtils.dp2px(getContext(), gapLarge);
        gapSmallPx = DensityUtils.dp2px(getContext(), gapSmall);
        // The room id comes from the activity's intent, not from the fragment arguments. A missing
        // intent leaves roomId at 0.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            roomId  = intent.getIntExtra("RoomId", 0);
        }
    }

    @Override
    public void onDestroy() {
        likeColors.recycle();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_ktv_live, null);
        micManager = UserInfoManager.getInstance();
        // The listener registered here is removed in onDestroyView, which stops header updates
        // once the view is gone.
        micManager.addListener(micListener);
        initViews(view);
        rootView = view;
        // The same singleton that other code reads through KtvManager2.getInstance(). This field
        // is used for mic requests, kicks and cancelling the wait.
        ktvManager = KtvManager2.getInstance();
        Logger.info(TAG, "onCreateView register");
        // A tap on empty room space closes the chat panel if it is open. Otherwise the tap counts
        // as a like and also folds the input row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imChatPanel != null && !imChatPanel.isHidden()) {
                    hideAllInputPanel();
                } else {
                    if (roomPresenter != null) {
                        roomPresenter.like(true);
                    }
                    if (inputLayout.getVisibility() == View.VISIBLE) {
                        hideInput();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Lyric top margins in dp, converted to pixels in onCreate.
     */
    private final int gapLarge = 25;
    private final int gapSmall = 16;

    /**
     * Binds every view, adapter and listener of the room. It also registers this fragment as
     * KtvManager's room listener and starts the presenter, so it has to run after setPresenter and
     * only once per view.
     */
    private void initViews(View view) {
        presenterBottomContainer = view.findViewById(R.id.ktv_presenter_bottom_container);
        //上麥操作
        presenterAvatar = (ImageView)view.findViewById(R.id.presenter_avatar);
        presenterAvatar.setOnClickListener(this);
        view.findViewById(R.id.ktv_presenter_mic_off).setOnClickListener(this);
        micActionText = (TextView)view.findViewById(R.id.ktv_presenter_mic_action);
        micActionText.setOnClickListener(this);

        lottieContainer = (ViewGroup)view.findViewById(R.id.box_lottie_animation);

        //排行
        rankView = view.findViewById(R.id.tv_kroom_rank);
        rankView.setOnClickListener(this);

        //背景
        backgroundImage = (ImageView) view.findViewById(R.id.live_background);
        backgroundImage.setImageResource(R.drawable.singroom_bg);
        // Found by id in the activity's fragment manager, so the activity layout has to host the
        // settings fragment before this view is created.
        audioSettingFragment = (AudioSettingFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fg_sing_setting);
        // Stores the new volume, then sends the presenter the scaled change 1000 * (value - key) /
        // 100. Moving from 40 to 60 sends 200, and moving from 60 to 40 sends -200.
        audioSettingFragment.setOnVolumeChangeListener(new OnChangedListener<Integer, Integer>() {
            @Override
            public void onChanged(Integer key, Integer value) {
                SettingsManager.getInstance().setVolume(value);
                if (roomPresenter != null) {
                    int volume = 1000 * (value - key) / 100;
                    if (roomPresenter != null) {
                        roomPresenter.setVolume(volume);
                    }
                }
            }
        });
        View settingView = audioSettingFragment.getView();
        // The panel starts hidden. A tap on its root while it is visible closes it through
        // hideMusicSetting, which also notifies the presenter.
        if (settingView != null) {
            settingView.setVisibility(View.GONE);
            settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getVisibility() == View.VISIBLE) {
                        hideMusicSetting();
                    }
                }
            });
        }
        commentLayout = (LinearLayout)view.findViewById(R.id.ll_comment);
        tipLayout = (SingleTipLayout)view.findViewById(R.id.ll_dynamic_tip);
        redEnvelopeTip = (SingleTipView)view.findViewById(R.id.single_red_envelope_tip);
        // An alpha of 100 out of 255 keeps the tip background translucent.
        redEnvelopeTip.getBackground().setAlpha(100);
        unreadMsgText = (TextView)view.findViewById(R.id.tv_no_read_msg);
        unreadMsgText.setOnClickListener(this);

        //歌詞
        lyricView = (ChorusLyricView2)view.findViewById(R.id.lyric);
        lyricView.setRows(1, 2);
        // Lyrics stay hidden until setLyricVisible(true), which showSongActionTip calls when the
        // user starts singing.
        setLyricVisible(false);
        giftTipView = (GiftTipView)view.findViewById(R.id.gift_tip_view);

        //系統聊天框
        animLayout = (LinearLayout) view.findViewById(R.id.rl_anim);
        // The floating gift layer is visible only while event 2082 plays its animation.
        animLayout.setVisibility(View.GONE);
        sysChatLayout = (LinearLayout)view.findViewById(R.id.ll_sys_chat);
        // INVISIBLE rather than GONE keeps the strip measured, because showTipMessage offsets it
        // by its own height and width.
        sysChatLayout.setVisibility(View.INVISIBLE);
        View backgroundView = view.findViewById(R.id.ll_content_body);
        backgroundView.getBackground().setAlpha(100);
        contentText = (TextView)view.findViewById(R.id.tv_content);
        giftIcon = (ImageView)view.findViewById(R.id.img_gift);
        countText = (TextView)view.findViewById(R.id.tv_count);
        contentBodyView = view.findViewById(R.id.ll_content_body);

        headerView = view.findViewById(R.id.ktv_live_header);
        roomInfoText = (TextView)headerView.findViewById(R.id.tv_room_info);
        View headerLeftLayout = headerView.findViewById(R.id.ktv_live_header_left_layout);
        headerLeftLayout.getBackground().setAlpha(200);
        headerView.findViewById(R.id.ktv_people_menu).getBackground().setAlpha(200);
        userInfoLayout = (LinearLayout)headerView.findViewById(R.id.ll_user_info);
        focusButton = (TextView)headerView.findViewById(R.id.ktv_live_focus_tv);
        focusButton.setOnClickListener(this);

        //加載界面
        loadingView = view.findViewById(R.id.loading);
        loadingView.findViewById(R.id.title).setVisibility(View.GONE);
        loadingView.getBackground().setAlpha(80);
        loadingView.setOnClickListener(this);
        contentView = view.findViewById(R.id.content);
        contentView.setVisibility(View.VISIBLE);

        noBodyText = (TextView)headerView.findViewById(R.id.tv_no_body);
        singingPeopleLayout = (LinearLayout)headerView.findViewById(R.id.ll_singing_people);

        RelativeLayout.LayoutParams kRoomTopLayoutParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        // The header's top margin comes from the newInstance argument, and the guide view uses the
        // same value as its padding.
        kRoomTopLayoutParams.topMargin = getArguments().getInt("topMargin", 0);

        //退出房間
        view.findViewById(R.id.ktv_live_quit_iv).setOnClickListener(this);

        //網友/等麥 切換
        onlineEntryText = (TextView)headerView.findViewById(R.id.ktv_online_entry_tv);
        onlineEntryText.setOnClickListener(this);
        waitEntryText = (TextView)headerView.findViewById(R.id.ktv_wait_entry_tv);
        waitEntryText.setOnClickListener(this);
        // The two dividers mark which strip is active, and switchUserList slides between their
        // positions.
        divider1 = headerView.findViewById(R.id.divider1);
        divider2 = headerView.findViewById(R.id.divider2);

        //聊天,禮物
        giftButton = (ImageView)view.findViewById(R.id.ktv_gift_iv);
        giftButton.setOnClickListener(this);
        view.findViewById(R.id.ktv_share_iv).setOnClickListener(this);
        view.findViewById(R.id.ktv_cmt_iv).setOnClickListener(this);
        view.findViewById(R.id.ktv_im_iv).setOnClickListener(this);
        view.findViewById(R.id.ktv_sing_queue_iv).setOnClickListener(this);
        imMsgCountText = (TextView)view.findViewById(R.id.ktv_im_msg_count);

        //排隊,點贊
        wantSingButton = (TextView)view.findViewById(R.id.ktv_want_to_sing_tv);
        wantSingButton.setOnClickListener(this);
        likesIcon = (ImageView)view.findViewById(R.id.iv_likes);
        likesIcon.setOnClickListener(this);
        heartView = (HeartView)view.findViewById(R.id.likes_view);

        //文字輸入框
        inputLayout = view.findViewById(R.id.ktv_input_layout);
        inputLayout.setVisibility(View.GONE);
        //歌曲列表
        view.findViewById(R.id.ktv_sing_queue_iv).setOnClickListener(this);
        // Both adapters wrap KtvManager's own user lists, so onOnlineChanged and onWaitChanged
        // only need notifyDataSetChanged.
        WaitUserAdapter waitUserAdapter = new WaitUserAdapter(getContext(), KtvManager.getInstance().getWaitUsers(), 0);
        waitAdapter = waitUserAdapter;
        setupRecyclerView(R.id.ktv_live_wait_sing_peo_rv, headerView, waitUserAdapter);
        OnlineUserAdapter onlineUserAdapter = new OnlineUserAdapter(getContext(), KtvManager.getInstance().getOnlineUsers(), 2);
        onlineAdapter = onlineUserAdapter;
        setupRecyclerView(R.id.ktv_live_online_peo_rv, headerView, onlineUserAdapter);

        chatRecyclerView = (RecyclerView)view.findViewById(R.id.ktv_song_rv);
        RecyclerViewUtils.setupVertical(chatRecyclerView, 0);
        // The adapter shares KtvManager's message list, and the manager reports inserts, removals
        // and resets through onMessageInserted, onMessageRemoved and onMessagesReset.
        chatAdapter = new ChatAdapter(KtvManager.getInstance().getMessages());
        chatAdapter.setListener(this);
        chatRecyclerView.setAdapter(chatAdapter);
        // Tracks whether the reader is at the bottom. A drag that ends idle on the last row turns
        // auto scroll back on and clears the unread badge, and any other state seen during a drag
        // turns it off.
        chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    //拖曳開始
                    isDragging = true;
                }
                if (isDragging) {
                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    int visibleCount = manager.getChildCount();
                    int childCount = manager.getItemCount();
                    // With 20 items, a drag that settles with lastVisiblePosition at 19 counts as
                    // the bottom, while one that settles at 15 leaves autoScroll false.
                    if (visibleCount > 0 && newState == RecyclerView.SCROLL_STATE_IDLE
                            && lastVisiblePosition >= (childCount - 1)) {
                        //IDLE為停止滑動  代表到底部
                        autoScroll = true;
                        unreadMsgText.setVisibility(View.GONE);
                        unreadCount = 0;
                    } else {
                        autoScroll = false;
                    }
                }
                // The flag is cleared only after the check above, so the idle event that ends a
                // drag is still evaluated as part of that drag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isDragging = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager)manager;
                    // Only a LinearLayoutManager reports this index. Any other manager leaves the
                    // previous value in place.
                    lastVisiblePosition = linearManager.findLastVisibleItemPosition();
                }
            }
        });
        // From here on the manager's callbacks for users, messages, the presenter and lyrics reach
        // this fragment. onDestroyView sets the listener back to null.
        KtvManager.getInstance().setRoomListener(this);
        //Touch
        touchHandlerView = view.findViewById(R.id.v_touch_handler);
        // The overlay is visible only while an input panel is open. A touch down on it closes the
        // panels and consumes the event, and every other action falls through.
        touchHandlerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        hideAllInputPanel();
                        return true;
                    }
                }
                return false;
            }
        });

        // The panel gets this fragment as its view state listener, which is how keyboard changes
        // reach onInputPanelShown and onInputPanelHidden.
        imChatPanel = new ImChatPanel(getActivity(), view.findViewById(R.id.im_chat_holdview),
                getRoomId(), this);
        // The presenter starts once the views it drives exist. It is dereferenced here without a
        // null check.
        roomPresenter.start();

        //人氣值
        singerAvatar = (AvatarView)view.findViewById(R.id.ktv_live_avatar);
        singerName = (TextView)view.findViewById(R.id.ktv_live_name_tv);
        singerNumText = (TextView)view.findViewById(R.id.ktv_live_num_tv);
        playTimeText = (TextView)view.findViewById(R.id.play_time_tv);

        loadingLyricView = view.findViewById(R.id.ktv_loading_lyric_tv);
        loadingLyricFailedView = view.findViewById(R.id.ktv_loading_lyric_failed_tv);
        loadingLyricFailedView.setOnClickListener(this);

        View soundView = view.findViewById(R.id.img_sound);
        soundView.setOnClickListener(this);
        // The sound effect button appears only when ConfigUtils enables sounds.
        if (ConfigUtils.isSoundEnabled()) {
            soundView.setVisibility(View.VISIBLE);
        } else {
            soundView.setVisibility(View.GONE);
        }

        //紅包
        redEnvelopesView = (RedEnvelopesView)view.findViewById(R.id.red_envelops);
        redEnvelopesView.setOpenRedEnvelopesListener(this);

        redEnvelopesBoxView = (RedEnvelopesView)view.findViewById(R.id.red_envelops_box);
        redEnvelopesBoxView.setOpenRedEnvelopesListener(this);

        //小紅包
        smallRedEnvelopes = (SmallRedEnvelopes)view.findViewById(R.id.small_red_envelops);
        smallRedEnvelopes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roomPresenter != null) {
                    roomPresenter.openSmallRedEnvelopes();
                }
            }
        });
        //默认0
        setSmallRedEnvelopesCount(0);
        commentFrame = (FrameLayout)view.findViewById(R.id.fl_layout);
        // After the first layout pass, caps the comment area at ktv_comment_list_max_height and
        // fixes its height with weight 0, so later chat growth does not resize it. The listener
        // removes itself, so this runs only once.
        commentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                commentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = commentFrame.getMeasuredHeight();
                int maxHeight = (int)getResources().getDimension(R.dimen.ktv_comment_list_max_height);
                // A measured 900 px against a 600 px cap becomes 600, while a measured 400 px
                // stays 400.
                if (height > maxHeight) {
                    height = maxHeight;
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)commentFrame.getLayoutParams();
                layoutParams.height = height;
                layoutParams.weight = 0;
                commentFrame.setLayoutParams(layoutParams);
            }
        });
        //显示引导
        showGuideIfNeeded(view);
        loadPresenterAvatar();
    }

    /**
     * Inflates the guide from its stub while the setting still asks for it. The button records
     * that the guide was seen and removes it from its parent.
     */
    private void showGuideIfNeeded(View view) {
        if (SettingsManager.getInstance().isImMicGuideNeeded()) {
            ViewStub stub = (ViewStub)view.findViewById(R.id.guide_ktv_im_mic_layout);
            final View guideView = stub.inflate();
            guideView.setPadding(0, getArguments().getInt("topMargin", 0), 0, 0);
            guideView.findViewById(R.id.guide_btn_i_known).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsManager.getInstance().setImMicGuideNeeded(false);
                    ViewParent parent = guideView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(guideView);
                    }
                }
            });
        }
    }

    /**
     * Builds the full screen animation on first use: it inflates the sender box into the
     * container, creates the drawable with its listener, and caches the box views. Later calls do
     * nothing because lottieDrawable is no longer null.
     */
    private void initLottieView() {
        if (lottieDrawable == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.lottie_animation_view, lottieContainer);
            lottieDrawable = new LottieDrawable();
            // Start shows the sender box. End and cancel both hide it, clear isBigAnimating and
            // move on to the next queued gift, which keeps the queue draining.
            lottieDrawable.addAnimatorListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.warn(TAG, "onAnimationStart");
                    lottieMsgBox.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.warn(TAG, "onAnimationEnd");
                    isBigAnimating = false;
                    lottieMsgBox.setVisibility(View.GONE);
                    showNextBigAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    Logger.warn(TAG, "onAnimationCancel");
                    isBigAnimating = false;
                    lottieMsgBox.setVisibility(View.GONE);
                    showNextBigAnimation();
                }
            });
            // The drawable is the container's background, so the inflated sender box draws on top
            // of it.
            lottieContainer.setBackground(lottieDrawable);
            lottieMsgBox = lottieContainer.findViewById(R.id.box_msg);
            lottieUserName = (TextView) lottieContainer.findViewById(R.id.tv_user_name);
            lottieGiftCount = (TextView) lottieContainer.findViewById(R.id.tv_gift_num);
            lottieGiftIcon = (ImageView) lottieContainer.findViewById(R.id.iv_gift_icon);
        }
    }

    /**
     * Takes the next queued gift and plays its animation file. A missing file or a stream that
     * fails to open skips to the following gift by recursion, and an empty queue returns without
     * touching isBigAnimating.
     */
    public void showNextBigAnimation() {
        // Received gifts keep queueing while the fragment is detached, and nothing plays without a
        // context.
        if (getContext() == null) {
            Logger.warn(TAG, "showBigAnimation,but context is null ");
            return;
        }
        initLottieView();
        KtvGiftInfo giftInfo = bigAnimQueue.poll();
        if (giftInfo != null) {
            // The animation json path and the directory of its images are both resolved per gift
            // id by GiftResourceManager.
            String animPath = GiftResourceManager.getInstance().getAnimationPath(giftInfo.giftId);
            final String imageDir = GiftResourceManager.getInstance().getImageDir(giftInfo.giftId);
            Logger.warnFormat(TAG, "showAnimation %s", animPath);
            File file = new File(animPath);
            if (!file.exists()) {
                Logger.warn(TAG, "showAnimation Fail file no exists ");
                // The recursion runs once per bad entry, so one call can walk past several gifts
                // whose files are missing.
                showNextBigAnimation();
                return;
            }
            final FileInputStream stream;
            try {
                stream = new FileInputStream(file);
            } catch (Exception e) {
                Logger.error(TAG, new Object[]{e});
                showNextBigAnimation();
                return;
            }
            // Set before the asynchronous parse starts, so gifts that arrive meanwhile only queue.
            isBigAnimating = true;
            // Lottie asks for each image asset by file name, and the image is decoded from the
            // gift's image directory. A decode that throws, returns null or yields a recycled
            // bitmap returns null.
            lottieDrawable.setImageAssetDelegate(new ImageAssetDelegate() {
                @Override
                public Bitmap fetchBitmap(LottieImageAsset asset) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeFile(imageDir + asset.getFileName());
                    } catch (Throwable e) {
                        Logger.error(TAG, new Object[]{e});
                    }
                    if (bitmap == null || bitmap.isRecycled()) {
                        Logger.warn(TAG, "bitmap error " + (bitmap == null ? "null bitmap" : "bitmap.isRecycled"));
                        return null;
                    }
                    return bitmap;
                }
            });
            // Parsing runs as a Lottie task. Whichever of the success or failure listeners fires
            // closes the stream.
            LottieTask<LottieComposition> task = LottieCompositionFactory.fromJsonInputStream(stream, animPath);
            task.addListener(new LottieListener<LottieComposition>() {
                @Override
                public void onResult(LottieComposition composition) {
                    IoUtils.closeQuietly(new Closeable[]{stream});
                    // Scales the composition to cover the screen using the larger of the two
                    // ratios. A 750x1334 composition on a 1080x1920 screen gets max(1.44, 1.439) =
                    // 1.44, so one side may be cropped.
                    if (composition != null && lottieDrawable != null && getContext() != null) {
                        DisplayMetrics metrics = IoUtils.getDisplayMetrics(getContext());
                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;
                        int imageWidth = composition.getBounds().width();
                        int imageHeight = composition.getBounds().height();

                        float scaleWidth = ((float)width) / imageWidth;
                        float scaleHeight = ((float)height) / imageHeight;
                        try {
                            // An exception while applying the composition skips to the next gift,
                            // so the queue does not stall.
                            lottieDrawable.setScale(Math.max(scaleWidth, scaleHeight));
                            lottieDrawable.setComposition(composition);
                            lottieContainer.setVisibility(View.VISIBLE);
                            lottieDrawable.playAnimation();
                        } catch (Exception e) {
                            Logger.error(TAG, new Object[]{e});
                            e.printStackTrace();
                            showNextBigAnimation();
                        }
                    }
                }
            });
            // A failed parse closes the stream and moves on to the next gift, so the queue keeps
            // draining.
            task.addFailureListener(new LottieListener<Throwable>() {
                @Override
                public void onResult(Throwable t) {
                    IoUtils.closeQuietly(new Closeable[]{stream});
                    showNextBigAnimation();
                }
            });

            // The sender box shows the gift icon, the sender name cut to 10 characters with an
            // ellipsis, and the gift count.
            Glide.with(this).load(giftInfo.icon).into(lottieGiftIcon);
            lottieUserName.setText(EllipsizeUtils.ellipsize(giftInfo.name, 10, "…"));
            lottieGiftCount.setText(String.valueOf(giftInfo.count));
        }
    }

    @Override
    public void onGiftReceived(KtvGiftInfo giftInfo) {
        bigAnimQueue.offer(giftInfo);
        Logger.warnFormat(TAG, "handleBigAnimation offer %d, size %d, isShowing %s",
                giftInfo.giftId, bigAnimQueue.size(), isBigAnimating);
        if (!isBigAnimating) {
            showNextBigAnimation();
        }
    }

    /**
     * Prelude length of the loaded lyric, or 0 before the lyric view exists.
     */
    @Override
    public int getPreludeSeconds() {
        if (lyricView != null) {
            return lyricView.getPreludeSeconds();
        }
        return 0;
    }

    /**
     * Hides the panel and tells the presenter the setting is closed. showMusicSetting is its
     * counterpart.
     */
    private void hideMusicSetting() {
        audioSettingFragment.hidePanel();
        if (roomPresenter != null) {
            roomPresenter.onMusicSettingShown(false);
        }
    }

    /**
     * Loads the room background as a 300x300 bitmap, blurs it and sets it on the background image.
     * The disk cache keeps the transformed result.
     */
    private void loadBackgroundImage(String url) {
        Glide.with(this)
            .load(url)
            .asBitmap()
            .dontTransform()
            .transform(new Transformation[]{new BlurTransformation(AppApplication.getContext())
            {
                //使图片模糊度小一些
                @Override
                protected int getBlurRadius(int width, int height) {
                    // The blur radius is 8% of the shorter side with a floor of 10. A 300x300
                    // bitmap gives 24, while a 100x80 one gives 6, which becomes 10.
                    int value = (int) ((width > height ? height : width) * 0.08f);
                    if (value < 10) {
                        value = 10;
                    }
                    return value;
                }
            }})
            .diskCacheStrategy(DiskCacheStrategy.RESULT)
            .into(new SimpleTarget<Bitmap>(300, 300) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    backgroundImage.setImageBitmap(resource);
                }
            });
    }

    private View headerView;
    private TextView waitEntryText;
    private TextView onlineEntryText;
    private View divider1;
    private View divider2;

    /**
     * Makes a horizontal user strip with 3dp of spacing on each side and item click handling, then
     * stores the list in onlineRecycler or waitRecycler according to its id.
     */
    private void setupRecyclerView(int viewId, View root, UserListAdapter rcAdapter) {
        RecyclerView view = (RecyclerView)root.findViewById(viewId);
        RecyclerViewUtils.setupHorizontal(view);
        int padding = DensityUtils.dp2px(getContext(), 3);
        view.addItemDecoration(new SpaceItemDecoration(padding, 0, padding, 0));
        setItemClickListener(rcAdapter);
        RecyclerViewUtils.bindAdapter(view, rcAdapter);
        view.setAdapter(rcAdapter);
        if (viewId == R.id.ktv_live_online_peo_rv) {
            onlineRecycler = view;
        } else if (viewId == R.id.ktv_live_wait_sing_peo_rv) {
            waitRecycler = view;
        }
    }

    /**
     * Clicks at an index past the adapter's size, and rows without a positive uid, are ignored.
     * Any other click opens the user card with the row's type.
     */
    private void setItemClickListener(final ClickableListAdapter rcAdapter) {
        rcAdapter.setOnItemClickListener(new ClickableListAdapter.ClickableListListener() {
            @Override
            public void onItemClick(int index, View view) {
                if (index >= rcAdapter.getSize()) {
                    return;
                }
                int uid = rcAdapter.getUid(index);
                if (uid > 0) {
                    int type = rcAdapter.getType(index);
                    showUserCardDialog(uid, type);
                }
            }
        });
    }

    /**
     * If the user has a queued song, its json supplies the song name, id and chorus flag. A json
     * parse error keeps the raw string as the name. Without room info no card opens.
     */
    private void showUserCardDialog(int uid, int type) {
        KtvQueueSong song = KtvManager.getInstance().getQueueSong((long) uid);
        String name = "";
        int id = 0;
        boolean isChorus = false;
        if (song == null) {
            name = "";
            id = 0;
        } else {
            String songInfo = song.songJson;
            try {
                JSONObject object = new JSONObject(songInfo);
                name = object.optString("name");
                id = object.optInt("id");
                isChorus = object.optInt("isChorus") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
                name = songInfo;
                isChorus = false;
            }
            // A queued song forces type 0 whatever type the row passed in.
            type = 0;
        }
        KtvRoomInfo roomInfo = roomPresenter != null ? roomPresenter.getRoomInfo() : null;
        if (roomInfo == null) {
            return;
        }
        UserInfoCardDialog dialog
                = UserInfoCardDialog.newInstance(uid, type, id, name, isChorus, roomInfo);
        // Added with state loss allowed, so the card can still open after the activity has saved
        // its state.
        getChildFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bottom button always starts in the idle state, with the queue limit read fresh.
        setBottomStatus(0);
        if (roomId <= 0) {
            ToastUtils2.showText("加入房間失敗!");
            getActivity().finish();
            return;
        } else if (!checkCanJoinRoom()) {
            return;
        }

        Logger.info(TAG, "onActivityCreated");
        if (!IMProtoControler.getInstance().isInited()) {
            IMProtoControler.getInstance().init();
            int uid = AppData.getInstance().tokenInfo.uid;
            String token = AppData.getInstance().tokenInfo.token;
            // The IM login is attempted only with a positive uid and a non empty token.
            if (uid > 0 && !TextUtils.isEmpty(token)) {
                IMProtoControler.getInstance().login(uid, token);
            }
            Logger.info(TAG, "!isLogined");
            return;
        }

        if (KtvManager2.getInstance() == null) {
            IMProtoControler.getInstance();
        }
        // The room socket is connected before its status is read below.
        if (!KtvManager2.getInstance().isConnected()) {
            KtvManager2.getInstance().connect();
        }
        // STATUS_READY joins only once the room is ready. Status 3 opens the exit warning, and any
        // other status does nothing here.
        int state = KtvManager2.getInstance().getStatus();
        Logger.info(TAG, "status:" + state);
        if (state == KtvManager2.STATUS_READY) {
            if (roomPresenter != null && KtvManager2.getInstance().isRoomReady()) {
                roomPresenter.joinRoom();
            }
        } else if (state == 3) {
            onWarning(1, getString(R.string.warn_title_text), getString(R.string.net_exception_try));
        }
    }

    @Override
    public void setPresenter(KtvRoomSettings.KtvRoomPresenter presenter) {
        roomPresenter = presenter;
    }

    @Override
    public void onOnlineChanged(int... info) {
        onlineAdapter.notifyDataSetChanged();
        updateQueueCounts();
        Logger.info(TAG, "mOnLineAdapter otifyDataSetChanged :" + onlineAdapter.getItemCount() + "," + KtvManager.getInstance().getOnlineUsers().size());
    }

    @Override
    public void onWaitChanged(int... info) {
        waitAdapter.notifyDataSetChanged();
        updateQueueCounts();
        Logger.info(TAG, "nmSingAdpter otifyDataSetChanged :");
    }

    /**
     * Admin menu for the presenter slot. With a presenter, the admin is offered give up mic if
     * they hold the mic themselves, otherwise kick, plus view card and cancel. With an empty slot,
     * the admin is asked whether to take the mic.
     */
    public void showPresenterOptions() {
        int presenterId = KtvManager.getInstance().getPresenterUid();
        List<Integer> userOpts = new ArrayList<>();
        if (presenterId > 0) {
            boolean isMyMic = UserInfoManager.getInstance().getMyUid() == presenterId;
            if(isMyMic){
                userOpts.add(R.string.presenter_opt_mic_give_up); //棄麥
            }
            else{
                userOpts.add(R.string.presenter_opt_kick_presenter); //前往下麥
            }
            userOpts.add(R.string.presenter_opt_check_user_car); //查看用戶卡片
            userOpts.add(R.string.cancel); //取消
            BottomOptionsDialog.newInstance(userOpts, true, new BottomOptionsDialog.OptionListener() {
                @Override
                public void onOptionSelected(int type, int id, String data) {
                    // The presenter is read again when an option is chosen, because it may have
                    // changed while the sheet was open. An empty slot at that point ignores the
                    // choice.
                    int presenterId = KtvManager.getInstance().getPresenterUid();
                    if (presenterId <= 0) return;
                    switch(id) {
                        case R.string.presenter_opt_kick_presenter: {
                            ktvManager.kickPresenter(presenterId);
                            break;
                        }
                        case R.string.presenter_opt_check_user_car: {
                            onUserClicked((long) presenterId, (View) null);
                            break;
                        }
                        case R.string.presenter_opt_mic_give_up: {
                            giveUpMic();
                            break;
                        }
                    }
                }
            }).show(getChildFragmentManager(), "BottomOptionsDialog_PresenterAdminAction");
        } else {
            DialogUtils2.DialogBuilder builder = new DialogUtils2.DialogBuilder(getActivity());
            builder.setMessage(R.string.tips_presenter_opt_being_presenter) //真的要上麥？
            .setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests the mic for the logged in user's own uid.
                    int myUid = UserInfoManager.getInstance().getMyUid();
                    ktvManager.requestPresenter(myUid);
                }
            }).show();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_kroom_rank: {
                //排行 web
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("ACTION_WEBVIEW_URL",
                        "http://app-host.example/app/normal_webviews2/views/kroom_rank.html?roomId=" + roomId);
                intent.putExtra("ACTION_SHOW_LOADING", false);
                String title = getString(R.string.kroom_rank_with_today);
                intent.putExtra("ACTION_WEBVIEW_TITLE",
                        title.substring(0, title.length() - 1));
                ActivityLauncher.start(intent);
                break;
            }

            case R.id.img_sound: {
                // Sound effects need someone singing, and a singer cannot send one to themselves.
                if (currentSinger == null) {
                    ToastUtils2.show(R.string.current_no_singing);
                    return;
                }
                if (currentSinger.getUid() == AppData.getInstance().tokenInfo.uid) {
                    ToastUtils2.show(R.string.dont_not_play_sound_with_me);
                    return;
                }
                String[] soundList = getResources().getStringArray(R.array.sounds_list);
                // Picking the item at position p sends sound id p + 1, so position 0 sends 1 and
                // plays sound_1.mp3 locally. The message of type 26 carries the sender's and
                // receiver's uid, name and titles.
                final ListDialogFragment dialog = ListDialogFragment.newFragment(soundList, 0, new ListDialogFragment.OnListItemListener() {
                    @Override
                    public void onClick(View view, int position, int oldPosition) {
                        try {
                            UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
                            if (userInfo != null && null != currentSinger) {
                                JSONObject jsonObject = new JSONObject();
                                JSONObject senderItem = new JSONObject();
                                senderItem.put("uid", userInfo.getUid());
                                senderItem.put("name", userInfo.getNick());
                                KtvUserTitles.putTitles(senderItem, userInfo.getUid());
                                jsonObject.put("sender", senderItem);

                                JSONObject receiverItem = new JSONObject();
                                receiverItem.put("uid", currentSinger.getUid());
                                // A receiver without a nickname is named by their uid.
                                receiverItem.put("name", TextUtils.isEmpty(currentSinger.getNick()) ? String.valueOf(currentSinger.getUid()) : currentSinger.getNick());
                                KtvUserTitles.putTitles(receiverItem, currentSinger.getUid());
                                jsonObject.put("receiver", receiverItem);

                                int id = position + 1;
                                jsonObject.put("soundID", id);

                                KtvManager2.getInstance().sendMessage(26, System.currentTimeMillis(), jsonObject.toString());

                                String fileName = "sound_" + id + ".mp3";
                                SoundPlayer player = SoundPlayer.getInstance(ActivityLauncher.getInstance().getTopActivity());
                                player.play(fileName);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), null);
                break;
            }

            case R.id.ktv_live_focus_tv: {
                // Following needs both a presenter and a singer on the mic.
                if (roomPresenter != null && currentSinger != null) {
                    roomPresenter.follow((long) currentSinger.getUid());
                }
                break;
            }
            case R.id.ktv_live_quit_iv:
                getActivity().finish();
                break;

            case R.id.ktv_presenter_mic_off: { //下麥
                giveUpMic();
                break;
            }
            // Admins get the presenter option sheet. Other users open the presenter's card, or see
            // a toast when the slot is empty.
            case R.id.presenter_avatar: {
                int presenterId = KtvManager.getInstance().getPresenterUid();
                int myUid = UserInfoManager.getInstance().getMyUid();
                KtvRoomInfo roomInfo = roomPresenter.getRoomInfo();
                if (roomInfo != null && roomInfo.isAdmin(myUid)) {
                    showPresenterOptions();
                } else {
                    if (presenterId > 0) {
                        onUserClicked(presenterId, v);
                    } else {
                        ToastUtils2.show(R.string.no_presenter_now);
                    }
                }
                break;
            }
            case R.id.ktv_presenter_mic_action: { //上麥
                toggleMic();
                break;
            }
            // Jumps to the newest message and turns auto scroll back on. unreadCount itself
            // returns to 0 on the next insert or scroll to the bottom.
            case R.id.tv_no_read_msg: {
                unreadMsgText.setVisibility(View.GONE);
                if (chatAdapter != null && chatAdapter.getItemCount() > 0) {
                    chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
                autoScroll = true;
                break;
            }
            case R.id.ktv_online_entry_tv: {
                switchUserList(false);
                break;
            }
            case R.id.ktv_wait_entry_tv: {
                switchUserList(true);
                break;
            }
            // While singing (status 2), the same button toggles the music setting, matching the
            // icon swap in updateBottomStatus. Otherwise it opens the gift dialog aimed at the
            // current singer, or at uid 0 when nobody sings.
            case R.id.ktv_gift_iv: {
                if (bottomStatus == 2) {//下麥
                    if (audioSettingFragment != null) {
                        if (audioSettingFragment.getPanelVisibility() == View.VISIBLE) {
                            hideMusicSetting();
                        } else {
                            showMusicSetting();
                        }
                    }
                    return;
                }
                if (roomId > 0) {
                    int uid = (currentSinger != null) ? currentSinger.getUid() : 0;
                    // The dialog argument is "roomId,uid", so room 1203 with singer 77 gives
                    // "1203,77".
                    GiftGivingDialog dialog = GiftGivingDialog.newInstance(1, String.valueOf(roomId + "," + uid));
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.add(dialog, "GiftGivingDialog");
                    transaction.commitAllowingStateLoss();
                }
                break;
            }
            // Sharing needs loaded room info, and the share sheet is 280dp wide.
            case R.id.ktv_share_iv: {
                if (roomPresenter != null && roomPresenter.getRoomInfo() != null) {
                    KtvRoomInfo info = roomPresenter.getRoomInfo();
                    BaseShareCompatDialog dialog = BaseShareCompatDialog.createDialog(
                            new BaseShareCompatDialog.ShareOptionsBuilder(getActivity())
                                    .addFacebook().addLine().addWechat().addWechatMoment().addLink().addInvite()
                                    .addTwitter().getItems(), info, KtvShareCompatDialog.class, DensityUtils.dp2px(getContext(), 280));
                    dialog.show(getActivity().getSupportFragmentManager(), null);
                } else {
                    ToastUtils2.show(R.string.load_ktv_room_info_faiture);
                }
                break;
            }
            // Shows the input row. If the keyboard is already up, the header hides and, for the
            // singer, lyrics move down to gapLargePx; otherwise the keyboard is requested and
            // onInputPanelShown does the same work.
            case R.id.ktv_cmt_iv: {
                inputLayout.setVisibility(View.VISIBLE);
                if (imChatPanel.isKeyboardShown()) {
                    headerView.setVisibility(View.GONE);
                    if (lyricView != null && currentSinger != null && currentSinger.getUid() == AppData.getInstance().tokenInfo.uid) {
                        setLyricTopMargin(gapLargePx);
                    }
                } else {
                    imChatPanel.showKeyboard();
                }

                break;
            }
            case R.id.ktv_im_iv: {
                showImFragment();
                break;
            }
            // A missing network only shows a toast, and the action still proceeds. Status 2 asks
            // to leave the mic, 0 opens song choice, and 1 cancels the wait.
            case R.id.ktv_want_to_sing_tv: {
                if (!NetworkUtils.hasNetwork(getContext())) {
                    ToastUtils2.show(R.string.network_unavailable);
                }
                if (bottomStatus == 2) { //下麥
                    showJumpQueueDialog();
                } else if (bottomStatus == 0) { //上麥
                    showChosenSongDialog();
                } else if (bottomStatus == 1) { //等麥
                    cancelWaiting();
                }
                break;
            }
            // Opens the sing queue with the admin flag. The commit is asynchronous, so the
            // callback presenter set right after it is in place before the fragment attaches.
            case R.id.ktv_sing_queue_iv: {
                KtvRoomInfo roomInfo = roomPresenter.getRoomInfo();
                if (roomInfo == null) {
                    return;
                }
                boolean isAdmin = roomInfo.isAdmin(UserInfoManager.getInstance().getMyUid());
                //显示排队列表
                KtvSingFragment fragment = KtvSingFragment.newInstance(roomInfo, isAdmin);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(fragment, "KtvSingFragment");
                transaction.commitAllowingStateLoss();
                fragment.setPresenter(new KtvSingCallback(fragment));
                break;
            }
            // The heart button and a tap on empty room space both send a like to the presenter.
            case R.id.iv_likes: { //爱心点击
                if (roomPresenter != null) {
                    roomPresenter.like(true);
                }
                break;
            }
            // Retries loading the current lyric through the presenter.
            case R.id.ktv_loading_lyric_failed_tv: {
                if (roomPresenter != null) {
                    roomPresenter.reloadLyric();
                }
                break;
            }

        }
    }

    /**
     * Only the current presenter can switch the mic, and the action text is refreshed either way.
     * checkIsPresenter also updates the bottom bar's visibility as a side effect.
     */
    private void toggleMic() {
        if (checkIsPresenter()) {
            if (roomPresenter.isMicOpen()) { //關麥
                roomPresenter.closeMic();
            } else { //開麥
                roomPresenter.openMic();
            }
        }
        updateMicAction();
    }

    /**
     * An open mic shows the close action in black on white, and a closed mic shows the open action
     * in white on red.
     */
    private void updateMicAction() {
        if (roomPresenter.isMicOpen()) {
            micActionText.setText(R.string.presenter_opt_mic_close);
            micActionText.setTextColor(ResourceUtils.getColor(R.color.defined_black));
            micActionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ktv_mic_close, 0, 0, 0);
            micActionText.setBackgroundResource(R.drawable.btn_white_round_circle_bg);
        } else {
            micActionText.setText(R.string.presenter_opt_mic_open);
            micActionText.setTextColor(ResourceUtils.getColor(R.color.defined_pure_white));
            micActionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ktv_mic_open, 0, 0, 0);
            micActionText.setBackgroundResource(R.drawable.btn_red_round_circle_bg);
        }
    }

    //下麥
    private void giveUpMic() {
        // Users who are not the presenter are ignored. The presenter has to confirm before the mic
        // is given up.
        if (!checkIsPresenter()) return;
        DialogUtils2.DialogBuilder builder = new DialogUtils2.DialogBuilder(getActivity());
        builder.setMessage(R.string.tip_presenter_opt_mic_give_up).setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roomPresenter != null) {
                    roomPresenter.giveUpMic();
                }
            }
        }).show();
    }

    /**
     * Besides answering, swaps the bottom bar: the presenter sees the mic controls in place of the
     * want to sing button.
     */
    private boolean checkIsPresenter() {
        boolean isMyMic = UserInfoManager.getInstance().getMyUid() == KtvManager.getInstance().getPresenterUid();
        if (isMyMic) {
            wantSingButton.setVisibility(View.GONE);
            presenterBottomContainer.setVisibility(View.VISIBLE);
        } else {
            wantSingButton.setVisibility(View.VISIBLE);
            presenterBottomContainer.setVisibility(View.GONE);
        }
        return isMyMic;
    }

    private void showMusicSetting() {
        audioSettingFragment.showPanel();
        if (roomPresenter != null) {
            roomPresenter.onMusicSettingShown(true);
        }
    }

    //切換等麥/排隊
    //@param isWait true 切換到等麥/false 切換到歌麥
    private void switchUserList(boolean isWait) {
        final View waitRcView = headerView.findViewById(R.id.ktv_live_wait_sing_peo_rv);
        final View onlineRcView = headerView.findViewById(R.id.ktv_live_online_peo_rv);
        boolean isCrtWait = waitRcView.getVisibility() == View.VISIBLE; //是否當前是等麥位置
        if (isCrtWait && isWait || !isCrtWait && !isWait) {
            return;
        }//當前就是要切換的位置就不做處理
        //先暫停所有動畫
        divider1.clearAnimation();
        divider2.clearAnimation();
        waitRcView.clearAnimation();
        onlineRcView.clearAnimation();
        // With dividers at x 120 and 300 the offset is 180. Showing the wait list moves the online
        // strip right by 180, and going back moves the wait strip left by 180.
        float divider1_offset = ViewCompat.getX(divider2) - ViewCompat.getX(divider1); //recycler view 需要位移的距離
        if (!isCrtWait) {//如果現顯示當在是歌麥則切換到等麥 否則相反
            ViewCompat.animate(divider1).translationX(divider1_offset).setDuration(500).start();
            ViewCompat.animate(onlineRcView).translationX(divider1_offset).setDuration(500).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    // Translations return to 0 before the visibilities flip, so the next switch
                    // starts from the laid out positions.
                    ViewCompat.setTranslationX(divider1, 0);
                    ViewCompat.setTranslationX(onlineRcView, 0);
                    divider1.setVisibility(View.INVISIBLE);
                    divider2.setVisibility(View.VISIBLE);
                    onlineRcView.setVisibility(View.GONE);
                    waitRcView.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        } else {
            ViewCompat.animate(divider2).translationX(-divider1_offset).setDuration(500).start();
            ViewCompat.animate(waitRcView).translationX(-divider1_offset).setDuration(500).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    divider2.setVisibility(View.INVISIBLE);
                    ViewCompat.setTranslationX(waitRcView, 0);
                    ViewCompat.setTranslationX(divider2, 0);

                    divider1.setVisibility(View.VISIBLE);
                    waitRcView.setVisibility(View.GONE);
                    onlineRcView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        }
    }

    @Override
    public void onRoomListLoaded(List<KtvRoomInfo> list) {
        KtvRoomInfo roomInfo = roomPresenter == null ? null : roomPresenter.getRoomInfo();
        if (list == null || roomInfo == null) {
            return;
        }
        for (KtvRoomInfo info : list) {
            if (info.getId() == roomInfo.getId()) {
                roomInfo.setName(info.getName());
                roomInfo.setBackground(info.getBackground());
                loadBackgroundImage(info.getBackground());
                break;
            }
        }
    }

    private KtvManager2 ktvManager;

    /**
     * Confirming stops the user's singing through onSingStopped(true) and closes the dialog.
     * Cancel only closes it.
     */
    public void showJumpQueueDialog() {
        queueDialog = DialogUtils2.showConfirmDialog(getContext(), getString(R.string.title_tip),
                getString(R.string.confirm_to_jump_queue),
                getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSingStopped(true);
                        dismissQueueDialog();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQueueDialog();
                    }
                });
    }

    /**
     * Safe to call twice, because the field is cleared after the first dismissal.
     */
    public void dismissQueueDialog() {
        if (queueDialog != null) {
            queueDialog.dismissAllowingStateLoss();
        }
        queueDialog = null;
    }

    @Override
    public void onPeopleOnLine(int total, int friends) {
        Logger.info(TAG, "PeopleOnLine " + total + "  " + friends);
    }

    @Override
    public void onBecomePresenter(int uid) {
        if (UserInfoManager.getInstance().getMyUid() == uid) {
            DialogUtils2.DialogBuilder builder = new DialogUtils2.DialogBuilder(getActivity());
            builder.setMessage(R.string.tips_presenter_being_presenter)
                    .setPositiveText(R.string.presenter_opt_mic_open).setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (roomPresenter != null) {
                        toggleMic();
                    }
                }
            }).show();
        }
    }

    private ImageView likesIcon;

    /**
     * Fills the singer header. A user without a nickname shows only an avatar loaded by uid, with
     * the info block and follow button hidden. Otherwise avatar, name, fan count and a follow
     * button styled by follow state are bound.
     */
    private void bindUserInfo(final UserInfo info) {
        if (TextUtils.isEmpty(info.getNick())) {
            userInfoLayout.setVisibility(View.GONE);
            focusButton.setVisibility(View.GONE);
            singerAvatar.loadAvatar(info.getUid(), true, 0);
        } else {
            userInfoLayout.setVisibility(View.VISIBLE);
            focusButton.setVisibility(View.VISIBLE);
            singerAvatar.setUid(info.getUid());
            singerAvatar.setName(info.getNick());
            String url = info.getAvatarUrl();
            if (url != null && url.length() > 0) {
                singerAvatar.loadAvatar(info.getAvatarUrl(), null);
            } else {
                singerAvatar.loadAvatar(info.getUid(), true, 0);
            }
            singerAvatar.setClickable(true);
            // Opens the singer's card with type 1, the current song's id and chorus flag parsed
            // from KtvManager2's song json, and the stored song name. Nothing opens without room
            // info.
            singerAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String songInfo = KtvManager2.getInstance().getCurrentSong();
                    boolean isChorusSong = false;
                    int id = 0;
                    if (songInfo != null) {
                        try {
                            JSONObject object = new JSONObject(songInfo);
                            id = object.optInt("id");
                            isChorusSong = object.optInt("isChorus") == 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isChorusSong = false;
                        }
                    } else {
                        id = 0;
                    }
                    KtvRoomInfo roomInfo = roomPresenter != null ? roomPresenter.getRoomInfo() : null;
                    if (roomInfo == null) {
                        return;
                    }
                    UserInfoCardDialog dialog = UserInfoCardDialog.newInstance(info.getUid(), 1,
                            id, currentSingerName, isChorusSong, roomInfo);
                    dialog.show(getActivity().getSupportFragmentManager(), null);
                }
            });

            singerName.setText(info.getNick());
            singerNumText.setText(getString(R.string.people_focus_count, String.valueOf(info.getFans())));

            // The follow button is hidden for the user's own entry and for users already followed.
            if (info.getUid() == AppData.getInstance().tokenInfo.uid) { // 自己不顯示按鈕
                focusButton.setVisibility(View.GONE);
            } else if (info.isFan()) { //已經是粉絲了,粉絲的意思是我給他關注的人,如果是X粉絲所以不顯示該按鍵
                focusButton.setVisibility(View.GONE);
            } else {
                focusButton.setVisibility(View.VISIBLE);
            }

            // A followed user gets the focused text with a check icon and no background. Otherwise
            // the attention text sits on a blue pill. Empty text or a zero color keeps the
            // previous value.
            Drawable focusDrawable = null;
            String text = null;
            int color = 0;
            int backgroundId = 0;
            int padding = 0;
            if (info.isFan()) { //是否關注
                text = getString(R.string.focused); //已關注
                color = ResourcesCompat.getColor(getResources(), R.color.defined_pure_white, null);
                padding = DensityUtils.dp2px(getContext(), 3);
                focusDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.focus_true, null);
                focusDrawable.setBounds(0, 0, focusDrawable.getIntrinsicWidth(), focusDrawable.getIntrinsicHeight());
            } else {
                color = ResourcesCompat.getColor(getResources(), R.color.defined_pure_white, null);
                text = getString(R.string.attention);
                backgroundId = R.drawable.btn_blue_round_circle_bg;
            }
            focusButton.setCompoundDrawables(focusDrawable, null, null, null);
            focusButton.setCompoundDrawablePadding(padding);
            // A background id of 0 clears the background to a transparent color.
            if (backgroundId == 0) {
                focusButton.setBackgroundColor(0);
            } else {
                focusButton.setBackgroundResource(backgroundId);
            }
            if (!TextUtils.isEmpty(text)) {
                focusButton.setText(text);
            }
            if (color != 0) {
                focusButton.setTextColor(color);
            }
        }
        Logger.info(TAG, "fans: " + info.isFan() + "::" + info.fanType);
    }

    public boolean isInputVisible() {
        return inputLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isMusicSettingVisible() {
        return audioSettingFragment != null && audioSettingFragment.getPanelVisibility() == View.VISIBLE;
    }

    /**
     * Calls hideMusicSetting whenever the fragment exists, without checking visibility, so the
     * presenter is told the panel is closed on every call.
     */
    public void hideMusicSettingIfShown() {
        if (audioSettingFragment != null) {
            hideMusicSetting();
        }
    }

    //隐藏
    public void hideInput() {
        inputLayout.setVisibility(View.GONE);
    }

    /**
     * Receives EventBus ShowEvent posts on the main thread and dispatches them by integer type.
     * Some cases return early instead of breaking.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            // Payload is {GiftInfo, Integer count}. Plays the local floating gift, broadcasts the
            // gift as message type TYPE_GIFT, and records price * count (10 * 3 = 30).
            case 2082: {
                Object[] values = (Object[]) event.data;
                GiftInfo giftInfo = (GiftInfo) values[0];
                int count = (Integer) values[1];
                // Restarts the floating gift from a clean state: any running animation is
                // cancelled, alpha is reset to 1 and translation to 0.
                LinearLayout layout = animLayout;
                if (layout != null) {
                    Animation animation = layout.getAnimation();
                    if (animation != null) {
                        animation.cancel();
                    }
                    animLayout.clearAnimation();
                    animLayout.setVisibility(View.VISIBLE);
                    ViewHelper.setAlpha(animLayout, 1.0F);
                    ViewHelper.setTranslationY(animLayout, 0.0F);
                    Glide.with(getContext()).load("http://app-host.example/image/tool/" + giftInfo.icon).centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL).override(90, 90)
                            .into((ImageView) findViewById(R.id.img_gift_2));
                    ((StrokeTextView) findViewById(R.id.tv_my_gift_count)).setText("x" + count);
                    AnimatorSet set = new AnimatorSet();
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    // The layer rises from three quarters of the screen height to one quarter. On
                    // a 1920 px screen it moves from 1440 to 480 over 1200 ms while growing from 0
                    // to full size in 750 ms, then fades 1, 0.9, 0 over 300 ms after the move.
                    int halfHeight = displayMetrics.heightPixels / 2;
                    int startY = halfHeight + halfHeight / 2;
                    int centerHeight = displayMetrics.heightPixels / 2;
                    int endY = centerHeight - centerHeight / 2;
                    ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(animLayout, "translationY", new float[]{startY, endY});
                    moveAnimator.setDuration(1200L);
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(animLayout, "alpha", new float[]{1.0F, 0.9F, 0.0F});
                    alphaAnimator.setDuration(300L);
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(animLayout, "scaleX", new float[]{0.0F, 1.0F});
                    scaleXAnimator.setDuration(750L);
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(animLayout, "scaleY", new float[]{0.0F, 1.0F});
                    scaleYAnimator.setDuration(750L);
                    set.play(moveAnimator).with(scaleXAnimator).with(scaleYAnimator).before(alphaAnimator);
                    set.setInterpolator(new DecelerateInterpolator());
                    set.start();
                }
                // The gift is announced to the room only with a presenter and a known own user
                // info.
                if (roomPresenter != null) {
                    UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
                    if (userInfo != null) {
                        KtvGiftInfo info = new KtvGiftInfo();
                        info.name = userInfo.getNick();
                        info.count = count;
                        info.icon = giftInfo.icon;
                        info.uid = AppData.getInstance().tokenInfo.uid;
                        info.userTileIcons = KtvUserTitles.getTitleIcons(info.uid);
                        info.giftId = giftInfo.id;
                        info.isBig = giftInfo.isBig;
                        info.fileResource = giftInfo.fileResource;
                        String json = GsonTools.toJson(info);
                        KtvMessage message = new KtvMessage();
                        message.time = System.currentTimeMillis();
                        message.uid = userInfo.getUid();
                        message.content = json;
                        roomPresenter.sendMessage(KtvManager.TYPE_GIFT, message);
                    }
                }
                KtvAnalyticsHelper.getInstance().onGiftSent((double) (giftInfo.price * count));
                break;
            }
            // Takes the same payload as 2082 but only sends the gift json through sendGift, with
            // no local animation, message or analytics.
            case 2089: {
                Object[] obj = (Object[])event.data;
                GiftInfo giftInfo = (GiftInfo)obj[0];
                int count = (Integer)obj[1];
                if (roomPresenter != null) {
                    UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
                    if (userInfo != null) {
                        KtvGiftInfo info = new KtvGiftInfo();
                        info.name = userInfo.getNick();
                        info.count = count;
                        info.icon = giftInfo.icon;
                        info.uid = AppData.getInstance().tokenInfo.uid;
                        info.userTileIcons = KtvUserTitles.getTitleIcons(info.uid);
                        info.giftId = giftInfo.id;
                        info.isBig = giftInfo.isBig;
                        info.fileResource = giftInfo.fileResource;
                        String json = GsonTools.toJson(info);
                        roomPresenter.sendGift(json);
                    }
                }
                break;
            }
            // Appends an @mention of the given user to the input, with a leading space when text
            // is already there. After 100 ms it shows the keyboard and the input row.
            case 2092: {
                String userName = event.data.toString();
                EditText input = (EditText)inputLayout.findViewById(R.id.inputField);
                if (input.length() > 0) {
                    input.append(" @" + userName + " ");
                } else {
                    input.append("@" + userName + " ");
                }
                input.setFocusable(true);
                input.setSelection(input.length());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imChatPanel.showKeyboard();
                        if (inputLayout.getVisibility() != View.VISIBLE) {
                            inputLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 100);
                break;
            }
            // Removal from the mic. It acts only when the event names this room and the logged in
            // user, and that user is singing or waiting. A waiting user leaves the queue and a
            // singer stops, then a notice shows and a mic off record is cached.
            case 2094: {
                String data = event.data.toString();
                try {
                    JSONObject object = new JSONObject(data);
                    int roomId = object.optInt("roomId");
                    int uid = object.optInt("toUid");
                    if (roomId == getRoomId()
                            && (currentSinger != null && currentSinger.getUid() == uid || KtvManager.getInstance().isWaiting(uid))
                            && uid == AppData.getInstance().tokenInfo.uid) {
                        if (KtvManager.getInstance().isWaiting(uid)) {
                            cancelWaiting(); //取消等麥
                        } else {
                            onSingStopped(true); //關閉麥
                        }
                        final AlertDialog2 tipDialog = AlertDialog2.newInstance(getString(R.string.ktv_you_off_micro_with_now),
                                getString(R.string.submit), null);
                        tipDialog.setCancelable(false);
                        tipDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipDialog.dismiss();
                            }
                        });
                        tipDialog.show(getActivity().getSupportFragmentManager(), null);
                        try {
                            long time = System.currentTimeMillis();
                            JSONObject emptyMicObject = new JSONObject();
                            emptyMicObject.put("time", time);
                            emptyMicObject.put("uid", AppData.getInstance().tokenInfo.uid);
                            emptyMicObject.put("roomId", roomId);
                            // showSongActionTip checks this mic off key and refuses to start
                            // singing while it holds a value.
                            CacheManager.getInstance(getActivity()).put(ConfigUtils.getMicOffKey(getRoomId()), emptyMicObject.toString(),
                                    3, 5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Chat ban notice for this user in this room. A value already cached under the banned
            // key returns early, so the notice shows once; the first time, a system message is
            // added and a record is cached under that key.
            case 2096: {
                try {
                    JSONObject jsonObject = new JSONObject(event.data.toString());
                    int toUid = jsonObject.optInt("toUid");
                    int roomId = jsonObject.optInt("roomId");
                    if (roomId == getRoomId() && toUid == AppData.getInstance().tokenInfo.uid) {
                        String preVersion = CacheManager.getInstance(getContext()).getString(ConfigUtils.getBannedKey(roomId));
                        if (!TextUtils.isEmpty(preVersion)) {
                            log("已經禁言過了 : " + preVersion);
                            return;
                        }
                        String title = getString(R.string.system_prompt);
                        String content = getString(R.string.ktv_now_disable_banned_default, String.valueOf(5));
                        KtvManager.getInstance().addSystemMessage(title, content);

                        long time = System.currentTimeMillis();
                        JSONObject emptyMicObject = new JSONObject();
                        emptyMicObject.put("time", time);
                        emptyMicObject.put("uid", AppData.getInstance().tokenInfo.uid);
                        emptyMicObject.put("roomId", roomId);
                        CacheManager.getInstance(getActivity()).put(ConfigUtils.getBannedKey(getRoomId()), emptyMicObject.toString(),
                                3, 5);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Anything other than a KtvRoomInfo payload is ignored.
            case 2100: {
                Object value = event.data;
                if (value == null || !(value instanceof KtvRoomInfo)) {
                    return;
                }
                KtvRoomInfo info = (KtvRoomInfo)value;
                if (roomPresenter != null) {
                    roomPresenter.updateRoomInfo(info);
                }
                break;
            }
            // Toggles the music setting panel, the same as the gift button while singing.
            case 2102: {
                AudioSettingFragment fragment = audioSettingFragment;
                if (fragment != null) {
                    if (fragment.getPanelVisibility() == View.VISIBLE) {
                        hideMusicSetting();
                    } else {
                        showMusicSetting();
                    }
                }
                break;
            }
            // Queue limit change. It restyles the button only while the user is idle, so a waiting
            // or singing state is not overwritten, and missing data means not limited.
            case 2104: {
                Logger.debugFormat(TAG, "ON_KTV_STATUS_CHANGED: %d", bottomStatus);
                Object isLimitData = event.data;
                boolean isLimited = isLimitData != null ? (Boolean) isLimitData : false;
                if (bottomStatus == 0) {
                    updateBottomStatus(0, isLimited);
                }
                break;
            }
            // A null url is ignored, and anything else reloads the blurred background.
            case 2105: {
                String imageUrl = (String) event.data;
                if (imageUrl == null) {
                    return;
                }
                loadBackgroundImage(imageUrl);
                break;
            }
            // Stores the new password on the current room info, if one is loaded.
            case 2106: {
                if (roomPresenter.getRoomInfo() == null) {
                    return;
                }
                roomPresenter.getRoomInfo().password = (String)event.data;
                break;
            }
            // Any of these three events reloads the presenter avatar and, for the logged in
            // presenter, the mic action.
            case 2119:
            case 2120:
            case 2121: {
                loadPresenterAvatar();
                break;
            }
        }
    }

    /**
     * Handles IM connection state, sing turns, join results and group membership, dispatched by
     * integer type.
     */
    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case ShowEvent.ON_IM_LOGIN_SUCCESS: {
                log("登录成功");
                break;
            }
            case ShowEvent.ON_IM_LOGIN_FAILED:
            // A failed login and a disconnect both open the blocking warning that exits the room.
            case ShowEvent.ON_IM_DISCONNECT: {
                onWarning(1, getString(R.string.warn_title_text), getString(R.string.net_exception_try));
                log("断开链接");
                break;
            }
            case ShowEvent.ON_IM_CHAT_MESSAGE:
            case ShowEvent.ON_IM_CHAT_CHNAGE: {
                // Both chat events refresh the private message badge.
                updateImUnreadCount();
                break;
            }
            case 2084: {
                KtvAnalyticsHelper.getInstance().onSingTurn();
                setBottomStatus(2);
                hideAllInputPanel();
                // The local skip countdown starts only when showSafely reports that the tip
                // dialog was not shown.
                if (!showSongActionTip(-1)) {
                    // The timer counts 10 seconds, and at zero it posts the skip to the main
                    // thread through rootView, adds a tip and cancels itself. If the fragment
                    // resumes first, onResume cancels the timer and reopens the tip dialog with
                    // the seconds left.
                    isSkipCountdown = true;
                    skipSeconds = 10;
                    // Any countdown from an earlier turn is cancelled before a new one starts.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    final Timer skipTimer = new Timer();
                    countdownTimer = skipTimer;
                    countdownTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Starting at 10, the value runs 9, 8 and so on, and the skip fires on
                            // the tenth tick, about 11 seconds after scheduling because the first
                            // run waits 1 second.
                            skipSeconds--;
                            if (skipSeconds <= 0) {
                                isSkipCountdown = false;
                                rootView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        KtvManager.getInstance().addTipMessage(getString(R.string.skip_you_prompt));
                                        KtvManager2.getInstance().skipSinging();
                                    }
                                });
                                skipTimer.cancel();
                            }
                        }
                    }, 1000L, 1000L);
                }
                break;
            }
            // The join result arrives as "result,messageId": 0 joins, 2 asks for the password, and
            // any other result reports the message. With a password prompt open, failures go to
            // the prompt and return before analytics.
            case 2086: {
                String[] array = event.data.toString().split(",");
                // Result 0 and result 2 read only the first field. Other results also read the
                // string resource id of their message from the second field.
                int result = Integer.parseInt(array[0]);
                if (result == 0) { //成功
                    // The presenter is told the password was accepted before the join completes
                    // and the warning and prompt close.
                    roomPresenter.onPasswordAccepted();
                    onJoinRoomSuccess();
                    if (warningDialog != null) {
                        warningDialog.dismissAllowingStateLoss();
                        warningDialog = null;
                    }
                    if (passwordDialog != null) {
                        passwordDialog.dismissAllowingStateLoss();
                        passwordDialog = null;
                    }
                } else if (result == 2) {
                    if (passwordDialog != null) {
                        passwordDialog.requestFalure();
                        return;
                    }
                    String roomName = "";
                    if (roomPresenter.getRoomInfo() != null) {
                        roomName = roomPresenter.getRoomInfo().getName();
                    } else {
                        roomName = String.valueOf(getRoomId());
                    }
                    showPasswordDialog(roomName);
                    // showPasswordDialog keeps the dialog in passwordDialog, so later results are
                    // routed to it.
                    return;
                } else {
                    int messageId = Integer.parseInt(array[1]);
                    if (passwordDialog != null) {
                        passwordDialog.requestFalure();
                        ToastUtils2.show(messageId);
                        return;
                    } else {
                        String text = getString(messageId);
                        showWarning(text);
                    }
                }
                // Only results that did not return above reach analytics, which excludes result 2
                // and failures routed to the open password prompt.
                KtvAnalyticsHelper.getInstance().onJoinResult(result == 0);
                break;
            }
            // Rejoins after being dropped, but only while the fragment is resumed in an activity
            // that is not finishing.
            case 2087: {
                if (getActivity() != null && !getActivity().isFinishing() && isResumed) {
                    Logger.info("Chat", "退出房間後自動重新加入: " + hasJoinedRoom);
                    KtvRoomSettings.KtvRoomPresenter presenter = roomPresenter;
                    if (presenter != null) {
                        presenter.joinRoom();
                    }
                }
                break;
            }
            case 2097: {
                // Group membership changes are forwarded to the presenter, and onResume sets the
                // flag back to false.
                if (roomPresenter != null) {
                    roomPresenter.setGroupJoined(true);
                }
                break;
            }
            case 2098: {
                if (roomPresenter != null) {
                    roomPresenter.setGroupJoined(false);
                }
                break;
            }
        }
    }

    /**
     * Shows the presenter's cached avatar cropped to a circle. An empty slot or an uncached user
     * loads an empty url, which leaves the default presenter image. For the logged in presenter it
     * also refreshes the mic action.
     */
    private void loadPresenterAvatar() {
        int presenterId = KtvManager.getInstance().getPresenterUid();
        String avatarUrl = "";
        if (presenterId > 0) {
            SimpleUserInfo info = KtvUserCache.getInstance().getUser(presenterId);
            if (info != null) {
                avatarUrl = info.avatarUrl;
            }
        }
        Glide.with(this).load(avatarUrl).placeholder(R.drawable.icon_default_presenter)
                .bitmapTransform(new Transformation[]{new jp.wasabeef.glide.transformations.CropCircleTransformation(getContext())}).into(presenterAvatar);
        if (checkIsPresenter()) {
            updateMicAction();
        }
    }

    /**
     * Replaces any open prompt with a new one keyed by the encoded "roomId_uid" string, and each
     * submitted password goes to the presenter.
     */
    public void showPasswordDialog(String roomName) {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
        KtvPasswordDialog dialog = KtvPasswordDialog.newInstance(
                UrlCodec.encode(getRoomId() + "_" + AppData.getInstance().tokenInfo.uid),
                getString(R.string.room_pwd_name, roomName));
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "KtvPasswordDialog");
        transaction.commitAllowingStateLoss();
        // The dialog is stored before its callback is set, so event 2086 can route later results
        // to it.
        passwordDialog = dialog;
        dialog.setOnCallbackListener(new KtvPasswordDialog.OnCallback() {
            @Override
            public boolean onCallback(KtvPasswordDialog dialog, String password) {
                roomPresenter.submitPassword(password);
                return false;
            }
        });
    }

    @Override
    public void onPluginsLoaded(ArrayList<PluginInfo> list) {
        if (list != null && list.size() != 0) {
            WebViewFragment fragment = WebViewFragment.newInstance(list.get(list.size() - 1).url);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(fragment, "WebViewFragment");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the start singing tip with the given seconds: -1 for a new turn, or the remaining
     * count on resume. Starting is refused while a mic off record is cached for this room.
     * Otherwise lyrics show, singing starts and the volume is set from the panel.
     */
    private boolean showSongActionTip(int seconds) {
        SongActionTipDialog dialog = SongActionTipDialog.newInstance(seconds);
        dialog.setListener(new SongActionTipDialog.SongActionListener() {
            @Override
            public void onAction(View view) {
                if (!TextUtils.isEmpty(CacheManager.getInstance(getActivity()).getString(ConfigUtils.getMicOffKey(getRoomId())))) {
                    return;
                }
                if (roomPresenter != null) {
                    setLyricVisible(true);
                    roomPresenter.startSinging();
                    if (audioSettingFragment != null) {
                        // The panel volume is multiplied by ten, so 60 sends 600.
                        int volume = audioSettingFragment.getVolume() * 10;
                        roomPresenter.setVolume(volume);
                    }
                }
            }

            @Override
            public void onCancel(View view) {
                // Cancelling the tip returns the bottom button to the idle state.
                setBottomStatus(0);
            }
        });
        // Returns showSafely's result, which the caller uses to decide whether to run its own
        // skip countdown.
        return dialog.showSafely(getActivity().getSupportFragmentManager());
    }

    /**
     * Replays what happened while paused. A running skip countdown becomes the tip dialog with its
     * remaining seconds, and a deferred sing over dialog is shown. Group membership is reset to
     * false and the IM badge refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (isSkipCountdown) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            showSongActionTip(skipSeconds);
            isSkipCountdown = false;
        }
        if (pendingSingOver) {
            if (pendingSingOverDialog != null) {
                pendingSingOverDialog.show(getActivity().getSupportFragmentManager(), null);
                pendingSingOver = false;
                pendingSingOverDialog = null;
            }
        }
        if (roomPresenter != null) {
            roomPresenter.setGroupJoined(false);
        }
        updateImUnreadCount();
    }

    /**
     * A count above 0 shows the badge with the number, and 0 hides it.
     */
    private void updateImUnreadCount() {
        int count = ChatMsgHelper.getInstance().getUnreadCount();
        if (count > 0) {
            imMsgCountText.setText(String.valueOf(count));
            imMsgCountText.setVisibility(View.VISIBLE);
        } else {
            imMsgCountText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing this stops automatic rejoins and makes isActive report false.
        isResumed = false;
    }

    @Override
    public void onDestroyView() {
        // The queue and its flag are cleared here only when an animation is running at this point.
        if (lottieDrawable != null && lottieDrawable.isAnimating()) {
            isBigAnimating = false;
            bigAnimQueue.clear();
            lottieDrawable.cancelAnimation();
        }
        super.onDestroyView();
        isResumed = false;
        imChatPanel.release();
        stopCountdown();
        // A sing turn's skip countdown ends with the view, so it skips no turn of a room left.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        isSkipCountdown = false;
        if (KtvManager2.getInstance() != null) {
            KtvManager2.getInstance().leaveRoom();
        }
        KtvManager.getInstance().setRoomListener((KtvManager.KtvRoomListener) null);
        KtvManager.getInstance().release();
        EventBus.getDefault().unregister(this);
        if (micManager != null) {
            micManager.removeListener(micListener);
        }
        hasJoinedRoom = false;
        autoScroll = true;
        isDragging = false;
        unreadCount = 0;
        Logger.info(TAG, "onDestroyView unregister");
    }

    @Override
    public void showLike(boolean isSelf) {
        if (isStopped) {
            return;
        }
        if (isSelf) {
            heartView.addHeart(heartView.getHeartColorCount() - 1);
        } else {
            int colorIndex = random.nextInt(heartView.getHeartColorCount() - 1);
            heartView.addHeart(colorIndex);
        }
    }

    /**
     * Reports the join to KtvManager only once per view, swaps the loading view for the content,
     * and records the join time since the presenter's start time, floored at 0.
     */
    public void onJoinRoomSuccess() {
        if (!hasJoinedRoom) {
            KtvManager.getInstance().onJoinedRoom(UserInfoManager.getInstance().getMyUid());
        }
        hasJoinedRoom = true;
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        long loadTime = Math.max(0, System.currentTimeMillis() - roomPresenter.getJoinStartTime());
        KtvAnalyticsHelper.getInstance().onJoinDuration(loadTime);
        Logger.info(TAG, "joinRoomSuccess");
    }

    @Override
    public void showLoading(int mode, CharSequence data) {
        Logger.info(TAG, "showLoading");
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        Logger.info(TAG, "showLoading");
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void resetLyricState() {
        loadingLyricView.setVisibility(View.GONE);
        loadingLyricFailedView.setVisibility(View.GONE);
        setLyricVisible(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
        if (audioSettingFragment != null) {
            audioSettingFragment.setActive(true);
            audioSettingFragment.setVolume(SettingsManager.getInstance().getVolume());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
        if (hasJoinedRoom) {
            KtvManager.getInstance().setRoomStatus(roomId, -1);
        }
    }

    //0可排歌 1取消等待 2下麥
    @Override
    public void setBottomStatus(int status) {
        // Reads the queue limit fresh from KtvManager, whereas event 2104 passes its own flag.
        boolean isLimited = KtvManager.getInstance().isQueueLimited();
        updateBottomStatus(status, isLimited);
    }

    /**
     * Stores the status and restyles the want to sing button and the gift/setting icon. Status 0
     * is a red sing button or a disabled gray limited one, 1 is cancel waiting, 2 is leave the mic
     * with likes hidden, and any other value clears the background and icon.
     */
    private void updateBottomStatus(int statusInt, boolean isLimited) {
        Logger.info("Chat", "BottomStatus : " + statusInt);
        bottomStatus = statusInt;
        String text = null;
        int textColor = 0;
        int backgroundId = R.drawable.btn_white_round_circle_bg;
        int padding = 0;
        int micIcon = R.drawable.icon_ktv_offline;
        int settingIcon = R.drawable.icon_ktv_gift2;
        switch (statusInt) {
            case 0:
                if (isLimited) {
                    // Only status 0 changes the enabled state, so statuses 1 and 2 keep whatever
                    // state status 0 last set.
                    wantSingButton.setEnabled(false);
                    text = getString(R.string.limited_queue);
                    textColor = ResourcesCompat.getColor(getResources(), R.color.defined_black, null);
                    padding = DensityUtils.dp2pxRes(getResources(), 15);
                    backgroundId = R.drawable.btn_gray_round_circle_bg;
                } else {
                    wantSingButton.setEnabled(true);
                    text = getString(R.string.action_up);
                    backgroundId = R.drawable.btn_red_round_circle_bg;
                    textColor = ResourcesCompat.getColor(getResources(), R.color.defined_pure_white, null);
                    padding = buttonPaddingPx;
                    micIcon = R.drawable.icon_ktv__online;
                }
                likesIcon.setVisibility(View.VISIBLE);
                break;
            case 1:
                text = getString(R.string.action_cancel_waiting);
                likesIcon.setVisibility(View.VISIBLE);
                textColor = ResourcesCompat.getColor(getResources(), R.color.defined_black, null);
                padding = DensityUtils.dp2pxRes(getResources(), 16);
                break;
            case 2:
                text = getString(R.string.action_down);
                likesIcon.setVisibility(View.GONE);
                // While singing, the gift button shows the music setting icon, matching its toggle
                // role in onClick.
                settingIcon = R.drawable.icon_ktv_music_setting;
                textColor = ResourcesCompat.getColor(getResources(), R.color.defined_black, null);
                padding = DensityUtils.dp2pxRes(getResources(), 30);
                break;
            default:
                text = null;
                textColor = 0;
                backgroundId = 0;
                settingIcon = 0;
                padding = 0;
                micIcon = 0;
                break;
        }
        // Padding applies to both sides. Null text or a zero color leaves the previous text or
        // color in place.
        wantSingButton.setPadding(padding, 0, padding, 0);
        wantSingButton.setBackgroundResource(backgroundId);
        if (micIcon != 0) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), micIcon, null);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            wantSingButton.setCompoundDrawables(drawable, null, null, null);
        } else {
            wantSingButton.setCompoundDrawables(null, null, null, null);
        }
        if (!TextUtils.isEmpty(text)) {
            wantSingButton.setText(text);
        }
        // A settingIcon of 0 keeps the gift button's current image.
        if (settingIcon != 0) {
            giftButton.setImageResource(settingIcon);
        }
        if (textColor != 0) {
            wantSingButton.setTextColor(textColor);
        }
    }

    @Override
    public int getRoomId() {
        return roomId;
    }

    @Override
    public void onRoomInfoChanged(KtvRoomInfo room) {
        if (room != null) {
            log("refreshRoomInfo:" + System.currentTimeMillis());
            if (!TextUtils.isEmpty(room.getName())) {
                String value = getString(R.string.room_info, room.getName(), room.getId());
                roomInfoText.setText(value);
            }
            if (!TextUtils.isEmpty(room.getBackground())) {
                String backgroundUrl = room.getBackground();
                if (backgroundUrl != null) {
                    loadBackgroundImage(backgroundUrl);
                } else if (roomPresenter != null) {
                    roomPresenter.refreshBackground();
                }
            }
            //室内聊天
            if (imChatPanel != null) {
                imChatPanel.setSendInterval(Math.max(1000L, room.chatInterval * 1000L));
            }
        }
    }

    @Override
    public void onPresenterChanged(UserInfo info, String song) {
        this.currentSinger = info;
        this.currentSingerName = song;
        log(new StringBuilder().append("當前上麥切換: ").append(info == null).toString());
        if (tipLayout != null) {
            tipLayout.reset();
        }
        if (info == null) {
            noBodyText.setVisibility(View.VISIBLE);
            singingPeopleLayout.setVisibility(View.GONE);
        } else {
            singingPeopleLayout.setVisibility(View.VISIBLE);
            noBodyText.setVisibility(View.GONE);
            bindUserInfo(info);
            presenterUid = info.getUid();
        }
    }

    /**
     * Formats the adapters' item counts into the two tab labels, or 0 before the adapters exist.
     */
    private void updateQueueCounts() {
        String wait = waitAdapter == null ? getString(R.string.ktv_waiting_queue_num, String.valueOf(0))
                : getString(R.string.ktv_waiting_queue_num, String.valueOf(waitAdapter.getItemCount()));
        waitEntryText.setText(wait);
        String watch = onlineAdapter == null ? getString(R.string.ktv_online_queue_num, String.valueOf(0))
                : getString(R.string.ktv_online_queue_num, String.valueOf(onlineAdapter.getItemCount()));
        onlineEntryText.setText(watch);
    }

    public void setPlayTimeVisible(boolean visible) {
        playTimeText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTip(KtvTipInfo tip) {
        tip.setListener(this);
        redEnvelopeTip.enqueue(tip);
    }

    @Override
    public void showTipMessage(boolean reset, boolean animate, int tipType, String userName, String content, Object... args) {
        // Earlier strip animations are stopped and their offsets reset, so each call starts from
        // the laid out position.
        sysChatLayout.clearAnimation();
        giftIcon.clearAnimation();
        countText.clearAnimation();
        contentBodyView.clearAnimation();
        ViewCompat.setTranslationY(contentBodyView, 0);
        ViewCompat.setTranslationX(sysChatLayout, 0);
        switch (tipType) {
            case 0: {//讚
                ViewCompat.animate(contentBodyView).translationY(-sysChatLayout.getHeight())
                        .setDuration(100).setListener(new ViewAnimEndListener() {
                    @Override
                    public void onAnimationEnd(View view) {
                        sysChatLayout.setVisibility(View.INVISIBLE);
                    }

                }).start();
                break;
            }
            case 1: { //排歌动态
                SimpleTipItemInfo tipInfo = new SimpleTipItemInfo();
                tipInfo.name = userName;
                tipInfo.type = tipType;
                tipInfo.icon = null;
                tipInfo.content = content;
                tipInfo.extraType = 0;
                tipLayout.addTip(false, tipInfo);
                break;
            }
            case 2: { //礼物
                // Gift args arrive in the order url, count, uid.
                String url = args[0].toString();
                int giftCount = (Integer)args[1];
                int uid = (Integer)args[2];

                // Uses a cached copy named by the MD5 of the url plus the url's extension, or .png
                // when there is none. A url ending in gift.gif maps to that hash followed by .gif
                // in the gift cache directory.
                String suffix = ".png";
                if (!TextUtils.isEmpty(url) && url.lastIndexOf(".") != -1) {
                    try {
                        suffix = url.substring(url.lastIndexOf("."),
                                url.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String cacheFilePath = AppCacheDir.createCacheDir("gift")
                        + MD5Coder.getMD5Code(url) + suffix;
                File cacheFile = new File(cacheFilePath);

                KtvGiftInfo info = new KtvGiftInfo();
                info.avatarUrl = AvatarUrlHelper.getAvatarUrl(uid, true);
                info.count = giftCount;
                info.uid = uid;
                info.message = content;
                info.icon = cacheFile.exists() ? cacheFilePath : url;
                info.name = userName;
                giftTipView.addGift(info);
                break;
            }
            case 3: { //关注你
                SimpleTipItemInfo tipInfo = new SimpleTipItemInfo();
                tipInfo.name = userName;
                tipInfo.type = tipType;
                tipInfo.icon = args[0].toString();
                tipInfo.content = content;
                tipInfo.extraType = 1;
                tipLayout.addTip(false, tipInfo);
                break;
            }
        }

        if (tipType == 0 || tipType == 2) { //互動贊和禮物外,其他的走聊天訊息
            return;
        }

        // An empty name becomes a single space, so the colored span still covers one character.
        if (TextUtils.isEmpty(userName)) {
            userName = " ";
        }
        // Names longer than 12 characters keep the first 12 and gain "...".
        userName = EllipsizeUtils.ellipsize(userName, 12, "..."); //用戶名字最大支持12個字,超出後顯示成12個字
        // The name and content are joined by two spaces. The name part gets the highlight color,
        // and emoji markup in the text becomes spans.
        String text = userName + "  " + content;
        com.obtalin.im.utils.TextUtils parser = com.obtalin.im.utils.TextUtils.getInstance();
        SpannableStringBuilder emoji = parser.getSmallSpanStrBuilder(text);
        emoji.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF95D")), 0, userName.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(emoji);
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        // A slide moves the strip in from one width to the left over 300 ms, and the gift icon and
        // count follow after a 300 ms delay.
        if (animate) {
            ViewCompat.setTranslationX(sysChatLayout, -sysChatLayout.getWidth());
            sysChatLayout.animate().translationX(0).setDuration(300).start();
            int giftOffset = -sysChatLayout.getWidth() - giftIcon.getWidth();
            ViewCompat.setTranslationX(giftIcon, giftOffset);
            giftIcon.animate().translationX(0).setDuration(300).setStartDelay(300).start();
            int countOffset = -sysChatLayout.getWidth() - countText.getWidth();
            ViewCompat.setTranslationX(countText, countOffset);
            countText.animate().translationX(0).setDuration(300).setStartDelay(300).start();
        }

        // Without a slide, reset pops the count with a scale of 1, 2 and back to 1 over 400 ms.
        if (!animate && reset) { //禮物變大動畫
            float[] scaleFloats = new float[] {1.0f, 1.2f, 1.6f, 2.0f, 1.6f, 1.2f, 1.0f};
            PropertyValuesHolder x = PropertyValuesHolder.ofFloat("scaleX", scaleFloats);
            PropertyValuesHolder y = PropertyValuesHolder.ofFloat("scaleY", scaleFloats);
            ObjectAnimator.ofPropertyValuesHolder(countText, x, y).setDuration(400).start();
        }
    }

    @Override
    public void showSingOver(int userId, int next,  int score, int selfUid) {
        SingOverDialog dialog = SingOverDialog.newInstance(userId, next, score, selfUid);
        if (!isStopped) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "singOverDialog");
            transaction.commitAllowingStateLoss();
        } else {
            pendingSingOver = true;
            pendingSingOverDialog = dialog;
        }
    }

    @Override
    public void onLoadingChanged(boolean show) {
        if (show) {
            showLoading(0, null);
        } else {
            hideLoading();
        }
    }

    @Override
    public void onLyricLoaded(File lyric, boolean reuse, SongInfo songInfo) {
        if (songInfo != null && presenterUid == AppData.getInstance().tokenInfo.uid) {
            isChorus = songInfo.isChorus;
        } else {
            isChorus = false;
        }
        log("IsChorusLyric : " + isChorus);
        lyricView.setLyricColor(Color.WHITE, reuse);
        boolean isDemoTask = roomPresenter == null ? false : roomPresenter.isDemoTask();
        boolean isChorusLyric = lyricView.loadLyric(lyric, false, isDemoTask);
        lyricView.invalidate();
        // When loadLyric returns false, an existing lyric file is marked for deletion when the VM
        // exits.
        if (!isChorusLyric && lyric != null && lyric.exists()) {
            lyric.deleteOnExit();
        }
        if (isChorus) {
            lyricView.setMeBitmap(new ChorusAvatarDrawer(getActivity(), null, false).createBitmap());
            lyricView.setOtherBitmap(new ChorusAvatarDrawer(getActivity(), null, true).createBitmap());
            // 28dp rounded to pixels. At density 3 that is 84 + 0.5 = 84.5, so 84 px.
            final int imageSize = (int)(28 * getResources().getDisplayMetrics().density + 0.5f);
            if (songInfo != null) {
                String lyricData = songInfo.roleText;
                if (lyricData != null && lyricData.length() != 0) {
                    LyricUtils.initLyricCutInfo(lyricView.getLyricSentences(), lyricData, true);
                } else {
                    LyricUtils.initLyricCutInfo(lyricView.getLyricSentences(), songInfo.roleInfo, false);
                }
                Glide.with(getContext())
                        .load(AvatarUrlHelper.getAvatarUrl(songInfo.uid, true))
                        .asBitmap()
                        .transform(new Transformation[]{new jp.wasabeef.glide.transformations.CropCircleTransformation(getContext())})
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(imageSize, imageSize)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (bitmap != null) {
                                    // Avatars are rescaled to exactly the target size before being
                                    // framed for the lyric view.
                                    bitmap = scaleBitmap(bitmap, imageSize, imageSize);
                                    bitmap = (new ChorusAvatarDrawer(getContext(), bitmap, true)).createBitmap();
                                    lyricView.setOtherBitmap(bitmap);
                                }
                            }
                        });
            }
            Glide.with(getContext())
                    .load(AvatarUrlHelper.getAvatarUrl(presenterUid, true))
                    .asBitmap()
                    .transform(new Transformation[]{new jp.wasabeef.glide.transformations.CropCircleTransformation(getContext())})
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(imageSize, imageSize)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (bitmap != null) {
                                bitmap = scaleBitmap(bitmap, imageSize, imageSize);
                                bitmap = new ChorusAvatarDrawer(getContext(), bitmap, false).createBitmap();
                                lyricView.setMeBitmap(bitmap);
                            }
                        }
                    });
            lyricView.setIsCreateChorus(false);
        }
        lyricView.setIsChorus(isChorus);
        // Role changes drive the mic only in a chorus, and otherwise the listener is removed.
        lyricView.setOnRoleChangeListener(isChorus ? this : null);
        lyricView.invalidate();
    }

    //UI播放歌詞
    @Override
    public void onLyricProgress(long offset) {
        if (lyricView.getVisibility() == View.VISIBLE) {
            lyricView.updateToTime((int) offset);
        }
    }

    @Override
    public void onLyricFinish() {
        ChorusLyricView2 lyricView2 = lyricView;
        if (lyricView2 == null) {
            return;
        }
    }

    @Override
    public void onLyricLoading() {
        if (loadingLyricView == null) {
            return;
        }
        loadingLyricView.setVisibility(View.VISIBLE);
        loadingLyricFailedView.setVisibility(View.GONE);
        setLyricVisible(false);
    }

    @Override
    public void onLyricFailed() {
        if (loadingLyricView == null) {
            return;
        }
        loadingLyricView.setVisibility(View.GONE);
        loadingLyricFailedView.setVisibility(View.VISIBLE);
        setLyricVisible(false);
    }

    @Override
    public void setLyricVisible(boolean show) {
        if (lyricView != null) {
            lyricView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (show) {
            loadingLyricView.setVisibility(View.GONE);
            loadingLyricFailedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSingStopped(boolean isStop) {
        if (roomPresenter != null) {
            if (isStop && currentSinger != null && currentSinger.getUid() == AppData.getInstance().tokenInfo.uid) {
                roomPresenter.stopSinging();
            }
            setLyricVisible(false);
            setPlayTimeVisible(false);
            stopCountdown();
        }
    }

    private void showChosenSongDialog() {
        // Any earlier song chooser is removed, and a fresh one is added under the same tag.
        KtvAnalyticsHelper.getInstance().onChooseSong();

        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(ChosenSongDialogFragment.class.getSimpleName());
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        manager.beginTransaction().add(new ChosenSongDialogFragment(), ChosenSongDialogFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    /**
     * Replaces the private message screen over the activity content. When it is dismissed, the
     * unread badge is refreshed.
     */
    private void showImFragment() {
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        Fragment fragment = manager.findFragmentByTag("KTV_IM_FRAGMENT");
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        KtvIMFragment imFragment = new KtvIMFragment();
        imFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                KtvLiveFragment.this.updateImUnreadCount(); //更新未讀消息
            }
        });
        manager.beginTransaction().add(android.R.id.content, imFragment, "KTV_IM_FRAGMENT")
                .commitAllowingStateLoss();
    }

    /**
     * Keeps an open IM screen in step with the input panel: a positive height sizes its emoji
     * area, and 0 hides it.
     */
    private void notifyImFragment(int inputHeight) {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            Fragment fragment = manager.findFragmentByTag("KTV_IM_FRAGMENT");
            if (fragment != null) {
                KtvIMFragment imFragment = (KtvIMFragment) fragment;
                if (inputHeight > 0) {
                    imFragment.setEmojiHeight(inputHeight);
                } else {
                    imFragment.hideEmojiLayout();
                }
            }
        }
    }

    private void cancelWaiting() {
        // Cancels the queue wait through KtvManager2, if the field is set.
        if (ktvManager != null) {
            ktvManager.cancelWaiting();
        }
    }

    /**
     * Runs once a second on the main handler. While the mic is under control the counter pauses
     * and shows the control text; otherwise it counts down to 0 and, at exactly 10 seconds, adds a
     * turn over tip once, guarded by KtvManager's prompted flag.
     */
    private void tickCountdown() {
        if (isTimerPaused) return;
        boolean micControlling = KtvManager.getInstance().isMicControlling();
        if (micControlling) {
            if (needsTimeRefresh) {
                needsTimeRefresh = false;
                // After a turn change the time is drawn once before the control text replaces it.
                updateCountdownText();
            }
            playTimeText.setText(R.string.control_microphone_ing);
            // Removing before posting keeps a single pending tick, so repeated startCountdown
            // calls do not speed up the clock.
            handler.removeCallbacks(timerRunnable);
            handler.postDelayed(timerRunnable, timerIntervalMs);
        } else {
            countdownSeconds--;
            // The counter stops at 0, and the timer keeps ticking until stopCountdown.
            countdownSeconds = (countdownSeconds < 0 ? 0 : countdownSeconds);
            updateCountdownText();
            handler.removeCallbacks(timerRunnable);
            handler.postDelayed(timerRunnable, timerIntervalMs);
            if (countdownSeconds == 10) {
                KtvManager ktvManager = KtvManager.getInstance();
                if (!ktvManager.isTurnOverPrompted()) {
                    ktvManager.markTurnOverPrompted();
                    ktvManager.addTipMessage(getString(R.string.turn_over_prompt));
                }
            }
        }
    }

    /**
     * Formats the time as minutes and seconds with two digits each: 125 seconds shows 02:05 and 5
     * shows 00:05.
     */
    private void updateCountdownText() {
        int minutes = countdownSeconds / 60;
        int seconds = countdownSeconds % 60;
        StringBuffer buffer = new StringBuffer();
        buffer.append("計時: ");
        if (minutes < 10) {
            buffer.append('0');
        }
        buffer.append(minutes);
        buffer.append(':');
        if (seconds < 10) {
            buffer.append('0');
        }
        buffer.append(seconds);
        playTimeText.setText(buffer.toString());
    }

    private long timerIntervalMs = 1000;
    /**
     * Set by stopCountdown, so a tick that runs afterwards returns without rescheduling.
     */
    private boolean isTimerPaused;
    @Override
    public void startCountdown(int seconds) {
        setPlayTimeVisible(true);
        if (countdownSeconds != seconds) {
            needsTimeRefresh = true;
        }
        countdownSeconds = seconds;
        isTimerPaused = false;
        handler.post(timerRunnable);
    }

    @Override
    public void stopCountdown() {
        setPlayTimeVisible(false);
        isTimerPaused = true;
        if (handler != null) {
            handler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    public void onInputPanelShown(int ime) {
        headerView.setVisibility(View.GONE);
        if (lyricView != null && currentSinger != null && currentSinger.getUid() == AppData.getInstance().tokenInfo.uid) {
            setLyricTopMargin(gapLargePx);
        }
        touchHandlerView.setVisibility(View.VISIBLE);
        likesIcon.setVisibility(View.GONE);
        notifyImFragment(ime);
    }

    @Override
    public void onInputPanelHidden() {
        headerView.setVisibility(View.VISIBLE);
        touchHandlerView.setVisibility(View.GONE);
        likesIcon.setVisibility(View.VISIBLE);
        notifyImFragment(0);
    }

    /**
     * Closes the keyboard and emoji panel and the input row, and brings the header back.
     */
    public void hideAllInputPanel() {
        Logger.info("Chat", "hiddenAllInputPanel");
        imChatPanel.hideAll();
        hideInput();
        headerView.setVisibility(View.VISIBLE);
        touchHandlerView.setVisibility(View.GONE);
    }

    /**
     * Bound to the looper of the thread that creates the fragment, and runs the countdown ticks
     * and the delayed keyboard request.
     */
    private Handler handler = new Handler();

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            tickCountdown();
        }
    };

    @Override
    public String getSongInfo() {
        return currentSingerName;
    }

    /**
     * Moves the lyric's parent down by the given pixels. The parent has to sit in a RelativeLayout
     * for the cast to hold.
     */
    private void setLyricTopMargin(int topMargin) {
        View lyricBackground = (View)lyricView.getParent();
        if (lyricBackground != null) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)lyricBackground.getLayoutParams();
            layoutParams.topMargin = topMargin;
            lyricBackground.setLayoutParams(layoutParams);
        }
    }

    /**
     * Type and detail are not read, and only the message is shown.
     */
    @Override
    public void onWarning(int type, String detail, String message) {
        showWarning(message);
    }

    /**
     * Any earlier warning is dismissed first, so only one shows at a time. Its only button
     * finishes the activity and exits the room.
     */
    private void showWarning(String message) {
        Logger.info("Chat", "ShowWarning");
        if (warningDialog != null) {
            warningDialog.dismiss();
            warningDialog = null;
        }
        warningDialog = AlertDialog2.newInstance(message, getString(R.string.exit), "");
        warningDialog.setCancelable(false);
        warningDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismissAllowingStateLoss();
                getActivity().finish();
                if (roomPresenter != null) {
                    roomPresenter.exitRoom();
                }
            }
        });
        warningDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onMessagesReset() {
        log("Notify");
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageInserted(int position) {
        if (chatAdapter != null) {
            chatAdapter.notifyItemInserted(position);
            log("Adapter Changed :  dragBegin" + isDragging);
            unreadCount++;
            log("AutoScroll : " + autoScroll);
            if (autoScroll && chatAdapter.getItemCount() > 0
                    && chatRecyclerView.getLayoutManager() != null) {
                chatRecyclerView.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
            }
            if (!isDragging) {
                if (autoScroll) {
                    unreadMsgText.setVisibility(View.GONE);
                    unreadCount = 0;
                } else {
                    unreadMsgText.setVisibility(View.VISIBLE);
                    unreadMsgText.setText(getString(R.string.ktv_no_read_msg, unreadCount));
                }
            }
        }
    }

    @Override
    public boolean isActive() {
        return getActivity() != null && !getActivity().isFinishing() && isResumed;
    }

    @Override
    public void onMessageRemoved(int position) {
        if (chatAdapter != null) {
            chatAdapter.notifyItemRemoved(position);
        }
    }

    private void log(String message) {
        Logger.info(TAG, message);
    }

    @Override
    public void onUserClicked(long userId, View view) {
        if (userId > 0) {
            int type = 2;
            String songName = null;
            if (currentSinger != null && currentSinger.getUid() == userId) {
                type = 1;
                songName = currentSingerName;
            }
            int musicId = 0; boolean isChorusSong = false;
            if (KtvManager.getInstance().isWaiting((int)userId)) {
                type = 0;
                KtvQueueSong song = KtvManager.getInstance().getQueueSong(userId);
                if (song != null) {
                    String songInfo = song.songJson;
                    try {
                        JSONObject object = new JSONObject(songInfo);
                        songName = object.optString("name");
                        musicId = object.optInt("id");
                        isChorusSong = object.optInt("isChorus") == 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        songName = songInfo;
                        isChorusSong = false;
                    }
                } else {
                    isChorusSong = false;
                }
            }
            KtvRoomInfo roomInfo = roomPresenter != null ? roomPresenter.getRoomInfo() : null;
            if (roomInfo == null) {
                return;
            }
            UserInfoCardDialog dialog = UserInfoCardDialog.newInstance((int)userId, type, musicId, songName, isChorusSong, roomInfo);
            dialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }

    @Override
    public boolean hasJoinedRoom() {
        return hasJoinedRoom;
    }

    /**
     * Scales to exactly the given size, ignoring aspect ratio, with filtering. A bitmap already
     * that size is returned as is, and a 96x96 avatar scaled to 84x84 uses a factor of 0.875 on
     * both axes.
     */
    private Bitmap scaleBitmap(Bitmap sourceBitmap, int maxWidth, int maxHeight) {
        if (sourceBitmap == null) {
            return sourceBitmap;
        }
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        if (width == maxWidth && height == maxHeight) {
            return sourceBitmap;
        }
        float xScale = ((float) maxWidth) / width;
        float yScale = ((float) maxHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(xScale, yScale);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, matrix, true);
    }

    @Override
    public void setSmallRedEnvelopesCount(int count) {
        int visibility = View.VISIBLE;
        if (count == 0) {
            visibility = View.GONE;
        }
        smallRedEnvelopes.setVisibility(visibility);
        smallRedEnvelopes.setCount(count);
    }

    @Override
    public void onOpenRedEnvelopes(View view, RedEnvelopesInfo info) {
        if (roomPresenter != null) {
            roomPresenter.openRedEnvelopes(info);
        }
    }

    @Override
    public void showRedEnvelopes(int num, RedEnvelopesInfo info) {
        RedEnvelopesView redEnvelopesView = info.isBox() ? redEnvelopesBoxView : this.redEnvelopesView;
        if (redEnvelopesView != null) {
            redEnvelopesView.bindEnvelope(num, info);
            redEnvelopesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideRedEnvelopes() {
        if (redEnvelopesView != null) {
            redEnvelopesView.resetOpenView();
            redEnvelopesView.setVisibility(View.GONE);
        }
        if (redEnvelopesBoxView != null) {
            redEnvelopesBoxView.resetOpenView();
            redEnvelopesBoxView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSwitchRedEnvelopes(View view, boolean wish, RedEnvelopesInfo info) {
        if (roomPresenter != null && !roomPresenter.isGrabbing()){
            roomPresenter.grabRedEnvelopes(!wish);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onShowRedEnvelopesDetail(View view, RedEnvelopesInfo info) {
        if (roomPresenter != null) {
            roomPresenter.showRedEnvelopesDetail(info);
        }
    }

    @Override
    public void onRedEnvelopesClosed() {
        if (redEnvelopesView != null) {
            redEnvelopesView.resetOpenView();
        }
    }

    @Override
    public void onRoomNotice(String title, String content) {
        KtvManager manager = KtvManager.getInstance();

        if (!manager.isNoticeShown()) {
            manager.markNoticeShown();
            if (content == null) {
                content = getString(R.string.room_notice_content);
            }
            KtvManager.getInstance().addSystemMessage(title, content);
        }
    }

    /**
     * Reads a cached join ban for this room, and with none joining may proceed. With a ban, a
     * blocking dialog explains it and finishes the activity on confirm. False is returned even
     * when the cached json cannot be parsed, and then no dialog shows.
     */
    private boolean checkCanJoinRoom() {
        Context context = getContext();
        String cacheJson = CacheManager.getInstance(context).getString(ConfigUtils.getJoinBanKey(roomId));
        log("CheckCanJoinRoom : " + cacheJson + "  roomId : " + roomId);
        if (!TextUtils.isEmpty(cacheJson)) {
            try {
                JSONObject object = new JSONObject(cacheJson);
                long time = object.optLong("time");
                long difference = System.currentTimeMillis() - time;
                String prompt = String.format(context.getString(R.string.ktv_now_time_disable), context.getString(R.string.ktv_join_room_hint));
                // A ban time in the future means the clock is off. Within 5 minutes the remaining
                // wait is shown: 100 seconds after the ban leaves 200 seconds, shown as 3 minutes
                // and 20 seconds. After 5 minutes the plain disabled text remains.
                if (difference < 0) {
                    prompt = context.getString(R.string.time_setting_error);
                } else if (difference >= 0 && difference < 5 * 60 * 1000) {
                    int seconds = (int)(5 * 60 * 1000 - difference) / 1000;
                    int min = Math.min(59, seconds / 60);
                    int sec = Math.min(59, seconds % 60);
                    prompt = String.format(context.getString(R.string.ktv_now_time_disable_retry_before_time),
                            context.getString(R.string.ktv_join_room_hint), String.valueOf(min), String.valueOf(sec));
                }
                final AlertDialog2 dialog = AlertDialog2.newInstance(prompt,
                        context.getString(R.string.submit), null);
                dialog.setCancelable(false);
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        getActivity().finish();
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * In a chorus the user's mic is open for the user's own lines (roles 0 and 1) and closed for
     * the other singer's lines (role 2).
     */
    @Override
    public void onRoleChanged(int role) {
        if (roomPresenter != null) {
            if (role == 2) {
                roomPresenter.closeMic();
            } else {
                roomPresenter.openMic();
            }
        }
    }

    /**
     * The mic follows the current line's role alone (see onRoleChanged).
     */
    @Override
    public void onPreviousRole(int role) {
    }

    @Override
    public void onOpenStateChanged(int mode) {
    }

    @Override
    public void onCloseStateChanged(int state) {

    }
}
