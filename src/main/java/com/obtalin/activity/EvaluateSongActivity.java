/*
 * Loads a batch of event songs, plays each one from its own start offset, and unlocks the star
 * rating only after enough play time has passed. onLoadDataFinish stores the list and calls
 * setInfo, which starts playback, schedules the TIME_DES check in mHandler and advances mPosition,
 * while mCurrent keeps the index of the song on screen. A star tap sends the rating through
 * SongDataMgr, and the result returns in onEventMainThread(EventData), which acts only while
 * mIsEvaluating is set. When the batch runs out, next() reloads it, and onError retries a failed
 * load once before showing the message.
 */
package com.obtalin.activity;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.enrique.stackblur.StackBlurManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.component.RatingBar;
import com.obtalin.controller.EvaluatePlayer;
import com.obtalin.controller.PlayOneController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.fragments.ShareDialogFragment;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.EvaluateInfo;
import com.obtalin.model.EvaluateList;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.obtalin.task.TaskConst;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Plays event songs one at a time for the user to rate. The song list comes from SongDataMgr under
 * listener key GET_EVENT_SONGS, and rating and follow replies arrive over EventBus.
 */
public class EvaluateSongActivity extends BaseActivity implements View.OnClickListener,
        PlayOneController.OnSongEndListener, SongDataMgr.OnLoadDataListener {

    private static final String TAG = EvaluateSongActivity.class.getSimpleName();

    /**
     * Used only as the Handler message code for the delayed play-time check in mHandler.
     */
    private static final int TIME_DES = 16;
    /**
     * Seconds of play, counted from the song's start offset, before rating unlocks; setInfo also
     * waits this long (10 × 1000 ms) before the first check.
     */
    private static final int MIN_TIME = 10;
    /**
     * Extra reload attempts onError makes after a failed list load; with 1, the second failure
     * shows the error tip.
     */
    private static final int TRY_NUM = 1;

    /**
     * Values of the intent extra "mode": in MODE_NORMAL the next song plays on its own when one
     * ends, and in MODE_CHRISTMAS skipping an unrated song sends a zero-star rating.
     */
    public static final int MODE_NORMAL = 1;
    public static final int MODE_CHRISTMAS = 2;

    private EvaluatePlayer mController;

    private AvatarView mAvatarView;
    private TextView mSingerName;
    private TextView mSongName;
    private RatingBar mRatingBar;
    private TextView mNameOnly;
    private View mProgress;
    private TextView mFocusTv;

    private View mShareView;

    private ImageView mCoverIv;// cover image
    private ImageView mCoverBg;// cover bg

    private View mSongInfoView;
    private Button mNextBtn;

    /**
     * Index of the next song to show; setInfo increments it after displaying one, so it runs one
     * ahead of mCurrent.
     */
    private int mPosition;

    private EvaluateList mData;

    private TextView mDescTv;

    /**
     * Index of the song now playing and displayed; getCurrentInfo, sharing and following all read
     * this, not mPosition.
     */
    private int mCurrent;

    private boolean mIsEvaluating;// true while a rating request is pending

    /**
     * Reload attempts used so far; next() resets it to 0 before a fresh load so each new batch
     * gets its own retry.
     */
    private int tryGetSong = 0;

    /**
     * Event type from the intent extra "type" (default 1), passed to every SongDataMgr load and
     * rating call.
     */
    private int mType;

    private int mode;

    /**
     * initViews runs first because it reads mType, which loadEventSongList needs; the loading
     * indicator stays visible until the list arrives or loading fails.
     */
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate_song);
        initViews();
        // The key GET_EVENT_SONGS must match the one passed to removeOnLoadDataListener in
        // onActivityDestroy.
        SongDataMgr.getInstance().addOnLoadDataListener(this, TaskConst.GET_EVENT_SONGS);
        SongDataMgr.getInstance().loadEventSongList(mType);
        mProgress.setVisibility(View.VISIBLE);
        EventBus.getDefault().register(this);
    }

    private View mTitleLayout;

    private void initViews() {
        mTitleLayout = findViewById(R.id.title_layout);
        findViewById(R.id.action_bar).setBackground(null);
        findTextViewById(R.id.action_title).setText(R.string.i_want_to_a_rater);
        mType = getIntent().getIntExtra("type", 1);
        mode = getIntent().getIntExtra("mode", MODE_NORMAL);
        TextView rightTv = findTextViewById(R.id.action_right);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText(R.string.share);
        rightTv.setOnClickListener(this);
        mShareView = rightTv;
        // Share stays hidden until the loaded list allows sharing before listening or a rating
        // succeeds.
        mShareView.setVisibility(View.GONE);
        mCoverBg = findImageViewById(R.id.cover_bg);
        mCoverIv = findImageViewById(R.id.song_cover_iv);
        // A blurred placeholder background with radius 10 comes from the filter drawable; if any
        // step throws, such as the drawable not being a BitmapDrawable, the background is simply
        // left unchanged.
        try {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.filter);
            StackBlurManager manager = new StackBlurManager(bd.getBitmap());
            mCoverBg.setImageBitmap(manager.process(10));
        } catch (Exception e) {

        }
        mAvatarView = (AvatarView)findViewById(R.id.avatar);
        mSongName = findTextViewById(R.id.song_name);
        mSingerName = findTextViewById(R.id.singer_name);
        mFocusTv = findTextViewById(R.id.focus);
        mProgress = findViewById(R.id.loading_pb);
        mNameOnly = findTextViewById(R.id.song_name_only);
        mSongInfoView = findViewById(R.id.song_info_layout);
        mNextBtn = findButtonById(R.id.next);
        mDescTv = findTextViewById(R.id.evaluate_desc);
        mNextBtn.setOnClickListener(this);
        mRatingBar = (RatingBar)findViewById(R.id.ratingbar);
        // The bar starts locked; only the TIME_DES check in mHandler or a failed rating unlocks
        // it.
        mRatingBar.setClickable(false);
        // Each star tap relocks the bar at once, so one request per song is in flight until
        // evaluateFailed reopens it.
        mRatingBar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int starCount) {
                mRatingBar.setClickable(false);
                EvaluateInfo info = getCurrentInfo();
                mIsEvaluating = true;
                if (info != null) {
                    SongDataMgr.getInstance().evaluateEventSong(mType, info.songSummary.songID, starCount);
                }
            }
        });
    }

    /**
     * Rating replies: a true "flag" carries the total "score", otherwise "code" carries the
     * failure reason.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case ClientEvent.B_JUDGE_SONG:
                ContentValues values = (ContentValues)event.data;
                boolean flag = values.getAsBoolean("flag");
                if (flag) {
                    int score = values.getAsInteger("score");
                    evaluateSuccess(score);
                } else {
                    int code = values.getAsInteger("code");
                    evaluateFailed(code);
                }

                break;
        }
    }

    @Override
    protected int getNotificationBarColor() {
        return 0;
    }

    /**
     * On KitKat and later, sets or clears the translucent status flag, but only when disabling or
     * when mStatusBarTintEnabled is already on. The title layout then gets top padding equal to
     * the status bar inset, or 0, so the title is not drawn under the status bar.
     */
    @Override
    public void setSystemStatusBarTintEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!enabled || mStatusBarTintEnabled) {
                getWindow().setFlags(enabled ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
                systemBarTintManager.setStatusBarTintEnabled(enabled);
                if (enabled) {
                    setStatusBarTint(systemBarTintManager);
                }
                SystemBarTintManager.SystemBarConfig systemBarConfig = systemBarTintManager.getConfig();

                mTitleLayout.setPadding(0, enabled ? systemBarConfig.getPixelInsetTop(false) : 0, 0, 0);
            }
        }
    }

    /**
     * Acts only while a request is pending, so a reply arriving after setInfo has reset
     * mIsEvaluating for a new song is dropped. Marking isEvaluate keeps next() from sending a zero
     * rating for this song in Christmas mode.
     */
    private void evaluateSuccess(int totalScore) {
        if (mIsEvaluating) {
            mSongInfoView.setVisibility(View.VISIBLE);
            mNameOnly.setVisibility(View.GONE);
            mDescTv.setText(getString(R.string.many_people_evaluate, totalScore));
            mShareView.setVisibility(View.VISIBLE);
            mIsEvaluating = false;
            EvaluateInfo info = getCurrentInfo();
            if (info != null) {
                info.isEvaluate = true;
            }
        }
    }

    /**
     * Reopens the bar so the user can try again and restores the prompt text.
     */
    private void evaluateFailed(int code) {
        if (mIsEvaluating) {
            mRatingBar.setClickable(true);
            // The failure code 206005 gets its own tip; every other code gets the general failure
            // tip.
            if (code == 206005) {
                TipHelper.showShort(R.string.evaluate_failed_rank_small, Gravity.CENTER);
            } else {
                TipHelper.showShort(R.string.evaluate_failed, Gravity.CENTER);
            }
            mDescTv.setText(R.string.come_to_evaluate_song);
            mIsEvaluating = false;
        }
    }

    /**
     * Default cover for an empty URI, a failed load and while loading; images are cached in memory
     * and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_song_cover)
            .showImageOnFail(R.drawable.default_song_cover)
            .showImageOnLoading(R.drawable.default_song_cover)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();//构建完成


    /**
     * Does nothing when info is null or NetWorkUtil.isCanPlay is false, and in that case mPosition
     * does not advance. The playlist is built from mData.get(mPosition), the same item every
     * caller passes as info.
     */
    private void setInfo(EvaluateInfo info) {
        if (info == null || !NetWorkUtil.isCanPlay(this)) {
            return;
        }
        if (!mData.canShareBeforeListen) {
            mShareView.setVisibility(View.GONE);
        }

        mRatingBar.setClickable(false);
        mIsEvaluating = false;

        // Drops any pending check from the previous song so it cannot unlock the bar early, then
        // schedules the first check after 10 s.
        mHandler.removeMessages(TIME_DES);
        Message msg = mHandler.obtainMessage(TIME_DES);
        mHandler.sendMessageDelayed(msg, MIN_TIME * 1000);
        AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
        mDescTv.setText(R.string.star_limit);
        Playlist playList = new Playlist();
        playList.addSongSummary(mData.get(mPosition).songSummary);
        mCurrent = mPosition;
        // The song-end listener is detached while the new playlist is opened and reattached
        // afterwards, so a song-end report during the switch does not reach onSongStopped.
        mController.setOnSongEndListener(null, 0);
        mController.setStartTime(info.startTime);
        final PlayerEngine playerEngine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        playerEngine.openPlaylist(playList);
        playerEngine.play();
        mController.setHolder();
        mController.setOnSongEndListener(EvaluateSongActivity.this, 0);

        final SongSummary songSummary = info.songSummary;
        if (songSummary != null) {
            setFocusView(info);
            // Stars reset to zero for each new song.
            mRatingBar.setStar(0);
            ImageLoader.getInstance().displayImage(info.songSummary.singerImg, mCoverIv, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        mCoverIv.setImageBitmap(loadedImage);
                        // Blur radius is 8% of the shorter side, at least 10: a 600×400 image
                        // gives 400 × 0.08 = 32, while 100×100 gives 8, which is raised to 10.
                        int w = loadedImage.getWidth();
                        int h = loadedImage.getHeight();
                        w = w > h ? h : w;
                        int blur = (int) (w * 0.08f);
                        blur = blur < 10 ? 10 : blur;
                        try {
                            StackBlurManager manager = new StackBlurManager(loadedImage);
                            mCoverBg.setImageBitmap(manager.process(blur));
                        } catch (Exception e) {
                        }
                    }
                }
            });
            mSingerName.setText(songSummary.singerNick);
            mSongName.setText(songSummary.songName);
            mNameOnly.setText(getResources().getString(R.string.current_song, songSummary.songName));
            mAvatarView.setUid(songSummary.singerID);
            mAvatarView.setName(songSummary.singerNick);
            mAvatarView.loadAvatar(songSummary.singerID);
            // Singer details stay hidden and only the song name shows until a rating succeeds.
            mSongInfoView.setVisibility(View.GONE);
            mNameOnly.setVisibility(View.VISIBLE);
            // mPosition advances only when the song has a summary, after mCurrent was set to the
            // old value.
            mPosition++;
        }
    }

    /**
     * The follow control is hidden for the user's own songs, shown as a non-clickable "followed"
     * label for singers already followed, and otherwise shown as a clickable follow button.
     */
    private void setFocusView(EvaluateInfo info) {
        if (info.songSummary.singerID == UserInfoManager.getInstance().getMyUid()) {
            mFocusTv.setVisibility(View.GONE);
        } else {
            mFocusTv.setVisibility(View.VISIBLE);
            if (info.isFans) {
                mFocusTv.setBackground(null);
                mFocusTv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.focosed_icon), null, null, null);
                mFocusTv.setText(R.string.focused);
                mFocusTv.setTextColor(getResources().getColor(R.color.defined_pure_white));
                mFocusTv.setOnClickListener(null);
            } else {
                mFocusTv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.button_blue_plus_icon), null, null, null);
                mFocusTv.setBackgroundResource(R.drawable.button_blue_bg);
                mFocusTv.setText(R.string.attention);
                mFocusTv.setTextColor(getResources().getColor(R.color.defined_blue));
                mFocusTv.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.focus:
                EvaluateInfo info = getCurrentInfo();
                if (info != null) {
                    SongDataMgr.getInstance().addFocus(info.songSummary.singerID);
                }
                break;
            case R.id.next:
                // The description still showing star_limit means the unlock check has not passed
                // yet, so skipping is refused with a tip.
                String text = mDescTv.getText().toString();
                String skipText = getString(R.string.star_limit);
                if (skipText.equals(text)) {
                    TipHelper.showShort(R.string.skip_less_than_ten_s, Gravity.CENTER);
                    return;
                }
                next();
                break;
            case R.id.action_right:
                // Shares the song on screen, indexed by mCurrent, only while that index is within
                // the list.
                if (mData != null && mCurrent < mData.size()) {
                    ShareDialogFragment fragment = ShareDialogFragment.newFragment(mData.get(mCurrent).songSummary, "");
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(fragment, "shareFragment");
                    transaction.commitAllowingStateLoss();
                    mShareDialogFragment = fragment;
                }
                break;
        }
    }

    private ShareDialogFragment mShareDialogFragment;

    /**
     * With songs left, Christmas mode first sends a zero rating for an unrated current song and
     * then shows the next one; with none left, it reloads the batch.
     */
    private void next() {
        mProgress.setVisibility(View.VISIBLE);
        if (mData != null && mData.size() > mPosition) {
            EvaluateInfo info = getCurrentInfo();
            if (info != null && !info.isEvaluate && mode == MODE_CHRISTMAS) {
                SongDataMgr.getInstance().evaluateEventSong(mType, info.songSummary.songID, 0);
            }
            setInfo(mData.get(mPosition));
        } else {
            tryGetSong = 0;
            SongDataMgr.getInstance().loadEventSongList(mType);
        }
    }

    /**
     * Returns null before any list has loaded or when mCurrent is out of range.
     */
    private EvaluateInfo getCurrentInfo() {
        return mData != null && mData.size() > mCurrent ? mData.get(mCurrent) : null;
    }

    /**
     * A successful follow updates the current song and its button when the singer matches;
     * otherwise only the first upcoming song by that singer, searched from mPosition, is marked,
     * so its button shows "followed" when that song is reached.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_ADD_FOCUS_OVER:
                ContentValues values = (ContentValues)event.data;
                boolean flag = values.getAsBoolean("focus");
                if (flag) {
                    int uid = values.getAsInteger("uid");
                    EvaluateInfo info = getCurrentInfo();
                    if (info != null && info.songSummary.singerID == uid) {
                        info.isFans = true;
                        setFocusView(info);
                    } else if (mData != null) {
                        int size = mData == null ? 0 : mData.size();
                        for (int i = mPosition; i < size; i++) {
                            int singerId = mData.get(i).songSummary.singerID;
                            if (singerId == uid) {
                                mData.get(i).isFans = true;
                                break;
                            }
                        }
                    }
                } else {
                    TipHelper.showShort(R.string.focus_failed, Gravity.CENTER);
                }
                break;

        }
    }

    /**
     * Removes the listener with the same key used when adding it, and cancels the pending check so
     * mHandler does not touch the controller after destroy; mController is null if no list ever
     * loaded.
     */
    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.GET_EVENT_SONGS);
        EventBus.getDefault().unregister(this);
        mHandler.removeMessages(TIME_DES);
        if (mController != null) {
            mController.stop();
        }
    }

    /**
     * Only normal mode advances automatically, 500 ms after a song ends, using mProgress's handler
     * to post.
     */
    @Override
    public void onSongStopped(int position) {
        if (mode == MODE_NORMAL) {
            mProgress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            }, 500);
        }
    }


    /**
     * The first failure reloads silently; after that the loading indicator hides and the error
     * message is shown.
     */
    @Override
    public void onError(int event, String msg) {
        if (tryGetSong < TRY_NUM) {
            tryGetSong++;
            SongDataMgr.getInstance().loadEventSongList(mType);
        } else {
            mProgress.setVisibility(View.GONE);
            TipHelper.showShort(msg, Gravity.CENTER);
        }
    }

    /**
     * An empty or null list shows a non-cancelable dialog whose button closes the activity. The
     * player controller is created once and reused for later batches, and dataList must be an
     * EvaluateList.
     */
    @Override
    public void onLoadDataFinish(List<?> dataList, int task) {
        if (dataList == null || dataList.size() == 0) {
            final Resources res = getResources();
            final AlertDialog dialog = AlertDialog.newInstance(res.getString(R.string.prompt), res.getString(R.string.no_evaluate_songs)
                    , res.getString(R.string.get_it), null);
            dialog.setCancelable(false);
            dialog.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    EvaluateSongActivity.this.finish();
                }
            });
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, "evaluate_dialog");
            transaction.commitAllowingStateLoss();
            return;
        }
        if (mController == null) {
            mController = new EvaluatePlayer(this, findViewById(R.id.root));
            mController.setCoverView(mCoverIv);
            mController.setProgressView(mProgress);
        }
        mData = (EvaluateList)dataList;
        if (mData.canShareBeforeListen) {
            mShareView.setVisibility(View.VISIBLE);
        }
        // Each new batch starts from its first song.
        mPosition = 0;
        setInfo(mData.get(mPosition));
    }

    /**
     * Play duration is compared with the start offset divided by 1000, in the same seconds as
     * MIN_TIME. For example, with startTime 30000 ms a duration of 35 gives 5 < 10 and a recheck
     * in 500 ms, while 40 gives 10 and unlocks the bar. The unlock shakes the bar between −10 dp
     * and +10 dp, 50 ms per pass, reversing over 5 passes.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TIME_DES:
                    int time = mController.getPlayDuration();
                    EvaluateInfo info = getCurrentInfo();
                    if (info != null && time - (info.startTime / 1000) < MIN_TIME) {
                        Message message = mHandler.obtainMessage(TIME_DES);
                        mHandler.removeMessages(TIME_DES);
                        mHandler.sendMessageDelayed(message, 500);
                    } else {
                        mRatingBar.setClickable(true);
                        mDescTv.setText(R.string.come_to_evaluate_song);
                        int len = Util.dip2px(getContext(), 10);
                        TranslateAnimation animation = new TranslateAnimation(-len, len, 0, 0);
                        animation.setDuration(50);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(4);
                        animation.setFillAfter(false);
                        mRatingBar.startAnimation(animation);
                    }
                    break;
            }
            return false;
        }
    });
}
