/*
 * Previews a just-made recording and then saves it. The record data comes from the
 * "SingRecordData" extra and a voice offset from "offsetMs"; without record data the screen closes
 * at once. Taps on the play button or video go through togglePlayback, which drives a RecordPlayer
 * for the voice and accompaniment and a VideoPlayer side by side. The player's progress callbacks
 * feed updateProgress, which moves the seek bar and the lyric line. Saving runs onSave, then
 * exportMp3's WavTrackComposer; on completion saveRecord, deleteTempFiles and finishWithResult run
 * in that order. The recorder field is shared by all playback methods, and destroying the screen
 * always deletes the temporary voice and video files.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.Configure;
import com.obtalin.audio.RecordPlayer;
import com.obtalin.audio.WavTrackComposer;
import com.obtalin.component.MarkedSeekBar;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.EventData;
import com.obtalin.listener.CompleteListener;
import com.obtalin.listener.ProgressListener;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.analytics.AnalyticsTracker;
import com.obtalin.manager.StatusBarHelper;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SingRecordData;
import com.obtalin.songlyric.LyricView;
import com.obtalin.util.AvatarUrlHelper;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.FileProviderUtil;
import com.obtalin.util.NavigationUtils;
import com.task.Task;
import com.task.TaskExecutor;
import com.utils.FileUtils;
import com.utils.Logger;
import com.utils.VideoPlayer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

public class FragmentEditActivity extends BaseActivity implements View.OnClickListener {
	private SingRecordData singRecordData;
	private ImageView playButton;
	private MarkedSeekBar seekBar;
	private LyricView lyricView;
	private TextView pauseInfo;
	private RecordPlayer recorder = null;
	/**
	 * Voice offset in milliseconds. It is subtracted from the position passed to seekRecorder and
	 * to the composer, so with offsetMs 120 and progressPercent 0 the voice offset is -120.
	 */
	private int offsetMs;

	/**
	 * Last values drawn by updateProgress. They skip duplicate updates, and startPlayback resets
	 * them to -1 so the first callback is always drawn.
	 */
	private int lastProgressMs = -1;
	private int lastSecond = -1;
	/**
	 * Read in this class but never assigned in it, so every "progressPercent * 1000 / 100" term
	 * here is 0.
	 */
	private int progressPercent = 0;
	private View btnOver;

	boolean isNewRecord = false;
	private boolean isSaved = false;
	private boolean isVideoMode;
	private VideoPlayer videoPlayer;
	private View videoView;
	private ImageView videoPreview;
	/**
	 * True while the user drags the seek bar; player callbacks then leave the bar and lyrics alone
	 * so the drag is not overwritten.
	 */
	private boolean isSeekTracking = false;

	/**
	 * Seek bar percentage picked during a drag, applied once on release; -1 means no drag is
	 * pending.
	 */
	private int pendingSeek = -1;

	private AlertLoadingDialog loadingDialog = null;
	private AlertDialog alertDialog = null;

	private long saveStartTime = 0;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// While this is false, setSystemStatusBarTintEnabled ignores requests to make the status bar
		// transparent; it can still clear the flag.
		translucentStatusEnabled = false;
		setContentView(R.layout.activity_fragment_edit);
		EventBus.getDefault().register(this);

		Intent intent = getIntent();
		offsetMs = intent.getIntExtra("offsetMs", 0);
		Logger.debug("SongEditActivity", "mOffsetMs:" + offsetMs);
		singRecordData = intent.getParcelableExtra("SingRecordData");
		if (singRecordData == null) {
			finish();
			return;
		}
		// 屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A record with songId 0 counts as new.
		isNewRecord = singRecordData.songId == 0;
		isVideoMode = singRecordData.singType == 4;
		initViews();
		initLyricAndButtons();
	}

	@Override
	public void setSystemStatusBarTintEnabled(boolean needTransparentStatusBar) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		if (needTransparentStatusBar && !translucentStatusEnabled) {
			return;
		}
		getWindow().setFlags(needTransparentStatusBar ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		StatusBarHelper helper = new StatusBarHelper(this);
		helper.setEnabled(needTransparentStatusBar);
		if (needTransparentStatusBar) {
			setStatusBarTint(helper);
		}
	}

	@Override
	protected void onActivityDestroy() {
		// Listeners are detached before release so no progress or completion callback reaches a
		// destroyed screen.
		EventBus.getDefault().unregister(this);
		if (recorder != null) {
			recorder.setProgressListener((ProgressListener) null);
			recorder.setCompleteListener((CompleteListener) null);
			recorder.release();
			recorder = null;
		}
		// Runs whether or not the recording was saved, so leaving without saving discards the
		// temporary voice and video files.
		if (singRecordData != null) {
			deleteTempFiles();
		}

		if (videoPlayer != null) {
			videoPlayer.release();
		}

		super.onActivityDestroy();
	}

	private void initViews() {
		playButton = findViewById(R.id.iv_play);
		seekBar = (MarkedSeekBar) findViewById(R.id.mSeekBar);
		lyricView = (LyricView) findViewById(R.id.mLyricView);
		pauseInfo = (TextView) findViewById(R.id.pause_info_tv);
		// Lyrics show only when there is an accompaniment and a lyric file; the file is loaded for
		// the range lyricStartMs to lyricEndMs only.
		if (DensityUtils.isEmpty(singRecordData.accompanyPath)) {
			// 不显示歌词
			lyricView.setVisibility(View.GONE);
		} else {
			if (!DensityUtils.isEmpty(singRecordData.lyricPath)) {
				lyricView.loadLyricRange(new File(singRecordData.lyricPath), singRecordData.lyricStartMs,
						singRecordData.lyricEndMs);
				lyricView.setRows(0, 1);
				lyricView.setVisibility(View.VISIBLE);
			} else {
				lyricView.setVisibility(View.GONE);
			}
		}
		seekBar.setMax(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeekTracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar mSeekBar) {
				Logger.debug("OnSeekBarChangeListener", "onStopTrackingTouch:" + pendingSeek);
				isSeekTracking = false;
				if (pendingSeek > -1) {
					seekTo(pendingSeek);
				}
				pendingSeek = -1;
			}

			@Override
			public void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser) {
				// Only user drags count. The percent is kept for release and turned into seconds,
				// then milliseconds, to refresh the time alone (seek bar and lyric flags are
				// false). Example: 25 on a 120 s record gives 30 s, so 30000 ms.
				if (fromUser) {
					pendingSeek = progress;
					progress = (int) (pendingSeek / 100.0f * singRecordData.duration);
					updateProgress(progress * 1000, true, false, false);
				}
			}
		});
		playButton.setOnClickListener(this);
		videoPreview = (ImageView) findViewById(R.id.iv_video_preview);
		videoView = findViewById(R.id.video_view);
		videoView.setOnClickListener(this);
		videoPlayer = new VideoPlayer(this, FileProviderUtil.getUri(this, new File(singRecordData.videoPath)));
		videoView.setVisibility(View.VISIBLE);
		// The preview image is read from the video path plus ".jpg"; if it can't be decoded the
		// preview stays hidden.
		Bitmap bitmap = BitmapFactory.decodeFile(singRecordData.videoPath + ".jpg");
		if (bitmap != null) {
			videoPreview.setImageBitmap(bitmap);
			videoPreview.setVisibility(View.VISIBLE);
		} else {
			videoPreview.setVisibility(View.GONE);
		}
	}

	/**
	 * @Title togglePlayback
	 * @Description 暂停/播放
	 */
	private void togglePlayback() {
		// No player or a stopped one starts fresh playback; a playing one pauses; a paused one
		// resumes; any other state leaves things as they are.
		if (recorder == null || recorder.isStopped()) {
			startPlayback();
		} else {
			if (recorder != null && recorder.isPlaying()) {
				pausePlayback();
			} else if (recorder != null && recorder.isPaused()) {
				resumePlayback();
			}
		}
	}

	private void initLyricAndButtons() {
		lyricView.setRows(0, 1);
		btnOver = findViewById(R.id.btn_over);
	}

	/**
	 * Takes a seek bar percentage (0 to 100); other values are ignored.
	 */
	public void seekTo(int pos) {
		if (pos < 0 || pos > 100) {
			return;
		}
		// Example: pos 50 on a 200 s record gives second 100, which is passed to recorder.seekTo.
		int second = (int) (pos / 100.0f * singRecordData.duration);
		if (recorder != null) {
			recorder.seekTo(second);
		}
		int ms = progressPercent * 1000 / 100;
		seekRecorder(ms - offsetMs);
		ms = second * 1000;

		updateProgress(ms, true, false, false);
		// The video target is the same time in milliseconds, clamped to the video's length, then
		// set 10 ms earlier.
		ms += progressPercent * 1000 / 100;
		int duration = videoPlayer.getDuration();
		if (ms > duration) {
			ms = duration;
		}
		videoPlayer.seekTo(ms - 10);
	}

	public void onEventMainThread(EventData event) {
		// 事件类型只读取，不做处理
		int type = event.type;
		int actionType = event.type;
	}

	private void startPlayback() {
		lastProgressMs = -1;
		lastSecond = -1;
		videoPreview.setVisibility(View.GONE);
		playButton.setImageResource(R.drawable.transparent_background);
		pauseInfo.setVisibility(View.GONE);

		// The old player's listeners are cleared before release so its callbacks can't touch the
		// new session.
		releaseRecorder();
		recorder = new RecordPlayer();
		// Captured so the delayed completion below can tell if this player has since been
		// replaced.
		final RecordPlayer current = recorder;
		recorder.setProgressListener(new ProgressListener<Integer, Integer>() {

			@Override
			public void onProgress(Integer t, Integer u) {
				// Turns the player's count into milliseconds. Example: t 88200 at sampleRate 44100
				// gives 88200 * 1000 / 44100 / 2 = 1000 ms.
				int progressMs = (int) ((t * 1000.0f / singRecordData.sampleRate) / 2.0f / 1);
				updateProgress(progressMs, !isSeekTracking, !isSeekTracking, true);
				// Playback is stopped as soon as the whole seconds reach the record duration,
				// without waiting for the completion callback.
				if (progressMs / 1000 >= singRecordData.duration) {
					// 录音到了最后
					stopPlayback();
				}
			}
		});
		recorder.setCompleteListener(new CompleteListener<Long>() {
			@Override
			public void onComplete(final Long t) {
				// Stopping waits 2 s and then happens only if this player is still current; a
				// restart in the meantime keeps the new session running.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (recorder == current) {
							stopPlayback();
						}
					}
				}, 2000L);
			}
		});
		recorder.init(singRecordData.sampleRate, singRecordData.trackMode, singRecordData.voicePath,
				singRecordData.audioPath);
		recorder.start();
		// Applies the voice offset only after start, since seekRecorder does nothing without a
		// player.
		seekRecorder(progressPercent * 1000 / 100 - offsetMs);
		videoPlayer.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (recorder != null && recorder.isPlaying()) {
			pausePlayback();
		}
		// The still image is shown over the video while the screen is paused.
		videoPreview.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void pausePlayback() {
		if (recorder != null) {
			recorder.pause();
		}
		playButton.setImageResource(R.drawable.fragment_video_play);
		pauseInfo.setVisibility(View.VISIBLE);
		videoPlayer.pause();
	}

	private void resumePlayback() {
		if (recorder != null) {
			recorder.resume();
		}
		playButton.setImageResource(R.drawable.transparent_background);
		pauseInfo.setVisibility(View.GONE);
		if (!videoPlayer.isPlaying()) {
			videoPlayer.play();
		}
	}

	/**
	 * Unlike stopPlayback this keeps the field set, so callers must make a new player or clear it
	 * themselves.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.setProgressListener((ProgressListener) null);
			recorder.setCompleteListener((CompleteListener) null);
			recorder.release();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_play:
		case R.id.video_view:
			togglePlayback();
			break;
		}
	}

	public void stopPlayback() {
		if (recorder != null) {
			recorder.setProgressListener((ProgressListener) null);
			recorder.setCompleteListener((CompleteListener) null);
			recorder.release();
			recorder = null;
		}
		// Resets the bar and lyrics to the start; updateProgress with 0 takes its early-return
		// path.
		seekBar.setProgress(0);
		playButton.setImageResource(R.drawable.fragment_video_play);
		updateProgress(0, true, true, true);
	}

	public void onResing(View view) {
		// Going back to sing without saving first asks for confirmation; once saved it leaves at
		// once.
		if (!isSaved) {
			alertDialog = DialogUtils2.showConfirmDialog(getContext(), getString(R.string.title_tip),
					getString(R.string.is_resing_whitout_saved), getString(R.string.ok), getString(R.string.cancel),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (alertDialog != null) {
								alertDialog.dismiss();
								alertDialog = null;
							}
							goToSingSong();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (alertDialog != null) {
								alertDialog.dismiss();
								alertDialog = null;
							}
						}
					});
		} else {
			goToSingSong();
		}
	}

	public void goToSingSong() {
		Intent intent = new Intent(getContext(), SingSongActivity.class);
		// The same record data is handed back to the singing screen, and this screen finishes.
		intent.putExtra("SingRecordData", singRecordData);
		ActivityLauncher.launch(intent);
		finish();
	}

	/**
	 * @Title onSave
	 * @Description 保存录音,和歌曲整合
	 */
	public void onSave(View v) {
		// Disabling the tapped view inside the lock stops a second tap from starting a second
		// export; a null view skips that guard.
		synchronized (this) {
			if (v != null) {
				if (!v.isEnabled()) {
					return;
				}
				v.setEnabled(false);
			}
			// 上传录音统计
			AnalyticsTracker.getInstance().trackEvent("\u9304\u97f3\u4fe1\u606f", "\u4fdd\u5b58\u77ed\u5531",
					String.valueOf(singRecordData.songId));
			releaseRecorder();
			String message = getString(R.string.building_mp3);
			loadingDialog = DialogUtils2.showLoadingDialog(getContext(), message, null);
			loadingDialog.setProgressText("1%");
			// Same offset as playback: with progressPercent 0 this is simply -offsetMs.
			int ms = progressPercent * 1000 / 100 - offsetMs;
			exportMp3(singRecordData.audioPath, singRecordData.voicePath, ms);
			// Playback is stopped after the export has been started.
			stopPlayback();
		}
	}

	public void onDeleteWithoutSave(View v) {
		onBackAction();
	}

	// 合成歌曲
	public void exportMp3(final String savePath, String voicePath, int offset) {
		// The composer writes its output to the first argument, which onSave sets to the record's
		// audioPath.
		saveStartTime = System.currentTimeMillis();
		WavTrackComposer wavTrackComposer = new WavTrackComposer();
		wavTrackComposer.init(voicePath, savePath, true, singRecordData);
		wavTrackComposer.setOffset(offset);
		wavTrackComposer.setProgressListener(new ProgressListener<Long, Long>() {

			@Override
			public void onProgress(Long t, Long u) {
				if (loadingDialog != null) {
					// Shows the finished share as a percentage. Example: t 50 and u 200 give "
					// 25%".
					String text = String.format(" %d", (int) (t * 100 / u), 100) + "%";
					loadingDialog.setProgressText(text);
				}

			}
		});
		wavTrackComposer.setCompleteListener(new CompleteListener<Long>() {

			@Override
			public void onComplete(Long t) {
				if (loadingDialog != null) {
					// Allows state loss, so a dialog closed after the activity's state was saved
					// does not throw.
					loadingDialog.dismissAllowingStateLoss();
					loadingDialog = null;
				}
				// The current voice, accompaniment, pitch and reverb settings are copied into the
				// record first so saveRecord stores them.
				singRecordData.voiceVolume = Configure.ins().getRecordVoiceVolume();
				singRecordData.accompanyVolume = Configure.ins().getRecordMusicVolume();
				singRecordData.pitch = Configure.ins().getRecordMusicTone();
				singRecordData.reverb = Configure.ins().getRecordReverType();

				AnalyticsTracker.getInstance().trackValue("\u9304\u97f3\u4fe1\u606f", "\u79fb\u52d5\u4eba\u8072",
						String.valueOf(progressPercent), 1L);
				AnalyticsTracker.getInstance().trackValue("\u9304\u97f3\u4fe1\u606f", "\u5347\u964d\u8abf",
						String.valueOf(singRecordData.pitch), 1L);
				// saveRecord must run before deleteTempFiles, since it copies the video and grabs
				// its frame from the temporary file.
				saveRecord();
				isSaved = true;
				deleteTempFiles();
				btnOver.setEnabled(true);
				finishWithResult();

			}
		});

		wavTrackComposer.start();
	}

	/**
	 * 更新播放进度
	 * 
	 * @param progressMs
	 * @param updateEnabled
	 * @param updateSeekUI
	 * @param updateLyric
	 */
	public void updateProgress(int progressMs, boolean updateEnabled, boolean updateSeekUI, boolean updateLyric) {

		// Zero or negative times reset the bar and lyrics and skip the duplicate and seconds
		// tracking.
		if (progressMs <= 0) {
			if (updateSeekUI) {
				seekBar.setProgress(0);
			}
			if (updateLyric) {
				seekLyric(0);
			}
			return;
		}
		if (progressMs == lastProgressMs) {
			return;
		}
		lastProgressMs = progressMs;

		// The seek bar moves only when the whole second changes; lyrics follow every new
		// millisecond value.
		int second = progressMs / 1000;
		if (second != lastSecond) {
			lastSecond = second;

			int min = second / 60;
			int sec = second % 60;
			String.format("%02d:%02d", min, sec);

			// Assumes duration is above zero. Example: 30 s into a 120 s record gives 100 * 30 /
			// 120 = 25.
			int progress = 100 * second / singRecordData.duration;
			if (updateSeekUI) {
				seekBar.setProgress(progress);
			}
		}

		if (updateLyric) {
			seekLyric(progressMs);
		}
	}

	/**
	 * 歌词更新
	 * 
	 * @param ms
	 */
	private void seekLyric(int ms) {
		// Playback time starts at the lyric range, so lyricStartMs is added. Example: 3000 ms with
		// lyricStartMs 45000 moves lyrics to 48000.
		lyricView.updateToTime(ms + singRecordData.lyricStartMs);
	}

	@Override
	public boolean onBackAction() {
		// While the export dialog is visible, back is swallowed.
		if (loadingDialog != null && loadingDialog.isVisible()) {
			return true;
		}
		// A logged-in user (uid above 0) who has not saved is asked to confirm; everyone else
		// leaves at once. Back is always reported as handled.
		if (!isSaved && UserInfoManager.getInstance().getMyUid() > 0) {
			alertDialog = DialogUtils2.showConfirmDialog(getContext(), getString(R.string.title_tip),
					getString(R.string.fragment_exit_whitout_saved), getString(R.string.ok),
					getString(R.string.cancel), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (alertDialog != null) {
								alertDialog.dismiss();
								alertDialog = null;
							}
							finish();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (alertDialog != null) {
								alertDialog.dismiss();
								alertDialog = null;
							}
						}
					});
		} else {
			finish();
		}
		return true;
	}

	public boolean saveRecord() {
		int songId = singRecordData.songId;
		String videoPath = singRecordData.videoPath;
		// The video is copied into the record cache directory under its own file name, so it
		// survives deleteTempFiles.
		final String fileName = FileUtils.getFileName(videoPath);
		final String savePath = AppCacheDir.getRecordCacheDir(fileName);

		FileUtils.copyFile(videoPath, savePath, true);

		Logger.error("SongEditActivity", "savePath:" + savePath);
		// The frame is grabbed here, but the ".jpg" thumbnail beside the copy is written and the
		// bitmap recycled on a background task.
		final Bitmap bitmap = videoPlayer.getCurrentFrame();
		TaskExecutor.getInstance().execute(new Task() {
			@Override
			protected void doWork() {
				if (bitmap == null) {
					return;
				}
				AvatarUrlHelper.saveBitmap(bitmap, savePath + ".jpg");
				bitmap.recycle();
				Logger.debug("SongEditActivity", "save pause picture");
			}
		});
		LocalSongInfo localSongInfo = new LocalSongInfo();
		localSongInfo.songId = songId;
		localSongInfo.path = savePath;

		// Without a song name the record gets a fixed name and, when the user's info is loaded,
		// the user's nickname as singer.
		if (!DensityUtils.isEmpty(singRecordData.songName)) {
			localSongInfo.name = singRecordData.songName;
		} else {
			localSongInfo.name = getString(R.string.cantata_mode_record);
			if(UserInfoManager.getInstance().getMyInfo() != null) {
				localSongInfo.singerName = UserInfoManager.getInstance().getMyInfo().getNickName();
			}
		}

		long recordTime = System.currentTimeMillis();
		Date recordDate = new Date();
		recordDate.setTime(recordTime);
		localSongInfo.date = recordDate;
		localSongInfo.duration = singRecordData.duration;
		localSongInfo.score = singRecordData.score;

		localSongInfo.grade = singRecordData.grade;
		localSongInfo.voiceVolume = singRecordData.voiceVolume;
		localSongInfo.accompanyVolume = singRecordData.accompanyVolume;
		localSongInfo.reverb = singRecordData.reverb;
		localSongInfo.pitch = singRecordData.pitch;
		localSongInfo.singType = singRecordData.singType;
		localSongInfo.rankType = singRecordData.rankType;
		localSongInfo.rank = singRecordData.rank;
        localSongInfo.lyricStartMs = singRecordData.lyricStartMs;
		localSongInfo.lyricEndMs = singRecordData.lyricEndMs;
        if(lyricView != null) {
            localSongInfo.preludeSeconds = lyricView.getPreludeSeconds();
        }
		// Writes the song row; the method returns true on every path shown.
		LocalSongTable.insert(localSongInfo.toValues());
		return true;

	}

	/**
	 * 删除临时文件
	 */
	public void deleteTempFiles() {
		FileUtils.deleteFile(singRecordData.voicePath);
		FileUtils.deleteFile(singRecordData.videoPath);
		FileUtils.deleteFile(singRecordData.videoPath + ".jpg");
	}

	/**
	 * 录音完成后返回
	 */
	public void finishWithResult() {
		// Navigates with target 1, then closes this screen.
		NavigationUtils.navigate(1);
		finish();
	}

	/**
	 * 根据播放时间seek录音
	 */
	public void seekRecorder(int ms) {
		if (recorder != null) {
			recorder.setVoiceOffset(ms);
		}
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}
}
