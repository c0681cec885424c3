/*
 * Shows a list of songs in a RecyclerView, optionally behind one header view at position 0. Each
 * row shows an icon, a name, a sing count, a size and a state button whose label and style follow
 * the song's download state. Clicking the button cancels an active download, opens the singing
 * flow, or starts a download. A download waiting on storage permission is kept until a
 * B_PERMISSION_SUCCESS event arrives. Each bound song keeps a link to its ViewHolder so invalidate
 * can restyle just that row. The constructor registers on EventBus, so onDestroy must be called to
 * unregister, clear download handlers and dismiss the dialog.
 */
package com.obtalin.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.database.table.MelodyTable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.fragments.ChorusDialogFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.Downloader;
import com.obtalin.model.DownloadInfo;
import com.obtalin.model.SongInfo;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载,试唱,更多
 */
public class TabSongListAdapter extends RecyclerView.Adapter<TabSongListAdapter.ViewHolder>implements IDataAdapter<List<SongInfo>> {

    public static final String TAG = "TabSongListAdapter";

    /**
     * The backing list of songs, without the header, so adapter positions are one ahead of list
     * indexes when a header is set. Adapter-side mutations lock on the list itself.
     */
    protected List<SongInfo> mData;
    /**
     * Built once in the constructor: default_image is shown while loading, on failure and for an
     * empty URI, and results are cached in memory and on disk.
     */
    protected DisplayImageOptions options;

    /**
     * When true, onBindViewHolder also attaches a row click that opens WorkActivity for chorus
     * songs and SongInfoActivity for the others.
     */
    private boolean mIsInnerClick;//如果此adapter的item中点击事件放在外面需要处理的,设为false;
    private boolean isPause;              //是否暂停
    /**
     * Set by onDestroy; after that, invalidate does nothing.
     */
    private boolean isOnDestroy;       //是否已经销毁
    /**
     * True only between a permission request made by handleStateButton and the
     * B_PERMISSION_SUCCESS event that consumes it.
     */
    private volatile boolean mRequestAuthority;
    /**
     * The song whose download was held back while permission was requested.
     */
    private SongInfo mTempInfo;

    private Context mContext;
    protected LayoutInflater _layoutInflater;
    /**
     * When true, invalidate rebinds the whole list instead of restyling a single row.
     */
    private boolean mIsNoScrollView;//是否是不可滑动的
    /**
     * When non-null, it takes position 0 and getItemCount adds one.
     */
    private View mHeaderView;
    private static final int BASE_NUM = 10000;
    private static final int IS_HEADER = 2;
    private static final int IS_NORMAL = 1;
    private static final int IS_FOOTER = 3;

    /**
     * Suffix read once from resources and appended to each song's sing count.
     */
    private String mSingText;


    /**
     * Row clicks are handled inside the adapter by default.
     */
    public TabSongListAdapter(Context context, boolean isNoScrollView) {
        this(context, isNoScrollView, true);
    }

    /**
     * The context must be a FragmentActivity if the chorus dialog is to be shown, because
     * handleStateButton casts it.
     */
    public TabSongListAdapter(Context context, boolean isNoScrollView, boolean isInnerClick) {
        mContext = context;
        mData = new ArrayList<>();
        mIsNoScrollView = isNoScrollView;
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .showImageOnLoading(R.drawable.default_image)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();

        _layoutInflater = LayoutInflater.from(context);
        mSingText = context.getResources().getString(R.string.sing_song_num);
        mIsInnerClick = isInnerClick;
        // Paired with the unregister call in onDestroy. Without it, onEventMainThread never runs.
        EventBus.getDefault().register(this);
    }

    /**
     * Replaces the contents. Handlers are removed first, while the old songs are still in mData,
     * so their holder links are dropped before the list is cleared.
     */
    public void init(List<SongInfo> list) {
        removeAllHandlers();
        synchronized (mData) {
            mData.clear();
        }
        // A null list adds nothing, so the notify below is still needed to show the cleared list.
        append(list);
        notifyDataSetChanged();
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    /**
     * 暂停
     */
    public void setPause(boolean isPause) {
        // Rebinds every row after the flag changes.
        this.isPause = isPause;
        notifyDataSetChanged();
    }

    /**
     * 加载歌曲
     */
    public void append(List<SongInfo> list) {
        // A null list is ignored, and no notification is sent.
        if (list != null) {
            synchronized (mData) {
                mData.addAll(list);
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

    public void append(SongInfo info) {
        if (info != null) {
            synchronized (mData) {
                mData.add(info);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * List.remove drops only the first song equal to info.
     */
    public void remove(SongInfo info) {
        if (info != null) {
            synchronized (mData) {
                mData.remove(info);
            }
            notifyDataSetChanged();
        }
    }

    protected boolean isDataEmpty() {
        return mData == null || mData.size() == 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        ViewHolder viewHolder = null;

        // A header-type request with no header view set falls back to a normal inflated row.
        if (viewType == IS_HEADER && mHeaderView !=null) {
            viewHolder = new ViewHolder(mHeaderView,IS_HEADER);
        } else {
            view = _layoutInflater.inflate(R.layout.listitem_tabsong_item, parent, false);
            viewHolder = new ViewHolder(view,IS_NORMAL);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always reported as header type. The create and bind methods also check
        // mHeaderView before treating it as a header.
        return  position == 0 ? IS_HEADER : IS_NORMAL;
    }

    /**
     * Row views are looked up only for IS_NORMAL holders. Header holders leave them null, which
     * setStateInfo checks through mProBar.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView singerImg;
        public TextView songName;
        public TextView singerName;
        public TextView singerNick;
        public TextView playTotal;
        public Button btnPlay;
        public ProgressBar mProBar;
        public int songID;
        /**
         * Adapter position recorded at bind time. invalidate uses it to check that the holder
         * still shows the same song.
         */
        public int position;
        public int viewType;

        public ViewHolder(View convertView, int viewType) {
            super(convertView);
            this.viewType = viewType;
            if (viewType == IS_NORMAL){
                singerImg = (ImageView)convertView.findViewById(R.id.singer_img);
                songName = (TextView)convertView.findViewById(R.id.tv_songName);
                singerNick = (TextView)convertView.findViewById(R.id.tv_singer);
                playTotal = (TextView)convertView.findViewById(R.id.tv_playTotal);
                btnPlay = (Button) convertView.findViewById(R.id.btn_play);
                singerName =(TextView)convertView.findViewById(R.id.tv_singerName);
                mProBar = (ProgressBar) convertView.findViewById(R.id.dwn_progressbar);
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The header row has nothing to bind.
        if (position == 0 && holder.viewType == IS_HEADER && mHeaderView !=null ){

        }else{
            // getItem removes the header offset. For example, with a header, position 3 reads
            // mData index 2.
            final SongInfo info = getItem(position);
            if (info != null) {
                // The icon URI is stored as the tag, so AnimateFirstDisplayListener ignores
                // bitmaps that arrive for an earlier song in a recycled view.
                holder.singerImg.setTag(info.icon);
                ImageLoader.getInstance().displayImage(info.icon, holder.singerImg, options, new AnimateFirstDisplayListener());
                holder.songName.setText(info.name);
                holder.position = position;
                // For example, a singCount of 12 shows as 12 followed by the mSingText suffix.
                holder.singerNick.setText(info.singCount+ mSingText);
                holder.playTotal.setText(info.size + "M");

                // Brings the in-memory state in line with Downloader, so a song still downloading
                // is redrawn with state 102 and its current progress.
                if(Downloader.getInstance().isDownloading(info.id)) {
                    info.downloadInfo.state = 102;
                    info.downloadInfo.progress = Downloader.getInstance().getProgress(info.id);
                }

                // Back-reference used by invalidate to restyle this row. removeAllHandlers clears
                // it.
                info.holder = holder;
                if (info.isChorus) {//合唱
                    holder.singerName.setText(mContext.getString(R.string.who_launch_chorus,info.artist) );
                } else{
                    holder.singerName.setText(info.artist);
                }
                // 设置当前歌曲的状态
                setStateInfo(holder, info);
                if(mIsInnerClick){
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Inside SongInfoActivity, row clicks do not navigate.
                            if ( !(mContext instanceof SongInfoActivity)){
                                if (info.isChorus) {
                                    Intent intent = new Intent(mContext, WorkActivity.class);
                                    intent.putExtra("songId", (long) info.id);
                                    ActivityManager.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(mContext, SongInfoActivity.class);
                                    intent.putExtra("songInfo", info);
                                    ActivityManager.startActivity(intent);
                                }
                            }

                        }
                    });
                }
                // The state is read when the button is clicked, not when the row is bound, so
                // later state changes decide the action.
                holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the adapter position, and handleStateButton looks the song up
                        // again through getItem.
                        handleStateButton(info.downloadInfo.state, position, v);
                    }
                });
            }
        }

    }

    @Override
    public int getItemCount() {
        int count = mData == null ? 0 : mData.size();
        // For example, five songs plus a header gives six items.
        return mHeaderView == null ? count : count + 1;
    }

    /**
     * 根据位置获取列表中的数据
     */
    public SongInfo getItem(int i) {
        // Returns null for the header position, for an empty list and for positions past the end.
        // For example, with a header and five songs, position 6 gives null and position 5 gives
        // mData index 4.
        SongInfo info = null;
        if (!isDataEmpty()) {
            if (mHeaderView != null) {
                if (i==0) {

                } else {
                    if (i < mData.size() + 1) {
                        info = mData.get(i - 1);
                    }
                }
            } else {
                if (i < mData.size()) {
                    info = mData.get(i);
                }
            }
        }
        return info;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 检测所有的当前列表的状态
     */
    public void checkAllDownload() {
        // Walks adapter positions, so the header position yields null and is skipped.
        for (int i = 0; i < getItemCount(); i++) {
            SongInfo info = getItem(i);
            if (info != null) {
                info.checkDownload();
            }
        }
    }

    /**
     * 设置歌曲下载的状态
     */
    public void setStateInfo(ViewHolder holder, SongInfo info) {
        // Header holders have no progress bar, so they are skipped here.
        if (holder == null || holder.mProBar == null) {
            return;
        }

        String msg = null;
        switch (info.downloadInfo.state) {
            // State 107, which handleStateButton ignores on click, shows the wait label, hides the
            // progress bar and uses the red button background.
            case 107:
                msg = mContext.getResources().getString(R.string.wait);
                holder.mProBar.setVisibility(View.GONE);
                holder.btnPlay.setTextColor(0xFFF03849);
                holder.btnPlay.setBackgroundResource(R.drawable.choose_song_button_red_bg);
                break;
            // State 103 is the state where clicking starts singing. It shows the chorus or
            // extemportize label on the finished background.
            case 103:
                if (info.isChorus) {
                    msg = mContext.getResources().getString(R.string.chorus);
                } else {
                    msg = mContext.getResources().getString(R.string.extemportize);
                }
                holder.mProBar.setVisibility(View.GONE);
                holder.btnPlay.setTextColor(0xFFFFFFFF);
                holder.btnPlay.setBackgroundResource(R.drawable.choose_song_over_bg);
                break;
            // States 101 and 102 are the ones cancelled on click. They show the cancel label and a
            // progress bar filled from downloadInfo.progress.
            case 101:
            case 102:
                msg = mContext.getResources().getString(R.string.cancel);
                initDowloadView(holder, info);
                break;
            // Every other state, including 100 and 105 as set in this class, shows the chorus or
            // sing label.
            default:
                if (info.isChorus) {
                    msg = mContext.getResources().getString(R.string.chorus);
                } else {
                    msg = mContext.getResources().getString(R.string.sing);
                }

                holder.mProBar.setVisibility(View.GONE);
                holder.btnPlay.setTextColor(0xFFF03849);
                holder.btnPlay.setBackgroundResource(R.drawable.choose_song_button_red_bg);
                break;
        }

        if (msg != null) {
            holder.btnPlay.setText(msg);
        }
    }

    /**
     * EventBus calls this on the main thread because of the method name. Only this adapter's
     * pending request is served, and the flag is cleared before downSong so a repeated event
     * cannot start the same download twice.
     */
    public void onEventMainThread(EventData event){
        switch(event.type){
            case ClientEvent.B_PERMISSION_SUCCESS: {
                if (mRequestAuthority && mTempInfo != null) {
                    mRequestAuthority = false;
                    Downloader.getInstance().downSong(mTempInfo);
                }
            }break;
        }
    }

    private ChorusDialogFragment mDialogFragment;

    public void onDestroy() {
        // Set first, so any invalidate triggered during teardown is ignored.
        isOnDestroy = true;
        removeAllHandlers();
        EventBus.getDefault().unregister(this);
        if(mDialogFragment!=null)
            mDialogFragment.dismissAllowingStateLoss();
    }

    private void initDowloadView(ViewHolder holder, SongInfo info) {
        holder.mProBar.setVisibility(View.VISIBLE);
        holder.mProBar.setProgress(info.downloadInfo.progress);
        holder.btnPlay.setTextColor(0xFFFFFFFF);
        holder.btnPlay.setBackgroundResource(R.drawable.choose_song_button_dwning_bg);
    }

    /**
     * 处理状态按钮
     */
    public void handleStateButton(final int state, final int pos, View v) {
        // A null song, as for the header or a stale position, ends the click with no action.
        final SongInfo info = getItem(pos);
        if (info == null) {
            return;
        }

        switch (state) {
            case 101:
            case 102: {//取消下载
                // Pausing and setting state 105 sends the next click to the default branch, which
                // starts the download again.
                Downloader.getInstance().pause(info);
                info.downloadInfo.state = 105;
                invalidate(info);
            }
            break;
            case 103:{//唱歌
                // The record says the song is downloaded but the file is gone, so the table row is
                // deleted and state 100 puts the button back to its default label.
                if(!info.isDownloaded()){
                    TipHelper.showShort(R.string.file_not_exist, Gravity.CENTER);
                    //文件被删除
                    MelodyTable.delete("_id=?", new String[]{String.valueOf(info.id)});
                    info.downloadInfo.state = 100;
                    invalidate(info);
                }else{
                    // Chorus songs go straight to the lyric screen. Other songs open the dialog
                    // fragment.
                    if(info.isChorus){
                        IntentHelper.startLyricMarketActivity(info, false);
                    } else {
                        // One dialog fragment is reused across clicks, and setInfo swaps in the
                        // clicked song.
                        if (mDialogFragment == null) {
                            mDialogFragment = ChorusDialogFragment.newFragment(info);
                        } else {
                            mDialogFragment.setInfo(info);
                        }

                        FragmentActivity activity = (FragmentActivity) mContext;
                        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
                        // Removing and adding in the same transaction lets the reused fragment be
                        // shown again without being added twice. commitAllowingStateLoss still
                        // commits after the activity's state has been saved.
                        if (mDialogFragment != null) {
                            t.remove(mDialogFragment);
                        }
                        t.add(mDialogFragment,"chorusFragment");
                        t.commitAllowingStateLoss();
                    }
                }
            }
            break;
            // Clicks in the waiting state do nothing.
            case 107: {
                //wait
            }
            break;
            default:
                // The file is already present, so the song is recorded in MelodyTable and moved to
                // 103, which gives it the sing or chorus label.
                if(info.isDownloaded()){
                    MelodyTable.insert(info.toContentValues());
                    info.downloadInfo.state = 103;
                }else{
                    // The current activity must be a BaseActivity, because requestPermission is
                    // called on it.
                    BaseActivity activity = (BaseActivity)ActivityManager.getInstance().currentActivity();
                    // The download is held back only when storage is mounted and write permission
                    // is missing; the song is kept so the B_PERMISSION_SUCCESS event can start it
                    // after the grant.
                    if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                            && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                        // The break skips invalidate, so the row keeps its look until
                        // onEventMainThread starts the download.
                        activity.requestPermission();
                        mRequestAuthority = true;
                        mTempInfo = info;
                        break;
                    }
                    Downloader.getInstance().downSong(info);
                }
                invalidate(info);
                break;
        }
    }

    /**
     * 移除所有的Handler
     */
    public void removeAllHandlers() {
        // Called before the list is cleared and on destroy. It walks adapter positions, so the
        // header entry is skipped as null.
        int size = getItemCount();
        for (int idx = 0; idx < size; ++idx) {
            SongInfo song = getItem(idx);
            if(song!=null) {
                DownloadInfo task = song.downloadInfo;
                if (task != null) {
                    task.removeHandler();
                }
                // Without this, invalidate could restyle a holder that has since been recycled for
                // another list.
                song.holder = null;
            }
        }
    }

    private void invalidate(SongInfo songInfo) {
        if (isOnDestroy) return;
        if (mIsNoScrollView) {//不可滚动
            notifyDataSetChanged();
        } else {
            // Holders are recycled, so the song now bound at the holder's position must have the
            // same id before its row is restyled.
            if (songInfo.holder != null) {
                SongInfo info = getItem(songInfo.holder.position);
                if (info != null && info.id == songInfo.id) {
                    if (songInfo != null && info != null) {
                        // Copies the download state onto the list's own instance when a different
                        // object with the same id was passed in.
                        info.downloadInfo = songInfo.downloadInfo;
                    }
                    setStateInfo(info.holder, songInfo);
                }
            }
        }
    }

    /**
     * 图片显示监听器
     */
    protected class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The tag comparison keeps a late bitmap from overwriting a view that now shows
            // another song's icon.
            Object obj = view.getTag();
            if (loadedImage != null && imageUri.equals(obj)){
                ImageView imageView = (ImageView) view;
                imageView.setImageBitmap(loadedImage);
            }
        }
    }

    /**
     * 加载更多数据
     */
    @Override
    public void notifyDataChanged(List<SongInfo> data, boolean isRefresh) {
        // A refresh goes through init, which also removes handlers. Paging appends to the end.
        if(isRefresh){
            init(data);
            return;
        }
        mData.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public List<SongInfo> getData() {
        // Returns the backing list itself, so changes made by the caller reach the adapter
        // directly.
        return mData;
    }

    @Override
    public boolean isEmpty() {
        // With a header set, this is false even when there are no songs.
        return getItemCount() == 0;
    }


}
