/*
 * Shows one song (a "work") for playback and comments, and drives its playback, barrage and vote
 * overlays. onActivityCreate binds the views and registers on EventBus. initData(Intent) then
 * finds the song from the intent, from an asynchronous fetch by id, or from the current playlist
 * entry. Once mSongSummary is known, initData() creates or re-initialises the PlayMusicController
 * and WorkInfoController and requests the vote panel data. Asynchronous results arrive as
 * ClientEvent types in onEventMainThread, which reuse mSongSummary, mDialog and mInited. While the
 * player is playing, mRunnable polls about once a second to push timed comments into the
 * BarrageView.
 */
package com.obtalin.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.http.HttpJsonResponse;
import com.http.Response;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.component.AlphaScrollView;
import com.obtalin.component.AvatarView;
import com.obtalin.component.BarrageView;
import com.obtalin.component.pulltorefresh.PullToRefreshAlphaScrollView;
import com.obtalin.controller.PlayMusicController;
import com.obtalin.controller.WorkInfoController;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.HttpProxyCacheManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.CommentInfo;
import com.obtalin.model.CommentList;
import com.obtalin.model.Playlist;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.model.SongInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.player.AdvancedPlayer;
import com.obtalin.service.PlayerService;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.obtalin.util.Alert;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.obtalin.util.ViewUtil;
import com.task.HttpJsonTask;
import com.task.TaskManager;
import com.utils.FileUtils;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Also acts as the click handler for every control on the page, and as the scroll view's enter
 * listener, which shows or hides the floating comment bar.
 */
public class WorkActivity extends BaseActivity implements View.OnClickListener, AlphaScrollView.OnEnterListener {
	private static final String TAG = WorkActivity.class.getSimpleName();
	private BarrageView mBarrageView;
	private SystemBarTintManager mTintManager;
	private View mTitleLayout;
	private TextView mTitleTv;
	private ImageView mStateView;
	private View mPlayStateLayout;
	private SeekBar mSeekBar;
	private View mFloatCommLayout;
	private AlphaScrollView mAlphaScrollView;
	private WorkInfoController mWorkInfoController;
	private AvatarView mAvatarView;
	private CheckBox mBarrageCb;
	/**
	 * True after initData() has run for the current song. While it is true, initData() keeps the
	 * existing controllers as they are; onNewIntent clears it to force them to re-init.
	 */
	private boolean mInited;
	private PlayMusicController mPlayer;
	/**
	 * Null until a song is resolved. initData() and checkChorus() dereference it without checks,
	 * so they run only after one of the resolution paths has set it.
	 */
	private SongSummary mSongSummary;

	// new year
	private View boxNewYear, boxVote;
	/**
	 * Text fields of the vote panel (boxVote), filled from newYearData.
	 */
	private TextView tvCanVotes, tvScore, tvRange, tvVotes;
	private Button btnVote;
	/**
	 * Slide animations used only on boxVote, to bring it in from the bottom and take it out.
	 */
	Animation slideUp, slideDown;
	/**
	 * fadeIn and fadeOut run on boxNewYear and share one listener; shake is replayed on it by the
	 * handler below.
	 */
	private Animation fadeIn, fadeOut, shake;
	/**
	 * Message 0 replays the shake every 5000 ms while boxNewYear is visible. It reschedules itself
	 * even when the box is hidden, so the loop stops only through removeMessages(0), called at
	 * fade start and in onActivityDestroy.
	 */
	private Handler handler = new Handler(new Handler.Callback() {// 每隔5秒重复摇动动画
		@Override
		public boolean handleMessage(Message msg) {
			if (boxNewYear.getVisibility() == View.VISIBLE) {
				boxNewYear.startAnimation(shake);
			}
			handler.sendEmptyMessageDelayed(0, 5000);
			return true;
		}
	});
	/**
	 * Starts as an empty object so onClick can read myVotes (0) before any server response has
	 * arrived.
	 */
	private NewYearData newYearData = new NewYearData();

	private AspectRatioFrameLayout videoFrame;

	/**
	 * Taken from the "from" extra. When it equals "web", ignoring case, onActivityDestroy also
	 * stops the player engine.
	 */
	private String mOpenFrom = "";

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// Keeps the screen on for as long as this page is showing, so it doesn't sleep during
		// playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_work);

		mInited = false;
		mBarrageView = (BarrageView) findViewById(R.id.pop_view);
		mTitleTv = findTextViewById(R.id.work_title_tv);
		mTitleLayout = findViewById(R.id.work_title_layout);
		ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.defined_red));
		// The title bar's background alpha is handled apart from the view's own alpha. It is set
		// to 0 in initData() and to 255 only while the scroll listener holds the title opaque.
		mTitleLayout.setBackground(cd);
		mStateView = findImageViewById(R.id.pause);
		mPlayStateLayout = findViewById(R.id.play_state_layout);
		mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);

		findViewById(R.id.player_touch_layout).setOnClickListener(this);
		findViewById(R.id.want_to_sing_layout).setOnClickListener(this);
		PullToRefreshAlphaScrollView refreshView = (PullToRefreshAlphaScrollView) findViewById(R.id.work_scroll_content);
		mAlphaScrollView = (AlphaScrollView) refreshView.getRefreshableView();
		// Here `listener` is still the OnTitleAlphaListener field. The local variable of the same
		// name declared further down shadows the field only from that point on.
		mAlphaScrollView.setOnTitleAlphaListener(listener);
		mAlphaScrollView.setEffectView(findViewById(R.id.player_layout));
		mAlphaScrollView.setEnterView(findViewById(R.id.work_info_comm_layout), mTitleLayout, this);
		mFloatCommLayout = findViewById(R.id.work_info_comm_layout2);

		// new year
		boxVote = findViewById(R.id.box_vote);
		boxNewYear = findViewById(R.id.box_new_year_vote);
		slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
		// onAnimationStart clears any pending shake so it does not run during a fade.
		// onAnimationEnd passes boxNewYear to ViewUtil.toggle and restarts the 5 s shake cycle
		// only if the box ends up visible.
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				handler.removeMessages(0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ViewUtil.toggle(boxNewYear);
				if (boxNewYear.getVisibility() == View.VISIBLE) {
					handler.sendEmptyMessageDelayed(0, 5000);
				}
			}
		};
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.seekbar_hint_popup_show);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.seekbar_hint_popup_hide);
		fadeIn.setAnimationListener(listener);
		fadeOut.setAnimationListener(listener);
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);

		CheckBox barrageCb = (CheckBox) findViewById(R.id.word_barrage_switch);
		barrageCb.setOnClickListener(this);
		// The initial checked state comes from the saved barrage setting. Clicks are routed to
		// onClick, which calls mBarrageView.switchBarrage().
		barrageCb.setChecked(Configure.ins().isBarrageSwitchOn());
		mBarrageCb = barrageCb;

		mStateView.setOnClickListener(this);
		findViewById(R.id.player_work_back).setOnClickListener(this);
		mAvatarView = (AvatarView) findViewById(R.id.player_avatarview);
		// new year
		tvScore = (TextView) findViewById(R.id.tv_score);
		tvCanVotes = (TextView) findViewById(R.id.tv_can_vote);
		tvRange = (TextView) findViewById(R.id.tv_range);
		tvVotes = (TextView) findViewById(R.id.tv_vote);
		btnVote = (Button) findViewById(R.id.btn_vote);

		// mHandler is created on the main thread and carries both mRunnable (the barrage poll,
		// started here) and mDismissRunnable.
		mHandler = new Handler();
		mHandler.post(mRunnable);

		// Registration must come before initData(intent), because a fetch started there reports
		// back through a B_GET_SONG_OVER event.
		EventBus.getDefault().register(this);

		// When the song must be fetched first, setup of the rest of the page waits for event
		// B_GET_SONG_OVER, which calls initData().
		boolean needFetchSong = initData(getIntent());
		if (!needFetchSong) {
			initData();
			// The storage check and the Christmas frame run only on this path, where the song is
			// already known at creation time.
			checkCanUseCache();
			if (Util.isChristmas()) {
				findViewById(R.id.iv_frame).setVisibility(View.VISIBLE);
			}
		}
	}



	/**
	 * Cancels any pending EVENT_NEW_YEAR task, then asks the server for this song's event data.
	 * The handler runs off the UI thread, so it only wraps the JSON and does all parsing and view
	 * work in runOnUiThread. On failure, or when no bean comes back, the data is reset and both
	 * boxes are hidden. On success boxNewYear fades out, boxVote slides in and the score, rank and
	 * remaining votes are shown.
	 */
	public void getNewYearData() {
		if (mSongSummary != null) {
			TaskManager.getInstance().delTask(TaskConst.EVENT_NEW_YEAR);
			URLParam param = new URLParam();
			param.addParam("cmd", "event.checkInEvent");
			param.addParam("songId", mSongSummary.songID);
			String paramStr = param.outputBase64Encode(true, true);
			HttpJsonTask task = new HttpJsonTask(TaskConst.EVENT_NEW_YEAR, paramStr);
			task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {
				@Override
				public void onThreadHttpTaskResponse(int taskName, int retCode, JSONObject jsonObject) {
					final Response response = new Response(jsonObject.toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							newYearData = response.getBeanFromData(NewYearData.class);
							if (!response.isSuccess() || newYearData == null) {
								newYearData = new NewYearData();
								hideNewYearLayout();
							} else {
								if (boxNewYear.getVisibility() == View.VISIBLE && !fadeOut.hasStarted()) {
									boxNewYear.startAnimation(fadeOut);
								}
								boxVote.setVisibility(View.VISIBLE);
								boxVote.startAnimation(slideUp);
								String scoreStr = getString(R.string.new_year_score,newYearData.score);
								tvScore.setText(Html.fromHtml(scoreStr));
								String range = getString(R.string.new_year_range,newYearData.rank);
								tvRange.setText(Html.fromHtml(range));
								String voteStr = getString(R.string.new_year_can_vote,newYearData.myVotes);
								tvCanVotes.setText(Html.fromHtml(voteStr));
								// The vote button is enabled only when votes remain. For example,
								// myVotes 3 enables it with a count label, while 0 disables it and
								// shows the "get vote" text.
								if (newYearData.myVotes > 0) {
									btnVote.setEnabled(true);
									tvVotes.setText(getString(R.string.new_year_vote,newYearData.myVotes));
								} else {
									btnVote.setEnabled(false);
									tvVotes.setText(getString(R.string.get_vote));
								}
							}
						}
					});
				}
			});
			TaskManager.getInstance().addTask(task);
		}
	}

	/**
	 * Slides boxVote out and fades boxNewYear out, each only if it is currently visible. Called
	 * when the song changes or the event data is unavailable.
	 */
	public void hideNewYearLayout() {
		if (boxVote.getVisibility() == View.VISIBLE) {
			boxVote.startAnimation(slideDown);
			boxVote.setVisibility(View.GONE);
		}
		if (boxNewYear.getVisibility() == View.VISIBLE) {
			boxNewYear.startAnimation(fadeOut);
		}
	}

	/**
	 * Sends one vote for the current song and cancels any pending vote request first. On success
	 * the counters are updated locally rather than fetched again. For example, myVotes 1 and score
	 * 10 become 0 and 11, and the button is disabled. On failure a long tip shows the server's
	 * response code.
	 */
	public void vote() {
		if (mSongSummary != null) {
			TaskManager.getInstance().delTask(TaskConst.EVENT_NEW_YEAR_VOTE);
			URLParam param = new URLParam();
			param.addParam("cmd", "event.voteForSong");
			param.addParam("songId", mSongSummary.songID);
			String paramStr = param.outputBase64Encode(true, true);
			HttpJsonTask task = new HttpJsonTask(TaskConst.EVENT_NEW_YEAR_VOTE, paramStr);
			task.setHandler(new HttpJsonTask.HttpThreadResponseHandler() {
				@Override
				public void onThreadHttpTaskResponse(int taskName, int retCode, JSONObject jsonObject) {
					final Response response = new Response(jsonObject.toString());
					if (response.isSuccess()) {
						// These counters are changed on the task's thread and then read inside the
						// runOnUiThread block below.
						newYearData.myVotes = newYearData.myVotes - 1;
						newYearData.score = newYearData.score + 1;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String scoreStr = getString(R.string.new_year_score,newYearData.score);
								tvScore.setText(Html.fromHtml(scoreStr));
								String voteStr = getString(R.string.new_year_can_vote,newYearData.myVotes);
								tvCanVotes.setText(Html.fromHtml(voteStr));
								if (newYearData.myVotes > 0) {
									tvVotes.setText(getString(R.string.new_year_vote,newYearData.myVotes));
									btnVote.setEnabled(true);
								} else {
									tvVotes.setText(getString(R.string.get_vote));
									btnVote.setEnabled(false);
								}
							}
						});
					} else {
						TipHelper.showLong(getString(R.string.vote_faile, response.code));
					}
				}
			});
			TaskManager.getInstance().addTask(task);
		}
	}

	/**
	 * Checks free space on a worker thread and turns the HTTP proxy cache on only when more than
	 * 200 MB is free. For example, 150 MB disables it and 512 MB enables it.
	 */
	public void checkCanUseCache() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean enable = FileUtils.getInnerSDCardAvailableSizeMB() > 200;
				HttpProxyCacheManager.enableCache(enable);
			}
		}).start();
	}

	/**
	 * Requires mSongSummary to be set. On the first call it creates both controllers. On later
	 * calls it re-inits them only when mInited is false. It then fills the avatar, mic and reverb
	 * labels, refreshes the chorus layout and requests the vote data again.
	 */
	private void initData() {
		mAvatarView.setUid(mSongSummary.singerID);
		mAvatarView.setName(mSongSummary.singerNick);
		mTitleLayout.getBackground().setAlpha(0);

		if (mPlayer == null) {
			// mIsPlayed is true only when initData(Intent) found that the current playlist entry
			// is the selected track.
			mPlayer = new PlayMusicController(WorkActivity.this, mSongSummary, mIsPlayed);
		} else if (!mInited) {
			mPlayer.init(mSongSummary);
		}

		// When mInited is already true (for example after event B_SONG_CHANGED has called init
		// itself), the existing controllers are kept as they are.
		if (mWorkInfoController == null) {
			mWorkInfoController = new WorkInfoController(WorkActivity.this, mSongSummary, mPlayer);
		} else if (!mInited) {
			mWorkInfoController.init(this, mSongSummary);
		}
		LogUtils.e(TAG,"mWorkInfoController.init1");
		mInited = true;

		TextView micTv = findTextViewById(R.id.work_play_info_mic);
		TextView eqTv = findTextViewById(R.id.work_play_info_eq);

		// Only the value 1 shows the earphone text; any other value shows the no-earphone text.
		if (mSongSummary.singWithMic == 1) {
			micTv.setText(R.string.sing_with_earphone);
		} else {
			micTv.setText(R.string.sing_without_earphone);
		}

		// Maps eqIndex to a reverb label: 0 studio, 1 karaoke, 2 limpid, 3 or -1 theater. Any
		// other value, such as 4 or -2, shows the custom label.
		switch (mSongSummary.eqIndex) {
			case 0:
				eqTv.setText(R.string.reverber_studio);
				break;
			case 1:
				eqTv.setText(R.string.reverber_karaoke);
				break;
			case 2:
				eqTv.setText(R.string.reverber_limpid);
				break;
			case 3:
			case -1:
				eqTv.setText(R.string.reverber_theater);
				break;
			default:
				eqTv.setText(R.string.reverber_custom);
		}

		GoogleAnalyticsManager.getInstance().gaSendViewHit("作品頁");

		// checkChorus is run again here because the event-driven paths reach initData() without
		// going through initData(Intent).
		checkChorus();
		getNewYearData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent can carry a different song. If a fetch is needed, the B_GET_SONG_OVER event
		// finishes the setup.
		super.onNewIntent(intent);
		// Reset so initData() re-inits both controllers with the new intent's song.
		mInited = false;
		boolean needFetchSong = initData(intent);
		if (!needFetchSong) {
			initData();
		}
	}

	/**
	 * @return true if the song must be fetched first or the activity is finishing
	 */
	private boolean initData(Intent intent) {
		boolean needFetchSong = false;
		mOpenFrom = intent.getStringExtra("from");
		mSongSummary = intent.getParcelableExtra("info");
		boolean goPlay = intent.getBooleanExtra("play", false);
		// A songId of 0, the default when the extra is absent, or any negative value never
		// triggers a fetch.
		long songID = intent.getLongExtra("songId", 0);

		// startOutAnimation sets the thumb alpha to 0, so it is restored here for a freshly shown
		// song.
		mSeekBar.getThumb().setAlpha(255);
		if (mSongSummary == null && songID > 0) {
			SongDataMgr.getInstance().loadSongInfo(songID);
			mDialog = AlertLoadingDialog.newInstance(getString(R.string.get_melody), true);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(mDialog, "AlertLoadingDialog");
			// commitAllowingStateLoss lets the dialog be added even after the activity's state has
			// been saved, where commit() would throw.
			ft.commitAllowingStateLoss();
			needFetchSong = true;
		} else {
			if (mSongSummary == null) {
				// 在通知栏的跳转得到正在播放的歌曲
				PlaylistEntry current = AppApplication.getContext().getMediaStore().getPlayerEngineInterface().getCurPlaylistEntry();
				if (current != null) {
					mSongSummary = current.getSongSummary();
					Playlist playlist = AppApplication.getContext().getMediaStore().getPlayerEngineInterface().getPlaylist();
					// This compares references. If the current entry is not the playlist's
					// selected track, playback is forced to start again; otherwise the song is
					// marked as already playing.
					if (current != playlist.getSelectedTrack()) {
						// 异常状态，重新播放
						goPlay = true;
					} else {
						mIsPlayed = true;
					}
				}
				if (mSongSummary == null) {
					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PlayerService.PLAYING_NOTIFY_ID);
					ActivityManager.startActivity(NoSongPlayActivity.class);
					finish();
					return true;
				}
			}
			if (goPlay) {
				if (mPlayer == null) {
					// The controller created early for playback has isPlayed false. Later,
					// initData() finds it non-null and calls init on it instead of creating a new
					// one.
					mPlayer = new PlayMusicController(WorkActivity.this, mSongSummary, false);
				}
				mPlayer.play();
			}

			if (mSongSummary.songName != null && mSongSummary.songName.length() > 0) {
				mTitleTv.setText(mSongSummary.songName);
			}
			checkChorus();
		}
		return needFetchSong;
	}

	/**
	 * Switches the want-to-sing button, the avatar block and the extra listener row between the
	 * chorus layout and the solo layout, according to isChorus.
	 */
	private void checkChorus() {
		if (mSongSummary.isChorus) {
			findImageViewById(R.id.want_to_sing_iv).setImageResource(R.drawable.launch_chorus_icon);
			findViewById(R.id.single_song_avatar_layout).setVisibility(View.GONE);
			findTextViewById(R.id.want_to_sing_tv).setText(R.string.join_chorus);
			findViewById(R.id.work_play_info_heard2).setVisibility(View.VISIBLE);
			findViewById(R.id.box_new_year_chorus).setVisibility(View.VISIBLE); // 加入合唱
		} else {
			findImageViewById(R.id.want_to_sing_iv).setImageResource(R.drawable.microphone_icon);
			findViewById(R.id.single_song_avatar_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.work_play_info_heard2).setVisibility(View.GONE);
			findViewById(R.id.box_new_year_chorus).setVisibility(View.GONE); // 加入合唱
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void setSystemStatusBarTintEnabled(boolean enabled) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		if (enabled && !mStatusBarTintEnabled) {
			return;
		}
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		getWindow().setFlags(enabled ? bits : 0, bits);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		mTintManager = tintManager;
		tintManager.setStatusBarTintEnabled(enabled);
		if (enabled) {
			setStatusBarTint(tintManager);
		}
		SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
		mTitleLayout.setPadding(0, enabled ? config.getPixelInsetTop(false) : 0, 0, 0);
	}

	/**
	 * mIsAnim prevents overlapping entry animations. Any pending auto-dismiss is cancelled. The
	 * interpolator doubles as a per-frame hook that fades the title and barrage switch in with
	 * progress; for example, input 0.5 gives alpha 127, or about 0.498. This fading is skipped
	 * while mIsAlphaShow holds the title opaque.
	 */
	private void startInAnimation() {
		if (mIsAnim) {
			return;
		}
		mIsAnim = true;
		mPlayStateLayout.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(mDismissRunnable);
		mBarrageCb.setVisibility(View.VISIBLE);
		mSeekBar.getThumb().setAlpha(255);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
		anim.setInterpolator(new AccelerateDecelerateInterpolator() {
			@Override
			public float getInterpolation(float input) {
				if (!mIsAlphaShow) {
					int alpha = (int) (255 * (input));
					if (alpha > 255) {
						alpha = 255;
					}
					mTitleLayout.setAlpha(alpha / 255f);
					mBarrageCb.setAlpha(input);
				}
				return super.getInterpolation(input);
			}
		});
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsAnim = false;
				mPlayStateLayout.clearAnimation();
			}
		});
		mPlayStateLayout.startAnimation(anim);
	}

	private void startOutAnimation() {
		// Runs only while the controls are visible. setFillAfter keeps the final slid-out frame
		// until the end handler hides the layout, the seek bar thumb and the barrage switch.
		if (mPlayStateLayout.getVisibility() == View.VISIBLE) {
			mIsAnim = true;
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
			anim.setInterpolator(new AccelerateDecelerateInterpolator() {
				@Override
				public float getInterpolation(float input) {
					if (!mIsAlphaShow) {
						// The alpha falls as the animation advances; for example, input 0.25 gives
						// 191, or about 0.75.
						int alpha = (int) (255 * (1 - input));
						if (alpha > 255) {
							alpha = 255;
						}
						mTitleLayout.setAlpha(alpha / 255f);
						mBarrageCb.setAlpha(1 - input);
					}
					return super.getInterpolation(input);
				}
			});
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mPlayStateLayout.setVisibility(View.INVISIBLE);
					mSeekBar.getThumb().setAlpha(0);
					mIsAnim = false;
					mPlayStateLayout.clearAnimation();
					mBarrageCb.setVisibility(View.GONE);
				}
			});
			mPlayStateLayout.startAnimation(anim);
		}
	}

	/**
	 * Removes any pending dismiss before posting, so only the latest delay takes effect.
	 */
	private void dismissTitle(int time) {
		mHandler.removeCallbacks(mDismissRunnable);
		mHandler.postDelayed(mDismissRunnable, time);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		startInAnimation();
	}

	/**
	 * For a video that is playing, the current player is told it is going into the background
	 * before the controller stops.
	 */
	@Override
	protected void onStop() {
		if (mSongSummary != null && mSongSummary.isVedio && mPlayer != null && mPlayer.isPlaying()) {
			AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
			if (player != null) {
				player.setBackgrounded(true);
			}
		}
		if (mWorkInfoController != null) {
			mWorkInfoController.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When a playing video returns to the foreground, track 0 is selected again and the
		// controller re-attaches its surface holder.
		if (mSongSummary != null && mSongSummary.isVedio && mPlayer != null && mPlayer.isPlaying()) {
			AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
			if (player != null) {
				player.setSelectedTrack(0, 0);
				mPlayer.setHolder();
			}
		}
	}

	@Override
	protected void onRestart() {
		// The controller is resumed before super.onRestart.
		if (mWorkInfoController != null) {
			mWorkInfoController.onStart();
		}

		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pause:
				if (mPlayer != null) {
					mPlayer.doPauseResume();
				}
				break;
			case R.id.word_barrage_switch:
				mBarrageView.switchBarrage();
				break;
			case R.id.want_to_sing_layout:
				wantToSing();
				break;
			case R.id.player_touch_layout:
				// Tapping the player area toggles the playback controls: slide them out if they
				// are visible, else slide them in.
				if (mPlayStateLayout.getVisibility() == View.VISIBLE) {
					startOutAnimation();
				} else {
					startInAnimation();
				}
				break;
			case R.id.player_work_back:
			case R.id.tips_action_tv:
				finish();
				break;
			case R.id.iv_vote:
				boxVote.setVisibility(View.VISIBLE);
				boxVote.startAnimation(slideUp);
				boxNewYear.startAnimation(fadeOut);
				break;
			case R.id.tv_vote:
				// With votes left, this opens the vote panel. Otherwise it builds the event web
				// page address from the login token, the device id, the OS release, the app's
				// version code and a share address, and opens it in the web activity.
				if (newYearData.myVotes > 0) {
					boxVote.setVisibility(View.VISIBLE);
					boxVote.startAnimation(slideUp);
					boxNewYear.startAnimation(fadeOut);
				} else {
					String urlFormat = "https://songapp.example/app/events/newYear2016/?token=%s&uuid=%s&os=%s&ver=%d&issue=5&page=main&share_url=%s";
					String shareUrl = "http://songapp.example/app/events/newYear2016/share.php";
					String uuid = AppApplication.getContext().getAndroidIdCrypto();
					String os = "android_" + Build.VERSION.RELEASE;
					int version = AppData.getInstance().getVersionInfo().getVersionCode();
					String token = AppData.getInstance().tokenInfo.token;
					String url = String.format(urlFormat,token,uuid,os,version,shareUrl);
					IntentHelper.startWebActivity("",url);
				}
				break;
			case R.id.iv_close_box_vote:
				// Restores the event badge and slides the vote panel away; this reverses the
				// iv_vote case.
				boxNewYear.startAnimation(fadeIn);
				boxVote.startAnimation(slideDown);
				boxVote.setVisibility(View.GONE);
				break;
			case R.id.btn_vote:
				vote();
				break;
		}
	}

	/**
	 * Loads the accompaniment for singing along and shows a loading dialog. The result arrives as
	 * B_GET_MELODY_OVER.
	 */
	public void wantToSing() {
		if (mSongSummary != null) {
			long melodyId = 0L;
			boolean isChorus = mSongSummary.isChorus;
			if (isChorus) {
				// A chorus is joined through its source song when chorusSourceId is positive, else
				// through its own songID. A melodyId of zero or less has nothing to load. The
				// loading dialog is closed when event B_GET_MELODY_OVER arrives.
				if (mSongSummary.chorusSourceId > 0) {
					melodyId = mSongSummary.chorusSourceId;
				} else {
					melodyId = mSongSummary.songID;
				}
			} else {
				melodyId = mSongSummary.melodyId;
			}
			// For example, a solo song with melodyId 0 gets only a tip and no dialog; a chorus
			// with chorusSourceId 0 falls back to its own songID.
			if (melodyId <= 0) {
				TipHelper.showShort(R.string.song_no_melody, Gravity.CENTER);
				return;
			} else if (isChorus) {
				SongDataMgr.getInstance().loadChorusMelodyInfo(melodyId);
			} else {
				SongDataMgr.getInstance().loadMelodyInfo(melodyId);
			}
			mDialog = AlertLoadingDialog.newInstance(getString(R.string.get_melody), true);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(mDialog, "AlertLoadingDialog");
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onEnter(boolean enterScope) {
		if (enterScope) {
			mFloatCommLayout.setVisibility(View.VISIBLE);
		} else {
			mFloatCommLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the title's alpha from just before the scroll listener made it opaque, and is restored
	 * when the scroll falls back below the threshold.
	 */
	private float lastTitleAlpha = 0;
	/**
	 * Set while an in or out slide is running; startInAnimation checks it to avoid starting a
	 * second one.
	 */
	private volatile boolean mIsAnim;
	private boolean mIsPlayed;
	/**
	 * True while scroll progress is at or above 180. The slide interpolators then leave the
	 * title's alpha alone.
	 */
	private volatile boolean mIsAlphaShow;
	private Handler mHandler;
	/**
	 * Loading dialog shared by the song fetch and the melody fetch. Event handlers check whether
	 * it is showing before they act on a result.
	 */
	private AlertLoadingDialog mDialog;
	/**
	 * Reacts only when progress crosses 180. For example, reaching 200 the first time turns the
	 * tint dark gray, hides the barrage switch and makes the title fully opaque. Dropping back to
	 * 100 restores the tint, the saved alpha and the transparent background. Further changes on
	 * the same side of the threshold do nothing.
	 */
	private AlphaScrollView.OnTitleAlphaListener listener = new AlphaScrollView.OnTitleAlphaListener() {
		@Override
		public void onProgress(int progress) {
			if (progress >= 180) {
				if (!mIsAlphaShow) {
					mBarrageCb.setVisibility(View.GONE);
					if (mTintManager != null) {
						mTintManager.setTintColor(Color.DKGRAY);
					}
					lastTitleAlpha = mTitleLayout.getAlpha();
					mTitleLayout.setAlpha(1);
					mTitleLayout.getBackground().setAlpha(255);
					mIsAlphaShow = true;
				}
			} else {
				if (mIsAlphaShow) {
					if (mTintManager != null) {
						mTintManager.setTintResource(R.drawable.music_play_statusbar_bg);
					}
					mTitleLayout.setAlpha(lastTitleAlpha);
					mTitleLayout.getBackground().setAlpha(0);
					mIsAlphaShow = false;
				}
			}
		}

	};

	private Runnable mDismissRunnable = new Runnable() {

		@Override
		public void run() {
			startOutAnimation();
		}
	};
	/**
	 * While playing, each tick shows the comments whose showTime equals the current play duration
	 * and which have not been shown yet, at most getColumn() per tick. When that limit is reached,
	 * the next tick comes after 1800 ms; otherwise after 1000 ms. For example, with 3 columns and
	 * 5 matching comments, 3 appear now and the other 2 appear only if the duration still matches
	 * on the next tick.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (mPlayer != null  && mPlayer.isPlaying()) {
				CommentList commentList = mWorkInfoController.getCommentList();
				if (commentList != null) {
					int size = commentList.size();
					int column = mBarrageView.getColumn();
					int playTime = mPlayer.getPlayDuration();
					CommentInfo comm;
					int count = 0;
					for (int i = 0; i < size; i++) {
						comm = commentList.get(i);
						// Matching is exact, so a comment appears only on a tick where
						// getPlayDuration() equals its showTime. isShowed makes sure each comment
						// is shown at most once.
						if (playTime == comm.showTime && !comm.isShowed) {
							mBarrageView.addBarrage(comm.content);
							comm.isShowed = true;
							count++;
							if (count >= column) {
								mHandler.postDelayed(this, 1800);
								return;
							}
						}
					}
				}
				mHandler.postDelayed(this, 1000);
			} else {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected int getNotificationBarColor() {
		return Color.TRANSPARENT;
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		mBarrageView.trash();
		handler.removeMessages(0);
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		if (mPlayer != null) {
			mPlayer.gc();
			AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
			if (player != null && !player.getPlayWhenReady()) {
				AppApplication.getContext().getMediaStore().getPlayerEngineInterface().stop();
			}
		}
		if (mWorkInfoController != null) {
			mWorkInfoController.gc();
		}

		EventBus.getDefault().unregister(this);
		if (Util.equalsIgnoreCase(mOpenFrom, "web")) {
			AppApplication.getContext().getMediaStore().getPlayerEngineInterface().stop();
		}
		if (mTitleLayout != null) {
			mTitleLayout.getBackground().setAlpha(255);
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ClientEvent event) {
		Object param = event.data;
		switch (event.type) {
			case ClientEvent.B_SONG_CHANGED: { // 歌曲切换
				if (param != null && param instanceof SongSummary) {
					SongSummary song = (SongSummary) param;
					// A change to the song already shown is ignored, so the controllers are not
					// re-initialised needlessly.
					if (mSongSummary != null && song.songID == mSongSummary.songID) {
						return;
					}
					mSongSummary = song;
					if (mSongSummary.songName != null && mSongSummary.songName.length() > 0) {
						mTitleTv.setText(mSongSummary.songName);
					}

					// The controller is re-initialised here. initData() keeps it as it is when
					// mInited is already true.
					if (mWorkInfoController != null) {
						mWorkInfoController.init(this, mSongSummary);
					} else {
						mWorkInfoController = new WorkInfoController(WorkActivity.this, mSongSummary, mPlayer);
					}
					LogUtils.d(TAG,"B_SONG_CHANGED");
					initData();
					hideNewYearLayout();// 关闭合唱投票框
				}
			}
			break;
			case ClientEvent.B_GET_MELODY_OVER: { // 伴奏信息返回
				boolean closed = false;
				Dialog dialog = null;
				if (mDialog != null) {
					dialog = mDialog.getDialog();
				}
				// The B_GET_MELODY_OVER result is handled only if this screen's loading dialog is
				// showing, or the controller had its own dialog open and dismissed it. Otherwise
				// the event is ignored. `closed` means the controller already closed its dialog, so
				// mDialog is left alone.
				if (dialog == null || !dialog.isShowing()) {
					if (mWorkInfoController == null || !mWorkInfoController.dismissIfShow()) {
						break;
					}
					closed = true;
				}
				if (!closed) {
					mDialog.dismiss();
				}

				// A null result means the melody load failed. Otherwise the SongInfo opens the
				// song info page.
				if (param == null) {
					TipHelper.showShort(R.string.get_melody_failed,Gravity.CENTER);
				} else {
					SongInfo songInfo = (SongInfo) param;
					Intent intent = new Intent(WorkActivity.this, SongInfoActivity.class);
					intent.putExtra("songInfo", songInfo);
					startActivity(intent);
				}
			}
			break;
			case ClientEvent.B_SEND_COMMENT: { // 添加评论
				// The comment is stored at the current play position, or at 0 when there is no
				// player, so the barrage poll can later show it at that time.
				int playTime = 0;
				if (mPlayer != null) {
					playTime = mPlayer.getPlayDuration();
				}
				CommentInfo comm = (CommentInfo) event.data;
				SongDataMgr.getInstance().addComment(comm.content, mSongSummary.songID, playTime, comm.uid, comm.id);
			}
			break;
			// Handled only while this page's loading dialog is showing. A null result shows a tip
			// and finishes. A SongSummary is opened as a one-song playlist, playback starts and
			// initData() completes the setup. An Integer is an error code: one specific code shows
			// the in-page empty panel, whose action button finishes the page through onClick. Any
			// other code shows its error message and finishes.
			case ClientEvent.B_GET_SONG_OVER: { // 歌曲信息返回
				final Dialog dialog = mDialog != null ? mDialog.getDialog() : null;
				if (dialog != null && dialog.isShowing()) {
					mDialog.dismissAllowingStateLoss();
					if (param == null) {
						TipHelper.showShort(R.string.get_song_failed,Gravity.CENTER);
						finish();
					} else if (param instanceof SongSummary) {
						mSongSummary = (SongSummary) param;
						Playlist playlist = new Playlist();
						playlist.addSongSummary(mSongSummary);
						PlayerEngine pe = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
						pe.openPlaylist(playlist);
						pe.play();
						if (mSongSummary.songName != null && mSongSummary.songName.length() > 0) {
							mTitleTv.setText(mSongSummary.songName);
						}
						initData();
					} else {
						int result = (Integer) param;
						if (204008 == result) { // 歌曲已删除
							View emptyView = findViewById(R.id.tips_no_song_layout);
							emptyView.setVisibility(View.VISIBLE);
							emptyView.findViewById(R.id.tips_layout).setVisibility(View.VISIBLE);
							TextView desTv = (TextView) emptyView.findViewById(R.id.tips_info_tv);
							desTv.setText(R.string.song_is_deleted);
							desTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tips_cry_icon),
									null, null);
							TextView actionView = (TextView) emptyView.findViewById(R.id.tips_action_tv);
							actionView.setText(R.string.back);
							actionView.setOnClickListener(this);
						} else {
							String msg = Util.getErrorMsg(result);
							TipHelper.showShort(msg,Gravity.CENTER);
							finish();
						}
					}
				}
			}
			break;
		}
	}
	/**
	 * Kept so that either button's handler can dismiss the confirm dialog and clear the reference.
	 */
	AlertDialog alertDialog = null;
	private void dismissAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	/**
	 * Shows a confirm dialog. Confirming posts a special recommendation request for the current
	 * mSongSummary.songID and closes the dialog right away, without waiting for the response. A
	 * tip reports success or failure when the response arrives.
	 */
	public void onShareSongRecommend(long songID) {
		alertDialog = Alert.show(R.string.title_tip, R.string.conform_share_song_recommend, R.string.conform, R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				URLParam urlParam = new URLParam();
				urlParam.addParam("cmd", "song.specialRecommend");
				urlParam.addParam("id", "" + mSongSummary.songID);

				String paramStr = urlParam.outputBase64Encode(true, true);
				HttpJsonTask task = new HttpJsonTask(4001, paramStr);

				task.setHandler(new HttpJsonTask.HttpResponseHandler() {
					@Override
					public void onHttpTaskResponse(int task, int iErrorCode, JSONObject data) {
						HttpJsonResponse result = new HttpJsonResponse(data);
						TipHelper.showShort(result.isSuccess() ? R.string.song_recommend_ok : R.string.song_recommend_failed);
					}
				});
				TaskManager.getInstance().addTask(task);
				dismissAlertDialog();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAlertDialog();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mWorkInfoController != null) {
			mWorkInfoController.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Event data parsed by Response.getBeanFromData: the song's score and rank, and the votes left
	 * to the user. vote() adjusts score and myVotes locally after each successful vote.
	 */
	public class NewYearData {
		public int score;
		public int myVotes;
		public int rank;
	}
}
