/*
 * A RecyclerView adapter that lists the user's chorus entries. An optional header view can sit at
 * position 0, and when it does, every data index is the adapter position minus one. Tapping a row
 * builds a playlist that starts at the tapped entry and wraps around the list, then opens
 * WorkActivity. A long press asks for confirmation and requests a delete from SongDataMgr. The
 * delete result comes back later as a ClientEvent through EventBus, and onEventMainThread handles
 * it using the row saved in mDelPosition. The constructor registers with EventBus, so the owner
 * must call onDestroy to unregister. It also implements IDataAdapter, so an MVCHelper can feed
 * refresh and load-more pages through notifyDataChanged.
 */
package com.obtalin.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.database.table.LocalSongTable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.Downloader;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.ChorusInfo;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.PlayerHelper;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MyChorusAdapter extends RecyclerView.Adapter<MyChorusAdapter.ViewHolder> implements IDataAdapter<List<ChorusInfo>> {
	public static final String TAG = "MyChorusAdapter";
	private Context mContext;
	protected List<ChorusInfo> mData;
	protected LayoutInflater _layoutInflater;
	private String mSingText;
	private boolean mIsInnerClick;
	/**
	 * Holds the adapter position of the row awaiting a delete result, including the header offset.
	 * -1 means no delete is pending.
	 */
	private int mDelPosition = -1;
	private SongInfo mTempInfo;
	protected DisplayImageOptions options;
	/**
	 * View-type codes returned by getItemViewType; IS_HEADER is reported only for position 0.
	 */
	private static final int IS_HEADER = 2;
	private static final int IS_NORMAL = 1;
	
	private MVCHelper mvcHelper;
	/**
	 * Row clicks are always enabled here, and the helper is kept so that a successful delete can
	 * trigger mvcHelper.refresh().
	 */
	public MyChorusAdapter(Context context,MVCHelper mvc){
		this(context,true);
		mvcHelper=mvc;
	}
	
	/**
	 * Registers this object with the default EventBus, so onDestroy must be called later.
	 * mSingText is the suffix appended after each row's sing count.
	 */
	public MyChorusAdapter(Context context,boolean isInnerClick) {
		mContext = context;
		mData = new ArrayList<ChorusInfo>();
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image)
				.showImageOnLoading(R.drawable.default_image).cacheInMemory(true).cacheOnDisk(true).build();
		_layoutInflater = LayoutInflater.from(context);
		mSingText = context.getResources().getString(R.string.sing_song_num);
		mIsInnerClick = isInnerClick;
		EventBus.getDefault().register(this);
	}

	/**
	 * Clears and then appends. A null list leaves the data empty.
	 */
	public void init(List<ChorusInfo> datas) {
		// Only the clear is synchronized here. When datas is non-null, append adds the items and
		// notifies, and this method notifies once more.
		synchronized (mData) {
			this.mData.clear();
		}
		append(datas);
		notifyDataSetChanged();
	}
	
	private View mHeaderView;
	public void setHeaderView(View headerView){
		mHeaderView=headerView;
	}

	public void append(List<ChorusInfo> datas) {
		if (datas != null) {
			synchronized (mData) {
				mData.addAll(datas);
			}
			notifyDataSetChanged();
		}
	}

	public void clear() {
		synchronized (mData) {
			mData.clear();
		}
		notifyDataSetChanged();
	}

	public void append(ChorusInfo info) {
		if (info != null) {
			synchronized (mData) {
				mData.add(info);
			}
			notifyDataSetChanged();
		}
	}

	public void remove(ChorusInfo info) {
		if (info != null) {
			synchronized (mData) {
				mData.remove(info);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * True when the list is null or has no items; getItem uses this before indexing.
	 */
	protected boolean isDataEmpty() {
		return mData == null || mData.size() == 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder=null;
		// getItemViewType reports IS_HEADER for position 0 even when no header is set. In that
		// case this falls through and inflates a normal row with type IS_NORMAL.
		if(viewType==IS_HEADER&&mHeaderView!=null){
			holder=new ViewHolder(mHeaderView,IS_HEADER);
		}else{
			View view=_layoutInflater.inflate(R.layout.my_chorus_item, parent,false);
			holder=new ViewHolder(view,IS_NORMAL);
		}
		return holder;
	}

	@Override
	public int getItemViewType(int position) {
		return position==0?MyChorusAdapter.IS_HEADER:MyChorusAdapter.IS_NORMAL;
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The header view is supplied from outside, so there is nothing to bind for it.
		if(position==0&&holder.viewType==MyChorusAdapter.IS_HEADER&&mHeaderView!=null){
			return;
		}
		// getItem turns the adapter position into a data index, skipping the header when one is
		// set.
		ChorusInfo chorusInfo = getItem(position);
		final SongInfo info = chorusInfo.songInfo;
		if(info==null){
			return;
		}
		ImageLoader.getInstance().displayImage(info.icon, holder.singerImg, options, null);
		holder.songName.setText(info.name);
		holder.position = position;

		holder.singTotal.setText(info.singCount + mSingText);
		// A download in progress overrides the stored state and progress with the Downloader's
		// live values before the row is shown.
		if (Downloader.getInstance().isDownloading(info.id)) {
			info.downloadInfo.state = 102;
			info.downloadInfo.progress = Downloader.getInstance().getProgress(info.id);
		}
		// When mIsInnerClick is false, no click listener is attached here.
		if (mIsInnerClick) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity()))
						return;
					Intent intent = new Intent(mContext, WorkActivity.class);
					// With a header, adapter position 3 maps to data index 2; without one, the
					// index equals the position.
					int dataIndex = mHeaderView != null ? position - 1 : position;
					SongSummary songInfo=mData.get(dataIndex).songSummary;
					// If this song is already playing, WorkActivity opens without rebuilding the
					// playlist or restarting playback.
					if (PlayerHelper.isSongPlaying(songInfo.songID, songInfo)) {
						mContext.startActivity(intent);
					} else {
						// The playlist is rotated so the tapped entry comes first. Example: 5
						// items and dataIndex 2 give the order 2,3,4,0,1, and REPEAT mode then
						// loops the whole list.
						Playlist playlist = new Playlist();
						int size=mData.size();
						for(int i=dataIndex;i<size;i++){
							playlist.addSongSummary(mData.get(i).songSummary);
						}
						for(int i=0;i<dataIndex;i++){
							playlist.addSongSummary(mData.get(i).songSummary);
						}
						PlayerEngine engine=AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
						engine.openPlaylist(playlist);
						engine.setPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);
						intent.putExtra("info", chorusInfo.songSummary);
						// For video, the engine is stopped and the "play" extra is passed to
						// WorkActivity; audio starts in the engine right away.
						if(chorusInfo.songSummary.isVedio){
							engine.stop();
							intent.putExtra("play", true);
						}else{
							engine.play();
						}
						mContext.startActivity(intent);
					}
				}
			});
		}

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final AlertDialog dialog = AlertDialog.newInstance(mContext.getString(R.string.title_tip), mContext.getString(R.string.delete_song),
						mContext.getString(R.string.ok), mContext.getString(R.string.cancel));
				dialog.setPositiveClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Deletion completes asynchronously as ClientEvent B_DEL_SONG. mDelPosition
						// records the row, so only one pending delete is tracked and a later
						// long-press overwrites it.
						mDelPosition = position;
						SongDataMgr.getInstance().deleteMySong(info.id);
						dialog.dismissAllowingStateLoss();
					}
				});
				dialog.setNegativeClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismissAllowingStateLoss();
					}
				});
				dialog.setTextGravity(Gravity.CENTER);
				// Assumes the adapter was created with a FragmentActivity context, because the
				// dialog needs its support FragmentManager.
				FragmentActivity activity = (FragmentActivity) mContext;
				dialog.show(activity.getSupportFragmentManager(), "deleteSong");
				// Returning true consumes the long press, so no click fires after it.
				return true;
			}
		});

		holder.btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startSongInfoActivity(info);
			}
		});
	}

	private void startSongInfoActivity(SongInfo info) {
		Intent intent = new Intent(mContext, SongInfoActivity.class);
		intent.putExtra("songInfo", info);
		ActivityManager.startActivity(intent);
	}

	/**
	 * EventBus calls this method on the main thread. Only B_DEL_SONG is handled, and it is ignored
	 * unless a delete is pending.
	 */
	public void onEventMainThread(ClientEvent event) {
		switch (event.type) {

		case ClientEvent.B_DEL_SONG: {
			if (mDelPosition < 0) {
				break;
			}
			// A status of 0 means success. The local song row is then marked unpublished by
			// songID, the entry is dropped from the list and, if a helper exists, the list is
			// refreshed from the source.
			int status = (Integer) event.data;
			if (status == 0) {
				ChorusInfo chorusInfo = getItem(mDelPosition);
				if (chorusInfo != null) {
					TipHelper.showShort(R.string.delete_song_success);
					ContentValues values = new ContentValues();
					values.put("publish", 0);
					LocalSongTable.updateBySongId(values, chorusInfo.songSummary.songID);
				}
				mData.remove(chorusInfo);
				this.notifyDataSetChanged();
				if (mvcHelper != null) {
					mvcHelper.refresh();
				}
			} else {
				TipHelper.showShort(R.string.delete_song_failed);

			}
			// Cleared whether the delete succeeded or failed, so the next event is ignored until
			// another delete is requested.
			mDelPosition = -1;
			break;
		}

		default:
			break;
		}
	}




	@Override
	public int getItemCount() {
		// Counts one extra row for the header when it is set.
		int notHeader=mData == null ? 0 : mData.size();
		return (mHeaderView != null) ? 1 + notHeader : notHeader;
	}
	
	 /**
	  * Returns null for the header position or any out-of-range position. Example: with a header
	  * and 3 items, position 3 returns mData.get(2), and position 4 returns null.
	  */
	 public ChorusInfo getItem(int position) {
		ChorusInfo chorusInfo = null;
		if (!isDataEmpty()) {
			if (mHeaderView == null) {
				if (position < mData.size()) {
					chorusInfo = mData.get(position);
				}
			} else{
				if (position != 0 && position < mData.size()+1) {
					chorusInfo = mData.get(position-1);
				}
			} 
		}
		return chorusInfo;
	}

	 
	 
	/**
	 * The id is just the position, so ids move whenever items are added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void onDestroy() {
		EventBus.getDefault().unregister(this);
	}



	/**
	 * Header holders are built with IS_HEADER, so their view fields stay null; only normal rows
	 * look up their child views.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView singerImg;
		public TextView songName;
		public TextView singTotal;
		public Button btnPlay;
		public int songID;
		public int position;
		public int viewType;

		public ViewHolder(View itemView,int type) {
			super(itemView);
			viewType=type;
			if(type==IS_NORMAL){
				singerImg = (ImageView) itemView.findViewById(R.id.singer_img);
				songName = (TextView) itemView.findViewById(R.id.tv_songName);
				singTotal = (TextView) itemView.findViewById(R.id.tv_sing_total);
				btnPlay = (Button) itemView.findViewById(R.id.chorus_info_btn);
			}

		}
	}


	/**
	 * With isRefresh the page replaces the list; otherwise it is appended. data must be non-null
	 * because addAll is called on it directly.
	 */
	@Override
	public void notifyDataChanged(List<ChorusInfo> data, boolean isRefresh) {
		if(isRefresh)
			mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}


	@Override
	public List<ChorusInfo> getData() {
		// Returns the live backing list, not a copy.
		return mData;
	}

	@Override
	public boolean isEmpty() {
		return mData==null?true:mData.isEmpty();
	}

}
