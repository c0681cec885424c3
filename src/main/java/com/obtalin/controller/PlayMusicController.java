/*
 * Binds the media store's current player to a playback screen: play/pause icon, progress bar,
 * time, title, one-line lyric view, and a SurfaceView whose surface is passed to the player.
 * Lyrics come from a local file or an HttpFileDownloadTask. mIsLyricLoaded records that the file
 * is available and mLoadedLyric that it was parsed into the view. Parsing is put off to onStart or
 * updateUI when playback isn't running. Track callbacks from MediaController toggle the progress
 * bar, and a track change reloads the lyrics and broadcasts the new song.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.model.SongSummary;
import com.obtalin.player.AdvancedPlayer;
import com.obtalin.player.MediaController;
import com.obtalin.songlyric.LyricOnelineView;
import com.obtalin.task.HttpFileDownloadTask;
import com.task.TaskManager;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class PlayMusicController extends MediaController implements
        SurfaceHolder.Callback {
    final private static String TAG = PlayMusicController.class.getSimpleName();
    private TextView mLeftTimeTv;
    private ImageButton mStateView;
    /**
     * True once the lyric file exists locally, either cached or downloaded with code 200.
     */
    private boolean mIsLyricLoaded;
    /**
     * True once the file has been parsed into mLrcView. The two flags let parsing wait until
     * playback starts.
     */
    private boolean mLoadedLyric;
    private String mLyricPath;
    private TextView mTitleTv;
    private LyricOnelineView mLrcView;
    private ProgressBar mPb;
    private SongSummary mSongSummary;
    /**
     * The single pending lyric download. It is replaced in initLyric, and callbacks compare
     * against it to drop results from older songs.
     */
    private HttpFileDownloadTask mTask;

    public PlayMusicController(Activity activity, SongSummary song, boolean isPlayed) {
        super(activity, activity.findViewById(R.id.player_layout));
        this.mSongSummary = song;
        LogUtils.d(TAG, "PlayMusicController::" + activity);
        mContext = activity;
        SurfaceView sfView = (SurfaceView) activity
                .findViewById(R.id.surface_view);
        sfView.getHolder().addCallback(this);
        // Matches the UI to a player that is already running. If it plays when ready, the screen
        // is treated as playing and the progress bar shows only while buffering. Otherwise the
        // play icon and the current progress are shown.
        if (isPlayed) {
            if (AppApplication.getContext().getMediaStore().getCurrentPlayer().getPlayWhenReady()) {
                mIsPlaying = true;
                onStart();
                if (AppApplication.getContext().getMediaStore().getCurrentPlayer().getPlaybackState() == AdvancedPlayer.STATE_BUFFERING)
                    mPb.setVisibility(View.VISIBLE);
            } else {
                mPb.setVisibility(View.GONE);
                mStateView.setImageResource(R.drawable.play_btn_bg);
                setProgress(true);
            }
        }
        initLyric();
    }

    public void init(SongSummary song) {
        this.mSongSummary = song;
        initLyric();
    }

    /**
     * Cancels any earlier download and clears both flags. The lyric view is hidden when melodyId
     * is 0 or less, or the URL is null, empty or the text "null".
     */
    private void initLyric() {
        String lyricUrl = mSongSummary.lyric;
        LogUtils.d(TAG, "lyricUrl:" + lyricUrl);
        mIsLyricLoaded = false;
        mLoadedLyric = false;
        if (mTask != null) {
            mTask.cancelTask();
            mTask = null;
        }
        if (mSongSummary.melodyId <= 0 || (lyricUrl == null || lyricUrl.length() <= 0) || lyricUrl.equals("null")) {
            mLrcView.setVisibility(View.INVISIBLE);
            LogUtils.d(TAG, "lyricUrl INVISIBLE,id:" + mSongSummary.melodyId + ",lyricUrl:" + lyricUrl);
        } else {
            mLrcView.setVisibility(View.VISIBLE);
            String savePath = DownloadMgr.getInstance().getPlayMusicUrl2Path(lyricUrl);
            mLyricPath = savePath;
            // An empty or blank local path leaves the view visible with no lyrics loaded.
            if (savePath == null ||
                    (savePath.length() == 0 || savePath.trim().length() == 0))
                return;
            File file = new File(savePath);
            // A cached file is parsed at once, but mLoadedLyric stays false, so the first onStart
            // or updateUI parses it again.
            if (file.exists()) {
                mLrcView.dataInit(file);
                mLrcView.setShadowLayer(4, 0, 0, Color.BLACK);
                LogUtils.d(TAG, "savePath loaded");
                mIsLyricLoaded = true;
            } else {
                final HttpFileDownloadTask task = new HttpFileDownloadTask(
                        lyricUrl, savePath, true, (int) mSongSummary.songID);
                mTask = task;
                task.addHandler(new HttpFileDownloadTask.HttpDownloadHandler() {

                    @Override
                    public void onFileStateChanged(int id, int state, String url) {
                    }

                    @Override
                    public void onFileDownloadFinish(int id, int retCode, String url, String savePath) {
                        // Drops callbacks from a task that a later initLyric replaced.
                        if (mTask != task)
                            return;
                        // Only code 200 counts. Any other result leaves both flags false, so no
                        // lyrics show for this song. While paused, the file is parsed later by
                        // onStart or updateUI.
                        if (200 == retCode) {
                            mIsLyricLoaded = true;
                            LogUtils.d(TAG, "onFileDownloadFinish:mLrcView:" + mIsPlaying);
                            if (mIsPlaying) {
                                mLrcView.dataInit(new File(savePath));
                                mLoadedLyric = true;
                                LogUtils.d(TAG, "onFileDownloadFinish:getState::" + savePath);
                            } else
                                mLoadedLyric = false;
                        }
                    }

                    @Override
                    public void onFileDownLoading(int id, long totalSize,
                                                  long pos, String url) {
                    }

                });
                TaskManager.getInstance().addTask(task);
            }
        }
    }

    public void setAnchorView(View pl) {
        super.setAnchorView(pl);
        // mContext must be the Activity here, because the child views are looked up on it. After
        // gc clears it, this cannot run.
        init(((Activity) mContext));
    }

    protected void init(Activity parent) {
        mLeftTimeTv = (TextView) parent.findViewById(R.id.time);
        mStateView = (ImageButton) parent.findViewById(R.id.pause);
        mPb = (ProgressBar) parent.findViewById(R.id.work_loading_pb);
        mTitleTv = (TextView) parent.findViewById(R.id.work_title_tv);
        mLrcView = (LyricOnelineView) parent.findViewById(R.id.mLrcView);
    }

    @Override
    public void reset() {
        super.reset();
        mStateView.setImageResource(R.drawable.play_btn_bg);
        mLeftTimeTv.setText("00:00");
    }

    /**
     * Besides switching to the pause icon, this parses the lyric file when a path is known and it
     * hasn't been parsed yet.
     */
    protected void onStart() {
        mStateView.setImageResource(R.drawable.pause_btn_bg);
        mPb.setVisibility(View.GONE);
        if (!mLoadedLyric && mLyricPath != null) {
            long time = System.currentTimeMillis();
            mLrcView.dataInit(new File(mLyricPath));
            mLoadedLyric = true;
            LogUtils.d(TAG, "name:" + mLoadedLyric + "," + mLyricPath
                    + "|,time:" + (System.currentTimeMillis() - time));
        }
    }

    @Override
    public void onTrackPrepare() {
        super.onTrackPrepare();
        mPb.setVisibility(View.VISIBLE);
        mIsPlaying = false;
        prepare();
    }

    @Override
    protected void progressDismiss() {
        mPb.setVisibility(View.GONE);
    }

    protected void prepare() {
        mPb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrackChanged(PlaylistEntry entry) {
        SongSummary song = entry.getSongSummary();
        mTitleTv.setText(song.songName);
        this.mSongSummary = song;
        init(mSongSummary);
        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_SONG_CHANGED, song));
        super.onTrackChanged(entry);
    }

    @Override
    public void gc() {
        // Cancels any lyric download still in progress and clears the context, so setAnchorView
        // can't be used afterwards.
        super.gc();
        mContext = null;
        if (mTask != null)
            mTask.cancelTask();
    }

    @Override
    public void onTrackBuffering() {
        super.onTrackBuffering();
        onBuffering();
    }

    public void onBuffering() {
        mPb.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTrackStart() {
        AdvancedPlayer mp = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        int state;
        if (mp != null && mp.getPlayWhenReady()) {
            state = mp.getPlaybackState();
            // Playback states other than preparing and buffering hide the progress bar here.
            if (state != AdvancedPlayer.STATE_BUFFERING && state != AdvancedPlayer.STATE_PREPARING)
                onBuffered();
            mIsPlaying = true;
            return super.onTrackStart();
        }
        return true;
    }

    public void onBuffered() {
        if (mPb.getVisibility() == View.VISIBLE)
            mPb.setVisibility(View.GONE);
    }

    @Override
    protected void updateUI(int currentTime) {
        if (mIsLyricLoaded) {
            if (!mLoadedLyric) {
                mLrcView.dataInit(new File(mLyricPath));
                LogUtils.d(TAG, "updateUI dataInit:");
                mLoadedLyric = true;
            }
            mLrcView.updateLrc(currentTime, true);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AdvancedPlayer ap = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        if (ap != null && holder != null)
            ap.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AdvancedPlayer mp = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        if (mp != null)
            mp.blockingClearSurface();
    }
}
