/*
 * Adapts a list of recorded songs for a sticky-header list, grouping rows into day sections and
 * letting one row at a time expand into an inline player. The constructor and remove build two
 * parallel arrays: the index where each day starts and that day's header label. getHeaderView,
 * getHeaderId and the SectionIndexer methods all read these arrays. setOpenView expands a row and
 * wires its play button through setCbChanged; that button drives a shared PlayOneController and
 * the app's player engine. closeView, remove and gc stop that playback through PlayerService. Each
 * row's play state lives in LocalSongInfo.state: 0 idle, 1 playing, 2 paused.
 */
package com.obtalin.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SeekBar;
import android.widget.TextView;

import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.SongCommitActivity;
import com.obtalin.component.stickylistheaders.StickyListHeadersAdapter;
import com.obtalin.controller.PlayOneController;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.SongSummary;
import com.obtalin.service.PlayerService;
import com.obtalin.util.TimeFormatHelper;
import com.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalSongAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	/**
	 * Offset added to section numbers so header ids start at 256; rows with the same section share
	 * one header.
	 */
	private static final int HEAD_ID = 256;
	private static final String TAG=LocalSongAdapter.class.getSimpleName();

	private final Activity mContext;
	
	private List<LocalSongInfo> mData;

	private LayoutInflater mInflater;

	private int[] mSectionIndices;
	private String[] mSectionStrings;

	private DisplayImageOptions options;

	private PlayOneController mController;
	
	/**
	 * Position of the row whose song was last loaded into the player, or -1 if none; remove shifts
	 * it so it keeps pointing at the same song.
	 */
	private int mLastPosition = -1;
	/**
	 * Set once any song has been started; stopMusic does nothing until then.
	 */
	private boolean mHasPlayed;
	/**
	 * Prefix placed before each row's record time in the singer-name field.
	 */
	private String mShakelight;
	/**
	 * The single expanded row's view and its data; getView refreshes mOpenView when a recycled
	 * view shows the expanded item.
	 */
	private View mOpenView;
	private LocalSongInfo mOpenInfo;
    private String mRecordString;
	static class ViewHolder{
		public ImageView singerImg;
		public TextView songName;
		public TextView singerName;
		public TextView time;
		public TextView publish;
		public ImageButton playCb;
		public TextView leftTv;
		public SeekBar seekBar;
		public ImageView markIv;
		public View root;
	}
	
	class HeaderViewHolder{
		TextView text;
	}
	
	public LocalSongAdapter(List<LocalSongInfo> data,Activity context){
		this.mData=data;
		this.mContext = context;
		mInflater=LayoutInflater.from(mContext.getApplicationContext());
		// Section arrays are built only for a non-empty list; with an empty list they stay null.
		if(data.size()>0) {
			mSectionIndices=getSectionIndices();
			mSectionStrings=getSectionStrings();
		}
		this.options = AppApplication.getContext().getImageOptions();
		mShakelight = context.getResources().getString(R.string.record_at_time);
        mRecordString = context.getResources().getString(R.string.record);
	}
	
	/**
	 * Assumes mData is ordered newest first. A section starts at the first record older than the
	 * current section's day boundary. Example: item 0 recorded on day D at 15:00 sets the boundary
	 * to D's start; an item on D at 09:00 gives a negative difference and stays; one on D-1 at
	 * 22:00 gives a positive one, so its index begins a section and the boundary moves to D-1's
	 * start.
	 */
	private int[] getSectionIndices() {
		if(getCount()<=0) {
			return null;
		}
		ArrayList<Integer> sectionIndices=new ArrayList<Integer>();
		sectionIndices.add(0);
		Date lastDate=mData.get(0).recordDate;
		TimeFormatHelper format=TimeFormatHelper.getInstance();
		lastDate=new Date(format.beginOfDate(lastDate));
		for(int i=1;i<mData.size();i++) {
			Date recordDate=mData.get(i).recordDate;
			long value = lastDate.getTime()-recordDate.getTime();
			if(value>0) {
				sectionIndices.add(i);
				lastDate=new Date(format.beginOfDate(recordDate));
			}
		}
		int[] sections=new int[sectionIndices.size()];
		for(int i=0;i<sectionIndices.size();i++) {
			sections[i]=sectionIndices.get(i);
		}
		return sections;
	}

	/**
	 * Labels each section with the formatted date of the record at its first index, so labels line
	 * up one-to-one with mSectionIndices.
	 */
	private String[] getSectionStrings() {
		int count=mSectionIndices.length;
		TimeFormatHelper format=TimeFormatHelper.getInstance();
		String[] headerStr=new String[count];
		for(int i=0;i<count;i++) {
			int index=mSectionIndices[i];
			Date date=mData.get(index).recordDate;
			headerStr[i]=format.getDateToString(date);
		}
		return headerStr;
	}
	
	
	
	/**
	 * Removes the row, deletes its table entry and its file on disk, and rebuilds the sections. If
	 * the removed song is the open one, playback is stopped first.
	 */
	public void remove(int position){
		LocalSongInfo si=mData.remove(position);
		// Rows after the removed one shift up by one, so mLastPosition is moved to keep tracking
		// the same song.
		if(position < mLastPosition){
			mLastPosition--;
		}else if(position == mLastPosition){
			mLastPosition = -1;
		}
		if(mOpenInfo == si){
			stopMusic();
		}
		if(mData.size()>0) {
			mSectionIndices=getSectionIndices();
			mSectionStrings=getSectionStrings();
		}
		LocalSongTable.delete(si.id, si.path);
		File file=new File(si.path);
		if(file.exists()){
			file.delete();
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Sends a "stop" action to PlayerService and drops the controller; exceptions from starting
	 * the service are caught and ignored.
	 */
	private void stopMusic(){
		if(mHasPlayed == false){
			return;
		}
		try{
			 final Intent intent = new Intent(mContext, PlayerService.class);
	         intent.setAction("stop");
	         mContext.startService(intent);
	         mController =  null;
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Tapping an expanded row collapses it. Tapping another row first collapses the previously
	 * open row, resetting its progress, icon and remaining-time text. It then expands the tapped
	 * row and wires its play button. Any playing controller is paused first in both cases.
	 */
	public void setOpenView(final View view,final int position){
		final LocalSongInfo info = mData.get(position);
		if(mController != null){
			mController.pause();
		}
		if(info.isExpand){
			closeView(view, info);
		}else{
			final int index = position;
			if(this.mOpenView != null){
				mOpenView.findViewById(R.id.item_play_layout).setVisibility(View.GONE);
				View mOpenInfoLayout = mOpenView.findViewById(R.id.item_info_layout);
				mOpenInfoLayout.setOnClickListener(null);
				mOpenInfoLayout.setClickable(false);
				mOpenInfo.isExpand = false;
				mOpenInfo.state = 0;
				ViewHolder mOpenViewHolder  = (ViewHolder) mOpenView.getTag();
				mOpenViewHolder.seekBar.setProgress(0);
				mOpenViewHolder.playCb.setImageResource(R.drawable.play_icon);
				
				mOpenViewHolder.leftTv.setText(getTimeStringBys(mOpenInfo.duration));
				mOpenView.setBackgroundColor(Color.WHITE);
			}
			
			this.mOpenView = view.findViewById(R.id.local_song_layout);
			mOpenView.setBackgroundColor(Color.LTGRAY);
			mOpenInfo = mData.get(position);
			// The holder is read from the view's tag, which getView set when it created the row.
			final ViewHolder vh = (ViewHolder) mOpenView.getTag();

			mOpenView.findViewById(R.id.item_info_layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the info area of an open row pauses it and then collapses it.
					itemPause(info,vh);		
					closeView((View) v.getParent(),mOpenInfo);
				}
			});
			mOpenView.findViewById(R.id.item_play_layout).setVisibility(View.VISIBLE);
			mOpenInfo.isExpand = true;
			setCbChanged(vh, info, index);
		}			
	}
	
	/**
	 * Collapses a row back to idle (state 0). If a controller exists, it also stops playback and
	 * discards the controller, so the next play creates a fresh one.
	 */
	private void closeView(View view,LocalSongInfo info){
		view.findViewById(R.id.item_play_layout).setVisibility(View.GONE);
		view.findViewById(R.id.item_info_layout).setOnClickListener(null);
		view.findViewById(R.id.item_info_layout).setClickable(false);
		view.setBackgroundColor(Color.WHITE);
		this.mOpenView = null;
		info.isExpand = false;
		info.state = 0;
		if(mController != null){
			mController.stop();
			stopMusic();
			mController = null;
		}
	}

	public View getOpenView() {
		return mOpenView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if(convertView==null) {
			holder=new HeaderViewHolder();
			convertView=mInflater.inflate(R.layout.local_song_item_header, parent, false);
			holder.text=(TextView) convertView.findViewById(R.id.item_text);
			convertView.setTag(holder);
		}else {
			holder=(HeaderViewHolder) convertView.getTag();
		}
		// The header text is the section's date label followed by the "record" string.
		String result=mSectionStrings[getSectionForPosition(position)];
		holder.text.setText(result + mRecordString);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return getSectionForPosition(position)+HEAD_ID;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public LocalSongInfo getItem(int i) {
		return mData.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder=new ViewHolder();
			convertView = mInflater.inflate(R.layout.local_song_item, parent, false);
			holder.singerImg=(ImageView) convertView.findViewById(R.id.singer_img);
			holder.songName=(TextView) convertView.findViewById(R.id.tv_songName);
			holder.singerName=(TextView) convertView.findViewById(R.id.tv_singerName);
			holder.time=(TextView) convertView.findViewById(R.id.tv_time);
			holder.publish=(TextView) convertView.findViewById(R.id.tv_publish);
			holder.playCb = (ImageButton)convertView.findViewById(R.id.local_pause);
			holder.leftTv = (TextView)convertView.findViewById(R.id.time);
			holder.seekBar = (SeekBar)convertView.findViewById(R.id.mediacontroller_progress);
			holder.markIv = (ImageView)convertView.findViewById(R.id.mark_iv);
			holder.root = convertView;
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		final LocalSongInfo info = mData.get(position);
		
		// The singer-name field shows the record time rather than a singer.
		holder.singerName.setText(mShakelight + TimeFormatHelper.getInstance().getStringWithHM(info.recordDate));
		int markResId = 0;
		// The video case falls through on purpose so its tag survives the check below. The two
		// chorus cases use the other tag.
		switch(info.recordModel){
			case SingRecordData.RECORD_MODEL_VIDEO:
				markResId = R.drawable.ic_tag_mv;
			case SingRecordData.RECORD_MODEL_CHORUS:
			case SingRecordData.RECORD_MODEL_CHORUS_VIDEO:
				markResId = markResId > 0 ? markResId : R.drawable.ic_tag_coo;
				holder.markIv.setImageResource(markResId);
				holder.markIv.setVisibility(View.VISIBLE);
				break;
			// Rows with any other model show a third tag only when their id is 0; otherwise the
			// tag is hidden.
			default:
				if(info.id == 0){
					holder.markIv.setVisibility(View.VISIBLE);
					holder.markIv.setImageResource(R.drawable.ic_tag_cantata);
				} else {
					holder.markIv.setVisibility(View.GONE);
				}
				break;
		}
		
		
		holder.songName.setText(info.name);
		String timeStr = getTimeStringBys(info.duration);
		holder.time.setText(timeStr);
		setPublishText(holder.publish, info.isPublish, info);
			
		//set play time text
		if(info.state == 0){
		   holder.leftTv.setText(timeStr);
		}else if(mController != null){
			holder.leftTv.setText(mController.getLeftTimeString());
		}
		
		// The open row's listeners are attached again here, because recycled views lose their
		// previous bindings.
		if (info.isExpand) {
			mOpenView = convertView;
			convertView.findViewById(R.id.item_play_layout).setVisibility(View.VISIBLE);
			final View infoLayout=convertView.findViewById(R.id.item_info_layout);
			infoLayout.setClickable(true);
			infoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeView((View) v.getParent(),mOpenInfo);
				}
			});
			LogUtils.d(TAG, "mController isExpand");
			convertView.setBackgroundColor(Color.LTGRAY);
			//init bt click
			setCbChanged(holder, info, position);
		}else{
			convertView.findViewById(R.id.item_play_layout).setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.WHITE);
			
			// Collapsed rows clear their listeners so a recycled view keeps no handlers from an
			// earlier row.
			holder.playCb.setOnClickListener(null);
			final View infoLayout=convertView.findViewById(R.id.item_info_layout);
			infoLayout.setOnClickListener(null);
			infoLayout.setClickable(false);
		}
		
		if(info.state == 1) {
		   holder.playCb.setImageResource(R.drawable.pause_icon);
		}else{
		   holder.playCb.setImageResource(R.drawable.play_icon);
		} 
		return convertView;
	}
	
	/**
	 * A play-button tap reuses the shared controller, re-anchored to this row, or creates one. It
	 * then picks one of three actions: pause this row's song if it is playing, resume it if the
	 * controller is paused on it, or otherwise load a one-song playlist for this row and start it.
	 */
	private void setCbChanged(final ViewHolder holder, final LocalSongInfo info,final int position) {
		holder.playCb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mController != null){
					mController.setAnchorView(holder.root);
				}else{
					mController = new PlayOneController(mContext, holder.root);
					AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
				}
				
				// The end listener is keyed by position, so only this row is reset when its song
				// stops.
				mController.setOnSongEndListener(new PlayOneController.OnSongEndListener() {
					
					@Override
					public void onSongStopped(int id) {
						if(id == position) {
							if(mController != null){
							   mController.reset();
							}   
							itemPause(info,holder);
							info.state = 0;
						}
					}
				},position);
				
				// mLastPosition ties pause and resume to the song that is currently loaded; a tap
				// on any other row starts a new song.
				if(info.state == 1 && mLastPosition == position){
					mController.pause();
					itemPause(info,holder);
				}else if(mController.isPaused() && mLastPosition == position){
					mController.resume();
					itemPlay(info,holder);
				}else{
					mLastPosition = position;
					AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
					Playlist playlist = new Playlist();
					SongSummary song = new SongSummary();
					song.songID=info.id;
					song.singerNick = info.name;
					song.url = info.path;
					playlist.addSongSummary(song);
					// The player engine receives a single-entry playlist whose url is the local
					// file path.
					PlayerEngine playerEngineInterface = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
					playerEngineInterface.openPlaylist(playlist);
					itemPlay(info,holder);
					mHasPlayed = true;
					mController.play();
					//sync the player state
					mController.attach();
				}	
			}
		});
	}
	
	/**
	 * state 1 marks a row as playing and shows the pause icon; itemPause sets state 2 and shows
	 * the play icon.
	 */
	private void itemPlay(LocalSongInfo info,ViewHolder holder) {
		info.state = 1;
		holder.playCb.setImageResource(R.drawable.pause_icon);
		LogUtils.d(TAG, "itemPlay");
	}
	
	private void itemPause(LocalSongInfo info,ViewHolder holder) {
		info.state = 2;
		holder.playCb.setImageResource(R.drawable.play_icon);
		LogUtils.d(TAG, "itemPause");
	}

	/**
	 * An unpublished row opens SongCommitActivity with the recording's settings. The result comes
	 * back to the activity under LocalSongActivity.REQUEST_PUBLISH_CODE.
	 */
	public void setPublishText(TextView tab, boolean  isPublished,final LocalSongInfo info) {
		// A published row shows the "published" text, a transparent background and no click
		// action.
		if (!isPublished) {
			tab.setBackgroundResource(R.drawable.choose_song_button_red_bg);
			tab.setTextColor(mContext.getResources().getColor(
					R.color.actionbar_bg));
			tab.setText(R.string.publish);
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, SongCommitActivity.class);
					SingRecordData recordData = new SingRecordData();
					recordData.finalMp3Path = info.path;
					recordData.musicID = info.id;
					recordData.musicName = info.name;
					
					recordData.recordScore = info.recordScore;
					recordData.headsetOn = info.headsetOn;
					recordData.reverbType = info.reverbType;
					recordData.recordDuration = info.duration;
					recordData.recordVolume = info.recordVolume;
					recordData.musicVolume = info.musicVolume;
					recordData.musicPitch = info.musicPitch;		
					
					recordData.recordModel = info.recordModel;
					recordData.lyricCutPath = info.lyricCutPath;
					recordData.isCreateChorus = info.isCreateChorus;
					
					intent.putExtra("SingRecordData", recordData);
					mContext.startActivityForResult(intent, LocalSongActivity.REQUEST_PUBLISH_CODE);
				}
			});
		} else {
			tab.setText(R.string.published);
			tab.setTextColor(mContext.getResources().getColor(R.color.defined_light_black));
			tab.setBackgroundColor(Color.TRANSPARENT);
			tab.setOnClickListener(null);
		}
	}
	
	/**
	 * Formats whole seconds as minutes and seconds, each padded to two digits. Example: 125 gives
	 * m=2, s=5, so "02:05"; minutes are not capped, so 6005 gives "100:05".
	 */
	private String getTimeStringBys(int seconds){
		int m = seconds / 60;
		int s = seconds % 60;
		StringBuffer sb = new StringBuffer();
		if(m < 10){
			sb.append('0');
		}
		sb.append(m).append(':');
		if(s < 10){
			sb.append('0');
		}
		sb.append(s);
		return sb.toString();
	}

	@Override
	public Object[] getSections() {
		return mSectionStrings;
	}

	@Override
	public int getPositionForSection(int section) {
		if(mSectionIndices.length==0) {
			return 0;
		}
		if(section>=mSectionIndices.length) {
			section=mSectionIndices.length-1;
		}else if(section<0) {
			section=0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		for(int i=0;i<mSectionIndices.length;i++) {
			if(position<mSectionIndices[i]) {
				return i-1;
			}
		}
		return mSectionIndices.length-1;
	}

	/**
	 * Stops the controller and the player service; the hosting screen calls this when it is
	 * finished with the adapter.
	 */
	public void gc() {
		if(mController != null){
			mController.stop();
		}
	   stopMusic();
	}
	
	
}
