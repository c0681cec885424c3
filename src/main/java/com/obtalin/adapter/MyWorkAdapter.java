/*
 * A ListView adapter that shows the user's published works, each with its comment and praise
 * counts, artist, creation time, duration and thumbnail. There are two ways to play. Tapping the
 * song area opens WorkActivity with a one-song playlist in the shared player engine. Tapping the
 * play button plays inline through a single PlayOneController that is re-anchored to whichever row
 * was tapped. Each WorkInfo's isPlaying flag, together with mLastInfo, decides whether a tap
 * pauses, resumes or starts fresh, and it also restores the icon and layout when recycled rows are
 * rebound. gc releases the controller.
 */
package com.obtalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.WorkActivity;
import com.obtalin.controller.PlayOneController;
import com.obtalin.manager.ActivityManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.obtalin.model.WorkInfo;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.PlayerHelper;
import com.obtalin.util.TimeUtil;
import com.utils.LogUtils;
import com.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class MyWorkAdapter extends BaseAdapter implements
		PlayOneController.OnSongEndListener {
	private final static String TAG = MyWorkAdapter.class
			.getSimpleName();
	private Context mContext;
	private List<WorkInfo> mData = new ArrayList<WorkInfo>();
	private LayoutInflater mInflater;
	/**
	 * The work most recently started inline. A tap resumes only when it hits this same item, and a
	 * fresh play clears this item's isPlaying flag.
	 */
	private WorkInfo mLastInfo;

	private DisplayImageOptions mOptions;

	private boolean mHasPlayed;

	/**
	 * Localized prefix placed before the original artist's name.
	 */
	private String shakelight;

	// 音乐播放控制
	private PlayOneController mController;

	/**
	 * When false, tapping the song area does nothing; the inline play button still works.
	 */
	private boolean mCanClick;

	public MyWorkAdapter(Context context) {
		this(context,true);
	}

	public MyWorkAdapter(Context context,boolean canClick) {
		mInflater = LayoutInflater.from(context);
		mOptions = AppApplication.getContext().getImageOptions();
		mContext = context;
		shakelight = context.getString(R.string.shakelight);
		mCanClick = canClick;
	}

	/**
	 * A null list is ignored. setData also ignores null, so the old rows stay.
	 */
	public void addData(List<WorkInfo> myWorkItems) {
		if (myWorkItems != null) {
			mData.addAll(myWorkItems);
			notifyDataSetChanged();
		}
	}

	public void setData(List<WorkInfo> myWorkItems) {
		if (myWorkItems != null) {
			mData.clear();
			mData.addAll(myWorkItems);
			notifyDataSetChanged();
		}
	}

	
	/**
	 * Null until the first inline play tap creates the controller.
	 */
	public PlayOneController getPlayController(){
		return mController;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holderView = null;
		// A new row gets its child views looked up once and cached in a Holder tag; recycled rows
		// reuse that Holder.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.works_listview_item,
					parent, false);
			holderView = new Holder();

			holderView.cmt = (TextView) convertView
					.findViewById(R.id.work_item_cmt_tv);
			holderView.praise = (TextView) convertView
					.findViewById(R.id.work_item_praise_tv);
			holderView.publicTv = (TextView) convertView
					.findViewById(R.id.work_item_time_tv);
			holderView.icon = (ImageView) convertView
					.findViewById(R.id.work_song_item_icon);
			holderView.statePlay = (TextView) convertView
					.findViewById(R.id.work_pause);
			holderView.name = (TextView) convertView
					.findViewById(R.id.work_song_item_name);
			holderView.artist = (TextView) convertView
					.findViewById(R.id.work_song_item_artist);
			holderView.videoView = convertView.findViewById(R.id.mark_mv);
			holderView.time = (TextView) convertView
					.findViewById(R.id.work_song_item_time);
			holderView.playTime = (TextView) convertView.findViewById(R.id.time);
			holderView.seekBar = (SeekBar) convertView
					.findViewById(R.id.mediacontroller_progress);
			holderView.playingLayout = convertView.findViewById(R.id.work_song_item_playing_layout);
			holderView.infoLayout = convertView.findViewById(R.id.work_song_item_info_layout);
			holderView.songLayout = convertView.findViewById(R.id.song_layout);
			holderView.root= convertView;
			convertView.setTag(holderView);
		} else {
			holderView = (Holder) convertView.getTag();
		}

		final WorkInfo workInfo = mData.get(position);
		final SongSummary info = workInfo.songSummary;
		holderView.cmt.setText(String.valueOf(info.commentCount));
		holderView.praise.setText(String.valueOf(info.praiseCount));

		// The artist line is hidden when the value is null or the literal text "null".
		if (info.originalArtist == null || info.originalArtist.equals("null")) {
			holderView.artist.setVisibility(View.GONE);
		} else {
			holderView.artist.setVisibility(View.VISIBLE);
			holderView.artist.setText(shakelight + info.originalArtist);
		}

		holderView.name.setText(info.songName);
		holderView.publicTv.setText(TimeHelper.getTimeBySecond(info.createTime));
		// Final copies so the click listeners below can capture this row's holder and view.
		final Holder tempHolder = holderView;
		final View contentView = convertView;
		if (mCanClick) {
			holderView.songLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity()))
						return;
					Intent intent = new Intent(mContext, WorkActivity.class);
					// A song that is already playing just reopens WorkActivity. Otherwise inline
					// playback of this row is stopped, the controller is paused and a fresh
					// one-song playlist is opened.
					if (PlayerHelper.isSongPlaying(info.songID)) {
						mContext.startActivity(intent);
					} else {
						AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
						itemPause(workInfo,tempHolder);
						if (mController != null)
							mController.pause();
						LogUtils.d(TAG, "seekBar.isPlaying(false)");
						Playlist playlist = new Playlist();
						playlist.addSongSummary(info);
						PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
						engine.openPlaylist(playlist);
						intent.putExtra("info", info);
						// Video is left stopped and flagged with the "play" extra for
						// WorkActivity; audio starts in the engine at once.
						if (info.isVedio) {
							engine.stop();
							intent.putExtra("play", true);
						} else {
							engine.play();
						}
						mContext.startActivity(intent);
					}
				}
			});
		} 
		holderView.time.setText(TimeUtil.stringForTimeS(info.duration));
		if (info.isVedio) {
			holderView.videoView.setVisibility(View.VISIBLE);
		} else {
			holderView.videoView.setVisibility(View.GONE);
		}
		ImageLoader.getInstance().displayImage(info.head, holderView.icon,
				mOptions);
		final Holder holder = holderView;

		// Every tap re-anchors the shared controller to this row and installs this row's song-end
		// listener. The very first tap also creates the controller, anchored here.
		holderView.statePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap re-anchors the shared controller to this row and installs this row's
				// song-end listener. The very first tap also creates the controller, anchored
				// here.
				if (mController == null)
					mController = new PlayOneController((Activity) mContext,
							contentView);
				mController.setAnchorView(contentView);
				mController.setOnSongEndListener(
						new PlayOneController.OnSongEndListener() {
					@Override
					public void onSongStopped(int resId) {
						itemPause(workInfo,holder);
						LogUtils.d(TAG, "seekBar.isPlaying(false)");
						mController.reset();
					}
				}, position);
				
				// Three cases: a playing row pauses; the paused last item resumes; any other tap
				// opens a new one-song playlist and plays it inline. Example: row A plays, then
				// row B is tapped, so A's flag is cleared, B becomes mLastInfo and the list is
				// invalidated.
				if (workInfo.isPlaying) {
					mController.pause();
					itemPause(workInfo,holder);
					LogUtils.d(TAG, "seekBar.isPlaying(false)");
					holder.infoLayout.setVisibility(View.VISIBLE);
					holder.playingLayout.setVisibility(View.INVISIBLE);
				} else if (mController.isPaused() && workInfo == mLastInfo) {
					mController.resume();
					itemPlay(workInfo,holder);
					holder.infoLayout.setVisibility(View.INVISIBLE);
					holder.playingLayout.setVisibility(View.VISIBLE);
					LogUtils.d(TAG, "seekBar.isPaused()");
				} else {
					if (!NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity()))
						return;
					Playlist playlist = new Playlist();
					playlist.addSongSummary(info);
					PlayerEngine engine=AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
					engine.openPlaylist(playlist);
					AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
					
					// Keeps at most one item flagged as playing through this button.
					if (mLastInfo != null)
						mLastInfo.isPlaying = false;
					mLastInfo = workInfo;
					mHasPlayed = true;
					itemPlay(workInfo,holder);
					holder.infoLayout.setVisibility(View.INVISIBLE);
					holder.playingLayout.setVisibility(View.VISIBLE);
					mController.play();
					LogUtils.d(TAG, "play:" + 0);
					mController.attach(); 
					// Forces every visible row to rebind, so the previous row's icon and layouts
					// reset from its cleared isPlaying flag.
					notifyDataSetInvalidated();
				}
				
			}
		});

		// Views are recycled, so the playing look is rebuilt from the flag each time. Rows that
		// are not playing also reset their seek bar to 0.
		if (workInfo.isPlaying) {
			holderView.statePlay.setBackgroundResource(R.drawable.pause_icon);
			holderView.infoLayout.setVisibility(View.INVISIBLE);
			holderView.playingLayout.setVisibility(View.VISIBLE);
		} else {
			holderView.seekBar.setProgress(0);
			holderView.seekBar.setSecondaryProgress(0);
			holderView.statePlay.setBackgroundResource(R.drawable.play_icon);
			holderView.infoLayout.setVisibility(View.VISIBLE);
			holderView.playingLayout.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

	/**
	 * itemPlay and itemPause keep the model flag and the button icon in step.
	 */
	private void itemPlay(WorkInfo workInfo,Holder holderView) {
		workInfo.isPlaying = true;
		holderView.statePlay.setBackgroundResource(R.drawable.pause_icon);
	}

	private void itemPause(WorkInfo workInfo,Holder holderView) {
		workInfo.isPlaying = false;
		holderView.statePlay.setBackgroundResource(R.drawable.play_icon);
	}

	/**
	 * Returns the removed work. position must be within range, since List.remove throws
	 * IndexOutOfBoundsException otherwise.
	 */
	public WorkInfo deleteItem(int position) {
		WorkInfo workInfo = null;
		if (mData == null)
			return workInfo;
		
		workInfo = mData.remove(position);
		notifyDataSetChanged();
		return workInfo;
	}
	
	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	class Holder {
		TextView name;
		TextView artist;
		TextView cmt;
		TextView praise;
		ImageView icon;
		View videoView;
		TextView statePlay;
		View playingLayout;
		View infoLayout;
		TextView time;
		TextView playTime;
		SeekBar seekBar;
		TextView publicTv;
		View songLayout;
		View root;
	}

	/**
	 * Rebinds rows only after an inline play has set mLastInfo.
	 */
	@Override
	public void onSongStopped(int songId) {
		if (mLastInfo != null)
			notifyDataSetChanged();
	}

	/**
	 * Does nothing if inline play was never used, because then no controller exists.
	 */
	public void gc() {
		if (mController != null)
			mController.gc();
	}
}
