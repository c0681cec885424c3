/*
 * Lists running downloads first, then the songs stored in the melody table, newest first, in one
 * list built on TabSongListAdapter. Positions below the running-download count come from
 * Downloader's live task list, wrapped in SongInfo objects cached by id. Later positions are
 * shifted down by that count into the parent's list, which requery fills from the database.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.database.DbHelper;
import com.obtalin.manager.Downloader;
import com.obtalin.model.DownloadInfo;
import com.obtalin.model.SongInfo;
import com.obtalin.template.OnItemClickListener;

import java.util.List;

public class DownSongAdapter extends TabSongListAdapter {

    /**
     * Keyed by song id, so repeated getItem calls for the same running task return the same
     * SongInfo object.
     */
    private SparseArray<SongInfo> mCacheMap = new SparseArray<SongInfo>();
    private OnItemClickListener mItemClickListener;

    public DownSongAdapter(Context 	context, boolean isNoScrollView) {
        super(context, isNoScrollView, false);
        requery();
    }

    @Override
    public int getItemCount() {
        SparseArray<SongInfo>tasks = Downloader.getInstance().getRunningInfos();
        // The running count is read from Downloader on every call, so the list length follows the
        // live number of tasks.
        return super.getItemCount() + tasks.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // position is the one captured when this row was bound.
                    mItemClickListener.onItemClick(v, position);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed on running downloads.
                if(isDownloadingItem(position)) return false;
                if (mItemClickListener != null) {
                    return mItemClickListener.onItemLongClick(v, position);
                }
                return true;
            }
        });
    }

    // Running downloads are listed before the stored songs
    public boolean isDownloadingItem(int position) {
        SparseArray<SongInfo>tasks = Downloader.getInstance().getRunningInfos();
        int downCount = tasks.size();
        return position < downCount;
    }

    @Override
    public SongInfo getItem(int position) {
        SparseArray<SongInfo>tasks = Downloader.getInstance().getRunningInfos();
        int downCount = tasks.size();
        SongInfo info = null;
        // With 2 running tasks, position 1 is the second task and position 5 maps to stored song 3
        // in the parent's list.
        if (position < downCount) {
            int id = tasks.valueAt(position).id;
            info = mCacheMap.get(id);
            if(info == null){
                info = new SongInfo(tasks.valueAt(position));
                mCacheMap.put(info.id, info);
            }
        } else {
            info = super.getItem(position - downCount);
        }
        return info;
    }

    public void requery() {
        String sql = "select * from melody ORDER BY date DESC;";
        List<SongInfo> list = (List<SongInfo>)DbHelper.getInstance().query(sql, null, SongInfo.class);
        init(list);
    }

    @Override
    public void removeAllHandlers(){
        super.removeAllHandlers();

        int len = mCacheMap.size();
        for(int i = 0; i < len; i += 1){
            SongInfo songInfo = mCacheMap.valueAt(i);
            if(songInfo != null){
                DownloadInfo downloadInfo = songInfo.downloadInfo;
                if(downloadInfo != null){
                    downloadInfo.removeHandler();
                }
            }
            songInfo.holder = null;
        }
    }

    public void trash() {
        // The cached wrappers are dropped after onDestroy, so later getItem calls build new ones
        // from the current tasks.
        onDestroy();
        mCacheMap.clear();
    }

}
