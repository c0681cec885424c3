/*
 * Reviews a just-finished recording before it is saved, and saves it. Playback runs through a
 * PCMPlayer whose progress callback feeds OnPlayTimeUpdated, which keeps the time label, seek bar
 * and lyric view in step; in MV mode a video player is paused, resumed and seeked alongside it.
 * The settings fragment in the sliding panel shifts the voice in time, and that shift, kept in
 * mLastMoveVoiceProgress, is reapplied on each play and seek and passed to MP3Builder on save.
 * When the build completes, a LocalSongTable row is written, the working files are deleted and the
 * local song list opens. A score card animates in from and back into the show-score button and can
 * be captured as an image for Facebook sharing.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.database.DbHelper;
import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.view.ViewHelper;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.audio.MP3Builder;
import com.obtalin.audio.PCMPlayer;
import com.obtalin.component.AvatarView;
import com.obtalin.component.slidingup.SlidingUpPanelLayout;
import com.obtalin.controller.LoginController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.AudioSettingFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.SongInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.songlyric.LyricMultlineView;
import com.obtalin.template.OnChangedListener;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;
import com.obtalin.util.Alert;
import com.obtalin.util.ImageUtil;
import com.obtalin.util.TipHelper;
import com.utils.FileUtils;
import com.utils.LogUtils;
import com.utils.VideoPlayerUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

public class SongEditActivity extends BaseActivity {

	public static final String TAG = "SongEditActivity";

	/**
	 * Null until the first play() and again after onPlayStop; play() builds a fresh instance each
	 * time rather than reusing this one.
	 */
	private PCMPlayer mPlayer = null;

	private ImageView iv_play;

	private TextView tv_time;
	private TextView tv_total;
	private SeekBar mSeekBar;
	private LyricMultlineView mLyricView;

	private SingRecordData singRecordData;
	/**
	 * Cache of the last millisecond value drawn by OnPlayTimeUpdated; play() resets it to -1 so
	 * the first update of a new run is never skipped.
	 */
	private int lastTime = -1;
	/**
	 * Last whole second shown, so the label and seek bar are redrawn at most once per second.
	 */
	private int lastSecond = -1;
	private SlidingUpPanelLayout slidingUpPanelLayout;

	private AvatarView iv_avatar;
	private View iv_close_score_tips;
	private ImageView iv_score_medal;
	private View ll_score_tips;
	private TextView tv_songName;
	private TextView tv_songSinger;
	private TextView tv_winner_tips;
	private Button btn_share;

	private View mScoreView;
	private View btn_show_score_tips;

	private AudioSettingFragment mAudioSettingFragment = null;
	/**
	 * Last absolute position of the move-voice control, in hundredths of a second: 35 becomes 35 *
	 * 1000 / 100 = 350 ms wherever it is applied.
	 */
	private int mLastMoveVoiceProgress = 0;

	private ImageView iv_background;
	private Bitmap mBmpBkgrd = null;

	/**
	 * True when the record has no musicID; the score panel is then hidden and the fragment is told
	 * to use its cantata layout.
	 */
	boolean mIsCantataMode = false;
	
	/**
	 * Set only after a build completes; while false, onResing and goBack ask before leaving.
	 */
	private boolean bSaved = false;

	private ImageView iv_video_preview;
	private VideoPlayerUtils mVideoPlayer;
	private View mVideoSurfaceView;
	/**
	 * Set from the video bit of recordModel; turns on the video view, cover image and video sync
	 * in play, pause, resume and seek.
	 */
	private boolean mIsMvMode = false;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_sing_edit);

		EventBus.getDefault().register(this);

		// Read first because initView and initData both dereference singRecordData without a null
		// check.
		singRecordData = getIntent().getParcelableExtra(
				"SingRecordData");
		mIsCantataMode = (singRecordData.musicID == 0);
		// 录音模式的最低位表示MV模式
		mIsMvMode = ((singRecordData.recordModel & SingRecordData.RECORD_MODEL_VIDEO) > 0);

		// initView must come first: initData writes into views and the settings fragment that
		// initView looks up.
		initView();
		initData();

		// Once the video view is laid out, its listener resizes the sliding panel so the panel
		// does not cover the video.
		if (mIsMvMode)
			mVideoSurfaceView.addOnLayoutChangeListener(mVideoViewOnLayoutChangeListener);

		//显示我的得分
		if (!mIsCantataMode && singRecordData.recordScore >= 0)
			getRootView().postDelayed(showScoreTipRunnable, 1000);
	}

	@Override
	protected void onActivityDestroy() {

		// The view lets go of the bitmap before it is recycled, so it is never asked to draw a
		// recycled bitmap.
		if (mBmpBkgrd != null) {
			iv_background.setImageBitmap(null);
			mBmpBkgrd.recycle();
			mBmpBkgrd = null;
		}

		EventBus.getDefault().unregister(this);

		mVideoSurfaceView.removeOnLayoutChangeListener(mVideoViewOnLayoutChangeListener);

		// Listeners are cleared before stop so a late progress or completion callback cannot reach
		// the closing activity.
		if (mPlayer != null) {
			mPlayer.setPlayProgressListener(null);
			mPlayer.setCompletionListenerr(null);
			mPlayer.stop();
			mPlayer = null;
		}
		// The raw voice, accompaniment and final output files are removed on every exit; after a
		// save only the copy made by saveToDB remains.
		deleteOldFiles();

		if (mIsMvMode) {
			if (mVideoPlayer != null)
				mVideoPlayer.destroy();
		}

		super.onActivityDestroy();
	}

	/**
	 * Reapplied on each start so the fragment shows the move-voice control and the MV layout
	 * whenever the activity becomes visible.
	 */
	@Override public void onStart() {
		super.onStart();
		mAudioSettingFragment.showVoiceMoveView(true);
		mAudioSettingFragment.setMvMode(mIsMvMode);
	}

	/**
	 * isExpand is changed both here and by the panel listener in initView, so it follows drags as
	 * well as these calls.
	 */
	public boolean isExpandSettingLayout() {
		return isExpand;
	}

	/**
	 * Only asks the panel to collapse when it is currently marked expanded, so repeated calls do
	 * nothing.
	 */
	public void CollectSettingLayout() {
		if (isExpand) {
			isExpand = false;

			slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	public void ExpandSettingLayout() {
		if (!isExpand) {
			isExpand = true;

			slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		}
	}

	/**
	 * The panel is taken to be expanded until a call or a panel callback says otherwise.
	 */
	boolean isExpand = true;

	private void initView() {
		// The title keeps its layout text when the record has an empty name.
		if (singRecordData.musicName.length() > 0)
			findTextViewById(R.id.action_title).setText(
					singRecordData.musicName);

		iv_play = findImageViewById(R.id.iv_play);
		tv_time = findTextViewById(R.id.tv_time);
		tv_total = findTextViewById(R.id.tv_total);
		mSeekBar = findSeekBarById(R.id.mSeekBar);

		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// Keeps isExpand and the fragment's arrow icon matching the panel's real state after user
		// drags.
		slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override public void onPanelCollapsed(View panel) {
				isExpand = false;

				mAudioSettingFragment.iv_move_setting.setImageResource(R.drawable.arrow_move_up);
			}

			@Override public void onPanelExpanded(View panel) {
				isExpand = true;

				mAudioSettingFragment.iv_move_setting.setImageResource(R.drawable.arrow_move_down);
			}

			@Override public void onPanelAnchored(View panel) {
			}

			@Override public void onPanelHidden(View panel) {
			}
		});

		mLyricView = (LyricMultlineView) findViewById(R.id.mLyricView);
		int color = Color.parseColor("#4d5f6a");
		mLyricView.initPaintArray(SongEditActivity.this, color);

		// The lyric file comes from the record; the border and shadow are turned off for this
		// screen.
		mLyricView.init(new File(singRecordData.musicLyricPath));
		mLyricView.setShowBorder(false);
		mLyricView.setShadowEnabled(false);

		mSeekBar = findSeekBarById(R.id.mSeekBar);
		// The seek bar works in percent of recordDuration, from 0 to 100.
		mSeekBar.setMax(100);
		// While a finger is on the bar, bSeeking stops playback from moving the label and the bar;
		// the actual seek happens once, on release.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override public void onStartTrackingTouch(SeekBar seekBar) {
				bSeeking = true;
			}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {
				LogUtils.e("OnSeekBarChangeListener","onStopTrackingTouch:" + mTrackProgressByUser);
				bSeeking = false;
				// -1 means the bar was touched but never moved by the user, so no seek is made.
				if (mTrackProgressByUser > -1) {
					seekToPercent(mTrackProgressByUser);
				}
				mTrackProgressByUser = -1;
			}

			@Override public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				if (fromUser) {
					// During a drag only the time label changes: progress 25 with a 200 s
					// recording gives 50 s, shown as "00:50".
					mTrackProgressByUser = progress;

					// 按时间显示时间
					int time_second = (int) (mTrackProgressByUser / 100.f * singRecordData.recordDuration);
					OnPlayTimeUpdated(time_second * 1000, true, false, false);
				}
			}
		});

		// No player, or a stopped one, starts a fresh play(); a playing one pauses; a paused one
		// resumes.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mPlayer != null && !mPlayer.isStop()) {
					if (mPlayer != null && mPlayer.isPlaying()) {
						pause();
					} else if (mPlayer != null && mPlayer.isPause()) {
						resume();
					}
				} else {
					play();
				}
			}
		};
		iv_play.setOnClickListener(listener);

		iv_avatar = (AvatarView) findViewById(R.id.iv_avatar);
		iv_close_score_tips = findViewById(R.id.iv_close_score_tips);
		iv_close_score_tips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shrinks the card toward the show-score button: its translation is the button's
				// centre minus the card's centre, while the whole panel fades to 0.2 alpha over
				// 300 ms.
				AnimatorSet set = new AnimatorSet();
				final View view = mScoreView
						.findViewById(R.id.ll_score_tips_center);
				float cx = mScoreView.getMeasuredWidth() / 2.f;
				float cy = mScoreView.getMeasuredHeight() / 2.f;

				float dx = btn_show_score_tips.getLeft()
						+ btn_show_score_tips.getMeasuredWidth() / 2.f;
				float dy = btn_show_score_tips.getTop()
						+ btn_show_score_tips.getMeasuredHeight() / 2.f;

				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(
						"scaleX", 1, 0);
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(
						"scaleY", 1, 0);
				PropertyValuesHolder pvhTX = PropertyValuesHolder
						.ofFloat("translationX", dx - cx);
				PropertyValuesHolder pvhTY = PropertyValuesHolder
						.ofFloat("translationY", dy - cy);
				ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
						view, pvhX, pvhY, pvhTX, pvhTY);

				ObjectAnimator alpha = ObjectAnimator.ofFloat(mScoreView,
						"alpha", 1, .2f);

				animator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Hides the panel, then restores scale, translation and alpha so the next
						// startScoreAnim starts from the card's normal state.
						mScoreView.setVisibility(View.GONE);
						view.clearAnimation();
						ViewHelper.setScaleX(view, 1);
						ViewHelper.setScaleY(view, 1);
						ViewHelper.setTranslationX(view, 0);
						ViewHelper.setTranslationY(view, 0);

						mScoreView.clearAnimation();
						ViewHelper.setAlpha(mScoreView, 1);

						//MV模式下关闭我的得分后，收起设置面板
						if (mIsMvMode)
							CollectSettingLayout();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});

				animator.setDuration(300);
				alpha.setDuration(300);
				set.playTogether(animator, alpha);
				set.start();
			}
		});

		// mScoreView and ll_score_tips are looked up by the same id, so both names refer to the
		// same panel.
		mScoreView = findViewById(R.id.ll_score_tips);
		iv_score_medal = (ImageView) findViewById(R.id.iv_score_medal);
		ll_score_tips = findViewById(R.id.ll_score_tips);
		btn_show_score_tips = findViewById(R.id.btn_show_score_tips);
		btn_show_score_tips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScoreAnim();
			}
		});
		tv_songName = findTextViewById(R.id.tv_songName);
		tv_songSinger = findTextViewById(R.id.tv_songSinger);
		tv_winner_tips = findTextViewById(R.id.tv_winner_tips);
		btn_share = findButtonById(R.id.btn_share);
		btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShareButtonClick();
			}
		});


		// 音频设置fragment
		mAudioSettingFragment = (AudioSettingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fg_sing_setting);
		// Setting even a null listener makes the fragment's container clickable, so taps on it are
		// consumed instead of reaching views beneath.
		findViewById(R.id.fg_sing_setting).setOnClickListener(null);

		mAudioSettingFragment.setOnMoveVoiceChangedListener(new OnChangedListener<Integer, Integer>() {
			@Override public void onChanged(Integer oldProgress, Integer newProgress) {
				// Only the difference between the old and new positions is applied to the live
				// player: moving from 20 to 50 shifts the voice by 300 ms.
				int offset_ms = (newProgress.intValue() - oldProgress.intValue()) * 1000 / 100;
				mLastMoveVoiceProgress = newProgress;
				moveVoice(offset_ms);
				LogUtils.e("SongEditActivity", "move voice progress=>" + newProgress + ",move ms:" + offset_ms);
			}
		});

		iv_video_preview = (ImageView) findViewById(R.id.iv_video_preview);
		mVideoSurfaceView = findViewById(R.id.video_view);

		if (mIsMvMode) {
			// The video player reads the saved video, and the cover image is expected at the same
			// path with ".jpg" appended.
			mVideoPlayer = new VideoPlayerUtils(this, Uri.parse(singRecordData.videoSavePath));
			mVideoSurfaceView.setVisibility(View.VISIBLE);

			//显示封面
			Bitmap preview = BitmapFactory.decodeFile(singRecordData.videoSavePath + ".jpg");
			if (preview != null) {
				iv_video_preview.setImageBitmap(preview);
				iv_video_preview.setVisibility(View.VISIBLE);
			} else {
				// If the cover cannot be decoded, no preview is shown.
				iv_video_preview.setVisibility(View.GONE);
			}
		} else {
			mVideoSurfaceView.setVisibility(View.GONE);
			iv_video_preview.setVisibility(View.GONE);
		}

		iv_background = findImageViewById(R.id.iv_background);
		// The loaded bitmap is kept so onActivityDestroy can recycle it.
		mBmpBkgrd = ImageUtil.loadImage(R.drawable.singedit_bg, -1, -1,
				iv_background);
	}

	/**
	 * Decodes only the bounds first, then picks a sample size from the smaller of the width and
	 * height ratios, at least 1. For a 1920x1080 source and a 320x180 target both ratios are 6.
	 * ThumbnailUtils then scales to exactly width by height and recycles the sampled bitmap.
	 */
	private Bitmap getImageThumbnail(String videoPath, int width, int height) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(videoPath, options);
		// 计算缩放比
		options.inJustDecodeBounds = false;
		int h = options.outHeight;
		int w = options.outWidth;
		int beWidth = w / width;
		int beHeight = h / height;
		int be = 1;
		if (beWidth < beHeight) {
			be = beWidth;
		} else {
			be = beHeight;
		}
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(videoPath, options);
		// 创建缩略图
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * Reverse of the close animation: the card grows from the show-score button's centre to its
	 * place while the panel fades from 0.2 to 1. It reads measured sizes, so it follows this path
	 * only after layout has run.
	 */
	private void startScoreAnim() {
		ll_score_tips.setVisibility(View.VISIBLE);

		AnimatorSet set = new AnimatorSet();
		final View view = mScoreView.findViewById(R.id.ll_score_tips_center);
		float cx = mScoreView.getMeasuredWidth() / 2.f;
		float cy = mScoreView.getMeasuredHeight() / 2.f;

		float dx = btn_show_score_tips.getLeft()
				+ btn_show_score_tips.getMeasuredWidth() / 2.f;
		float dy = btn_show_score_tips.getTop()
				+ btn_show_score_tips.getMeasuredHeight() / 2.f;

		PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0,
				1);
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0,
				1);
		PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat(
				"translationX", dx - cx, 0);
		PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat(
				"translationY", dy - cy, 0);
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
				pvhX, pvhY, pvhTX, pvhTY);

		ObjectAnimator alpha = ObjectAnimator.ofFloat(mScoreView, "alpha",
				.2f, 1);

		animator.setDuration(300);
		alpha.setDuration(300);

		set.playTogether(animator, alpha);

		set.start();
	}

	private void initData() {
		findTextViewById(R.id.tv_score).setText(singRecordData.recordScore + "");

		//显示奖牌
		int level = singRecordData.recordScore / 2500;
		int resId = R.drawable.score_medal_lv1;
		if (level <= 0) {
			resId = R.drawable.score_medal_lv1;
		} else if (level == 1) {
			resId = R.drawable.score_medal_lv2;
		} else if (level == 2) {
			resId = R.drawable.score_medal_lv3;
		} else if (level >= 3) {
			resId = R.drawable.score_medal_lv4;
		}
		iv_score_medal.setImageResource(resId);

		// recordDuration is in seconds: 245 is shown as "04:05".
		String txt = String.format("%02d:%02d",
				singRecordData.recordDuration / 60,
				singRecordData.recordDuration % 60);
		findTextViewById(R.id.tv_total).setText(txt);

		mAudioSettingFragment.setCantataMode(mIsCantataMode);
		mAudioSettingFragment.hidePitchSetting();
		UserInfo myInfo = UserInfoManager.getInstance().getMyInfo();
		if (myInfo != null) {
			iv_avatar.loadAvatar(myInfo.getAvatarUrl(), AppApplication.getContext().getAvatarOptions());

			tv_songSinger.setText(myInfo.getNick());
		}
		tv_songName.setText(singRecordData.musicName);
		// The percentage is wrapped in a red font tag and rendered through Html.fromHtml.
		String html = String.format(getResources().getString(R.string.you_are_winner), "<font color=\"Red\">" + "75%" + "</font>");
		tv_winner_tips.setText(Html.fromHtml(html));
		//清唱模式或没有得分时，隐藏我的得分面板
		if (mIsCantataMode || singRecordData.recordScore == -1) {
			ll_score_tips.setVisibility(View.GONE);
			btn_show_score_tips.setVisibility(View.GONE);
		} else {
			// INVISIBLE keeps the panel in the layout, so it has a measured size before
			// startScoreAnim runs.
			ll_score_tips.setVisibility(View.INVISIBLE);
		}

		//MV模式，只显示一行歌词
		if (mIsMvMode) {
			// In MV mode the lyric view shows a single line.
			mLyricView.resetLineCount(0, 1);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Animates the score card in 700 ms after the window is attached, when there is a score.
		if (!mIsCantataMode && singRecordData.recordScore != -1) {
			getRootView().postDelayed(new Runnable() {
				@Override public void run() {
					startScoreAnim();
				}
			}, 700);
		}
	}

	public void onShareButtonClick() {


		// Continues only when checkGuestLogin returns false.
		if (!LoginController.getInstance().checkGuestLogin(true)) {

			View ll_score_tips_center = findViewById(R.id.ll_score_tips_center);
			// The close and share buttons are hidden while the card is captured, so they do not
			// appear in the image, and shown again afterwards.
			iv_close_score_tips.setVisibility(View.GONE);
			btn_share.setVisibility(View.GONE);
			ll_score_tips_center.setDrawingCacheEnabled(true);
			ll_score_tips_center.buildDrawingCache();
			// The drawing cache belongs to the view and is dropped when the cache is disabled, so
			// the image is saved as a jpeg and reloaded at the same size before sharing.
			Bitmap bitmap = ll_score_tips_center.getDrawingCache();
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			String path = AppCacheDir.getAppTemp() + "score_share.jpg";
			ImageUtil.saveBitmap(bitmap, path);
			ll_score_tips_center.setDrawingCacheEnabled(false);
			iv_close_score_tips.setVisibility(View.VISIBLE);
			btn_share.setVisibility(View.VISIBLE);
			ll_score_tips.setVisibility(View.GONE);
			bitmap = ImageUtil.loadImage(path, bmpWidth, bmpHeight);
			shareToFacebook(bitmap);
		}
	}

	/**
	 * Values outside 0..100 are ignored. At 50% of a 180 s recording, the player seeks to 90 s.
	 */
	public void seekToPercent(int percent) {

		if (percent < 0 || percent > 100)
			return;

		// 按百分比进行跳播
		int time_second = (int) (percent / 100.f * singRecordData.recordDuration);
		if (mPlayer != null)
			mPlayer.seekTo(time_second);

		// 如果移动过人声，则调整偏移
		int move_ms = mLastMoveVoiceProgress * 1000 / 100;
		moveVoice(move_ms);

		// 跳播歌词
		mLyricView.start();
		OnPlayTimeUpdated(time_second * 1000, true, false, false);

		if (mIsMvMode) {
			// The video follows the audio position plus the voice shift, capped at the video
			// duration and then moved back 10 ms.
			int ms = time_second * 1000 + move_ms;
			int duration = mVideoPlayer.getDuration();
			if (ms > duration)
				ms = duration;

			mVideoPlayer.seekTo(ms - 10);
		}
	}

	private int mTrackProgressByUser = -1;

	/**
	 * EventBus calls this on the main thread for each posted EventData, because the activity
	 * registers itself in onActivityCreate.
	 */
	public void onEventMainThread(EventData data) {
		if (data.type == ShowEvent.ON_REVER_CHANGED) {
		}
		if (data.type == ShowEvent.ON_REVER_OPTION) {
		}
	}

	/**
	 * Resetting the caches makes the first progress update redraw everything. The old player's
	 * listeners are cleared before a new player replaces it, so only the new player drives the UI.
	 */
	private void play() {
		lastTime = -1;
		lastSecond = -1;

		iv_video_preview.setVisibility(View.GONE);

		iv_play.setImageResource(R.drawable.singedit_pause_ic);

		if (mPlayer != null) {
			mPlayer.setPlayProgressListener(null);
			mPlayer.setCompletionListenerr(null);
		}

		mPlayer = new PCMPlayer();

		mPlayer.setPlayProgressListener(new OnProgressListener<Integer, Integer>() {
			@Override public void onProgress(Integer cur, Integer all) {
				int channels = 1;
				// Treats cur as bytes of 16-bit mono PCM: at 44100 Hz, 88200 bytes gives 1000 ms.
				int time = (int) (cur.intValue() * 1000.f / singRecordData.recordSampleRate / 2.f / channels);
				// While the user is seeking, the label and seek bar are left to the drag handler;
				// the lyric view still follows playback.
				OnPlayTimeUpdated(time, !bSeeking, !bSeeking, true);
				// Playback stops once recordDuration is reached, without waiting for the
				// completion callback.
				if ((time / 1000) >= singRecordData.recordDuration) {
					onPlayStop();
				}
			}
		});
		mPlayer.setCompletionListenerr(new OnCompletionListener<Long>() {
			@Override public void onCompletion(Long data) {
				// Posted to the root view, so onPlayStop runs on the UI thread, two seconds after
				// completion, unless a newer player has replaced this one by then.
				final PCMPlayer player = mPlayer;
				getRootView().postDelayed(new Runnable() {
					@Override public void run() {
						if (mPlayer == player)
							onPlayStop();
					}
				}, 2000);
			}
		});
		// Arguments are the sample rate, then the voice recording, then the accompaniment.
		mPlayer.init(singRecordData.recordSampleRate,
				singRecordData.recordSavePath, singRecordData.musicSavePath);
		mPlayer.play();

		// 如果移动过人声，则调整偏移
		int offset_ms = mLastMoveVoiceProgress * 1000 / 100;
		// Each new player gets the current voice shift; moveVoice does nothing for a shift of 0.
		moveVoice(offset_ms);

		if (mIsMvMode)
			mVideoPlayer.restart();
	}

	private void pause() {
		if (mPlayer != null)
			mPlayer.pause();

		iv_play.setImageResource(R.drawable.singedit_play_ic);

		if (mIsMvMode)
			mVideoPlayer.pause();
	}

	private void resume() {
		if (mPlayer != null)
			mPlayer.resume();

		iv_play.setImageResource(R.drawable.singedit_pause_ic);

		// The video is started only when it is not already playing.
		if (mIsMvMode)
			if (!mVideoPlayer.isPlaying())
				mVideoPlayer.start();
	}

	/**
	 * Stops output but keeps mPlayer and the UI as they are; onPlayStop also drops the player and
	 * resets the display.
	 */
	private void stopPlay() {
		if (mPlayer != null) {
			mPlayer.setPlayProgressListener(null);
			mPlayer.setCompletionListenerr(null);
			mPlayer.stop();
		}
	}

	public void onPlayStop() {
		if (mPlayer != null) {
			mPlayer.setPlayProgressListener(null);
			mPlayer.setCompletionListenerr(null);
			mPlayer.stop();
			mPlayer = null;
		}
		tv_time.setText("00:00");
		mSeekBar.setProgress(0);
		iv_play.setImageResource(R.drawable.singedit_play_ic);

		// Takes the ms <= 0 branch, so the lyrics return to the start and the cached time is left
		// as it is.
		OnPlayTimeUpdated(0, true, true, true);
	}

	private long buildStartTime = 0;
	private AlertLoadingDialog loadingDialog = null;
	// Holds the build (and its thread, which its handler holds only weakly) until its "done" message.
	private MP3Builder builder;
	private AlertDialog alertDialog = null;

	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch.
	 */
	private boolean bSeeking = false;

	public void onResing(View view) {
		if (!bSaved) {
			// A recording that has not been saved needs confirmation; both buttons dismiss the
			// dialog and clear the reference.
			alertDialog = Alert.show(getContext(), getString(R.string.title_tip), getString(R.string.is_resing_whitout_saved), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
				public void onClick(View view) {
					if (alertDialog != null) {
						alertDialog.dismiss();
						alertDialog = null;
					}

					DoResing();
				}
			}, new View.OnClickListener() {
				public void onClick(View view) {
					if (alertDialog != null) {
						alertDialog.dismiss();
						alertDialog = null;
					}
				}
			});

		} else {
			DoResing();
		}
	}

	public void DoResing() {
		// The same record is handed back to SingSongActivity, and this activity closes.
		Intent intent = new Intent(getContext(), SingSongActivity.class);
		intent.putExtra("SingRecordData", singRecordData);
		ActivityManager.startActivity(intent);
		finish();
	}

	public void onUpload(View view) {
		onSave(null);
	}

	public void onSave(View view) {

		// Playback stops before the build reads the files. The dialog starts at 1% and cannot be
		// cancelled; onPlayStop runs once the build has been started, resetting the screen.
		if (!LoginController.getInstance().checkGuestLogin(true)) {
			// GA记录
			GoogleAnalyticsManager.getInstance().gaSendEvent("錄音信息", mIsMvMode?"保存MV":"保存錄音", String.valueOf(singRecordData.musicID));

			stopPlay();
			String txt = getString(R.string.building_mp3);
			loadingDialog = Alert.showNoCancelableLoading(getContext(), txt, null);
			loadingDialog.setProgressText("1%");

			int offset_ms = mLastMoveVoiceProgress * 1000 / 100;
			buildMP3(singRecordData.musicSavePath, singRecordData.recordSavePath, offset_ms);

			onPlayStop();
		}
	}

	/**
	 * The build runs after start(); progress is shown as a whole percentage, so 30 of 120 shows "
	 * 25%".
	 */
	public void buildMP3(String accomp_path, String record_path, int ms) {
		buildStartTime = System.currentTimeMillis();

		builder = new MP3Builder();
		builder.init(singRecordData.recordSampleRate, record_path, accomp_path, singRecordData.finalMp3Path, mIsMvMode, singRecordData.videoSavePath);
		builder.setVoiceMoveOffsetMs(ms);
		builder.setOnProgressListener(new OnProgressListener<Long, Long>() {
			@Override public void onProgress(Long cur, Long all) {
				if (loadingDialog != null) {
					long time = System.currentTimeMillis() - buildStartTime;
					String prog = String.format(" %d", (int) (cur.longValue() * 100 / all.longValue()), 100) + "%";
					loadingDialog.setProgressText(prog);
				}
			}
		});
		builder.setOnCompletionListener(new OnCompletionListener<Long>() {
			@Override public void onCompletion(Long data) {
				if (loadingDialog != null) {
					// dismissAllowingStateLoss lets the dialog close even if the activity state
					// has already been saved.
					loadingDialog.dismissAllowingStateLoss();
					loadingDialog = null;
				}

				// update reverb type
				singRecordData.reverbType = Configure.ins().getRecordReverType();
				singRecordData.recordVolume = Configure.ins().getRecordVoiceVolume();
				singRecordData.musicPitch = Configure.ins().getRecordMusicTone();
				singRecordData.musicVolume = Configure.ins().getRecordMusicVolume();

				// GA记录
				GoogleAnalyticsManager.getInstance().gaSendEvent("錄音信息", "移動人聲", String.valueOf(mLastMoveVoiceProgress), 1L);
				GoogleAnalyticsManager.getInstance().gaSendEvent("錄音信息", "升降調", String.valueOf(singRecordData.musicPitch), 1L);

				// saveToDB must come before deleteOldFiles, because it copies the final mp3 or
				// video that deleteOldFiles removes.
				saveToDB();
				bSaved = true;
				deleteOldFiles();

				commit();
			}
		});

		builder.start();
	}

	public void listen() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Hands the final mp3 to an external player through a file URI.
		intent.setDataAndType(Uri.parse("file://" + singRecordData.finalMp3Path), "audio/mpeg");
		startActivity(intent);
	}

	/**
	 * The three flags choose which views change. Times of 0 or below reset all chosen views, and a
	 * repeated ms is ignored. The label and seek bar change only when the whole second changes: 90
	 * s of a 180 s recording gives progress 50. The lyric view gets each new ms.
	 */
	public void OnPlayTimeUpdated(int ms, boolean bUpdTimeText, boolean bUpdSeekBar, boolean bUpdLyricView) {
		if (ms <= 0) {
			String txt = String.format("%02d:%02d", 0, 0);
			if (bUpdTimeText)
				tv_time.setText(txt);
			if (bUpdSeekBar)
				mSeekBar.setProgress(0);
			if (bUpdLyricView)
				mLyricView.updateLrc(0);
		} else if (ms == lastTime) {
			// 不更新
		} else {
			// The cache is updated even when every flag is false, so a later call with the same ms
			// is skipped.
			lastTime = ms;
			int second = ms / 1000;
			if (second != lastSecond) {
				lastSecond = second;
				String txt = String.format("%02d:%02d", second / 60, second % 60);
				if (bUpdTimeText)
					tv_time.setText(txt);
				int prog = second * 100 / singRecordData.recordDuration;
				if (bUpdSeekBar)
					mSeekBar.setProgress(prog);
			}
			if (bUpdLyricView)
				mLyricView.updateLrc(ms);
		}
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is always handled by goBack and reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public void goBack() {
		// An open score panel is closed first; a later back press then goes on to leave.
		if (findViewById(R.id.ll_score_tips).getVisibility() == View.VISIBLE) {
			findViewById(R.id.ll_score_tips).setVisibility(View.GONE);
		} else {
			// Back is ignored while the build dialog is showing.
			if (loadingDialog != null && loadingDialog.isVisible())
				return;

			// Only a logged-in user (uid above 0) with an unsaved recording is asked to confirm.
			if (!bSaved && UserInfoManager.getInstance().getMyUid() > 0) {

				alertDialog = Alert.show(getContext(), getString(R.string.title_tip), getString(R.string.is_exit_whitout_saved), getString(R.string.ok), getString(R.string.cancel), new View.OnClickListener() {
					public void onClick(View view) {
						if (alertDialog != null) {
							alertDialog.dismiss();
							alertDialog = null;
						}

						SongEditActivity.this.finish();
					}
				}, new View.OnClickListener() {
					public void onClick(View view) {
						if (alertDialog != null) {
							alertDialog.dismiss();
							alertDialog = null;
						}
					}
				});
			} else {
				finish();
			}
		}
	}

	/**
	 * Picks the video when the video bit is set, otherwise the final mp3, and copies it into the
	 * local cache dir under the same file name. Names come from the stored song info, or from the
	 * cantata title and the user's nick when there is none. Returns true in every case.
	 */
	public boolean saveToDB() {
		int musicID = singRecordData.musicID;
		String path;
		if ((singRecordData.recordModel & SingRecordData.RECORD_MODEL_VIDEO) != 0) {
			path = singRecordData.videoSavePath;
		} else {
			path = singRecordData.finalMp3Path;
		}

		String filename = FileUtils.getFileNameByUrl(path);
		String savePath = AppCacheDir.getLocalCacheDir(filename);

		FileUtils.copyfile(path, savePath, true);
		LogUtils.d(TAG, "savePath:" + savePath);

		LocalSongInfo localSongInfo = new LocalSongInfo();
		localSongInfo.id = musicID;
		localSongInfo.path = savePath;

		SongInfo songInfo = DbHelper.getInstance().querySongInfo(musicID);
		if (songInfo != null) {
			localSongInfo.name = songInfo.name;
			localSongInfo.artist = songInfo.artist;
			localSongInfo.icon = songInfo.icon;
		} else {
			localSongInfo.name = getString(R.string.cantata_mode_record);
			if (UserInfoManager.getInstance().getMyInfo() != null) {
				localSongInfo.artist = UserInfoManager.getInstance().getMyInfo().getNick();
			}
		}

		long time = System.currentTimeMillis();
		Date date = new Date();
		date.setTime(time);
		localSongInfo.recordDate = date;
		localSongInfo.duration = singRecordData.recordDuration;
		localSongInfo.recordScore = singRecordData.recordScore;
		localSongInfo.headsetOn = singRecordData.headsetOn;
		localSongInfo.reverbType = singRecordData.reverbType;
		localSongInfo.recordVolume = singRecordData.recordVolume;
		localSongInfo.musicVolume = singRecordData.musicVolume;
		localSongInfo.musicPitch = singRecordData.musicPitch;
		localSongInfo.recordModel = singRecordData.recordModel;
		localSongInfo.lyricCutPath = singRecordData.lyricCutPath;
		localSongInfo.isCreateChorus = singRecordData.isCreateChorus;
		LocalSongTable.insert(localSongInfo.toContentValues());
		return true;
	}

	public void deleteOldFiles() {
		FileUtils.deleteFile(singRecordData.musicSavePath);
		FileUtils.deleteFile(singRecordData.recordSavePath);

		// Normal records lose the final mp3; all other models lose the video and its ".jpg" cover.
		if (singRecordData.recordModel == SingRecordData.RECORD_MODEL_NORMAL) {
			FileUtils.deleteFile(singRecordData.finalMp3Path);
		} else {
			FileUtils.deleteFile(singRecordData.videoSavePath);
			FileUtils.deleteFile(singRecordData.videoSavePath + ".jpg");
		}
	}

	/**
	 * Opens the local song list and closes this screen.
	 */
	public void commit() {
		Intent intent = new Intent(this, LocalSongActivity.class);
		startActivity(intent);
		finish();
	}

	View.OnLayoutChangeListener mVideoViewOnLayoutChangeListener = new View.OnLayoutChangeListener() {
		@Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Waits 300 ms so the layout has settled. Offset is the video view's bottom minus the
			// fragment's top: a fragment 400 high, with the video ending at 500 and the fragment
			// starting at 450, gives a panel height of 350.
			mVideoSurfaceView.postDelayed(new Runnable() {
				@Override public void run() {
					int offset = mVideoSurfaceView.getBottom() - mAudioSettingFragment.getView().getTop();
					if (offset != 0) {
						if (mIsMvMode) //MV模式，面板高度减去偏移
							slidingUpPanelLayout.setPanelHeight(mAudioSettingFragment.getView().getHeight() - offset);
						else
							slidingUpPanelLayout.setPanelHeight(mAudioSettingFragment.getView().getHeight());
					}
				}
			}, 300);
		}
	};

	/**
	 * Shows the score panel without animation; onActivityCreate posts it one second after
	 * creation.
	 */
	private Runnable showScoreTipRunnable = new Runnable() {
		@Override public void run() {
			ll_score_tips.setVisibility(View.VISIBLE);
		}
	};

	public void shareToFacebook(Bitmap bitmap) {
		// 分享到Facebook
		SharePhoto.Builder builder = new SharePhoto.Builder();
		builder.setBitmap(bitmap);
		builder.setCaption(getString(R.string.app_name) + "(http://www.songapp.example/)");
		builder.setImageUrl(Uri.parse("http://www.songapp.example/"));
		SharePhoto sharePhoto = builder.build();
		SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
		ShareDialog.show(this, sharePhotoContent);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Facebook returns its result here. No error or a user cancel is silent; any other error
		// shows a short failure tip.
		final Bundle results = NativeProtocol.getErrorDataFromResultIntent(data);
		final FacebookException exception = NativeProtocol.getExceptionFromErrorData(results);
		if (exception == null || (exception instanceof FacebookOperationCanceledException)) {
			return;
		}

		TipHelper.showShort(R.string.share_failed);
	}

	/**
	 * 移动人声时间
	 * @param offset_ms 偏移毫秒数
	 */
	public void moveVoice(int offset_ms) {
		// A shift of 0 is skipped. With no player nothing moves; the stored shift is applied on
		// the next play().
		if (offset_ms == 0)
			return;

		if (mPlayer != null)
			mPlayer.moveVoice(offset_ms);
	}
}
