/*
 * Keeps one song list, filled by whatever SongDataMgr delivers for the search task or the
 * hottest-songs task. The constructor registers for both tasks and release undoes that. filter and
 * refresh start loads, and onLoadDataFinish replaces the list. The view shows the optional header
 * at position 0, then the songs, so song positions are shifted by headerCount(). A tap sends the
 * song to the room, then notifies the optional listeners.
 */
package com.obtalin.ktv.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.ArtistSongAdapter;
import com.obtalin.ktv.KtvManager2;
import com.obtalin.listener.ItemActionListener;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SongInfo;
import com.obtalin.task.TaskConst;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Songs to choose in a KTV room: the hottest songs, or in search mode the songs found for a
 * word (melody._search). Tapping a song queues it in the room. An optional header row comes
 * first.
 */
public class KtvSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SongDataMgr.OnLoadDataListener {
    private static final int TASK_SEARCH = TaskConst.MELODY_LENOVO;
    private static final int TASK_HOTTEST = TaskConst.GET_HOTTEST_SONGS;
    /**
     * Passed to melodySearch with every search.
     */
    private static final int SEARCH_QTY = 30;
    private final List<SongInfo> songs = new ArrayList<SongInfo>();
    private View headerView;
    /**
     * Decides whether a hottest-songs answer may replace the list; see onLoadDataFinish.
     */
    private boolean searchMode;
    /**
     * The last searched word, or null when there is none, which makes refresh load the hottest
     * songs.
     */
    private String keyword;
    private ItemActionListener itemActionListener;
    private ArtistSongAdapter.ArtistSongClickListener artistClickListener;

    public KtvSearchAdapter(Fragment fragment, boolean searchMode) {
        this.searchMode = searchMode;
        SongDataMgr.getInstance().addOnLoadDataListener(this, TASK_SEARCH);
        SongDataMgr.getInstance().addOnLoadDataListener(this, TASK_HOTTEST);
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setItemActionListener(ItemActionListener listener) {
        itemActionListener = listener;
    }

    public void setArtistClickListener(ArtistSongAdapter.ArtistSongClickListener listener) {
        artistClickListener = listener;
    }

    public void addHeaderView(View view) {
        // The whole list is redrawn because every song row moves down by one when a header
        // appears.
        headerView = view;
        notifyDataSetChanged();
    }

    /** Searches for the word. */
    public void filter(String word) {
        keyword = word;
        // The word is stored before the request so refresh can repeat it. The answer arrives
        // through onLoadDataFinish.
        SongDataMgr.getInstance().melodySearch(word, SEARCH_QTY, 0, false);
    }

    public void clearData() {
        // Clearing the word too means a later refresh falls back to the hottest songs.
        keyword = null;
        songs.clear();
        notifyDataSetChanged();
    }

    /** Loads again: the last search, or the hottest songs when there is none. */
    public void refresh() {
        // Example: in search mode after filter("love"), refresh repeats the "love" search. After
        // clearData, or outside search mode, it loads the hottest songs.
        if (searchMode && keyword != null) {
            filter(keyword);
        } else {
            SongDataMgr.getInstance().loadHottestSongs();
        }
    }

    public void release() {
        // Undoes the two registrations made in the constructor; call it when the list is no longer
        // shown.
        SongDataMgr.getInstance().removeOnLoadDataListener(TASK_SEARCH);
        SongDataMgr.getInstance().removeOnLoadDataListener(TASK_HOTTEST);
    }

    @Override
    public void onLoadDataFinish(List<?> result, int taskName) {
        // In search mode with a word set, a hottest-songs answer is dropped so it cannot overwrite
        // the search results. Search answers are never dropped.
        if (taskName == TASK_HOTTEST && searchMode && keyword != null) return; // a search is on show
        songs.clear();
        if (result != null) {
            // Items that aren't SongInfo are skipped, and a null result leaves the list empty.
            for (Object o : result) if (o instanceof SongInfo) songs.add((SongInfo) o);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header row, which exists only at position 0 and only when a header is set.
        return position < headerCount() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            // The header is wrapped in a new FrameLayout so the holder has a view before the
            // header is attached in onBindViewHolder.
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view = frame;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ktv_search_song, parent, false);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // A view can have only one parent, so the header is first detached from any earlier
            // frame, such as a recycled holder. If it is already in this frame, nothing changes.
            if (headerView.getParent() != frame) {
                if (headerView.getParent() != null) ((ViewGroup) headerView.getParent()).removeView(headerView);
                frame.removeAllViews();
                frame.addView(headerView);
            }
            return;
        }
        // Example: with a header, position 1 shows songs.get(0).
        final SongInfo song = songs.get(position - headerCount());
        ((TextView) holder.itemView.findViewById(R.id.tv_song_name)).setText(song.name);
        ((TextView) holder.itemView.findViewById(R.id.tv_artist)).setText(song.artist);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseSong(song);
                if (artistClickListener != null) artistClickListener.onClick(v);
                // The position passed to the listener is also header-adjusted, and it is read at
                // tap time.
                if (itemActionListener != null) itemActionListener.onItemClick(v, holder.getAdapterPosition() - headerCount());
            }
        });
    }

    /** Queues the song in the room, as the song's id, name, lyric URL and chorus flag. */
    private void chooseSong(SongInfo song) {
        // Any exception while building or sending is printed and swallowed; the listeners in
        // onClick still run afterwards.
        try {
            JSONObject json = new JSONObject();
            json.put("id", song.id);
            json.put("name", song.name);
            json.put("lyric", song.lyric);
            json.put("isChorus", song.isChorus ? 1 : 0);
            // Sent with 0L and the user's own uid as text; isChorus goes out as 1 or 0.
            KtvManager2.getInstance().sendSong(0L, String.valueOf(UserInfoManager.getInstance().getMyUid()), json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return headerCount() + songs.size();
    }
}
