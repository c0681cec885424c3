/*
 * Drives the detail screen of one song or video work: it binds the singer, counters, description
 * and praise avatars to views found in the host activity, then pages in comments and reacts to
 * follow, praise, comment, favourite and delete results. Requests go out through SongDataMgr and
 * come back two ways: comment pages and praise user ids through onLoadDataFinish, and the other
 * results as ClientEvent objects on the main thread. For audio works, a slideshow of the singer's
 * photos fades a front image over a back image and loops through picAnim, the animator's end
 * callback and mRunnable. The host is expected to call onStart/onStop with its lifecycle, forward
 * onActivityResult, and call gc once at teardown so the event bus, the data listeners and the
 * pending image work are released.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.http.HttpJsonResponse;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.EditSongInfoActivity;
import com.obtalin.activity.InputActivity;
import com.obtalin.adapter.CommentAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.MaxLinearLayout;
import com.obtalin.component.WrapLinearLayoutManager;
import com.obtalin.component.pulltorefresh.IPullToRefresh;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.fragments.ShareDialogFragment;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.CommentInfo;
import com.obtalin.model.CommentList;
import com.obtalin.model.PhotoInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.model.UserInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.Alert;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.ShareUtils;
import com.obtalin.util.TimeUtil;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.task.HttpJsonTask;
import com.utils.LogUtils;
import com.utils.TimeHelper;
import com.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as click listener for its own buttons, as load listener for comment and praise-people
 * pages, and as item listener for comment rows of CommentAdapter.
 */
public class WorkInfoController extends BaseController implements View.OnClickListener,
		SongDataMgr.OnLoadDataListener, OnItemClickListener {
	private static final String TAG = WorkInfoController.class.getSimpleName();

	/**
	 * Page size for comment requests; a page with fewer rows than this turns pull-up loading off
	 * in addCommentList.
	 */
	private static final int DEFAULT_PAGE_NUM = 20;

	private SongDataMgr songDataMgr;
	private DisplayImageOptions mOptions;
	private ArrayList<PhotoInfo> mPhotoList;
	/**
	 * Set by onStop and gc and cleared by onStart; picAnim checks it before starting another fade,
	 * so the slideshow halts while the screen is stopped.
	 */
	private volatile boolean mIsStop;

	private TextView mCommNumTv;
	private TextView mCommNumTv2;
	private CommentAdapter mAdapter;
	private RecyclerView mCommListView;

	private AlertDialog reportDialog;
	private TextView mPraiseView;
	private ImageView mSingBg;
	private ImageView mPhotoView;
	/**
	 * Index of the next comment page to request on pull-up; init resets it to 0 and addCommentList
	 * advances it after each page is shown.
	 */
	private int mPage = 0;
	private IPullToRefresh mPullToRefresh;
	private SongSummary mSongSummary;
	private boolean mIsPraise;
	private boolean mIsFocused;
	private boolean mIsFavorite;
	private MaxLinearLayout mPeoplesLayout;
	private TextView workPlayInfoFocus;
	private TextView workPlayInfoFocus2;
	private TextView workPlayInfoPraise;
	private TextView workPlayInfoHeard;
	private TextView workPlayInfoDes;
	private TextView workPlayInfoDevice;
	private TextView tvMorePraise;
	private TextView publishtime;
	private TextView workTitleTv;
	private View mCommView;
	private View mEmptyView;
	private ShareDialogFragment mShareDialogFragment;
	private PlayMusicController mPlayer;
	private String mComment;
	private UserInfo mUserInfo2;
	/**
	 * Captured once at construction; onItemClick compares comment authors with this uid to pick
	 * between the delete menu and a reply.
	 */
	private UserInfo myInfo = UserInfoManager.getInstance().getMyInfo();
	/**
	 * Row of the comment being replied to or deleted, or -1 for none; read by the
	 * B_ADD_COMMENT_OVER and B_DEL_COMMENT event cases.
	 */
	private int clickCommentPos = -1;
	private Context mContext;
	private ImageView mLevelView;
	/**
	 * Index into mPhotoList of the photo picAnim shows next; reset to 0 whenever a new photo list
	 * arrives and wrapped back to 0 after the last photo.
	 */
	private int mCount;
	private Handler mHandler;
	/**
	 * Fade animator currently running, or null; picAnim will not start a second fade while this
	 * one runs, and the animator's end and cancel callbacks set it back to null.
	 */
	private Animator mAnimator;

	private static final int INPUT_REQUEST_CODE = 16;
	private static final int EDIT_REQUEST_CODE = 17;
	private AlertLoadingDialog mDialog;

	public WorkInfoController(Activity activity, SongSummary song, PlayMusicController player) {
		mContext = activity;
		// Bound to the main looper so the image loading callbacks in imageNotExist re-run picAnim
		// on the UI thread.
		mHandler = new Handler(activity.getMainLooper());
		mPlayer = player;
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
				.considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).build();
		songDataMgr = SongDataMgr.getInstance();
		// Paired with the unregister in gc; onEventMainThread receives the result events only
		// while registered.
		EventBus.getDefault().register(this);
		songDataMgr.addOnLoadDataListener(this, TaskConst.LIST_COMMENT);
		songDataMgr.addOnLoadDataListener(this, TaskConst.GET_PRAISE_PEOPLE);
		init(activity, song);
	}

	/**
	 * Can be called again to show another song on the same views: it cancels the running fade and
	 * restarts comment paging from page 0 before rebinding every view.
	 */
	public void init(Activity activity, SongSummary song) {
		mSongSummary = song;
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mPage = 0;

		initViews(activity);
	}

	private void initViews(Activity activity) {
		mLevelView = (ImageView) activity.findViewById(R.id.work_play_info_level);
		mLevelView.setOnClickListener(this);
		activity.findViewById(R.id.more_action_iv).setOnClickListener(this);
		TextView singerTv;
		AvatarView singerAvatar;
		// A chorus work fills two avatar and name slots; the second slot shows the chorus creator
		// or, when there is none, how many times the work was sung in chorus.
		if (mSongSummary.isChorus) {
			singerAvatar = (AvatarView) activity.findViewById(R.id.iv_icon1);
			singerTv = (TextView) activity.findViewById(R.id.tv_name1);
			final AvatarView singerAvatar2 = (AvatarView) activity.findViewById(R.id.iv_icon2);
			final TextView singerTv2 = (TextView) activity.findViewById(R.id.tv_name2);
			if (mSongSummary.chorusCreator <= 0) {
				singerTv2.setText(activity.getString(R.string.chorus_much_times, mSongSummary.chorusTotal));
			} else {
				// A non-null return value is shown at once; the listener fills the avatar and nick
				// again when fresh info arrives, and both paths keep it in mUserInfo2 for the
				// second follow button.
				UserInfo userInfo2 = UserInfoManager.getInstance().getUserInfo(mSongSummary.chorusCreator,
						new UserInfoManager.OnUserInfoUpdateListener() {

							@Override
							public void onUpdated(int uid, UserInfo userInfo, boolean isLocal) {
								if (userInfo != null) {
									mUserInfo2 = userInfo;
									ImageLoader.getInstance().displayImage(userInfo.getAvatarUrl(), singerAvatar2,
											AppApplication.getContext().getAvatarOptions());
									singerAvatar2.setName(userInfo.getNick());
									singerAvatar2.setUid(userInfo.getUid());
									singerTv2.setText(userInfo.getNick());
								}
							}
						});
				if (userInfo2 != null) {
					singerTv2.setText(userInfo2.getNick());
					mUserInfo2 = userInfo2;
				}
				singerAvatar2.loadAvatar(mSongSummary.chorusCreator);
			}
		} else {
			singerAvatar = (AvatarView) activity.findViewById(R.id.player_avatarview);
			singerTv = (TextView) activity.findViewById(R.id.work_play_info_name);

		}

		singerTv.setText(mSongSummary.singerNick);
		singerAvatar.setUid(mSongSummary.singerID);
		singerAvatar.setName(mSongSummary.singerNick);
		workPlayInfoPraise = (TextView) activity.findViewById(R.id.work_play_info_praise);
		workPlayInfoPraise.setText(String.valueOf(mSongSummary.praiseCount));
		workPlayInfoHeard = (TextView) activity.findViewById(R.id.work_play_info_heard);
		TextView heard2 = (TextView) activity.findViewById(R.id.work_play_info_heard2);
		workPlayInfoHeard.setText(String.valueOf(mSongSummary.playTotal));
		heard2.setText(String.valueOf(mSongSummary.playTotal));
		mCommView = activity.findViewById(R.id.work_play_comment);
		mCommView.setOnClickListener(this);
		mCommNumTv = (TextView) activity.findViewById(R.id.work_info_comm);
		mCommNumTv2 = (TextView) activity.findViewById(R.id.work_info_comm2);
		mPraiseView = (TextView) activity.findViewById(R.id.work_play_praise_tv);
		activity.findViewById(R.id.work_play_praise).setOnClickListener(this);

		Resources resources = mContext.getResources();
		mPraiseView.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.drawable.nact_icn_praise),
				null, null);
		mPraiseView.setEnabled(true);
		mPraiseView.setText(R.string.praise);
		tvMorePraise = (TextView) activity.findViewById(R.id.tv_more_praise);
		tvMorePraise.setOnClickListener(this);

		// Looked up only the first time, so repeated init calls reuse the same view and only
		// re-set its listener.
		if (workPlayInfoFocus == null) {
			workPlayInfoFocus = (TextView) activity.findViewById(R.id.work_play_info_focus);
		}
		workPlayInfoFocus.setOnClickListener(this);

		RecyclerView commListView = (RecyclerView) activity.findViewById(R.id.list);
		// The divider decoration is added only when the RecyclerView is a new instance, so calling
		// init again on the same list does not stack duplicate dividers; the layout manager is
		// still replaced each time.
		boolean isNewListView = commListView != mCommListView;
		mCommListView = commListView;
		mCommListView.setLayoutManager(new WrapLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
		if (isNewListView) {
			mCommListView.addItemDecoration(new DividerItemDecoration(mContext, R.drawable.divider_line_comment));
		}

		mSingBg = (ImageView) activity.findViewById(R.id.singer_bg);
		mPhotoView = (ImageView) activity.findViewById(R.id.photo_item);
		mPeoplesLayout = (MaxLinearLayout) activity.findViewById(R.id.work_play_info_praise_peoples);
		mEmptyView = activity.findViewById(R.id.tips_layout);
		mSingBg.setBackgroundResource(R.drawable.def_play_img);
		if (mSongSummary.isVedio) {
			mSingBg.setVisibility(View.GONE);
			mPhotoView.setVisibility(View.GONE);
		} else {
			mSingBg.setVisibility(View.VISIBLE);
			mPhotoView.setVisibility(View.VISIBLE);
		}
		View bottomLayout = activity.findViewById(R.id.work_bottom_layout);
		// 非http开头的作品不显示底部栏
		if (!mSongSummary.url.startsWith("http")) {
			bottomLayout.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
		}
		TextView emptyTips = (TextView) mEmptyView.findViewById(R.id.tips_info_tv);
		emptyTips.setText("");
		emptyTips.setCompoundDrawablesWithIntrinsicBounds(null,
				activity.getResources().getDrawable(R.drawable.tip_no_comment_pic), null, null);
		TextView actionTv = (TextView) mEmptyView.findViewById(R.id.tips_action_tv);
		actionTv.setVisibility(View.GONE);
		activity.findViewById(R.id.work_play_share).setOnClickListener(this);

		mPullToRefresh = (IPullToRefresh) activity.findViewById(R.id.work_scroll_content);
		mPullToRefresh.setScrollingWhileRefreshingEnabled(true);
		// Pull-down does nothing; pull-up asks for page mPage of DEFAULT_PAGE_NUM comments, and
		// the answer arrives in onLoadDataFinish or onError.
		mPullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				SongDataMgr.getInstance().loadCommentList(mSongSummary.songID, DEFAULT_PAGE_NUM, mPage);
			}
		});

		workPlayInfoDes = (TextView) activity.findViewById(R.id.work_play_info_des);
		workPlayInfoDes.setText(mSongSummary.desc);
		publishtime = (TextView) activity.findViewById(R.id.work_play_info_publishtime);
		String time = TimeHelper.getTimeBySecond(mSongSummary.createTime);
		publishtime.setText(time);
		workPlayInfoDevice = (TextView) activity.findViewById(R.id.work_play_info_device);
		workPlayInfoDevice.setText(mSongSummary.getDevice());
		// The level badge and follow button stay hidden until the singer's user info callback
		// below decides whether to show them.
		mLevelView.setVisibility(View.GONE);
		workPlayInfoFocus.setVisibility(View.GONE);

		final AvatarView avatarIcon = singerAvatar;
		UserInfoManager.getInstance().updateUserInfo(mSongSummary.singerID,
				new UserInfoManager.OnUserInfoUpdateListener() {
					@Override
					public void onUpdated(int uid, UserInfo userInfo, boolean isLocal) {
						// mContext is null after gc, so a callback that arrives after teardown
						// changes nothing.
						if (mContext != null && userInfo != null) {
							ImageLoader.getInstance().displayImage(userInfo.getAvatarUrl(), avatarIcon,
									AppApplication.getContext().getAvatarOptions());
							if (userInfo.isFan()) {
								mIsFocused = true;
							}
							setFocusView(userInfo.isFan(), workPlayInfoFocus);
							// On the viewer's own work the follow button is hidden again right
							// after setFocusView made it visible.
							if (userInfo.getUid() == UserInfoManager.getInstance().getMyUid()) {
								workPlayInfoFocus.setVisibility(View.GONE);
							}

							// Levels above 20 are capped at 20 to pick the drawable: level 35
							// loads singer_level20 and level 7 loads singer_level7; a negative
							// level hides the badge.
							if (userInfo.level >= 0) {
								int level=20;
								if(userInfo.level<=20){
									level=userInfo.level;
								}
								int resId = Utils.getResId(mContext, "singer_level" + level, "drawable");
								mLevelView.setVisibility(View.VISIBLE);
								mLevelView.setImageResource(resId);
							} else {
								mLevelView.setVisibility(View.GONE);
							}

							// Videos have no slideshow; for audio works the counter is reset so
							// the slideshow starts at the first photo of the newly received list.
							if (!mSongSummary.isVedio) {
								ArrayList<PhotoInfo> photoList = userInfo.mPhotoList;
								mCount = 0;
								if (photoList != null && photoList.size() > 0) {
									mPhotoList = photoList;
									picAnim(photoList);
								}
							}

						}
					}
				});

		SongDataMgr songDataMgr = SongDataMgr.getInstance();
		// The adapter is kept across init calls and only emptied, so the old song's comments
		// disappear before the new page arrives.
		if (mAdapter != null) {
			mAdapter.clear();
		}
		LogUtils.d(TAG, "songID:" + mSongSummary.songID);
		// Loads the first comment page, the praise state, the first ten praise users and the
		// favourite state, each answered later through a callback or event.
		songDataMgr.loadCommentList(mSongSummary.songID, DEFAULT_PAGE_NUM, mPage);
		songDataMgr.checkPraiseStatus(mSongSummary.songID);
		songDataMgr.loadPraisePeople(mSongSummary.songID, 0, 10);
		songDataMgr.checkCollectStatus(mSongSummary.songID);
		mPeoplesLayout.removeAllViews();
		// The total reads zero until the first comment page reports list.total.
		setCommentTotal(0);
	}

	/**
	 * Uses the chorus source id when it is positive, else the song's own id: chorusSourceId 0 with
	 * songID 123 requests melody info for 123; a non-positive result only shows a tip.
	 */
	public void wantToSing() {
		if (mSongSummary != null) {
			long id;
			if (mSongSummary.chorusSourceId > 0) {
				id = mSongSummary.chorusSourceId;
			} else {
				id = mSongSummary.songID;
			}
			if (id <= 0) {
				TipHelper.showShort(R.string.song_no_melody, Gravity.CENTER);
			} else {
				SongDataMgr.getInstance().loadChorusMelodyInfo(id);
				// Shows a loading dialog while the melody info loads; dismissIfShow closes it.
				mDialog = AlertLoadingDialog.newInstance(mContext.getString(R.string.get_melody), true);
				FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(mDialog, "AlertLoadingDialog");
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Returns true only when the loading dialog existed and was showing and has now been
	 * dismissed, otherwise false.
	 */
	public boolean dismissIfShow() {
		boolean isShow = false;
		if (mDialog != null) {
			Dialog dialog = mDialog.getDialog();
			if (dialog != null && dialog.isShowing()) {
				mDialog.dismissAllowingStateLoss();
				isShow = true;
			}
		}
		return isShow;
	}

	/**
	 * Synchronized because it is entered from onStart, from the fade's end callback and from
	 * mRunnable. When the photo at mCount is on disk it is shown on the front view and faded out,
	 * mCount moves on, and the next photo is put on the back view so the fade reveals it. When the
	 * current photo is not on disk, imageNotExist starts a download whose callback posts mRunnable
	 * to try again.
	 */
	private synchronized void picAnim(ArrayList<PhotoInfo> photoList) {
		if (!mIsStop && (mAnimator == null || !mAnimator.isRunning())) {
			if (photoList != null) {
				ImageLoader instance = ImageLoader.getInstance();

				// Assumes mCount is inside the list; it is reset to 0 each time a new list is
				// stored and wrapped below.
				String imgUrl = photoList.get(mCount).original;
				File cacheFile = instance.getDiskCache().get(photoList.get(mCount).original);
				boolean notExist = imageNotExist(instance, imgUrl, cacheFile);
				if(!notExist) {
					Animator alphaAnimator = getAlphaAnimator();

					instance.displayImage(imgUrl, mPhotoView);

					alphaAnimator.start();

					// Wraps the index: with three photos mCount goes 0, 1, 2, then back to 0.
					if (mCount < photoList.size() - 1) {
						mCount++;
					} else {
						mCount = 0;
					}
					File file1 = instance.getDiskCache().get(photoList.get(mCount).original);
					String imgUrl1 = photoList.get(mCount).original;
					boolean imageNotExist = imageNotExist(instance, imgUrl1, file1);
					// The back view holds the next photo, so when the front fades to transparent
					// the next picture is already visible.
					if (!imageNotExist) {
						instance.displayImage(imgUrl1, mSingBg);
					} else {
						// When the next photo is not on disk yet, the back view repeats the
						// current one, and the photo after next is also fetched so it is ready for
						// a later round.
						instance.displayImage(imgUrl,mSingBg);
						//将下一个图片存入缓存
						int next=mCount+1;
						if(next>=photoList.size()){
							next=0;
						}
						String imgUrl2 = photoList.get(next).original;
						File file2 = instance.getDiskCache().get(imgUrl2);
						if(file2==null || !file2.exists()){
							imageNotExist(instance, imgUrl2, file2);
						}
					}
				}
			}
		}
	}

	@NonNull
	private Animator getAlphaAnimator() {
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mPhotoView, "alpha", 1.0f, 0f);

		alphaAnimator.setDuration(2600);
		alphaAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mAnimator = null;
				picAnim(mPhotoList);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mAnimator = null;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		mAnimator = alphaAnimator;
		return alphaAnimator;
	}

	/**
	 * Returns false when the cached file exists. Otherwise it starts a download and returns true;
	 * completion posts mRunnable at once, and failure or cancellation posts it after 500 ms. Each
	 * callback removes any pending mRunnable first, so several loads leave only one pending retry.
	 */
	private boolean imageNotExist(ImageLoader instance, String imgUrl, File file) {
		boolean start;
		if (file != null && file.exists()) {
			//已存在
			start = false;
		} else {
			//不存在
			instance.loadImage(imgUrl, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// mHandler is null after gc, so downloads that finish after teardown schedule
					// nothing.
					if (mHandler != null) {
						mHandler.removeCallbacks(mRunnable);
						mHandler.postDelayed(mRunnable, 500);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (mHandler != null) {
						mHandler.removeCallbacks(mRunnable);
						mHandler.post(mRunnable);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					if (mHandler != null) {
						mHandler.removeCallbacks(mRunnable);
						mHandler.postDelayed(mRunnable, 500);
					}
				}
			});
			start = true;
		}
		return start;
	}

	/**
	 * Cancelling the animator clears mAnimator without calling picAnim again, so the slideshow
	 * pauses on the current photo.
	 */
	public void onStop() {
		mIsStop = true;
		if(mAnimator!=null) {
			mAnimator.cancel();
		}
	}

	/**
	 * Resumes the slideshow from the current mCount; picAnim does nothing if no photo list has
	 * arrived yet.
	 */
	public void onStart() {
		mIsStop = false;
		picAnim(mPhotoList);
	}

	/**
	 * Called by EventBus on the main thread for each posted ClientEvent; the event type selects
	 * how event.data is cast.
	 */
	public void onEventMainThread(ClientEvent event) {
		switch (event.type) {
			// data carries the follow result under "focus" and the followed uid under "uid"; the
			// follow buttons disabled in onClick are enabled again here whatever the outcome.
			case ClientEvent.B_ADD_FOCUS_OVER: {
				workPlayInfoFocus.setEnabled(true);
				ContentValues values = (ContentValues) event.data;
				boolean isFan = values.getAsBoolean("focus");
				if (isFan) {
					int uid = values.getAsInteger("uid");
					// A uid equal to the main singer updates the main button, and also the second
					// button when the same user is the chorus creator; any other uid is taken to
					// be the second singer.
					if (uid == mSongSummary.singerID) {
						mIsFocused = true;
						setFocusView(isFan, workPlayInfoFocus);
						if (mSongSummary.chorusSourceId > 0 && mSongSummary.chorusCreator == uid && workPlayInfoFocus2 != null) {
							if (mUserInfo2 != null) {
								mUserInfo2.setIsFan(true);
							}
							setFocusView(isFan, workPlayInfoFocus2);
						}
					} else {
						if (workPlayInfoFocus2 != null) {
							if (mUserInfo2 != null) {
								mUserInfo2.setIsFan(true);
							}
							setFocusView(isFan, workPlayInfoFocus2);
						}
					}
					TipHelper.showShort(R.string.focus_success, Gravity.CENTER);
				} else {
					TipHelper.showShort(R.string.focus_failed, Gravity.CENTER);
				}
				if (workPlayInfoFocus2 != null) {
					workPlayInfoFocus2.setEnabled(true);
				}
				break;
			}
			case ClientEvent.B_CHECK_FOCUS_OVER: {
				// A result of 1 marks the singer as already followed; other values leave the
				// button as it is.
				int result = (int) event.data;
				if (result == 1) {
					setFocusView(true, workPlayInfoFocus);
					mIsFocused = true;
				}
				break;
			}
			case ClientEvent.B_ADD_PRAISE_OVER: {
				// A positive result is the new praise count; the button is locked in its praised
				// state and the viewer's avatar is put first in the praise row.
				int result = (int) event.data;
				if (result > 0) {
					TipHelper.showShort(R.string.praise_success, Gravity.CENTER);
					workPlayInfoPraise.setText(String.valueOf(result));
					mPraiseView.setEnabled(false);

					Resources resources = mContext.getResources();
					mPraiseView.setCompoundDrawablesWithIntrinsicBounds(null,
							resources.getDrawable(R.drawable.nact_icn_praised), null, null);
					mPraiseView.setText("+1");
					addPraiseView(AppData.getInstance().tokenInfo.uid, false);
					LogUtils.d(TAG, "addPraiseView");
				}
				break;
			}
			case ClientEvent.B_CHECK_PRAISE_STATUS: {
				// True means the viewer has already praised this work, so the button starts
				// disabled and shows the praised icon.
				boolean isFav = (boolean) event.data;
				if (isFav) {
					Resources resources = mContext.getResources();
					mPraiseView.setCompoundDrawablesWithIntrinsicBounds(null,
							resources.getDrawable(R.drawable.nact_icn_praised), null, null);
					mPraiseView.setText("+1");
					mPraiseView.setEnabled(false);
				}
				break;
			}
			case ClientEvent.B_ADD_COMMENT_OVER: {
				mCommView.setEnabled(true);
				Object ret = event.data;
				// A non-null result is the new comment; nick, avatar and uid are filled locally
				// from the viewer's own info so the row can be shown without reloading the page.
				if (ret != null) {
					if (mEmptyView.getVisibility() == View.VISIBLE) {
						mEmptyView.setVisibility(View.GONE);
					}
					mCommListView.setVisibility(View.VISIBLE);
					CommentInfo info = (CommentInfo) ret;
					UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
					info.nick = userInfo.getNick();
					info.icon = userInfo.getAvatarUrl();
					info.uid = userInfo.getUid();
					// For a reply, the target's nick and text come from the row in
					// clickCommentPos, checked against the adapter size in case the list changed
					// meanwhile.
					if (clickCommentPos >= 0 && mAdapter != null && clickCommentPos < mAdapter.getItemCount()) {
						info.toNick = mAdapter.getItem(clickCommentPos).nick;
						info.toText = mAdapter.getItem(clickCommentPos).content;
					}
					// createTime is kept in seconds, the same unit TimeHelper.getTimeBySecond
					// reads for the work's own time.
					info.createTime = System.currentTimeMillis() / 1000;
					TipHelper.showShort(R.string.comment_success, Gravity.CENTER);
					// With no adapter yet, this first comment builds one holding a total of 1;
					// otherwise the shown total grows by one.
					if (mAdapter == null) {
						CommentList list = new CommentList();
						list.total = 1;
						list.add(info);
						mAdapter = new CommentAdapter(mContext, list);
						mAdapter.setOnItemClickListener(this);
						mCommListView.setAdapter(mAdapter);
						setCommentTotal(1);
					} else {
						mAdapter.add(info);
						int commentTotal = mAdapter.getCommentTotal();
						setCommentTotal(commentTotal + 1);
					}
				} else {
					TipHelper.showShort(R.string.comment_failed, Gravity.CENTER);
				}
				break;
			}
			//更多操作
			case ClientEvent.B_CHECK_FAVORITE_OVER: {

				// action > 0 is an add, 0 a status check and < 0 a delete; a negative result means
				// the request failed, and for a status check a result of 1 means the work is in
				// the favourites.
				ContentValues values = (ContentValues) event.data;
				int action = values.getAsInteger("action");
				int is_collect = values.getAsInteger("result");
				if (action > 0) {
					if (is_collect < 0) {
						TipHelper.showShort(R.string.add_favorite_failed);
					} else {
						TipHelper.showShort(R.string.add_favorite_success);
						mIsFavorite = true;
					}
				} else if (action == 0) {
					if (is_collect >= 0) {
						mIsFavorite = is_collect == 1;
					}
				} else {
					if (is_collect < 0) {
						TipHelper.showShort(R.string.del_favorite_failed);
					} else {
						TipHelper.showShort(R.string.del_favorite_success);
						mIsFavorite = false;
					}
				}
				break;
			}
			case ClientEvent.B_DEL_COMMENT: {
				// On success the row in clickCommentPos is removed and the shown total becomes the
				// adapter's row count; on either outcome clickCommentPos goes back to -1.
				HttpJsonResponse response = new HttpJsonResponse((JSONObject) event.data);
				if (response.isSuccess()) {
					if (clickCommentPos >= 0) {
						mAdapter.remove(clickCommentPos);
					}
					TipHelper.showShort(R.string.delete_success);
					setCommentTotal(mAdapter.getItemCount());
				} else {
					TipHelper.showShort(R.string.delete_failed);
				}
				clickCommentPos = -1;
			}
			break;
			default:
				break;
		}
	}

	public CommentList getCommentList() {
		return mAdapter == null ? null : mAdapter.getCommentList();
	}

	/**
	 * Makes the button visible and styles it as a red private chat button for a followed user or a
	 * blue follow button otherwise.
	 */
	private void setFocusView(boolean isFan, TextView focusView) {
		if (focusView.getVisibility() != View.VISIBLE) {
			focusView.setVisibility(View.VISIBLE);
		}
		Resources resources = AppApplication.getContext().getResources();
		if (isFan) {
			focusView.setBackgroundResource(R.drawable.choose_song_button_red_bg);
			focusView.setCompoundDrawablesWithIntrinsicBounds(
					resources.getDrawable(R.drawable.private_chat_red_icon), null, null, null);
			focusView.setText(R.string.private_chat);
			focusView.setTextColor(resources.getColor(R.color.defined_red));
		} else {
			focusView.setCompoundDrawablesWithIntrinsicBounds(
					resources.getDrawable(R.drawable.button_blue_plus_icon), null, null, null);
			focusView.setBackgroundResource(R.drawable.button_blue_bg);
			focusView.setText(R.string.attention);
			focusView.setTextColor(resources.getColor(R.color.defined_blue));
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks act only when a song is bound and checkGuestLogin(true) returns false.
		if (mSongSummary != null && !LoginController.getInstance().checkGuestLogin(true)) {
			switch (v.getId()) {
				case R.id.play_info_focus1:
				case R.id.work_play_info_focus: {
					// Once the singer is followed the same button opens a private chat instead of
					// sending another follow request.
					if (mIsFocused) {
						IntentHelper.startChatActivity(mSongSummary.singerID, mSongSummary.singerNick);
						GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "打開私聊", String.valueOf(mSongSummary.songID));
					} else {
						// Stays disabled until event B_ADD_FOCUS_OVER reports the follow result.
						v.setEnabled(false);
						SongDataMgr.getInstance().addFocus(mSongSummary.singerID);
						GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "添加關注", String.valueOf(mSongSummary.songID));
					}
					break;
				}
				case R.id.play_info_focus2: {
					// The second singer's button does nothing until mUserInfo2 has been loaded in
					// initViews.
					if (mUserInfo2 != null) {
						if (mUserInfo2.isFan()) {
							IntentHelper.startChatActivity(mUserInfo2.getUid(), mUserInfo2.getNick());
							GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "打開私聊", String.valueOf(mSongSummary.songID));
						} else {
							v.setEnabled(false);
							SongDataMgr.getInstance().addFocus(mUserInfo2.getUid());
							GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "添加關注", String.valueOf(mSongSummary.songID));
						}
					}
					break;
				}
				case R.id.work_play_info_level: {
					IntentHelper.startLevelActivity();
					break;
				}
				case R.id.work_play_comment: {
					clickCommentPos = -1;
					startInputActivity(null);
					GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "評論", String.valueOf(mSongSummary.songID));
					break;
				}
				case R.id.work_play_praise: {
					GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "點讚", String.valueOf(mSongSummary.songID));
					// Scales the praise button up to 1.3 and back over two 300 ms steps; the
					// praise request is sent at once, and its result arrives as B_ADD_PRAISE_OVER.
					PropertyValuesHolder out1 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f);
					PropertyValuesHolder out2 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f);
					ObjectAnimator scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(mPraiseView, out1, out2);
					scaleUpAnimator.setDuration(300);

					PropertyValuesHolder in1 = PropertyValuesHolder.ofFloat("scaleX", 1.3f, 1.0f);
					PropertyValuesHolder in2 = PropertyValuesHolder.ofFloat("scaleY", 1.3f, 1.0f);
					ObjectAnimator scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(mPraiseView, in1, in2);
					scaleDownAnimator.setDuration(300);
					AnimatorSet scaleAniSet = new AnimatorSet();
					scaleAniSet.play(scaleUpAnimator).before(scaleDownAnimator);
					scaleAniSet.start();
					SongDataMgr.getInstance().addPraise(mSongSummary.songID);
					break;
				}
				case R.id.work_play_share: {
					GoogleAnalyticsManager.getInstance().gaSendEvent("用戶社交", "分享", String.valueOf(mSongSummary.songID));
					// The song and its duration text go into the share dialog, and the fragment is
					// kept so onActivityResult can forward unknown request codes to it.
					ShareDialogFragment shareDialogFragment = ShareDialogFragment.newFragment(mSongSummary,
							TimeUtil.stringForTimeS(mPlayer.getDuration()));
					FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(shareDialogFragment, "shareFragment");
					fragmentTransaction.commitAllowingStateLoss();
					mShareDialogFragment = shareDialogFragment;
					break;
				}
				case R.id.more_action_iv: {
					final String[] temps;
					// Which item array is used depends on whether the work is already a favourite.
					if (mIsFavorite) {
						temps = mContext.getResources().getStringArray(R.array.song_action_items2);
					} else {
						temps = mContext.getResources().getStringArray(R.array.song_action_items);
					}

					final String[] akeys;
					//修改自己的作品
					if (mSongSummary.singerID == UserInfoManager.getInstance().getMyUid()) {
						int len = temps.length;
						akeys = new String[len + 1];
						for (int i = 0; i < len; i++) {
							akeys[i + 1] = temps[i];
						}
						akeys[0] = mContext.getResources().getString(R.string.song_edit);
					} else {
						akeys = temps;
					}
					AttenDialogFragment fragment = AttenDialogFragment.newInstance(akeys, mSongSummary);

					fragment.setOnItemClickListener(new AttenDialogFragment.OnItemClickListener() {

						@Override
						public void onClickItem(ViewGroup parent, View view, int position, Parcelable data) {
							// With three items, positions 0, 1 and 2 are edit, favourite and
							// report; with two, position 0 toggles favourite and position 1 falls
							// through into case 2 and opens the report dialog.
							switch (position) {
								case 0:
									if (akeys.length == 3) {
										Intent intent = new Intent(mContext, EditSongInfoActivity.class);
										intent.putExtra("songInfo", mSongSummary);
										((Activity) mContext).startActivityForResult(intent, EDIT_REQUEST_CODE);
									} else {
										toggleFavorite();
									}
									break;
								case 1:
									if (akeys.length == 3) {
										toggleFavorite();
										break;
									}
								case 2:
									showReportAlert();
									break;
							}

						}
					});
					FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(fragment, "moreFragment");
					fragmentTransaction.commitAllowingStateLoss();
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Flips the favourite state. The result arrives as event B_CHECK_FAVORITE_OVER.
	 */
	private void toggleFavorite() {
		// mIsFavorite is not changed here; it changes only when B_CHECK_FAVORITE_OVER reports that
		// the request succeeded.
		if (mIsFavorite) {
			//删除收藏
			songDataMgr.delCollect(mSongSummary.songID);
		} else {
			songDataMgr.addCollect(mSongSummary.songID);
		}
	}

	/**
	 * Confirm sends the report and then closes the dialog; cancel only closes it.
	 */
	private void showReportAlert() {
		reportDialog = Alert.show(R.string.title_tip, R.string.report_text, R.string.conform, R.string.cancel,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						report();
						reportDialog.dismissAllowingStateLoss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reportDialog.dismissAllowingStateLoss();
					}
				});
	}

	/**
	 * 举报
	 */
	private void report() {
		// Sends a JSON body with the song id and the report text; a JSON error is caught and
		// printed, and the server's answer shows a success or failure tip.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", mSongSummary.songID);
			jsonObject.put("text", mContext.getResources().getString(R.string.report_content));

			ExceptionLogUtil.uploadException("songFeedback", jsonObject.toString(),
					new HttpJsonTask.HttpResponseHandler() {
						@Override
						public void onHttpTaskResponse(int taskName, int retCode, JSONObject jsonObject) {
							HttpJsonResponse result = new HttpJsonResponse(jsonObject);
							if (result.isSuccess()) {
								TipHelper.showShort(R.string.report_success);
							} else {
								TipHelper.showShort(R.string.report_fail);
							}

						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the comment editor for this song, passing the comment being replied to when there is
	 * one and the draft text returned last time.
	 */
	private void startInputActivity(CommentInfo info) {
		if (!LoginController.getInstance().checkGuestLogin(true)) {
			Activity activity = ActivityManager.getInstance().currentActivity();
			Intent intent = new Intent(activity, InputActivity.class);
			intent.putExtra("songid", mSongSummary.songID);
			if (info != null) {
				intent.putExtra("commentInfo", info);
			}
			// mComment holds the text that InputActivity handed back through onActivityResult, so
			// an unsent draft is offered again.
			if (mComment != null) {
				intent.putExtra("comment", mComment);
			}
			ActivityManager.startActivityForResult(intent, INPUT_REQUEST_CODE);
		}
	}

	/**
	 * dataList and page come from the two listener ids registered in the constructor.
	 */
	@Override
	public void onLoadDataFinish(List<?> dataList, int page) {
		if (dataList instanceof CommentList) {
			// Listener ids LIST_COMMENT and GET_PRAISE_PEOPLE are added to the page index by
			// SongDataMgr. Subtracting them gives the page, and page 0 replaces the current content
			// instead of appending to it.
			int innerPage = page - TaskConst.LIST_COMMENT;
			if (innerPage == 0 && mAdapter != null) {
				mAdapter.clear();
			}
			addCommentList(dataList);
		} else {
			// Any list that is not a CommentList is taken to be the praise user ids of listener
			// GET_PRAISE_PEOPLE.
			ArrayList<Integer> uids = (ArrayList<Integer>) dataList;
			int size = uids.size();
			LogUtils.d(TAG, "onLoadDataFinish:" + page + ",size:" + size);
			int innerPage = page - TaskConst.GET_PRAISE_PEOPLE;
			if (innerPage == 0) {
				mPeoplesLayout.removeAllViews();
			}
			for (int i = 0; i < size; i++) {
				// Each element is unboxed to an int uid and its avatar is appended to the end of
				// the row.
				int uid = (int) dataList.get(i);
				addPraiseView(uid);
			}
		}
	}

	/**
	 * Appends at the end, the order used for praise pages from the server.
	 */
	private void addPraiseView(int uid) {
		addPraiseView(uid, true);
	}

	/**
	 * Builds a 30 dp avatar with a 15 dp right margin and passes both sizes to the praise row
	 * layout; isLast false inserts it at index 0, which puts a fresh praise of one's own at the
	 * front.
	 */
	private void addPraiseView(int uid, boolean isLast) {
		if (mContext != null) {
			AvatarView view = new AvatarView(mContext);
			view.setUid(uid);
			view.setImageResource(R.drawable.default_avatar);
			view.loadAvatar(uid);
			int size = Util.dip2px(mContext, 30);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			int rightMargin = Util.dip2px(mContext, 15);
			params.rightMargin = rightMargin;
			mPeoplesLayout.setChildSize(size, rightMargin);
			mPeoplesLayout.requestLayout();
			if (isLast) {
				mPeoplesLayout.addView(view, params);
			} else {
				mPeoplesLayout.addView(view, 0, params);
			}
		}
	}

	/**
	 * Updates the total and ends the refresh spinner before adding rows. An empty first page shows
	 * the empty view; otherwise the page feeds or extends the adapter and mPage moves on. A full
	 * page of 20 rows keeps pull-up loading on, and 7 rows turns it off.
	 */
	private void addCommentList(List<?> dataList) {
		CommentList list = (CommentList) dataList;
		LogUtils.d(TAG, "list:" + dataList.size());
		setCommentTotal(list.total);
		if (mPullToRefresh != null) {
			mPullToRefresh.onRefreshComplete();
		}
		if (mAdapter == null) {
			if (list.size() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
				mCommListView.setVisibility(View.GONE);
			} else {
				mEmptyView.setVisibility(View.GONE);
				mAdapter = new CommentAdapter(mContext, list);
				mAdapter.setOnItemClickListener(this);
				mCommListView.setAdapter(mAdapter);
				mCommListView.setVisibility(View.VISIBLE);
				// After the first page the next request is page 1; when the adapter already
				// existed, mPage++ reaches the same value from the 0 that init set.
				mPage = 1;
				if (dataList.size() >= DEFAULT_PAGE_NUM) {
					mPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				} else {
					mPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
				}

			}
		} else {
			mAdapter.addAll(list);
			mPage++;
			if (dataList.size() >= DEFAULT_PAGE_NUM) {
				mPullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			} else {
				mPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		}
	}

	/**
	 * Formats R.string.total_comments with the count into both comment counters so they always
	 * match.
	 */
	private void setCommentTotal(int total) {
		Context applicationContext = AppApplication.getContext();
		String commentText = applicationContext.getString(R.string.total_comments,
				total);
		mCommNumTv.setText(commentText);
		mCommNumTv2.setText(commentText);
	}

	/**
	 * Only ends the spinner; mPage is unchanged, so the next pull-up asks for the same page again.
	 */
	@Override
	public void onError(int page, String desc) {
		if (mPullToRefresh != null) {
			mPullToRefresh.onRefreshComplete();
		}
	}

	/**
	 * INPUT_REQUEST_CODE keeps the returned draft, EDIT_REQUEST_CODE applies the edited song, and
	 * any other code goes to the share dialog if one was opened.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case INPUT_REQUEST_CODE:
				if (data != null) {
					mComment = data.getStringExtra("comment");
				}
				break;
			case EDIT_REQUEST_CODE:
				if (data != null) {
					SongSummary song = data.getParcelableExtra("songInfo");
					if (song != null) {
						workPlayInfoDes.setText(song.desc);
						TextView titleView = (TextView) ((Activity) mContext).findViewById(R.id.work_title_tv);
						titleView.setText(song.songName);
						// Replacing mSongSummary makes later shares, reports and edits use the
						// edited details.
						mSongSummary = song;
					}
				}
				break;
			default:
				if (mShareDialogFragment != null) {
					mShareDialogFragment.onActivityResult(requestCode, resultCode, data);
				}
				break;
		}
	}

	public void gc() {
		// Removes the pending retry before mHandler is set to null, then stops every source of
		// callbacks; image and user info callbacks that still arrive see the nulled fields and do
		// nothing.
		mHandler.removeCallbacks(mRunnable);
		EventBus.getDefault().unregister(this);
		SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.LIST_COMMENT);
		SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.GET_PRAISE_PEOPLE);
		if(mAnimator!=null) {
			mAnimator.cancel();
		}
		mHandler = null;
		// Setting mIsStop also blocks picAnim, so a late fade or download callback starts no new
		// cycle.
		mIsStop = true;
		mContext = null;
		if (mPhotoView != null) {
			ImageLoader.getInstance().cancelDisplayTask(mPhotoView);
			ImageLoader.getInstance().cancelDisplayTask(mSingBg);
		}
	}

	/**
	 * The user's own comment opens a delete menu. Anyone else's comment opens a reply, and
	 * clickCommentPos remembers the row for events B_ADD_COMMENT_OVER and B_DEL_COMMENT.
	 */
	@Override
	public void onItemClick(final View view, final int i) {
		final CommentInfo info = mAdapter.getItem(i);
		if (info.uid == myInfo.getUid()) {
			String[] akeys = new String[]{
					mContext.getString(R.string.delete), mContext.getString(R.string.cancel)};
			AttenDialogFragment fragment = AttenDialogFragment.newInstance(akeys, mSongSummary);

			fragment.setOnItemClickListener(new AttenDialogFragment.OnItemClickListener() {
				@Override
				public void onClickItem(ViewGroup parent, View view, int position, Parcelable data) {
					switch (position) {
						case 0:
							// The row is remembered before the request is sent so B_DEL_COMMENT
							// knows which row to remove; cancel clears it again.
							clickCommentPos = i;
							songDataMgr.delComment(info.id);
							break;
						case 1:
							clickCommentPos = -1;
							break;
					}
				}
			});
			FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(fragment, "commentActionFragment");
			fragmentTransaction.commitAllowingStateLoss();
		} else {
			clickCommentPos = i;
			startInputActivity(info);
		}
	}

	@Override
	public boolean onItemLongClick(final View view, final int position) {
		// Long-press copies the comment text to the clipboard and returns true to mark the event
		// as handled.
		CommentInfo commentInfo = mAdapter.getItem(position);
		ShareUtils.copyToPasteBoard(commentInfo.content);
		return true;
	}

	/**
	 * Posted by the image loading callbacks in imageNotExist; it retries the slideshow with the
	 * current photo list and mCount.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			picAnim(mPhotoList);
		}
	};
}
