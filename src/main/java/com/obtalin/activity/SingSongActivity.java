/*
 * Runs the karaoke recording screen: it plays the backing track through MusicPlayer, captures the
 * voice with AudioRecorder, moves lyric and pitch views in step with playback time, and can also
 * record camera video for MV and chorus sessions. Everything is driven by the SingRecordData
 * extra: onActivityCreate derives file paths and modes, initMusic builds a fresh player, an
 * ON_MUSIC_READY event starts a three-second countdown, and start() launches player and recorder
 * together. Player progress feeds OnPlayTimeUpdated, which updates the clock, score, pitch and
 * lyric views. Ending goes through stop(), which stores the follow-up in mStopToDo; onRecorderStop
 * and the video stop callback then restart, exit, switch to MV, or call stopToDone, which passes
 * the filled SingRecordData to SongEditActivity.
 */
package com.obtalin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.database.DbHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.AppCacheDir;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.audio.AudioInfo;
import com.obtalin.audio.AudioRecorder;
import com.obtalin.audio.MusicPlayer;
import com.obtalin.component.CircleImageView;
import com.obtalin.component.FlyView;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.AudioSettingFragment;
import com.obtalin.fragments.CameraPreviewFragment;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.SongInfo;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.songlyric.ChorusLyricView;
import com.obtalin.songlyric.LyricPitchView;
import com.obtalin.template.OnChangedListener;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;
import com.obtalin.util.Alert;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.ImageUtil;
import com.obtalin.util.LyricUtils;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.obtalin.util.ViewUtil;
import com.obtalin.video.VideoRecorder;
import com.utils.FileUtils;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.wysaid.view.CameraGLSurfaceView;

/**
 * Receives the camera preview result through onCameraPreviewDone and chorus role switches through
 * onChanged, both of which change which views and covers are shown.
 */
public class SingSongActivity extends BaseActivity implements CameraPreviewFragment.OnCameraPreviewDone, ChorusLyricView.OnRoleChangeListener{
    private static final String TAG = SingSongActivity.class.getSimpleName();

    private AudioSettingFragment mAudioSettingFragment = null;
    private FrameLayout mTopFrameLayout;
    private MusicPlayer mMusicPlayer = null;
    private RelativeLayout ll_ready;
    private ImageView iv_ready_time;
    private AudioRecorder mVoiceRecorder = null;
    private LyricPitchView mPitchView;
    private LyricPitchView mPitchView2;
    private ChorusLyricView mLyricView;
    private Button btn_skip_prelude;
    private TextView tv_time;
    private TextView tv_total;
    private TextView tv_score;
    private TextView action_title;
    private FlyView flyView;
    private AlertLoadingDialog loadingDialog = null;

    private SingRecordData singRecordData;
    private AlertDialog alertDialog = null;
    /**
     * What to do once recording has stopped; stop() sets it, start() puts it back to STOP_TO_EXIT,
     * and onRecorderStop reads it to choose the next step.
     */
    private int mStopToDo = STOP_TO_EXIT;
    /**
     * STOP_TO_ONLY matches no branch in onRecorderStop, so stopping with it just releases the
     * player and recorder; it is used during destroy.
     */
    static final int STOP_TO_ONLY = 0;
    static final int STOP_TO_EXIT = 1;
    static final int STOP_TO_RESTART = 2;
    static final int STOP_TO_DONE = 3;
    static final int STOP_TO_MVMODE = 4;
    /**
     * -1 means nothing has played yet, so the first OnPlayTimeUpdated call, even with 0 ms, counts
     * as newer and shows "00:00".
     */
    private int lastTime = -1;
    private int lastSecond = -1;
    /**
     * Song length in whole seconds, shown in tv_total; start() uses 300 when the player has no
     * AudioInfo.
     */
    private long secondTotal = 0;

    private TextView tv_bottom_tips;
    private TextView tv_bottom_tips2;
    private ImageView iv_help;
    private ImageView iv_help2;

    /**
     * True when no accompaniment file is set; this mode hides prelude skipping, help and the tone
     * tip, and shows no live score.
     */
    private boolean mIsCantataMode = false;
    private boolean mIsOriginalMode = false;
    private boolean mIsMvMode = false;
    private Button btn_music_mode;
    private Button btn_mv_mode;
    private ImageView iv_background;
    private Bitmap mBmpBkgrd = null;
    private String mRecordSaveDir = "";

    private SongInfo mSongInfo;
    private TextureView sv_video_chorus = null;
    private CameraGLSurfaceView sv_video_mine = null;
    private CameraGLSurfaceView sv_video;
    private View ll_mv_video;
    private View ll_mv_chorus;
    private boolean bChorusTextureViewAvailable = false;

    private int mSkipPreludeSecond = 0;
    private VideoRecorder mVideoRecorder;
    private CameraPreviewFragment mCameraPreviewFragment;
    /**
     * Static so that the camera direction and filter chosen in the preview carry over to later
     * instances of this screen within the same process.
     */
    private static boolean isBackwardCamera = false;
    private static int mCameraFilterIndex    = 0;
    /**
     * stopToDone waits until the audio flag is true and, in MV mode, the video flag too; whichever
     * stop callback arrives last completes the hand-off.
     */
    private boolean isVideoRecorderStop = true;
    private boolean isAudioRecorderStop = true;
    private int mVideoCropY = 0;

    /**
     * Attached to the player's AudioTrack in initMusic; when the playback marker is reached in MV
     * mode, video recording begins and gets the current voice recorder so both tracks share a
     * start point.
     */
    private AudioTrack.OnPlaybackPositionUpdateListener mMarkerReachedListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
        public void onMarkerReached(AudioTrack track) {
            if (mIsMvMode) {
                if (mVideoRecorder != null) {
                    mVideoRecorder.startRecording(0, mVideoCropY);
                    mVideoRecorder.setAudioRecorder(mVoiceRecorder);
                }
            }
        }

        public void onPeriodicNotification(android.media.AudioTrack track) {
        }
    };

    /**
     * Skips the instrumental intro. The recorder and player jump to the absolute prelude time,
     * while the pitch views move forward by the remaining gap, and lastSecond is moved on so the
     * clock does not go back.
     */
    private View.OnClickListener mSkipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int prelude = mLyricView.getPreludeSeconds();
            lastSecond = lastSecond < 0 ? 0 : lastSecond;
            // Example: prelude 15 s and lastSecond 4 give seconds = 11; the recorder and player
            // skip to 15 s, the pitch views move 11 s, and lastSecond becomes 15.
            int seconds = prelude - lastSecond;
            // Skipping is done only when more than two seconds of prelude remain; otherwise the
            // button is just hidden.
            if (seconds > 2) {
                showSkipLoading();
                if (mVoiceRecorder != null) {
                    mVoiceRecorder.skipMusicPrelude(prelude);
                }
                if (mMusicPlayer != null) {
                    mMusicPlayer.skipMusicPrelude(prelude);
                }
                mPitchView.skipMusicPrelude(seconds);
                mPitchView2.skipMusicPrelude(seconds);
                lastSecond += seconds;
                // A non-zero value stops the progress listener in initMusic from checking the
                // prelude again.
                mSkipPreludeSecond = seconds;
            }
            // The button is hidden whether or not a skip happened, so each take allows at most one
            // skip.
            btn_skip_prelude.setVisibility(View.GONE);
        }
    };
    /**
     * Loading dialog shown while a prelude skip runs; it is dismissed when B_SKIP_MUSIC_OVER
     * arrives.
     */
    private AlertLoadingDialog mLoadingDialog;
    private View mMeLayout;
    private View mOtherLayout;
    private CircleImageView mMeAvatar;
    private CircleImageView mOtherAvatar;
    private ImageView mMeCover;
    private ImageView mOtherCover;
    /**
     * True only when joining a chorus someone else created; this selects the split chorus video
     * layout and playback of the partner's video.
     */
    private boolean mIsChorus = true;

    /**
     * commitAllowingStateLoss lets the dialog appear even if the activity state has already been
     * saved, at the cost of not restoring it.
     */
    private void showSkipLoading() {
        AlertLoadingDialog dialog = AlertLoadingDialog.newInstance(getString(R.string.skip_melody_ing), false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "AlertLoadingDialog");
        ft.commitAllowingStateLoss();
        mLoadingDialog = dialog;
    }


    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // Posted before any checks, so ON_SING_BEGIN is always matched by the ON_SING_END posted
        // in onActivityDestroy, even when the screen closes at once.
        EventBus.getDefault().post(new EventData(ShowEvent.ON_SING_BEGIN));

        mStatusBarTintEnabled = false;
        super.onActivityCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        singRecordData = getIntent().getParcelableExtra("SingRecordData");
        // Without the record data there is nothing to sing, so the activity closes before any view
        // or listener is set up.
        if (singRecordData == null) {
            finish();
            return;
        }

        bShowFlyAnimation = false;
        // bShowFlyAnimation was just set to false, so the activity_sing_song layout is the one
        // inflated here.
        setContentView(bShowFlyAnimation ? R.layout.activity_sing_song2 : R.layout.activity_sing_song);
        EventBus.getDefault().register(this);
         mMode = singRecordData.recordModel;
        // Bit 2 of the record model marks a chorus; mIsChorus is true only when that bit is set
        // and this user is not the one creating the chorus.
        boolean isChorus = (mMode & 2) > 0;
        if (isChorus && !singRecordData.isCreateChorus) {
            mIsChorus = true;
        } else {
            mIsChorus = false;
        }

        double innerSize = FileUtils.getInnerSDCardAvailableSizeMB();
        double externalSize = FileUtils.getExternalSDCardAvailableSizeMB();
        // At least 200 MB must be free on the inner or the external card; if both are below that,
        // an alert offers only to close, and no view or music is set up.
        if (innerSize < 200 && externalSize < 200) {
            alertDialog = Alert.show(SingSongActivity.this, "", getString(R.string.sdcard_no_space), "OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAlertDialog();
                    finish();
                }
            });
            return;
        }

        mRecordSaveDir = AppCacheDir.getRecordCacheDir();
        delTempPcmFiles();
        // With under 100 MB inside but at least 100 MB outside, recording files go to the user's
        // external-card folder, and stale PCM files there are cleared as well.
        if (innerSize < 100 && externalSize >= 100) {
            TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
            mRecordSaveDir = AppCacheDir.getAppUserExtSdCardDir(tokenInfo.uid);
            delTempPcmFiles();
        }

        // Intermediate voice and music PCM files have fixed names and are overwritten each take;
        // the final audio and video files get time-stamped names, and the two timestamps are read
        // separately.
        singRecordData.recordSavePath = mRecordSaveDir + "_record.pcm";
        singRecordData.musicSavePath = mRecordSaveDir + "_music.pcm";
        singRecordData.finalMp3Path = mRecordSaveDir + System.currentTimeMillis() + (Configure.ins().isUseAacFormat() ? ".m4a" : ".mp3");
        singRecordData.videoSavePath = mRecordSaveDir + System.currentTimeMillis() + ".mp4";
        // When the settings choose singing with the original vocal and one exists, it replaces the
        // accompaniment as the playback file.
        if (!Util.isEmptyStr(singRecordData.originaPath) && Configure.ins().isSingUseOriginal()) {
            singRecordData.musicFilePath = singRecordData.originaPath;
        }

        // Cantata mode is decided after that swap, so it applies only when neither track is
        // available.
        mIsCantataMode = Util.isEmptyStr(singRecordData.musicFilePath);
        // The pitch shift always starts at zero, and both volumes are raised to at least 0.1 so
        // that neither track is recorded silent.
        Configure.ins().setRecordMusicTone(0);

        if (Configure.ins().getRecordMusicVolume() < 0.1f) {
            Configure.ins().setRecordMusicVolume(0.1f);
        }
        if (Configure.ins().getRecordVoiceVolume() < 0.1f) {
            Configure.ins().setRecordVoiceVolume(0.1f);
        }

        initView();
        initData();
        // In MV mode initData opens the camera preview instead, and initMusic runs from
        // onCameraPreviewDone once the user leaves the preview.
        if (!mIsMvMode) {
            initMusic();
        }
        GoogleAnalyticsManager.getInstance().gaSendViewHit("錄音間");
        if(bShowFlyAnimation) {
            initFlyView();
        }
    }

    boolean bShowFlyAnimation = false;

    private void initFlyView() {
        flyView = (FlyView)findViewById(R.id.flyView);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected int getNotificationBarColor() {
        return 0xff1c090d;
    }

    @Override
    protected void onActivityDestroy() {
        // The background bitmap is cleared from the view before it is recycled, so the view never
        // draws a recycled bitmap.
        if (mBmpBkgrd != null) {
            iv_background.setImageBitmap(null);
            mBmpBkgrd.recycle();
            mBmpBkgrd = null;
        }
        EventBus.getDefault().post(new EventData(ShowEvent.ON_SING_END));
        // Removes a pending countdown step so start() cannot run after the screen is gone.
        getRootView().removeCallbacks(mCountdownRunnable);
        EventBus.getDefault().unregister(this);
        // STOP_TO_ONLY makes onRecorderStop only release the recorder and player, without
        // restarting, finishing again or opening the edit screen.
        mStopToDo = STOP_TO_ONLY;
        onRecorderStop();
        if(mMusicPlayer != null) {
            mMusicPlayer.gc();
        }
        mMusicPlayer = null;
        if (mVideoRecorder != null) {
            mVideoRecorder.gc();
            mVideoRecorder = null;
        }
        if (flyView != null) {
            flyView.stop();
        }
        super.onActivityDestroy();
    }

    /**
     * Deletes files in the current record folder whose names contain ".pcm"; onActivityCreate
     * calls it again after switching folders so both places are cleared.
     */
    public void delTempPcmFiles() {
        if (singRecordData != null) {
            FileUtils.delDirChildFilesByLike(mRecordSaveDir, ".pcm");
            FileUtils.delDirChildFilesByLike(mRecordSaveDir, ".pcm");
        }
    }

    /**
     * Resets time tracking, shows the ready overlay starting from the current countdown image, and
     * locks the control buttons until the countdown ends.
     */
    public void startCountdown() {
        lastTime = -1;
        lastSecond = -1;

        // Calling with 0 while lastTime is -1 resets the clock, score, pitch and lyric views to
        // the start.
        OnPlayTimeUpdated(0);
        ll_ready.setVisibility(View.VISIBLE);
        iv_ready_time.setImageResource(mResID);

        findViewById(R.id.btn_resing).setEnabled(false);
        findViewById(R.id.btn_setting).setEnabled(false);
        findViewById(R.id.btn_over).setEnabled(false);
        findViewById(R.id.btn_mv_mode).setEnabled(false);

        getRootView().postDelayed(mCountdownRunnable, 1000);
    }

    int mResID = R.drawable.sing_ready_3s;
    /**
     * Each run moves the image 3→2→1 and reposts itself a second later; from 1 it resets to 3 for
     * the next take and ends the countdown, so recording starts about three seconds after
     * startCountdown.
     */
    public Runnable mCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mResID == R.drawable.sing_ready_3s) {
                mResID = R.drawable.sing_ready_2s;
            } else if (mResID == R.drawable.sing_ready_2s) {
                mResID = R.drawable.sing_ready_1s;
            } else if (mResID == R.drawable.sing_ready_1s) {
                mResID = R.drawable.sing_ready_3s;
                onCountdownStop();
                return;
            }
            iv_ready_time.setImageResource(mResID);
            iv_ready_time.postDelayed(mCountdownRunnable, 1000);
        }
    };

    /**
     * Hides the overlay, unlocks the buttons and begins recording; start() does nothing if a
     * recorder is already running or no player exists.
     */
    public void onCountdownStop() {
        ll_ready.setVisibility(View.GONE);
        findViewById(R.id.btn_resing).setEnabled(true);
        findViewById(R.id.btn_setting).setEnabled(true);
        findViewById(R.id.btn_over).setEnabled(true);
        findViewById(R.id.btn_mv_mode).setEnabled(true);
        start();
    }

    /**
     * EventBus delivers these events on the main thread, so every branch may touch views directly.
     */
    public void onEventMainThread(EventData data) {
        if (data.type == ShowEvent.ON_MUSIC_READY) {
            AudioInfo audioInfo = mMusicPlayer.getAudioInfo();
            if (audioInfo != null)
            {
                // The duration is divided by 1,000,000 to get seconds; 245,000,000 gives 245 s and
                // a total label of "04:05".
                secondTotal = audioInfo.duration / 1000000L;
            }
            tv_time.setText("00:00");
            String txt = String.format("%02d:%02d", secondTotal / 60, secondTotal % 60);
            tv_total.setText(txt);
            dismissLoadingMusicDialog();
            startCountdown();
        } else if (data.type == ShowEvent.ON_HEADSET_CONNECTED) {
            // The payload is 1 for a connected headset and 0 for a disconnected one; other values
            // change nothing.
            int action = (Integer) data.data;
            if (action == 1) {
                singRecordData.headsetOn = 1;
                if (mVoiceRecorder != null) {
                    mVoiceRecorder.onHeadsetConnected(true);
                }
            } else if (action == 0) {
                singRecordData.headsetOn = 0;
                if (mVoiceRecorder != null) {
                    mVoiceRecorder.onHeadsetConnected(false);
                }
            }
        } else if (data.type == ShowEvent.ON_REVER_CHANGED || data.type == ShowEvent.ON_MUSIC_TONE) {
            refreshBottomTips();
        } else if (data.type == ShowEvent.B_SEND_PLAY_MS) {
            int addSeek = (Integer) data.data;
            GoogleAnalyticsManager.getInstance().gaSendEvent("錄音信息", "播放回調", String.valueOf(addSeek));
        } else if (data.type == ShowEvent.B_SKIP_MUSIC_OVER) {
            // Sent after a prelude skip ends; recording is allowed again and the skip dialog
            // closes.
            mVoiceRecorder.setForbitRecord(false);
            if (mLoadingDialog != null) {
                mLoadingDialog.dismissAllowingStateLoss();
            }
        } else if (data.type == ShowEvent.B_STOP_RECORD) {
            stop(STOP_TO_DONE);
        }
    }

    /**
     * Replaces the top container with the camera preview and adds it to the back stack, so
     * dismissMvPreviewFragment can remove it with popBackStack.
     */
    private void showMvPreviewFragment() {
        mCameraPreviewFragment = CameraPreviewFragment.newInstance(mIsCantataMode ? getString(R.string.sing_opera_arias) : singRecordData.musicName);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        tr.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out,
                R.anim.slide_left_in, R.anim.slide_right_out);
        tr.replace(R.id.top_frame_container, mCameraPreviewFragment);
        tr.addToBackStack(null);
        tr.commitAllowingStateLoss();
    }

    /**
     * The null check keeps popBackStack from removing some other entry when no preview is open.
     */
    private void dismissMvPreviewFragment() {
        if (mCameraPreviewFragment != null) {
            getSupportFragmentManager().popBackStack();
            mCameraPreviewFragment = null;
        }
    }

    @Override
    public void onCameraPreviewDone(boolean isStartRecord, boolean backwardCamera, int filterIndex) {
        LogUtils.d(TAG, "onCameraPreviewDone=" + filterIndex);
        dismissMvPreviewFragment();
        if (singRecordData.recordModel == SingRecordData.RECORD_MODEL_CHORUS_VIDEO || isStartRecord) {
            mIsMvMode = true;
            // A creator or solo singer uses the single full video view; someone joining a chorus
            // uses the split layout with the partner's video beside their own.
            if (!mIsChorus) {
                ll_mv_chorus.setVisibility(View.GONE);
                sv_video.setVisibility(View.VISIBLE);
            } else {
                sv_video.setVisibility(View.GONE);
                ll_mv_chorus.setVisibility(View.VISIBLE);
            }
            isBackwardCamera = backwardCamera;
            mCameraFilterIndex = filterIndex;
            // The video recorder must exist before initMusic, because initMusic uses it to load
            // the partner's chorus video.
            tryInitVideoRecorder();

            if (mVideoRecorder != null) {
                mVideoRecorder.startPreview();
            }

            // The model is rebuilt: VIDEO or NORMAL as the base, plus CHORUS again if the original
            // model was CHORUS or higher.
            int recordModel = singRecordData.recordModel;
            singRecordData.recordModel = mIsMvMode ? SingRecordData.RECORD_MODEL_VIDEO : SingRecordData.RECORD_MODEL_NORMAL;
            if (recordModel >= SingRecordData.RECORD_MODEL_CHORUS) {
                singRecordData.recordModel += SingRecordData.RECORD_MODEL_CHORUS;
            }
            btn_mv_mode.setVisibility(View.GONE);
        } else {
            mIsMvMode = false;
        }
        initMusic();
    }

    /**
     * Looks up views, wires the buttons, picks which mode controls are shown, and for chorus
     * models sets the colored covers and loads both avatars.
     */
    private void initView() {
        // Song details from the local database; may be null, and later code checks for that before
        // using the uploader id or pitch data.
        mSongInfo = DbHelper.getInstance().querySongInfo(singRecordData.musicID);
        action_title = findTextViewById(R.id.action_title);
        tv_score = findTextViewById(R.id.tv_score);
        tv_time = findTextViewById(R.id.tv_time);
        tv_total = findTextViewById(R.id.tv_total);
        ll_ready = findRelativeLayoutById(R.id.ll_ready);
        iv_ready_time = findImageViewById(R.id.iv_ready_time);
        mPitchView = (LyricPitchView) findViewById(R.id.mPitchView);
        mLyricView = (ChorusLyricView) findViewById(R.id.mLyricView);
        mPitchView2 = (LyricPitchView) findViewById(R.id.mPitchView2);
        mTopFrameLayout = findFrameLayoutById(R.id.top_frame_container);
        btn_skip_prelude = findButtonById(R.id.btn_skip_prelude);
        btn_skip_prelude.setOnClickListener(mSkipClickListener);
        if (mIsCantataMode) {
            btn_skip_prelude.setVisibility(View.GONE);
        }
        tv_bottom_tips = findTextViewById(R.id.tv_bottom_tips);
        tv_bottom_tips2 = findTextViewById(R.id.tv_bottom_tips2);
        iv_help = findImageViewById(R.id.iv_help);
        iv_help2 = findImageViewById(R.id.iv_help2);
        iv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        iv_help2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        mAudioSettingFragment = (AudioSettingFragment) getSupportFragmentManager().findFragmentById(R.id.fg_sing_setting);
        findViewById(R.id.btn_resing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog = Alert.show(getContext(), getString(R.string.title_tip), getString(R.string.is_cancel_record), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAlertDialog();
                        stop(STOP_TO_RESTART);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAlertDialog();
                    }
                });
            }
        });
        // Tapping the open settings panel itself closes it and tells the recorder the panel is no
        // longer shown.
        View setting = mAudioSettingFragment.getView();
        if (setting != null) {
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read before dismiss() changes the visibility, so the recorder
                    // gets the state from before the tap.
                    boolean onSetting = mAudioSettingFragment.getVisibility() == View.GONE;
                    mAudioSettingFragment.dismiss();
                    if (mVoiceRecorder != null) {
                        mVoiceRecorder.onSettingStateChanged(onSetting);
                    }
                }
            });
        }

        findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示或隐藏设置界面
                boolean onSetting = mAudioSettingFragment.getVisibility() == View.GONE;
                if (onSetting) {
                    mAudioSettingFragment.show();
                } else {
                    mAudioSettingFragment.dismiss();
                }

                // 通知录音器设置界面是否显示
                if (mVoiceRecorder != null) {
                    mVoiceRecorder.onSettingStateChanged(onSetting);
                }
            }
        });

        findViewById(R.id.btn_over).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRecording()) {
                    alertDialog = Alert.show(getContext(), getString(R.string.title_tip), getString(R.string.is_over_record), getString(R.string.done), getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                            stop(STOP_TO_DONE);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                        }
                    });
                }
            }
        });


        View fgSingSetting = findViewById(R.id.fg_sing_setting);
        fgSingSetting.setVisibility(View.GONE);// 默认不显示
        findViewById(R.id.iv_help).setVisibility(mIsCantataMode ? View.GONE : View.VISIBLE);// 清唱模式下不显示帮助

        btn_music_mode = findButtonById(R.id.btn_music_mode);
        btn_music_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnMusicModeClicked();
            }
        });

        btn_mv_mode = findButtonById(R.id.btn_mv_mode);
        btn_mv_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnMvModeClicked();
            }
        });
        sv_video = (CameraGLSurfaceView) findViewById(R.id.sv_video);
        // The original-vocal toggle is hidden, but still takes up its space, when the settings
        // disable it, when no original path is given, or when that file is missing.
        if (Configure.ins().isMusicOriginalDisabled()) {
            btn_music_mode.setVisibility(View.INVISIBLE);
        } else if(!Util.isEmptyStr(singRecordData.originaPath)) {
            File originaMusic = new File(singRecordData.originaPath);
            if (!originaMusic.exists()) {
                btn_music_mode.setVisibility(View.INVISIBLE);
            }
        } else {
            btn_music_mode.setVisibility(View.INVISIBLE);
        }

        ll_mv_video = findViewById(R.id.ll_mv_video);
        ll_mv_chorus = findViewById(R.id.ll_mv_chorus);
        sv_video_mine = (CameraGLSurfaceView) findViewById(R.id.sv_video_mine);
        sv_video_chorus = (TextureView) findViewById(R.id.sv_video_chorus);

        // Records only when the texture for the partner's video first becomes available; returning
        // false leaves releasing the SurfaceTexture to the caller.
        sv_video_chorus.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                bChorusTextureViewAvailable = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        iv_background = findImageViewById(R.id.iv_background);
        mBmpBkgrd = ImageUtil.loadImage(R.drawable.singroom_bg, -1, -1, iv_background);

        mMeAvatar = (CircleImageView) findViewById(R.id.chorus_me_avatar);
        mOtherAvatar = (CircleImageView) findViewById(R.id.chorus_other_avatar);
        mMeCover = findImageViewById(R.id.chorus_me_cover);
        mOtherCover = findImageViewById(R.id.chorus_other_cover);

        // The creator is drawn with the red cover and the joiner with the blue one; a joiner also
        // shows the song uploader's avatar, with a default image until it loads.
        if ((singRecordData.recordModel & SingRecordData.RECORD_MODEL_CHORUS) > 0) {
            if (singRecordData.isCreateChorus) {
                mMeCover.setBackgroundResource(R.drawable.red_cover_left);
                mOtherCover.setBackgroundResource(R.drawable.blue_cover_right);
            } else {
                mMeCover.setBackgroundResource(R.drawable.blue_cover_left);
                mOtherCover.setBackgroundResource(R.drawable.red_cover_right);
                mOtherAvatar.setImageResource(R.drawable.default_red_avatar);
                if (mSongInfo != null && mSongInfo.uid > 0) {
                    String url = ImageUtil.getAvatarUrlById(mSongInfo.uid, true);
                    loadImage(url, mOtherAvatar);
                }
            }
            UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
            if (userInfo != null) {
                loadImage(userInfo.getAvatarUrl(), mMeAvatar);
            }
            mMeLayout = findViewById(R.id.chorus_me_layout);
            mOtherLayout = findViewById(R.id.chorus_other_layout);
        } else {
            mMeCover.setVisibility(View.GONE);
            mOtherCover.setVisibility(View.GONE);
        }
    }

    /**
     * When an avatar finishes loading, the chorus role bitmaps are regenerated so the lyric view
     * shows the new picture.
     */
    private void loadImage(String url, final ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    imageView.setImageBitmap(loadedImage);
                    startLoadImage();
                }
            }
        });
    }

    /**
     * Sets the title and score label, decides MV mode from the record model, loads lyrics and
     * chorus sections, and loads the pitch track when the song has one.
     */
    private void initData() {
        action_title.setText(mIsCantataMode ? getString(R.string.sing_opera_arias) : singRecordData.musicName);
        tv_time.setText("");
        mAudioSettingFragment.setCantataMode(mIsCantataMode);
        if (mIsCantataMode) {
            tv_score.setText(R.string.no_score);
        }

        // MV mode is read from the VIDEO bit here; onCameraPreviewDone may later change it
        // depending on the user's choice.
        mIsMvMode = (singRecordData.recordModel & SingRecordData.RECORD_MODEL_VIDEO) > 0;
        if (mIsMvMode) {
            if (mIsChorus) {
                sv_video.setVisibility(View.GONE);
                ll_mv_chorus.setVisibility(View.VISIBLE);
            }
            isAudioRecorderStop = true;
            showMvPreviewFragment();
        }
        // Lyrics are loaded only when a lyric path is given; the chorus split below works on the
        // sentences loaded here.
        if (singRecordData.musicLyricPath != null) {
            File lyricFile = new File(singRecordData.musicLyricPath);
            mLyricView.init(lyricFile);
        }
        // Chorus parts come from lyricCutInfo when present, otherwise from data stored for this
        // song id.
        if ((singRecordData.recordModel & SingRecordData.RECORD_MODEL_CHORUS) > 0) {
            String lyricInfo = singRecordData.lyricCutInfo;
            if (lyricInfo != null && lyricInfo.length() != 0) {
                LyricUtils.initLyricCutInfo(mLyricView.getLyricSentences(), lyricInfo, true);
            }
            else
                LyricUtils.initExistData(mLyricView.getLyricSentences(), singRecordData.musicID);

            mLyricView.setIsChorus(true);
            mLyricView.setIsCreateChorus(singRecordData.isCreateChorus);
        }
        // The avatars beside the lyrics are shown only for chorus sessions, and start with a dark
        // overlay until a role is assigned.
        if((mMode & 2) > 0) {
            mLyricView.setOnRoleChangeListener(this);
            mMeAvatar.setVisibility(View.VISIBLE);
            mOtherAvatar.setVisibility(View.VISIBLE);
            mMeAvatar.setCoverColor(0xCC000000);
            mOtherAvatar.setCoverColor(0xCC000000);
        }else {
            mMeAvatar.setVisibility(View.GONE);
            mOtherAvatar.setVisibility(View.GONE);
        }
        if(bShowFlyAnimation) {
            mLyricView.initPaintArray(this, 0xff262020);
            mPitchView.setPitchColor(Color.parseColor("#bdbdbd"), getResources().getColor(R.color.actionbar_bg));
        }

        // Both pitch views read the same downloaded pitch file; one is shown in MV mode and the
        // other in audio mode.
        if(mSongInfo != null && mSongInfo.mel != null && mSongInfo.mel.length()>0) {
            String pitchPath = DownloadMgr.getInstance().getChosenSongPathExist(mSongInfo.mel);
            mPitchView.init(pitchPath);
            mPitchView2.init(pitchPath);
        }
        refreshBottomTips();
    }

    /**
     * Role bitmaps are first built once the window is attached, since views have no size before
     * layout.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoadImage();
    }

    /**
     * Only chorus models set mMeLayout, so this does nothing in solo mode; the 300 ms delay gives
     * the layout time to draw.
     */
    private void startLoadImage() {
        if (mMeLayout != null) {
            mMeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generateBitmaps();
                }
            }, 300);
        }
    }

    /**
     * The "me" and "other" snapshots are handed to the lyric view, which shows them next to the
     * matching chorus lines.
     */
    private void generateBitmaps() {
        Bitmap meBit = generateBitmap(mMeCover, mMeAvatar, mMeLayout);
        mLyricView.setMeBitmap(meBit);
        Bitmap otherBit = generateBitmap(mOtherCover, mOtherAvatar, mOtherLayout);
        mLyricView.setOtherBitmap(otherBit);
    }

    /**
     * Briefly shows a hidden cover and turns off the avatar's dimming so the snapshot has the full
     * highlighted look, then restores both, so the screen looks the same afterwards.
     */
    private Bitmap generateBitmap(View cover, CircleImageView avatarView, View layout) {
        int visible = cover.getVisibility();
        if (visible != View.VISIBLE) {
            cover.setVisibility(View.VISIBLE);
            avatarView.setDrawForeground(false);
        }

        Bitmap bitmap = ViewUtil.getBitmap(layout);
        if (visible != View.VISIBLE) {
            cover.setVisibility(visible);
            avatarView.setDrawForeground(true);
        }

        return bitmap;
    }

    /**
     * MV mode and audio mode each have their own pitch area and tips row; exactly one of each pair
     * is visible.
     */
    public void updateMvModelUI() {
        findViewById(R.id.ll_mv_video).setVisibility(mIsMvMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_pitch_area).setVisibility(!mIsMvMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_pitch_area2).setVisibility(mIsMvMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_bottomtips).setVisibility(!mIsMvMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_bottomtips2).setVisibility(mIsMvMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips between the original vocal and the accompaniment; the label names the mode a further
     * tap would switch to.
     */
    public void onBtnMusicModeClicked() {
        mIsOriginalMode = !mIsOriginalMode;
        btn_music_mode.setText(mIsOriginalMode ? R.string.mode_music : R.string.mode_original);
        GoogleAnalyticsManager.getInstance().gaSendEvent("錄音信息", mIsMvMode ? "錄MV" : "錄歌",
                String.valueOf(singRecordData.musicID));
        onMusicModeChanged();
    }

    public void onMusicModeChanged() {
        if (mMusicPlayer != null) {
            mMusicPlayer.setOriginaSingMode(mIsOriginalMode);
        }
    }

    /**
     * Switching to MV discards the current take; on confirm the stop leads to the camera preview
     * through STOP_TO_MVMODE.
     */
    public void onBtnMvModeClicked() {
        if (!mIsMvMode) {
            alertDialog = Alert.show(R.string.title_tip, R.string.sure_change_to_mv_mode, R.string.ok,
                    R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAlertDialog();
                            stop(STOP_TO_MVMODE);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissAlertDialog();
                        }
                    });
        }
    }

    /**
     * Builds the tip shown in both tip rows: the tone shift, for example "+ 3", followed by the
     * reverb name. Reverb types 0 to 4 have names, any other value counts as none, and cantata
     * mode shows only the reverb part.
     */
    public void refreshBottomTips() {
        int tone = Configure.ins().getRecordMusicTone();
        String txtTone;
        if (tone >= 0) {
            txtTone = getString(R.string.add_audio_key);
        } else {
            txtTone = getString(R.string.subtract_audio_key);
        }
        txtTone += "：" + getToneText(tone);

        String txt = "";
        int sid = 0;
        switch(Configure.ins().getRecordReverType()) {
            case 0:
                sid = R.string.record_reverb_studio;
                break;
            case 1:
                sid = R.string.record_reverb_ktv;
                break;
            case 2:
                sid = R.string.record_reverb_limpid;
                break;
            case 3:
                sid = R.string.record_reverb_theater;
                break;
            case 4:
                sid = R.string.record_reverb_custom1;
                break;
            default:
                sid = R.string.record_reverb_none;
                break;
        }
        if (sid != 0) {
            txt = getString(R.string.record_reverb) + "：" + getString(sid);
        }

        if (!mIsCantataMode) {
            txt = txtTone + "   " + txt;
        }

        if (tv_bottom_tips != null && txt != null) {
            tv_bottom_tips.setText(txt);
            tv_bottom_tips2.setText(txt);
        }
    }

    /**
     * Puts a space after the sign: -2 becomes "- 2", 3 becomes "+ 3", and 0 stays "0".
     */
    public String getToneText(final int tone) {
        String str = String.valueOf(tone);
        if (tone < 0) {
            str = str.replace("-", "- ");
        } else if (tone > 0) {
            str = "+ " + str;
        }
        return str;
    }

    AlertLoadingDialog loadingMusicDialog = null;

    public void dismissLoadingMusicDialog() {
        if (loadingMusicDialog != null) {
            loadingMusicDialog.dismiss();
            loadingMusicDialog = null;
        }
    }

    /**
     * Prepares a new take: resets lyrics and time, builds a new MusicPlayer, and sets up chorus
     * video or the turn tip. Recording starts later, from the countdown after ON_MUSIC_READY.
     */
    public void initMusic() {
        LogUtils.d(TAG, "initMusic");
        // Each take starts in accompaniment mode; toggling back also sends the toggle analytics
        // event again.
        if (mIsOriginalMode) {
            onBtnMusicModeClicked();
        }
        updateMvModelUI();
        tv_score.setText("0");
        // MV and fly layouts show fewer lyric lines, moved down by 30 dip.
        if (mIsMvMode || bShowFlyAnimation) {
            mLyricView.resetLineCount(0, 1);
            mLyricView.setPaddingTopDip(30);
        } else {
            mLyricView.resetLineCount(-1, -1);
        }

        mLyricView.start();
        OnPlayTimeUpdated(0);

        // The old player's marker listener is removed first so it cannot start video recording for
        // a player being replaced.
        if (mMusicPlayer != null) {
            mMusicPlayer.setOnPlaybackPositionUpdateListener(null);
        }
        mMusicPlayer = new MusicPlayer();
        mMusicPlayer.setPlayProgressListener(new OnProgressListener<Integer, Integer>() {
            @Override
            public void onProgress(Integer ms_time, Integer ms_all) {
                OnPlayTimeUpdated(ms_time);
                if (mSkipPreludeSecond == 0) {
                    int prelude = mLyricView.getPreludeSeconds();
                    // Until a skip happens, the skip button is hidden once playback is within two
                    // seconds of the prelude end; with a 15 s prelude it goes at 14 s.
                    if (ms_time / 1000 > prelude - 2) {
                        btn_skip_prelude.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Playback reaching the end finishes the take as if the user chose done.
        mMusicPlayer.setPlayCompletionListener(new OnCompletionListener<Integer>() {
            @Override
            public void onCompletion(Integer data) {
                stop(STOP_TO_DONE);
                LogUtils.d(TAG, "onCompletion STOP_TO_DONE:");
            }
        });
        // The player gets the accompaniment, the original vocal and the path where the played
        // music is saved.
        mMusicPlayer.init(singRecordData.musicFilePath, singRecordData.originaPath, singRecordData.musicSavePath);
        mMusicPlayer.setOnPlaybackPositionUpdateListener(mMarkerReachedListener);

        if (mIsMvMode) {
            if (mIsChorus) {
                String path = singRecordData.musicFilePath;
                LogUtils.d(TAG, "initMusic, path:" + path);
                // Needs mVideoRecorder, which tryInitVideoRecorder creates in onCameraPreviewDone
                // before initMusic runs in MV mode.
                mVideoRecorder.initChorusMV(path, sv_video_chorus);
            }
            findViewById(R.id.your_turn_tip_layout).setVisibility(View.GONE);
        } else if ((singRecordData.recordModel & SingRecordData.RECORD_MODEL_CHORUS) > 0) {
            final View view = findViewById(R.id.your_turn_tip_layout);
            view.setVisibility(View.VISIBLE);
            btn_mv_mode.setVisibility(View.GONE);
            // In a non-video chorus the turn tip stays up for 18 seconds, and the MV switch is
            // hidden.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            }, 18000);
        }

        // The skip button stays hidden during the countdown; start() shows it for normal audio
        // takes.
        btn_skip_prelude.setVisibility(View.GONE);
    }

    /**
     * Creates the recorder only once per screen, at 480×480; a joiner films into the small "mine"
     * view, everyone else into the full view.
     */
    public void tryInitVideoRecorder() {
        if (mVideoRecorder == null) {
            mVideoRecorder = new VideoRecorder();
            mVideoRecorder.init(mIsChorus ? sv_video_mine : sv_video, 480,480, singRecordData.videoSavePath);
            mVideoRecorder.presetCamera(isBackwardCamera);
            mVideoRecorder.presetCameraFilter(mCameraFilterIndex);
        }
    }

    /**
     * Only a wired headset counts; the result is also passed to the recorder and saved with the
     * record data.
     */
    public boolean isHeadsetOn() {
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Starts a take: resets timing, reads the song length and sample rate, builds a new voice
     * recorder tied to the player, and starts player and recorder together.
     */
    public void start() {
        // Does nothing while a recorder is running or before initMusic has made a player.
        if (!isRecording() && mMusicPlayer != null) {
            lastTime = -1;
            lastSecond = -1;
            mSkipPreludeSecond = 0;

            boolean bHeadsetOn = isHeadsetOn();
            singRecordData.headsetOn = bHeadsetOn ? 1 : 0;
            AudioInfo audioInfo = mMusicPlayer.getAudioInfo();
            if (audioInfo != null)
            {
                secondTotal = audioInfo.duration / 1000000L;
                singRecordData.musicSampleRate = audioInfo.sampleRate;
            } else {
                // Without AudioInfo the length is taken as 300 s and the music sample rate as
                // 44100.
                secondTotal = 300;
                singRecordData.musicSampleRate = 44100;
            }

            // A new recorder is made for each take; the old one was released in onRecorderStop.
            mVoiceRecorder = new AudioRecorder();
            mVoiceRecorder.setCantataMode(mIsCantataMode);
            mVoiceRecorder.init(singRecordData.recordSavePath);
            mVoiceRecorder.onHeadsetConnected(bHeadsetOn);
            mVoiceRecorder.setOnRecordStopListener(new AudioRecorder.OnRecordStopListener() {
                @Override
                public void onRecordStop(AudioRecorder target) {
                    // The target check ignores late callbacks from a recorder that has already
                    // been replaced.
                    if (target == mVoiceRecorder) {
                        isAudioRecorderStop = true;
                        onRecorderStop();
                    }
                }
            });
            mVoiceRecorder.setOnPitchChangedListener(new OnChangedListener<Integer, Integer>() {
                @Override
                public void onChanged(Integer oldValue, Integer newValue) {
                    mPitchView.onChanged(oldValue, newValue);
                    mPitchView2.onChanged(oldValue, newValue);
                    // Pitch values are divided by 100 before hz2level, so they are hundredths of a
                    // hertz; 44000 becomes 440.0 Hz.
                    int newLevel = mPitchView.hz2level(newValue / 100.0f);
                    int oldLevel = mPitchView.hz2level(oldValue / 100.0f);
                    changeFlyViewLevel(oldLevel, newLevel);
                }
            });
            mVoiceRecorder.setMusicPlayer(mMusicPlayer);
            singRecordData.recordSampleRate = mVoiceRecorder.getSimpleRate();
            // Recording continues even if the recorder is invalid; the user only gets a
            // missing-permission tip.
            if (!mVoiceRecorder.isValid()) {
                TipHelper.showLong(getString(R.string.no_record_permission), Gravity.CENTER);
            }
            mPitchView.start();
            mPitchView2.start();

            // In cantata mode video recording starts here rather than from the playback marker
            // listener.
            if (mVideoRecorder != null && mIsCantataMode) {
                mVideoRecorder.startRecording(0, mVideoCropY);
                mVideoRecorder.setAudioRecorder(mVoiceRecorder);
            }
            if (mIsMvMode || mIsCantataMode) {
                btn_skip_prelude.setVisibility(View.GONE);
            } else {
                btn_skip_prelude.setVisibility(View.VISIBLE);
            }
            mMusicPlayer.start();
            mVoiceRecorder.start();
            isVideoRecorderStop = false;
            isAudioRecorderStop = false;
            // Any stop from now on defaults to leaving the screen unless stop() is given another
            // target.
            mStopToDo = STOP_TO_EXIT;// default is exit

            if (flyView != null) {
                flyView.start(20);
            }
        }
    }

    /**
     * Stops the take and sets what happens next. Voice recorder stop leads to onRecorderStop, and
     * the video recorder's callback handles its own file.
     */
    public void stop(int stopTo) {
        // Runs while recording, or for STOP_TO_EXIT even when idle, so leaving also stops the
        // camera.
        if (isRecording() || stopTo == STOP_TO_EXIT) {
            mStopToDo = stopTo;
            // A blocking loading dialog covers saving or cancelling only while music is still
            // playing; onRecorderStop or stopToDone dismisses it.
            if (stopTo == STOP_TO_DONE && mMusicPlayer.isPlaying()) {
                loadingDialog = Alert.showNoCancelableLoading(getContext(), getString(R.string.saving), null);
            } else if (stopTo == STOP_TO_RESTART && mMusicPlayer.isPlaying()) {
                loadingDialog = Alert.showNoCancelableLoading(getContext(), getString(R.string.canceling), null);
            }

            mPitchView.stop();
            mPitchView2.stop();
            mLyricView.stop();
            if (isRecording()) {
                mMusicPlayer.stop();
                // The argument is true only for STOP_TO_DONE.
                mVoiceRecorder.stop(stopTo == STOP_TO_DONE);
            }

            if(mVideoRecorder != null) {
                // On DONE the video callback tries stopToDone; for any other target the new mp4
                // and its .jpg thumbnail are deleted.
                mVideoRecorder.stopRecording(new VideoRecorder.OnStopListener() {
                    @Override
                    public void onStop(String fileName) {
                        isVideoRecorderStop = true;
                        if (mStopToDo == STOP_TO_DONE) {
                            stopToDone();
                        } else {
                            new File(fileName).delete();
                            new File(fileName+".jpg").delete();
                        }
                    }
                });
                // Restart and MV switch keep the camera preview for the next take; done and exit
                // also stop the preview and release the recorder.
                if(stopTo == STOP_TO_DONE || stopTo == STOP_TO_EXIT) {
                    mVideoRecorder.stopPreview();
                    mVideoRecorder.gc();
                }
            }

            if (flyView != null) {
                flyView.stop();
            }
        }
    }

    /**
     * Runs when the voice recorder reports it has stopped, and on destroy. It releases recorder
     * and player, saves the last whole second reached as the duration, then acts on mStopToDo.
     */
    public void onRecorderStop() {
        if (singRecordData != null) {
            if(mVoiceRecorder != null) {
                mVoiceRecorder.gc();
                mVoiceRecorder = null;
            }
            if (mMusicPlayer != null) {
                mMusicPlayer.gc();
                mMusicPlayer = null;
            }

            // lastSecond is -1 if no time was reported, and includes any skipped prelude seconds.
            singRecordData.recordDuration = lastSecond;
            lastTime = -1;
            lastSecond = -1;
            if (mStopToDo == STOP_TO_DONE) {
                stopToDone();
            } else if (mStopToDo == STOP_TO_RESTART) {
                dismissLoadingDialog();
                delTempPcmFiles();

                // Restart clears old PCM files and builds a new player; its ON_MUSIC_READY event
                // starts the countdown again.
                initMusic();
            } else if (mStopToDo == STOP_TO_EXIT) {
                dismissLoadingDialog();
                delTempPcmFiles();

                finish();
            } else if (mStopToDo == STOP_TO_MVMODE) {
                dismissLoadingDialog();
                delTempPcmFiles();
                showMvPreviewFragment();
            }
        }
    }

    /**
     * Maps a pitch level to a fly level from 0 to 6 by halving and capping: 9 gives 4, 15 gives 7
     * and then 6, negatives give 0.
     */
    public void changeFlyViewLevel(int old_level, int new_level) {
        if(flyView != null) {
            if(new_level<0)
                new_level = 0;
            int level = new_level / 2;
            if(level > 6)
                level = 6;
            // A zero result is applied only when old_level was 0, so a short drop does not reset
            // the animation.
            if(level !=0 || old_level == 0)
                flyView.setLevel(level);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    /**
     * Runs from both the audio and the video stop paths; it returns at once until every active
     * recorder has stopped, so the hand-off happens once.
     */
    public void stopToDone() {
        if ((mIsMvMode && !isVideoRecorderStop) || !isAudioRecorderStop) {
            return;
        }

        dismissLoadingDialog();
        // The score is the higher of the two pitch views, and becomes -1 when the main pitch view
        // reports no valid data.
        int score = mPitchView.getRecordScore() > mPitchView2.getRecordScore() ?
                mPitchView.getRecordScore() : mPitchView2.getRecordScore();
        singRecordData.recordScore = score;
        if(!mPitchView.isValid()) {
            singRecordData.recordScore = -1;
        }

        // The final settings are stored with the record so the edit screen can mix with the same
        // reverb, volumes and pitch.
        singRecordData.reverbType = Configure.ins().getRecordReverType();
        singRecordData.recordVolume = Configure.ins().getRecordVoiceVolume();
        singRecordData.musicPitch = Configure.ins().getRecordMusicTone();
        singRecordData.musicVolume = Configure.ins().getRecordMusicVolume();
        Intent intent = new Intent(getContext(), SongEditActivity.class);
        intent.putExtra("SingRecordData", singRecordData);
        intent.putExtra("IsMvMode", mIsMvMode);
        startActivity(intent);
        finish();
    }

    /**
     * Applies a playback time to the clock, score, pitch and lyric views; times older than the
     * last one are ignored, except 0 or below, which always resets.
     */
    public void OnPlayTimeUpdated(int ms_time) {
        if (ms_time <= 0 || ms_time > lastTime) {
            lastTime = ms_time;
            int second = ms_time / 1000;
            // The clock text changes only when a new whole second is reached; 65,300 ms gives 65 s
            // and shows "01:05".
            if (second > lastSecond) {
                lastSecond = second;
                if (ms_time <= 0) {
                    tv_time.setText("00:00");
                } else {
                    String txt = String.format("%02d:%02d", lastSecond / 60, lastSecond % 60);
                    tv_time.setText(txt);
                }
            }
            // The live score is the higher of the two pitch views, forced to 0 at time 0; cantata
            // mode has no score.
            if (!mIsCantataMode) {
                int score = mPitchView.getRecordScore() > mPitchView2.getRecordScore() ?
                        mPitchView.getRecordScore() : mPitchView2.getRecordScore();
                score = ms_time > 0 ? score : 0;
                tv_score.setText(score + getString(R.string.scroe1));
            }
            mPitchView.updateMusicTime(ms_time);
            mPitchView2.updateMusicTime(ms_time);
            mLyricView.updateLrc(ms_time);
        }
    }

    /**
     * Asks before throwing away a running take; confirming stops with STOP_TO_EXIT, so
     * onRecorderStop deletes the PCM files and finishes.
     */
    public void showFinishAlert() {
        alertDialog = Alert.show(getContext(), getString(R.string.title_tip), getString(R.string.is_cancel_record), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlertDialog();
                stop(STOP_TO_EXIT);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlertDialog();
            }
        });
    }

    public void dismissAlertDialog() {
        if (alertDialog != null)
            alertDialog.dismissAllowingStateLoss();
        alertDialog = null;
    }

    /**
     * Back is always handled here through goBack; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The preview's own cancel runs first if it is open; a running take needs confirmation;
     * otherwise the screen stops the camera and closes.
     */
    @Override
    public void goBack() {
        if (mCameraPreviewFragment != null) {
            mCameraPreviewFragment.cancel();
        } else if (isRecording()) {
            showFinishAlert();
        } else {
            stop(STOP_TO_EXIT);
            finish();
        }
    }

    private int mMode;

    @Override
    public void onChanged(int role) {
        if ((mMode | 2) > 0) {
            switch (role) {
                case 0:
                case 1:
                    mMeAvatar.setDrawForeground(false);
                    mOtherAvatar.setDrawForeground(true);
                    mOtherCover.setVisibility(View.GONE);
                    mMeCover.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mMeAvatar.setDrawForeground(true);
                    mOtherAvatar.setDrawForeground(false);
                    mMeCover.setVisibility(View.GONE);
                    mOtherCover.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * A take counts as running only while a voice recorder exists and reports recording; many
     * controls and stop() depend on this.
     */
    public boolean isRecording() {
        return mVoiceRecorder != null && mVoiceRecorder.isRecording();
    }


    /**
     * Shows help choices; picking one uploads feedback with the song id, then shows a tip.
     */
    private void showHelpDialog() {
        String[] helpContents = getResources().getStringArray(R.array.sing_help_arrays);
        AttenDialogFragment dialogFragment = AttenDialogFragment.newInstance(helpContents, null);
        dialogFragment.setOnItemClickListener(new AttenDialogFragment.OnItemClickListener() {
            @Override
            public void onClickItem(ViewGroup parent, View view, int position, Parcelable data) {
                if (position >= 0) {
                    // Choice numbers are 1-based in the sent JSON: position 0 is sent as type 1.
                    String attachStr = String.format("{\"type\":%d,\"songId\":\"%d\"}", position + 1, singRecordData.musicID);
                    ExceptionLogUtil.uploadException("recordFeedback", attachStr, null);
                    TipHelper.showLong(R.string.after_sing_help_tips, Gravity.CENTER);
                }
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, "AttenDialogFragment");
        ft.commitAllowingStateLoss();
    }
}
