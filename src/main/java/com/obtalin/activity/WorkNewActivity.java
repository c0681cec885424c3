/*
 * Plays one sung work, audio or video, on a full-screen player page with a collapsing header,
 * timed barrage comments, event rating and voting boxes, gift animations and a more-actions menu.
 * The song comes from the intent's "info" parcel, or from an id that SongDataMgr loads and answers
 * with ClientEvent B_GET_SONG_OVER, or from the play service's current track. Once it is known,
 * bindSongInfo creates or re-points a LiveSingController for playback and a WorkInfoController for
 * comments and actions, with workInfoInited marking that this was done for the current song.
 * EventBus events and BannerRequestManager callbacks then update the shared songSummary and
 * eventData on the main thread. A main-thread handler drives barrage polling and short delayed
 * steps, and onActivityDestroy releases the controllers, listeners and animations.
 */
package com.obtalin.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.http.Response;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.Configure;
import com.obtalin.component.AvatarView;
import com.obtalin.component.BarrageView;
import com.obtalin.component.FullAspectRatioFrameLayout;
import com.obtalin.controller.LiveSingController;
import com.obtalin.controller.LoginController;
import com.obtalin.controller.SingController;
import com.obtalin.controller.WorkInfoController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.dialog.JudgeSongListDialog;
import com.obtalin.dialog.MoreInfoDialog;
import com.obtalin.dialog.RatingDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.manager.DeviceChecker;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.StatusBarHelper;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.media.MusicPlayer;
import com.obtalin.model.CommentInfo;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.obtalin.model.TrackInfo;
import com.obtalin.model.gson.EventDataInfo;
import com.obtalin.model.gson.GiftInfo;
import com.obtalin.player.PlayerController;
import com.obtalin.player.PlayerState;
import com.obtalin.service.PlayerService;
import com.obtalin.util.AudioUtils;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.IntentUtils;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.StrokeTextView;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.WindowUtils;
import com.utils.AnimatorEndListener;
import com.utils.FileUtils;
import com.utils.Logger;
import com.utils.ViewInject;
import com.utils.ViewInjector;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own listener for app bar offsets, clicks, the judge list's has-more flag,
 * more-menu item picks and banner request results, so each of those paths ends in a method of this
 * class.
 */
public class WorkNewActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener,
        View.OnClickListener, JudgeSongListDialog.HasMoreListener, MoreInfoDialog.OnMenuItemClickListener,
        BannerRequestManager.EventListener {
    private static final String logTag = "WorkNewActivity";

    /**
     * Found by id rather than injected; onOffsetChanged uses its scroll offset to swap the bottom
     * bars and the header.
     */
    private AppBarLayout appBarLayout;
    /**
     * Fields with bindClick = true have their ids handled in onClick; the injection in
     * onActivityCreate receives this activity as the listener argument.
     */
    @ViewInject(bindClick = true, id = R.id.work_play_rank2)
    private View work_play_rank2;

    @ViewInject(bindClick = true, id = R.id.work_play_comment2)
    private View work_play_comment2;

    @ViewInject(bindClick = true, id = R.id.work_play_share2)
    private View work_play_share2;

    @ViewInject(bindClick = true, id = R.id.work_play_praise2)
    private View work_play_parise2;

    @ViewInject(bindClick = true, id = R.id.work_play_more2)
    private View work_play_more2;

    @ViewInject(id = R.id.ktv_live_header_layout)
    private View ktv_live_header_layout;

    @ViewInject(id = R.id.tv_melody_info)
    private TextView tv_melody_info; // 伴奏

    @ViewInject(id = R.id.ktv_live_avatar)
    private AvatarView img_avatar; //头像

    @ViewInject(id = R.id.ktv_live_name_tv)
    private TextView tv_name; // 昵称

    @ViewInject(bindClick = true, id = R.id.ll_melody_info)
    private LinearLayout ll_melody_info; // 伴奏

    @ViewInject(bindClick = true, id = R.id.ktv_live_quit_iv)
    private View ktv_live_quit_iv;

    @ViewInject(bindClick = true, id = R.id.ibtn_music)
    private ImageButton ibtn_music;

    /**
     * Shown only while the app bar is scrolled away from fully expanded; onOffsetChanged shows it
     * and makes bottom_layout2 invisible.
     */
    @ViewInject(id = R.id.work_bottom_layout)
    private ViewGroup bottom_layout;

    /**
     * The bar shown while the app bar is fully expanded; the player touch area slides it down and
     * up, in the opposite direction to mPlayerMenu.
     */
    @ViewInject(id = R.id.work_bottom_layout2)
    private ViewGroup bottom_layout2;

    /**
     * Starts pushed down by its own measured height, set once after first layout, and is slid to 0
     * when bottom_layout2 slides away.
     */
    @ViewInject(id = R.id.ll_player_menu)
    private View mPlayerMenu;

    /**
     * Same view id as barrageView; applyVideoAspect gives it a height that matches the video so
     * barrage text lies over the picture.
     */
    @ViewInject(id = R.id.pop_view)
    private View pop_view;


    /**
     * Its aspect ratio comes from PlayerState at creation and from event B_VEDIO_SIZE_CHANGED
     * afterwards.
     */
    private FullAspectRatioFrameLayout videoFrame;

    /**
     * The song on screen. It is still null right after an id-only intent, and it is replaced by
     * onNewIntent, B_GET_SONG_OVER and B_SONG_CHANGED.
     */
    private SongSummary songSummary;
    /**
     * Set true in handleIntent only when the song came from the player's current track and that
     * track is also the playlist's selected track; it is passed to the first LiveSingController
     * built in bindSongInfo.
     */
    private boolean isCurrentTrack;

    private BarrageView barrageView;

    private TextView titleText;
    private ImageView pauseImage;
    private View playerLayout;
    private LinearLayout animLayout;
    private SeekBar progressBar;
    private View voteBox, newYearVoteBox;
    private View playStateLayout, topLayout, titleLayout;
    private LinearLayout goCommentLayout;

    private TextView judgeNumText;
    private TextView scoreText;
    private TextView canVoteText;
    private TextView rangeText;
    private TextView voteText;
    private Button voteButton;

    private AvatarView playerAvatar;

    private CheckBox barrageSwitch;
    /**
     * Read from the "HasMoreData" extra, updated by onHasMoreChanged, and passed to
     * JudgeSongListDialog from menu item 4.
     */
    private boolean hasMoreData;
    /**
     * Passed on to JudgeSongListDialog unchanged.
     */
    private int sourceType;
    private String fromSource = "";

    /**
     * Main-thread handler created in onActivityCreate before handleIntent runs, which matters
     * because handleIntent may call runActionDelayed, and that posts to it.
     */
    private Handler handler;

    /**
     * Non-null only after an id-only intent; B_GET_SONG_OVER acts only while this dialog is still
     * showing.
     */
    private AlertLoadingDialog loadingDialog;

    // 最后一次新年活动信息
    private EventDataInfo eventData = new EventDataInfo();

    private View commentLayout;

    /**
     * False while the controllers still have to be pointed at a new song; bindSongInfo and
     * onNewIntent set it to true after calling setSong and init, so repeated binds do not
     * initialise them twice.
     */
    private boolean workInfoInited;

    /**
     * Slide animations for voteBox; hintShowAnim and hintHideAnim below drive newYearVoteBox, and
     * shakeAnim nudges it every five seconds while it is visible.
     */
    private Animation slideBottomInAnim;
    private Animation slideBottomOutAnim;
    private Animation hintHideAnim;
    private Animation hintShowAnim;
    private Animation shakeAnim;
    private ObjectAnimator discAnimator;

    /**
     * Shared singleton; this activity registers for the check-in and vote commands and removes
     * itself on destroy.
     */
    private BannerRequestManager eventManager;

    /**
     * 操作控制集合部分
     */
    private SingController workController;

    /**
     * Comments, rank, share, favour and report side; it is built with the current workController
     * and re-pointed through init when the song changes.
     */
    private WorkInfoController infoController;

    /**
     * Polls about once a second for comments whose playTime equals the current play position. Each
     * comment is shown at most once because barrageShown is set. When one pass shows as many
     * comments as barrageView has columns, the next poll waits 1000 * 2 * 9 / 10 = 1800 ms
     * instead, so with 3 columns and 5 matching comments the first 3 appear and the pass stops.
     */
    private Runnable barrageRunnable = new Runnable() {
        @Override
        public void run() {
            // While nothing plays, or before workController exists, it only reschedules itself.
            if (workController == null || !workController.isPlaying()) {
                handler.postDelayed(this, 1000);
                return;
            }
            // Returns without posting again, so polling ends here; the runnable is posted only
            // once, from onActivityCreate.
            if (infoController == null) {
                return;
            }
            List<CommentInfo> comments = infoController.getComments();
            // Comments may still be loading; retry in a second.
            if (comments == null) {
                handler.postDelayed(this, 1000);
                return;
            }
            int currentPos = workController.getCurrentPosition();
            int size = comments.size();
            int count = 0;
            for (int i = 0; i < size; i++) {
                CommentInfo commentInfo = comments.get(i);
                // Exact equality, so a comment shows only on a poll whose position matches its
                // playTime exactly.
                if (currentPos == commentInfo.playTime && !commentInfo.barrageShown) {
                    barrageView.addBarrage(commentInfo.content);
                    commentInfo.barrageShown = true;
                    count += 1;
                    if (count >= barrageView.getColumn()) {
                        handler.postDelayed(this, 1000 * 2 * 9 / 10);
                        return;
                    }
                }
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Any message shakes newYearVoteBox if it is visible and then posts itself again after 5000
     * ms, so once started it repeats until the hint animations remove message 0 in their
     * onAnimationStart.
     */
    private Handler hideHandler = new Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (newYearVoteBox.getVisibility() == View.VISIBLE) {
                newYearVoteBox.startAnimation(shakeAnim);
            }
            hideHandler.sendEmptyMessageDelayed(0, 5000);
            return true;
        }
    });


    /**
     * Sets window flags and no-title before setContentView, since Android requires window features
     * to be requested before content is set. Then it injects views, registers for events and
     * banner results, resolves the song from the intent, and either binds it now or waits for
     * B_GET_SONG_OVER.
     */
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //隐藏定制的actionbar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Inflated with no parent, so the injector can bind fields on the tree before it becomes
        // the content view.
        View content = getLayoutInflater().inflate(R.layout.act_work_new, null);
        //注入控件
        ViewInjector.inject(this, content, this);
        setContentView(content);
        WindowUtils.setImmersive(true);

        workInfoInited = false;
        eventManager = BannerRequestManager.getInstance();

        appBarLayout = (AppBarLayout) findViewById(R.id.work_top_app_bar_layout);
        playerLayout = findViewById(R.id.player_layout);
        barrageView = (BarrageView) findViewById(R.id.pop_view);
        titleText = (TextView) findViewById(R.id.work_title_tv);
        topLayout = findViewById(R.id.work_top_layout);
        titleLayout = findViewById(R.id.work_title_layout);
        // A drawable owned by this screen whose alpha is changed later: bindSongInfo sets it to 0,
        // a collapsed header sets 255, and destroy restores 255.
        ColorDrawable titleDrawable = new ColorDrawable(getResources().getColor(R.color.defined_red));
        titleLayout.setBackground(titleDrawable);
        pauseImage = (ImageView) findViewById(R.id.pause);
        pauseImage.setImageResource(R.drawable.pause_cb);
        playStateLayout = findViewById(R.id.play_state_layout);
        progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        videoFrame = (FullAspectRatioFrameLayout) findViewById(R.id.video_frame);


        // Tapping the video area toggles the bottom bar against the player menu, or first closes
        // an open melody panel; see the player_touch_layout branch in onClick.
        View playerTouchLayout = findViewById(R.id.player_touch_layout);
        playerTouchLayout.setOnClickListener(this);

        findViewById(R.id.work_play_more).setOnClickListener(this);
        goCommentLayout = findLinearLayoutById(R.id.ll_go_comment);
        // Stays hidden until a check-in result or event 1064 reaches updateJudgeInfo.
        goCommentLayout.setVisibility(View.GONE);
        goCommentLayout.setOnClickListener(this);

        judgeNumText = findTextViewById(R.id.tv_judg_num);

        appBarLayout.addOnOffsetChangedListener(this);

        commentLayout = findViewById(R.id.work_info_comm_layout2);
        voteBox = findViewById(R.id.box_vote);
        newYearVoteBox = findViewById(R.id.box_new_year_vote);
        slideBottomInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        slideBottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
        // Shared by the hint show and hide animations. Starting either one cancels the pending
        // shake. At the end the show animation leaves the box visible and the hide animation
        // hides it; a new shake is scheduled only if the box is visible.
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hideHandler.removeMessages(0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                newYearVoteBox.setVisibility(animation == hintShowAnim ? View.VISIBLE : View.GONE);
                if (newYearVoteBox.getVisibility() == View.VISIBLE) {
                    hideHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        hintShowAnim = AnimationUtils.loadAnimation(this, R.anim.seekbar_hint_popup_show);
        hintHideAnim = AnimationUtils.loadAnimation(this, R.anim.seekbar_hint_popup_hide);
        hintShowAnim.setAnimationListener(listener);
        hintHideAnim.setAnimationListener(listener);
        shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);

        // Starts from the saved Configure setting; each click toggles barrageView.
        barrageSwitch = (CheckBox) findViewById(R.id.word_barrage_switch);

        barrageSwitch.setOnClickListener(this);
        barrageSwitch.setChecked(Configure.ins().isBarrageSwitchOn());

        pauseImage.setClickable(true);
        pauseImage.setOnClickListener(this);


        findViewById(R.id.player_work_back).setOnClickListener(this);
        findViewById(R.id.work_play_rank).setOnClickListener(this);

        playerAvatar = (AvatarView) findViewById(R.id.player_avatarview);

        scoreText = (TextView) findViewById(R.id.tv_score);
        canVoteText = (TextView) findViewById(R.id.tv_can_vote);
        rangeText = (TextView) findViewById(R.id.tv_range);
        voteText = (TextView) findViewById(R.id.tv_vote);
        voteButton = (Button) findViewById(R.id.btn_vote);


        // Must exist before handleIntent, which may post a delayed action to it, and before
        // barrage polling starts.
        handler = new Handler();
        handler.post(barrageRunnable);

        // Delivers ClientEvent and ShowEvent to the onEventMainThread methods; it is unregistered
        // in onActivityDestroy.
        EventBus.getDefault().register(this);

        // One request carries both commands; onSuccess tells the replies apart by the "cmd" value
        // parsed from the request tag.
        HttpRequest request = new HttpRequest("event.checkInEvent");
        request.addCmd("event.voteForSong");
        eventManager.addListener(this, request);

        //处理intent
        boolean needStop = handleIntent(getIntent());
        loadSongInfo();
        // With only a song id, bindSongInfo and event 2097 wait for event B_GET_SONG_OVER; the
        // rest of the setup runs now.
        if (!needStop) {
            bindSongInfo();
        }


        /**
         * 启动检测机器的线程
         */
        checkDeviceCapability();

        // The frame image stays hidden unless DensityUtils allows it.
        if (DensityUtils.isFrameEnabled()) {
            findViewById(R.id.iv_frame).setVisibility(View.VISIBLE);
        }
        animLayout = (LinearLayout) findViewById(R.id.rl_anim);
        animLayout.setVisibility(View.GONE);
        ktv_live_header_layout.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);


        // Runs once after the first layout, when the measured height is known, and moves the menu
        // below its own height so it starts out of view.
        mPlayerMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPlayerMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mPlayerMenu.setTranslationY(mPlayerMenu.getMeasuredHeight());
            }
        });

        if (!needStop) {
            EventBus.getDefault().post(new EventData(2097));
        }


        // Keeps the disc button turning until onActivityDestroy cancels it.
        startDiscRotation();

        ll_melody_info.setVisibility(View.INVISIBLE);

        // After layout, places the melody panel one width to the right so toggleMelodyInfo can
        // slide it in to 0; the listener removes itself so this runs once.
        ll_melody_info.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ll_melody_info.setX(ll_melody_info.getMeasuredWidth());
                ll_melody_info.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Applies the last known ratio; event B_VEDIO_SIZE_CHANGED updates it later.
        applyVideoAspect(PlayerState.videoAspectRatio);
    }

    /**
     * Hides the rating entry and asks the event service about the current song; the entry comes
     * back only through updateJudgeInfo. With no song it just returns.
     */
    public void loadSongInfo() {
        goCommentLayout.setVisibility(View.GONE);
        if (songSummary == null) {
            // 没歌曲，不判断是否可点评和投票
            return;
        }

        eventManager.checkInEvent(songSummary.songId);
    }

    /**
     * voteBox is hidden at once while its slide-out plays; newYearVoteBox is hidden by the shared
     * hint listener when hintHideAnim ends.
     */
    public void hideVoteBox() {
        if (voteBox.getVisibility() == View.VISIBLE) {
            voteBox.startAnimation(slideBottomOutAnim);
            voteBox.setVisibility(View.GONE);
        }
        if (newYearVoteBox.getVisibility() == View.VISIBLE) {
            newYearVoteBox.startAnimation(hintHideAnim);
        }
    }

    /**
     * 投票
     */
    public void voteForSong() {
        // The vote result comes back through onSuccess under the "event.voteForSong" command.
        if (songSummary == null) {
            return;
        }
        eventManager.voteForSong(songSummary.songId);
    }

    /**
     * Passes DeviceChecker whether FileUtils reports more than 200 of free space.
     */
    public void checkDeviceCapability() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceChecker.check(FileUtils.getFreeSpace() > 200);
            }
        }).start();
    }

    /**
     * Expects a non-null songSummary, since it reads it at once. It is called from
     * onActivityCreate when no lookup is pending, after B_GET_SONG_OVER and after B_SONG_CHANGED.
     * It fills the header, creates each controller on first use, re-points existing ones only
     * while workInfoInited is false, then sets the flag and fills the mic, reverb, chorus and
     * melody labels.
     */
    private void bindSongInfo() {
        playerAvatar.setUid(songSummary.userId);
        playerAvatar.setName(songSummary.nickName);
        tv_name.setText(songSummary.nickName);
        img_avatar.loadAvatar(songSummary.userId);
        // The solid title bar starts transparent; onOffsetChanged makes it opaque once the header
        // collapses.
        titleLayout.getBackground().setAlpha(0);
        if (workController == null) {
            // Reuses a controller already built by handleIntent when the intent asked to play, so
            // only one LiveSingController exists per activity.
            workController = new LiveSingController(this, songSummary, isCurrentTrack);
        } else {
            if (workInfoInited == false) {
                workController.setSong(songSummary);
            }
        }
        if (infoController == null) {
            // Built after workController so it is always given a non-null playback controller
            // here.
            infoController = new WorkInfoController(this, songSummary, workController);
        } else {
            if (workInfoInited == false) {
                infoController.init(this, songSummary);
            }

        }
        Logger.d(logTag, "mWorkInfoController.init1");
        workInfoInited = true;

        TextView singTypeText = findTextViewById(R.id.work_play_info_mic);
        TextView karaoketypeText = findTextViewById(R.id.work_play_info_eq);

        // singType 1 selects the with-earphone label; every other value, including 0, selects the
        // without-earphone label.
        if (songSummary.singType == 1) {
            singTypeText.setText(R.string.sing_with_earphone);
        } else {
            singTypeText.setText(R.string.sing_without_earphone);
        }
        // 0, 1 and 2 map to studio, karaoke and limpid; 3 and -1 share the theater label; any
        // other value, such as 5, shows the custom label.
        switch (songSummary.karaokeType) {
            case 0:
                karaoketypeText.setText(R.string.reverber_studio);
                break;
            case 1:
                karaoketypeText.setText(R.string.reverber_karaoke);
                break;
            case 2:
                karaoketypeText.setText(R.string.reverber_limpid);
                break;
            case 3:
            case -1:
                karaoketypeText.setText(R.string.reverber_theater);
                break;
            default:
                karaoketypeText.setText(R.string.reverber_custom);
                break;
        }

        updateChorusView();

        /**
         * 伴奏
         */
        if (songSummary.melodyInfo != null) {
            tv_melody_info.setText(songSummary.melodyInfo.name);
        }

    }

    /**
     * 歌曲信息加载完成后应用保存的播放进度
     */
    private void applyPendingSeek() {
        if (infoController != null && pendingProgress > 0) {
            infoController.seekTo(pendingProgress);
        }
        if (infoController != null) {
            pendingProgress = 0;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        workInfoInited = false;
        boolean needStop = handleIntent(intent);
        loadSongInfo();
        if (needStop) {
            return;
        }

        if (infoController == null) {
            infoController = new WorkInfoController(this, songSummary, workController);
        } else {
            if (workInfoInited == false) {
                infoController.init(this, songSummary);
            }

        }
        Logger.e(logTag, "mWorkInfoController.init2");

        if (workController == null) {
            workController = new LiveSingController(this, songSummary, false);
        } else {
            if (workInfoInited == false) {
                workController.setSong(songSummary);
            }

        }
        workInfoInited = true;
    }

    /**
     * Saved playback position that applyPendingSeek applies once the song has loaded; 0 means
     * none.
     */
    private long pendingProgress;

    /**
     * Reads the extras "from", "info", "play", "HasMoreData", "songId" and "ACTION_TO". The song
     * is taken from the "info" parcel first, then from an id loaded asynchronously, then from the
     * player's current track. With none of these it finishes into NoSongPlayActivity. It returns
     * true when the caller must not bind yet, and false once songSummary is set.
     */
    private boolean handleIntent(Intent intent) {
        sourceType = IntentUtils.getSourceType(intent);
        fromSource = intent.getStringExtra("from");
        songSummary = intent.getParcelableExtra("info");
        boolean needPlay = intent.getBooleanExtra("play", false);
        hasMoreData = intent.getBooleanExtra("HasMoreData", false);
        long songId = intent.getLongExtra("songId", 0);
        // Makes the seek thumb visible again; hidePlayerPanel sets its alpha to 0.
        progressBar.getThumb().setAlpha(255);

        String action = intent.getStringExtra("ACTION_TO");
        if (!TextUtils.isEmpty(action)) {
            // Actions are run 500 ms later through infoController, which is usually created by
            // bindSongInfo after this method returns.
            runActionDelayed(action);
        }

        // With only an id, the song arrives later through event B_GET_SONG_OVER. The dialog is
        // added with commitAllowingStateLoss so this also works after state has been saved.
        if (songSummary == null && songId > 0) {
            SongDataMgr.getInstance().loadSongInfo(songId);
            loadingDialog = AlertLoadingDialog.newInstance(getString(R.string.get_melody), true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(loadingDialog, "AlertLoadingDialog");
            ft.commitAllowingStateLoss();
            return true;
        }

        // No parcel and no id: fall back to the play service's current track, which is how a tap
        // on the playing notification arrives.
        if (songSummary == null) {
            //没有songSummary，看看是不是通知栏进来
            TrackInfo trackInfo = AppApplication.getContext().getPlayService().getPlayerController().getCurrentTrack();
            if (trackInfo != null) {
                songSummary = trackInfo.getSongSummary();
                // A current track that is not the playlist's selected one is started, which forces
                // needPlay; otherwise this screen continues the track already playing and marks
                // isCurrentTrack.
                if (trackInfo != AppApplication.getContext().getPlayService().getPlayerController().getPlaylist().getSelectedTrack()) {
                    needPlay = true;
                } else {
                    isCurrentTrack = true;
                }
            }

            if (songSummary == null) {
                // 取消通知栏
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(PlayerService.PLAYING_NOTIFY_ID);
                ActivityLauncher.start(NoSongPlayActivity.class);
                this.finish();
                return true;
            }
        }

        // Builds the playback controller early when play is requested, with isCurrentTrack passed
        // as false; bindSongInfo later reuses this instance.
        if (needPlay) {
            if (workController == null) {
                workController = new LiveSingController(this, songSummary, false);
            }
            workController.play();
        }

        // A null or empty songName leaves the title text unchanged.
        if (songSummary.songName != null && songSummary.songName.length() > 0) {
            titleText.setText(songSummary.songName);
        }

        updateChorusView();

        return false;
    }

    /**
     * The 500 ms delay lets bindSongInfo create infoController first; if it is still null when the
     * runnable fires, the action is skipped.
     */
    private void runActionDelayed(final String action) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (infoController != null) {
                    infoController.runAction(action);
                }
            }
        }, 500);
    }

    /**
     * Needs songSummary to be non-null. A chorus work hides the single-singer avatar and shows the
     * team header and chorus box; a solo work shows the reverse.
     */
    private void updateChorusView() {
        if (songSummary.isChorus) {
            //合唱，不显示头像，显示队标
            findViewById(R.id.single_song_avatar_layout).setVisibility(View.GONE);
            findViewById(R.id.work_play_info_heard2).setVisibility(View.VISIBLE);
            findViewById(R.id.box_new_year_chorus).setVisibility(View.VISIBLE);
        } else {
            //独唱, 显示头像
            findViewById(R.id.single_song_avatar_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.work_play_info_heard2).setVisibility(View.GONE);
            findViewById(R.id.box_new_year_chorus).setVisibility(View.GONE);
        }
    }

    /**
     * Starts true to match an app bar that opens fully expanded, so the first non-zero offset
     * triggers the swap.
     */
    private boolean isExpanded = true;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout1, int i) {
        if (i == 0) {
            if (!isExpanded) {
                isExpanded = true;
                bottom_layout2.setVisibility(View.VISIBLE);
                bottom_layout.setVisibility(View.GONE);
                mPlayerMenu.setVisibility(View.VISIBLE);
            }
        } else {
            if (isExpanded) {
                isExpanded = false;
                bottom_layout.setVisibility(View.VISIBLE);
                bottom_layout2.setVisibility(View.INVISIBLE);
                mPlayerMenu.setVisibility(View.INVISIBLE);
            }
        }

        if (i < -(playerLayout.getHeight() - DensityUtils.dp2px(this, 96))) {
            if (!headerCollapsed) {   //收缩
                titleLayout.getBackground().setAlpha(255);
                titleLayout.setVisibility(View.VISIBLE);
                ktv_live_header_layout.setVisibility(View.GONE);
                headerCollapsed = true;
            }
        } else {
            if (headerCollapsed) {    //展开
                titleLayout.setVisibility(View.GONE);
                ktv_live_header_layout.setVisibility(View.VISIBLE);
                headerCollapsed = false;
            }
        }


    }


    @Override
    public void setSystemStatusBarTintEnabled(boolean on) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        if (!on || translucentSupported) {

            getWindow().setFlags(
                    on ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
            StatusBarHelper immersive = new StatusBarHelper(this);

            immersive.setTintEnabled(on);
            if (on) {
                setStatusBarTint(immersive);
            }

            StatusBarHelper.StatusBarConfig statusBarConfig = immersive.getConfig();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            LinearLayout.LayoutParams playerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dm.heightPixels + statusBarConfig.getTopInset(false));
            findViewById(R.id.player_layout).setLayoutParams(playerLayoutParams);

            FrameLayout.LayoutParams touchLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dm.heightPixels + statusBarConfig.getTopInset(false));
            findViewById(R.id.player_touch_layout).setLayoutParams(touchLayoutParams);


        }
    }

    /**
     * panelAnimating keeps a second show from starting mid-slide, and removing hidePanelRunnable
     * stops a pending hide. The custom interpolator fades barrageSwitch from 0 to 1 on each frame
     * while the header is expanded; the slide itself uses the normal accelerate-decelerate curve.
     */
    private void showPlayerPanel() {
        if (panelAnimating) {
            return;
        }
        panelAnimating = true;
        playStateLayout.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hidePanelRunnable);
        barrageSwitch.setVisibility(View.VISIBLE);

        progressBar.getThumb().setAlpha(255);
        Animation anmi = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        anmi.setInterpolator(new AccelerateDecelerateInterpolator() {
            @Override
            public float getInterpolation(float input) {
                if (!headerCollapsed) {
                    int perF = (int) (255 * input);
                    int per = perF > 255 ? 255 : perF;
                    titleLayout.setAlpha(per / 255);
                    barrageSwitch.setAlpha(input);
                }
                return super.getInterpolation(input);
            }
        });
        anmi.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panelAnimating = false;
                // Clearing the animation when it ends lets the view keep its normal laid-out
                // position.
                playStateLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        playStateLayout.startAnimation(anmi);
    }

    /**
     * Returns when the panel is not visible. setFillAfter holds the slid-out position until the
     * end callback hides the panel, hides the seek thumb, removes the barrage switch and clears
     * the animation.
     */
    private void hidePlayerPanel() {
        if (playStateLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        panelAnimating = true;
        Animation anmi = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
        anmi.setInterpolator(new AccelerateDecelerateInterpolator() {
            @Override
            public float getInterpolation(float input) {
                if (!headerCollapsed) {
                    // Mirrors showPlayerPanel: the switch fades from 1 to 0 as input goes from 0
                    // to 1.
                    float reverse = 1 - input;
                    int perF = (int) (255 * reverse);
                    int per = perF > 255 ? 255 : perF;
                    titleLayout.setAlpha(per / 255);
                    barrageSwitch.setAlpha(reverse);
                }
                return super.getInterpolation(input);
            }
        });
        anmi.setFillAfter(true);
        anmi.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                playStateLayout.setVisibility(View.INVISIBLE);
                progressBar.getThumb().setAlpha(0);
                panelAnimating = false;
                playStateLayout.clearAnimation();
                barrageSwitch.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        playStateLayout.startAnimation(anmi);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        showPlayerPanel();
    }

    @Override
    protected void onStop() {
        if (songSummary != null && songSummary.isVideo) {
            if (workController != null && workController.isPlaying()) {
                MusicPlayer musicPlayer = AppApplication.getContext().getPlayService().getMusicPlayer();
                if (musicPlayer != null) {
                    musicPlayer.setInBackground(true);
                }
            }
        }
        if (infoController != null) {
            infoController.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to a playing video resets the video size to 0, 0 and resumes playback through
        // the controller.
        if (songSummary != null && songSummary.isVideo) {
            if (workController != null && workController.isPlaying()) {
                MusicPlayer musicPlayer = AppApplication.getContext().getPlayService().getMusicPlayer();
                if (musicPlayer != null) {
                    musicPlayer.setVideoSize(0, 0);
                    workController.resume();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // infoController is told before the base class handles the restart.
        if (infoController != null) {
            infoController.onRestart();
        }
        super.onRestart();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ll_go_comment) {
            if (eventData != null) {
                // The value passed to RatingDialog: 3 when judgeNum is 0; otherwise 2 when myStar
                // is 0 and 1 when it is not. For example judgeNum 4 and myStar 0 gives 2.
                int count = 3;
                if (eventData.judgeNum != 0) {
                    count = eventData.myStar == 0 ? 2 : 1;
                }
                RatingDialog ratingDialog = RatingDialog.newInstance(count, songSummary.songId, eventData);
                ratingDialog.show(getSupportFragmentManager(), null);
                goCommentLayout.setVisibility(View.GONE);
            }
        } else if (i == R.id.ll_melody_info) {  //点击伴奏
            toggleMelodyInfo(false);
        } else if (i == R.id.ibtn_music) {
            toggleMelodyInfo(true);
        } else if (i == R.id.word_barrage_switch) {
            barrageView.toggle();

        } else if (i == R.id.btn_vote) {
            // Both vote entry points open voteBox and hide the new-year hint; tv_vote does so only
            // when eventData.myVotes is above 0.
            voteForSong();
        } else if (i == R.id.iv_vote) {
            voteBox.setVisibility(View.VISIBLE);
            voteBox.startAnimation(slideBottomInAnim);
            newYearVoteBox.startAnimation(hintHideAnim);
        } else if (i == R.id.tv_vote) {
            if (eventData.myVotes > 0) {
                voteBox.setVisibility(View.VISIBLE);
                voteBox.startAnimation(slideBottomInAnim);
                newYearVoteBox.startAnimation(hintHideAnim);
            } else {
                // With no votes left it builds a web address from the session token, the device
                // uuid and the OS release and opens it in the in-app browser.
                String url = String.format(Locale.getDefault(), "https://music.example/app/events/newYear2016/?token=%s&uuid=%s&os=%s&ver=%d&issue=5&page=main&share_url=http://music.example/app/events/newYear2016/share.php",
                        AppData.getInstance().tokenInfo.token, AppApplication.getInstance().getUuid(), "android_" + Build.VERSION.RELEASE,
                        2241305);
                NavigationUtils.openWeb("", url);
            }
        } else if (i == R.id.iv_close_box_vote) {
            // Closing the vote box brings the new-year hint back; its listener then restarts the
            // five-second shake.
            newYearVoteBox.startAnimation(hintShowAnim);
            voteBox.startAnimation(slideBottomOutAnim);
            voteBox.setVisibility(View.GONE);
        }else if(i ==R.id.player_touch_layout){

            // Ignores taps during the 100 ms bar slide, so the two bars cannot be sent in opposite
            // directions at once.
            if (bottomAnimating) {
                return;
            }

            // A tap on the video first closes an open melody panel, sliding it one width to the
            // right, and does nothing else.
            if (ll_melody_info.getVisibility() == View.VISIBLE) {
                if (melodyInfoAnimating) {
                    return;
                }
                melodyInfoAnimating = true;
                ibtn_music.setVisibility(View.VISIBLE);

                ll_melody_info.animate().translationX(ll_melody_info.getMeasuredWidth())
                        .setDuration(350).setListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        melodyInfoAnimating = false;
                        ll_melody_info.setVisibility(View.GONE);
                    }
                }).start();
                return;
            }

            bottomAnimating = true;
            // A translation of 0 means bottom_layout2 is showing: it slides down out of view while
            // the menu slides up. Otherwise both go back.
            if (bottom_layout2.getTranslationY() == 0) {
                bottom_layout2.animate().translationY(bottom_layout2.getMeasuredHeight()).setDuration(100).start();
                mPlayerMenu.animate().translationY(0).setDuration(100).start();
            } else {
                bottom_layout2.animate().translationY(0).setDuration(100).start();
                mPlayerMenu.animate().translationY(mPlayerMenu.getMeasuredHeight()).setDuration(100).start();
            }
            // Clears the guard after 100 ms, the same duration as both slides.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomAnimating = false;
                }
            }, 100);
        } else if (i == R.id.pause) {
            if (workController != null) {
                workController.togglePlay();
            }
        } else if (i == R.id.work_play_praise2) {
            if (infoController != null) {
                infoController.onClick(v);
            }
        } else if (i == R.id.work_play_comment2) {
            if (infoController != null) {
                infoController.onClick(v);
            }
        } else if (i == R.id.work_play_share2) {
            if (infoController != null) {
                infoController.onClick(v);
            }
        } else if (i == R.id.work_play_more) {
            if (infoController == null) {
                return;
            }
            // isSelf tells the menu whether the viewer sings this work, which MoreInfoDialog
            // receives with the controller's current collect, report, punish, single and song-list
            // states.
            boolean isSelf = songSummary != null && songSummary.userId == UserInfoManager.getInstance().getMyUid();
            MoreInfoDialog dlg = MoreInfoDialog.newInstance(infoController.getCollectState(), infoController.getReportState(),
                    infoController.getPunishState(), infoController.getSingleState(), infoController.getSongListState(), isSelf);
            dlg.show(getSupportFragmentManager(), null);

            // Opening the menu also hides the red wallet badge.
            findViewById(R.id.tv_red_wallet).setVisibility(View.GONE);
        } else if (i == R.id.work_play_more2) {
            if (infoController == null) {
                return;
            }
            boolean isSelf = songSummary != null && songSummary.userId == UserInfoManager.getInstance().getMyUid();
            MoreInfoDialog dlg = MoreInfoDialog.newInstance(infoController.getCollectState(), infoController.getReportState(),
                    infoController.getPunishState(), infoController.getSingleState(), infoController.getSongListState(), isSelf);
            dlg.show(getSupportFragmentManager(), null);
            findViewById(R.id.tv_red_wallet).setVisibility(View.GONE);
        } else if (i == R.id.work_play_rank) {
            if (infoController != null) {
                infoController.showRank();
            }
        } else if (i == R.id.work_play_rank2) {
            if (infoController != null) {
                infoController.showRank();
            }
        } else if (i == R.id.player_work_back || i == R.id.tips_action_tv) {
            if (workController != null) {
                workController.onExit();
            }
            finish();
        } else if (i == R.id.ktv_live_quit_iv) {
            if (workController != null) {
                workController.onExit();
            }
            finish();
        }

    }


    /**
     * 打开歌曲信息界面
     */
    public void openSongInfo() {
        if (songSummary == null) {
            return;
        }
        boolean isChorus = songSummary.isChorus;
        long songId = 0;
        if (isChorus) {
            if (songSummary.chorusSongId > 0) {
                songId = songSummary.chorusSongId;
            } else {
                songId = songSummary.songId;
            }
        } else {
            songId = songSummary.melodyId;
        }
        if (songId <= 0) {
            ToastUtils2.show(R.string.song_no_melody, Gravity.CENTER);
            return;
        }
        Intent intent = new Intent(this, SongInfoActivity.class);
        intent.putExtra("isChorus", isChorus);
        intent.putExtra("songId", (int) songId);

        startActivity(intent);
    }

    /**
     * EventBus calls this on the main thread for each ClientEvent. It handles the result of the
     * song lookup, video size changes, song changes from the player, and events 1065 and 1064.
     */
    public void onEventMainThread(ClientEvent msg) {
        Object obj = msg.data;
        switch (msg.type) {
            case ClientEvent.B_GET_SONG_OVER: {

                // Only handled while the loading dialog from handleIntent is still showing. A
                // result that arrives after it was dismissed, or for another screen's request, is
                // ignored.
                Dialog dialog = loadingDialog != null ? loadingDialog.getDialog() : null;
                // Dismissed with state loss allowed, since the result may arrive after state is
                // saved.
                if (null != dialog && dialog.isShowing()) {
                    loadingDialog.dismissAllowingStateLoss();
                } else {
                    return;
                }

                // A null result means the lookup failed: a toast, then the activity closes.
                if (obj == null) {
                    ToastUtils2.show(R.string.get_song_failed, android.view.Gravity.CENTER);
                    finish();
                    return;
                }

                if (obj instanceof SongSummary) {
                    songSummary = (SongSummary) obj;

                    // The loaded song becomes a one-song playlist and starts playing, then the
                    // screen goes through the same binding steps that onActivityCreate skipped.
                    Playlist playlist = new Playlist();
                    playlist.addSongSummary(songSummary);
                    PlayerController playerController = AppApplication.getContext().getPlayService().getPlayerController();
                    playerController.setPlaylist(playlist);
                    playerController.play();

                    if (songSummary.songName != null && songSummary.songName.length() > 0) {
                        titleText.setText(songSummary.songName);
                    }
                    EventBus.getDefault().post(new EventData(2097));
                    bindSongInfo();
                    applyPendingSeek();

                    loadSongInfo();
                } else {
                    // Any other result is an Integer error code. 204008 keeps the screen open with
                    // the song_is_deleted tip and a back action; every other code shows its
                    // message and finishes.
                    int errorCode = (Integer) obj;
                    if (204008 == errorCode) {

                        View tip = findViewById(R.id.tips_no_song_layout);
                        tip.setVisibility(View.VISIBLE);

                        tip.findViewById(R.id.tips_layout).setVisibility(View.VISIBLE);

                        TextView textView = (TextView) tip.findViewById(R.id.tips_info_tv);
                        textView.setText(R.string.song_is_deleted);
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tips_cry_icon), null, null);

                        TextView actionText = (TextView) tip.findViewById(R.id.tips_action_tv);
                        actionText.setText(R.string.back);
                        actionText.setOnClickListener(this);

                    } else {
                        ToastUtils2.show(DensityUtils.getErrorMessage(errorCode), android.view.Gravity.CENTER);
                        finish();
                    }
                }
                return;
            }
            case ClientEvent.B_VEDIO_SIZE_CHANGED: {
                if (obj != null) {
                    // The Float is the new video aspect ratio.
                    applyVideoAspect((Float) obj);
                }
                return;
            }
            case ClientEvent.B_SONG_CHANGED: {
                // Ignores results that are not a SongSummary, and songs with the same songId as
                // the current one, so a repeated notice does not rebind.
                if (obj == null || !(obj instanceof SongSummary)) {
                    return;
                }
                SongSummary songInfo = (SongSummary) obj;
                if (songSummary != null && songInfo.songId == songSummary.songId) {
                    return;
                }
                songSummary = songInfo;
                if (songSummary.songName != null && songSummary.songName.length() > 0) {
                    titleText.setText(songSummary.songName);
                }

                // Re-points or builds infoController before bindSongInfo. With workInfoInited
                // already true, bindSongInfo then only refreshes the labels and leaves the
                // controllers as they are.
                if (infoController != null) {
                    infoController.init(this, songSummary);
                }else{
                    infoController=new WorkInfoController(this, songSummary, workController);
                }
                Logger.e(logTag, "B_SONG_CHANGED");

                bindSongInfo();

                // Vote boxes belong to the previous song, so they are hidden and the check-in
                // request runs again for the new one.
                hideVoteBox();
                loadSongInfo();
                return;
            }
            case 1065: {
                // Waits 30 ms before hiding the keyboard.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                    }
                }, 30);
                return;
            }
            case 1064:
                updateJudgeInfo();
                break;

        }
    }

    /**
     * Sizes the barrage view to the video: height = screen width / ratio, for example 1080 /
     * 1.7778 gives 607 px, centred in its frame.
     */
    private void applyVideoAspect(float ratio) {
        videoFrame.setAspectRatio(ratio);
        int height = (int) (getResources().getDisplayMetrics().widthPixels / ratio);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, height);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        pop_view.setLayoutParams(params);
    }

    /**
     * EventBus calls this on the main thread for each ShowEvent; most types forward their data to
     * infoController and do nothing when it is null.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2078: {
                if (infoController != null) {
                    infoController.updateFavor(((Integer) event.data).intValue());
                }
                break;
            }
            case 2046: {
                if (infoController != null) {
                    infoController.setPlayMode((Playlist.PlaylistPlaybackMode) event.data);
                }
                break;
            }
            case 2045: {
                int index = (Integer) event.data;
                if (infoController != null) {
                    infoController.onPlaylistIndexChanged(index);
                }
                break;
            }
            case 2081:
                if (infoController != null) {
                    Logger.d("Chat", "刷新送礼列表");
                    // The data is text "senderId,price": "12,5.8" gives senderId 12 and a price
                    // cast down to 5.
                    String[] strs = event.data.toString().split(",");
                    long senderId = Long.parseLong(strs[0]);
                    double unitPrice = Double.parseDouble(strs[1]);
                    infoController.refreshGiftList(senderId, (int) unitPrice);
                }
                break;
            case 2082: {
                // data is an array holding a GiftInfo and an Integer count.
                Object[] objects = (Object[]) event.data;
                GiftInfo giftInfo = (GiftInfo) objects[0];
                int count = (Integer) objects[1];

                // Alpha and translation are reset first, so a gift that arrives while the last one
                // is fading starts from a fully visible layout.
                animLayout.setVisibility(View.VISIBLE);
                ViewHelper.setAlpha(animLayout, 1f);
                ViewHelper.setTranslationY(animLayout, 0f);
                Glide.with(getContext())
                        .load("http://music.example/image/tool/" + giftInfo.icon)
                        .centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(90, 90)
                        .into((ImageView) findViewById(R.id.img_gift_2));
                StrokeTextView tv_count = (StrokeTextView) findViewById(R.id.tv_count);
                tv_count.setText("x" + count);
                AnimatorSet set = new AnimatorSet();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Holds the screen height, which sets the vertical travel.
                int w = dm.heightPixels;

                // Moves from three quarters to one quarter of the screen height over 1500 ms: for
                // 1920 px that is 1440 to 480.
                ObjectAnimator animator = ObjectAnimator.ofFloat(
                        animLayout,
                        "translationY",
                        w / 2 + w / 4,
                        w / 2 - w / 4);
                animator.setDuration(1500);

                ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(
                        animLayout, "alpha", 1f, 0.9f, 0f);
                hideAnimator.setDuration(300);

                ObjectAnimator animatorX = ObjectAnimator
                        .ofFloat(animLayout, "scaleX", 0f, 1f);
                animatorX.setDuration(750);
                ObjectAnimator animatorY = ObjectAnimator
                        .ofFloat(animLayout, "scaleY", 0f, 1f);
                animatorY.setDuration(750);
                // Scale grows from 0 to 1 over the first 750 ms while the layout rises, and the
                // 300 ms fade starts only after the rise ends.
                set.play(animator).with(animatorX).with(animatorY).before(hideAnimator);
                set.setInterpolator(new DecelerateInterpolator());
                set.start();
                break;
            }
            case 2080:
                if (infoController != null) {
                    infoController.refreshComments();
                }
                break;
        }
    }


    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        melodyInfoAnimating = false;
        if (discAnimator != null) {
            discAnimator.cancel();
        }
        barrageView.release();
        if (handler != null) {
            handler.removeCallbacks(barrageRunnable);
        }
        if (workController != null) {
            workController.release();
            MusicPlayer musicPlayer = AppApplication.getContext().getPlayService().getMusicPlayer();
            // In ktv mode the player is left where it is; otherwise leaving the page moves the
            // playlist forward.
            if (musicPlayer != null && !musicPlayer.isKtvMode()) {
                AppApplication.getContext().getPlayService().getPlayerController().playNext();
            }
        }

        if (infoController != null) {
            infoController.release();
        }
        // Cleared so late callbacks that check infoController for null do nothing.
        infoController = null;
        EventBus.getDefault().unregister(this);
        eventManager.removeListener(this);
        if (titleLayout != null) {
            titleLayout.getBackground().setAlpha(255);
        }
        AudioUtils.reset();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from screens opened by the info controller are passed straight to it.
        if (infoController != null) {
            infoController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSuccess(String requestTag, Object response) {

        Map<String, String> params = eventManager.parseParams(requestTag);
        if (params == null) {
            return;
        }

        String cmd = params.get("cmd");
        if (cmd == null || cmd.length() == 0) {
            return;
        }

        if (cmd.equals("event.checkInEvent")) {
            JSONObject jsonObject = (JSONObject) response;

            Response rsp = new Response(jsonObject);
            eventData = rsp.getData(EventDataInfo.class);
            updateJudgeInfo();
        } else if (cmd.equals("event.voteForSong")) {

        }
    }

    /**
     * Writes judgeNum into the event_last_count text and shows the rating entry; both the check-in
     * reply and event 1064 use it.
     */
    private void updateJudgeInfo() {
        judgeNumText.setText(String.format(getString(R.string.event_last_count), eventData.judgeNum));
        goCommentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(String requestTag, HttpError error) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppApplication.getContext().onPagePause();
    }

    @Override
    public void onItemClick(int position, View view, DialogFragment fragment) {
        fragment.dismissAllowingStateLoss();
        switch (position) {
            case 0:
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    // Share also disables the tapped menu view, so a second tap cannot share
                    // twice.
                    view.setEnabled(false);
                    if (infoController != null) {
                        infoController.share();
                    }
                }
                break;
            case 1:
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    if (infoController != null) {
                        infoController.collect();
                    }
                }
                break;
            case 2:
                if (infoController != null) {
                    infoController.showSingle(view);
                }
                break;
            case 3:
                openSongInfo();
                break;
            case 4: {
                if (infoController != null) {
                    JudgeSongListDialog dlg = JudgeSongListDialog.newInstance(sourceType, infoController.getJudgeSongs(), infoController.getJudgeIndex(), infoController.getJudgePage(), hasMoreData, false);
                    dlg.show(getSupportFragmentManager(), null);
                }
                break;
            }
            case 5:
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    if (infoController != null) {
                        infoController.report();
                    }
                }
                break;
            case 6:
                if (infoController != null) {
                    infoController.punish();
                }
                break;
        }
    }

    /**
     * Hiding needs the window token of the focused view, so without one there is nothing to do.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (null == v) {
            return;
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * panelAnimating guards showPlayerPanel; headerCollapsed is written by onOffsetChanged and
     * read by the panel interpolators on every frame.
     */
    private volatile boolean panelAnimating, headerCollapsed;
    /**
     * Removed by showPlayerPanel so a panel being shown is not hidden by an earlier request.
     */
    private Runnable hidePanelRunnable = new Runnable() {
        @Override
        public void run() {
            hidePlayerPanel();
        }
    };

    /**
     * Keeps the judge list's paging flag for the next time menu item 4 opens the dialog.
     */
    @Override
    public void onHasMoreChanged(boolean hasMore) {
        hasMoreData = hasMore;
    }

    AlertDialog alertDialog = null;

    /**
     * One full turn every 4500 ms at a constant speed, repeated without end until
     * onActivityDestroy cancels it.
     */
    private void startDiscRotation() {
        discAnimator = ObjectAnimator.ofFloat(ibtn_music, "rotation", 0f, 360f);
        discAnimator.setDuration(1500 * 3);
        discAnimator.setInterpolator(new LinearInterpolator());
        discAnimator.setRepeatMode(ValueAnimator.RESTART);
        discAnimator.setRepeatCount(ValueAnimator.INFINITE);
        discAnimator.start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPagePause in onPause so the application knows when this page is in front.
        AppApplication.getContext().onPageResume();
    }

    /**
     * bottomAnimating blocks taps during the 100 ms bar slide; melodyInfoAnimating blocks
     * overlapping melody panel slides and is reset on destroy.
     */
    private boolean bottomAnimating, melodyInfoAnimating;

    /**
     * Showing makes the panel visible and slides it to 0 over 350 ms, then hides the disc button.
     * Hiding brings the disc back first and slides the panel one width to the right, leaving it
     * INVISIBLE. A call made while a slide runs is ignored.
     */
    private void toggleMelodyInfo(boolean showInfo) {
        if (melodyInfoAnimating) {
            return;
        }
        melodyInfoAnimating = true;

        if (showInfo) {
            ll_melody_info.setVisibility(View.VISIBLE);
            ll_melody_info.animate().translationX(0).setDuration(350).setListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    melodyInfoAnimating = false;
                    ibtn_music.setVisibility(View.INVISIBLE);
                }
            }).start();
        } else {
            ibtn_music.setVisibility(View.VISIBLE);
            ll_melody_info.animate().translationX(ll_melody_info.getMeasuredWidth())
                    .setDuration(350).setListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    melodyInfoAnimating = false;
                    ll_melody_info.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }


    @Override
    public void onBackPressed() {
        // infoController gets the first chance at back, for example to close something it shows;
        // only when it returns false does the page call onExit and close.
        if(infoController!=null && infoController.onBackPressed() ){
            return;
        }
        if (workController != null) {
            workController.onExit();
        }
        super.onBackPressed();
    }

    @Override
    protected int getLayoutId() {
        // onActivityCreate inflates and sets act_work_new itself.
        return 0;
    }
}
