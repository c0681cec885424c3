/*
 * Keeps song rows in a RecyclerView in step with Downloader events once register adds it as a
 * listener. Each callback scans the adapter's items for the song id and updates that song's
 * downloadInfo. A row on screen is redrawn through setStateInfo with a ViewHolder found from the
 * layout manager's first visible position. DownSongAdapter lists are instead requeried on
 * completion and redrawn in full on cancel or failure. No event does anything until setAdapter has
 * been called, and the list must use a LinearLayoutManager.
 */
package com.obtalin.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.aspsine.multithreaddownload.core.DownloadException;
import com.obtalin.R;
import com.obtalin.adapter.DownSongAdapter;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.manager.Downloader;
import com.obtalin.model.SongInfo;
import com.utils.LogUtils;

/**
 * Listens to Downloader events and refreshes the row of the matching song. The end, pause, cancel,
 * failure or wait of a download is stored in the song's downloadInfo even when its row is off
 * screen, so the row shows it when bound again; start and progress reach only rows on screen.
 */
public class DwnToViewHelper implements Downloader.DownloadCallBack
{
    private static final String TAG = DwnToViewHelper.class.getSimpleName();
    /**
     * Taken from the Downloader singleton when the helper is constructed; register and unregister
     * add and remove this helper on that same object.
     */
    private Downloader                  mDownloader = Downloader.getInstance();
    private RecyclerView mListView;
    private TabSongListAdapter          mSongAdapter;
    private boolean                     mHasHeader;

    public DwnToViewHelper(RecyclerView list, boolean hasHeader)
    {
        mHasHeader = hasHeader;
        mListView = list;
        LogUtils.d(TAG, "context:" + list.getContext().getClass().getName());
    }

    public void register()
    {
        mDownloader.addListener(this);
    }

    public void unregister()
    {
        mDownloader.removeListener(this);
    }

    public void setListView(RecyclerView listView)
    {
        this.mListView = listView;
    }

    public void setAdapter(TabSongListAdapter adapter)
    {
        this.mSongAdapter = adapter;
    }

    private boolean isCurrentListViewItemVisible(int position)
    {
       return isCurrentListViewItemVisible(mListView, position);
    }

    /**
     * Positions are adapter positions and the range is inclusive: with first 4 and last 9,
     * positions 4 to 9 count as visible. With no children both calls return -1, so no real
     * position passes. A layout manager that is not a LinearLayoutManager makes the cast throw.
     */
    public static boolean isCurrentListViewItemVisible(RecyclerView rlv, int position)
    {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) rlv.getLayoutManager());
        int first = layoutManager.findFirstVisibleItemPosition();
        int last  = layoutManager.findLastVisibleItemPosition();

        return first <= position && position <= last;
    }

    /**
     * Returns null when the row's holder is of another type, and that null is passed on to
     * setStateInfo.
     */
    private TabSongListAdapter.ViewHolder getViewHolder(int position)
    {
        RecyclerView.ViewHolder holder = getViewHolder(mListView, position);
        if(holder instanceof TabSongListAdapter.ViewHolder)
        {
            holder = (TabSongListAdapter.ViewHolder) holder;
        }
        else
        {
            holder = null;
        }
        return (TabSongListAdapter.ViewHolder) holder;
    }


    /**
     * Turns an adapter position into a child index by subtracting the first visible position: with
     * first 4, position 6 reads child 2. This holds only for positions inside the visible range,
     * which callers check first.
     */
    public static RecyclerView.ViewHolder getViewHolder(RecyclerView rlv, int position)
    {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) rlv.getLayoutManager());
        int first = layoutManager.findFirstVisibleItemPosition();
        return rlv.getChildViewHolder(rlv.getChildAt(position - first));
    }

    @Override
    public void onDownloadStart(int id)
    {
        if(mSongAdapter != null)
        {
            int count = mSongAdapter.getItemCount();
            SongInfo info;
            // Linear scan on every event. The break after the first matching id means a song
            // listed twice has only its first row updated.
            for(int i = 0; i < count; ++i)
            {
                info = mSongAdapter.getItem(i);
                if(info == null)
                {
                    continue;
                }
                if(info.id == id)
                {
                    // A song in state 105 is left alone by start events, and an off-screen row is
                    // not touched at all.
                    if(isCurrentListViewItemVisible(i) && info.downloadInfo.state != 105)
                    {
                        TabSongListAdapter.ViewHolder holder =
                                getViewHolder(i);
                        info.downloadInfo.state = 102;
                        info.downloadInfo.progress = 0;
                        mSongAdapter.setStateInfo(holder, info);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Connection details such as file size and range support are not used.
     */
    @Override
    public void onConnected(int id, long fileSize, boolean acceptRanges)
    {

    }

    @Override
    public void onProgress(int id, long bytesWritten, long totalSize, int percent)
    {
        if(mSongAdapter != null)
        {
            int count = mSongAdapter.getItemCount();
            SongInfo info;
            for(int i = 0; i < count; ++i)
            {
                info = mSongAdapter.getItem(i);
                if(info == null)
                {
                    continue;
                }
                if(info.id == id)
                {
                    // Same guard as in onDownloadStart: off-screen rows and state 105 keep the old
                    // progress until an event arrives while the row is visible.
                    if(isCurrentListViewItemVisible(i) && info.downloadInfo.state != 105)
                    {
                        //刷新对应的item
                        TabSongListAdapter.ViewHolder holder = getViewHolder(i);
                        info.downloadInfo.state = 102;
                        info.downloadInfo.progress = percent;
                        mSongAdapter.setStateInfo(holder, info);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onComplete(int id)
    {
        if(mSongAdapter != null)
        {
            // A DownSongAdapter reloads its data instead of marking one song, so no scan runs for
            // it.
            if(!(mSongAdapter instanceof DownSongAdapter))
            {
                int count = mSongAdapter.getItemCount();
                SongInfo info;
                for(int i = 0; i < count; ++i)
                {
                    info = mSongAdapter.getItem(i);
                    if(info == null)
                    {
                        continue;
                    }
                    if(info.id == id)
                    {
                        info.downloadInfo.state = 103;
                        if(isCurrentListViewItemVisible(i))
                        {
                            //刷新对应的item
                            TabSongListAdapter.ViewHolder holder =
                                    getViewHolder(i);
                            mSongAdapter.setStateInfo(holder, info);
                        }
                        break;
                    }
                }
                LogUtils.d(TAG, "onComplete");
            }
            else
            {
                ((DownSongAdapter) mSongAdapter).requery();
            }
        }
    }

    @Override
    public void onDownloadPause(int id)
    {
        if(mSongAdapter != null)
        {
            int count = mSongAdapter.getItemCount();
            SongInfo info;
            for(int i = 0; i < count; ++i)
            {
                info = mSongAdapter.getItem(i);
                if(info == null)
                {
                    continue;
                }
                if(info.id == id)
                {
                    // Pause, cancel and failure all store state 100 for these lists, so the row
                    // cannot tell them apart.
                    info.downloadInfo.state = 100;
                    if(isCurrentListViewItemVisible(i))
                    {
                        //刷新对应的item
                        TabSongListAdapter.ViewHolder holder = getViewHolder(i);
                        mSongAdapter.setStateInfo(holder, info);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onDownloadCancel(int id)
    {
        if(mSongAdapter != null)
        {
            if(mSongAdapter instanceof DownSongAdapter)
            {
                // The song's stored state is not changed here; every row is redrawn from what the
                // adapter holds.
                mSongAdapter.notifyDataSetChanged();
            }
            else
            {
                int count = mSongAdapter.getItemCount();
                SongInfo info;
                for(int i = 0; i < count; ++i)
                {
                    info = mSongAdapter.getItem(i);
                    if(info == null)
                    {
                        continue;
                    }
                    if(info.id == id)
                    {
                        info.downloadInfo.state = 100;
                        if(isCurrentListViewItemVisible(i))
                        {
                            //刷新对应的item
                            TabSongListAdapter.ViewHolder holder = getViewHolder(i);
                            mSongAdapter.setStateInfo(holder, info);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(int id, DownloadException exception)
    {
        if(mSongAdapter != null)
        {
            if(mSongAdapter instanceof DownSongAdapter)
            {
                mSongAdapter.notifyDataSetChanged();
            }
            else
            {
                int count = mSongAdapter.getItemCount();
                SongInfo info;
                for(int i = 0; i < count; ++i)
                {
                    info = mSongAdapter.getItem(i);
                    if(info == null)
                    {
                        continue;
                    }
                    if(info.id == id)
                    {
                        info.downloadInfo.state = 100;
                        if(isCurrentListViewItemVisible(i))
                        {
                            //刷新对应的item
                            TabSongListAdapter.ViewHolder holder = getViewHolder(i);
                            mSongAdapter.setStateInfo(holder, info);
                        }
                        if(mSongAdapter instanceof DownSongAdapter)
                        {
                            mSongAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
                // Shown once per failure event for these lists, even when no item matches the id.
                TipHelper.showShort(R.string.download_failed);
            }
        }
    }

    @Override
    public void onDownWait(int id)
    {
        if(mSongAdapter != null)
        {
            int count = mSongAdapter.getItemCount();
            SongInfo info;
            for(int i = 0; i < count; ++i)
            {
                info = mSongAdapter.getItem(i);
                if(info == null)
                {
                    continue;
                }
                if(info.id == id)
                {
                    // Unlike start and progress, this applies whatever the current state is, 105
                    // included.
                    info.downloadInfo.state = 107;
                    if(isCurrentListViewItemVisible(i))
                    {
                        //刷新对应的item
                        TabSongListAdapter.ViewHolder holder =
                                getViewHolder(i);
                        mSongAdapter.setStateInfo(holder, info);
                    }
                    break;
                }
            }
        }
    }
}
