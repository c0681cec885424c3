/*
 * Holds the works shown in the grid and binds each one to a cell. Once a cell is bound, its click
 * handler reads the live list, so it sees changes made after binding. Upload screens find a work
 * by its key with indexOfKey and then change its progress or status; only that cell is redrawn.
 * Edit mode and selection come from SelectableAdapter: a tap toggles selection in edit mode and
 * starts playback otherwise.
 */
package com.obtalin.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.SelectableAdapter;
import com.obtalin.model.SongSummary;
import com.obtalin.model.WorkInfo;
import com.obtalin.util.PlayerHelper;
import com.utils.WorkKeyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of a user's works: cover, name and, for a work of this device, its upload state. A tap
 * plays the works from the one tapped, or ticks it in edit mode; a long press goes to the item
 * listener. Works are found by the key of their id and file.
 */
public class WorkInfoAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * The only list the adapter reads; each position in the grid is an index into it.
     */
    private List<WorkInfo> items = new ArrayList<>();
    private View.OnLongClickListener itemListener;
    private boolean hasMore = true;

    public WorkInfoAdapter(RecyclerView list, int itemLayout, int userId, boolean headerEnabled) {
    }

    public void setItemListener(View.OnLongClickListener listener) {
        itemListener = listener;
    }

    public List<WorkInfo> getItems() {
        return items;
    }

    public void setItems(List<WorkInfo> works) {
        // Copies the given list, so later changes to the caller's list do not reach the grid;
        // appendItems then adds to this copy.
        items = new ArrayList<>(works);
        notifyDataSetChanged();
    }

    public void appendItems(List<WorkInfo> works) {
        items.addAll(works);
        notifyDataSetChanged();
    }

    public WorkInfo getItem(int position) {
        // Returns null for a position outside 0 to size-1, where items.get would throw.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Scans in order and compares the key built from each work's song id and url; works with no
     * songSummary are skipped. Returns the first match, or -1. The key must not be null.
     */
    public int indexOfKey(String key) {
        for (int i = 0; i < items.size(); i++) {
            SongSummary song = items.get(i).songSummary;
            if (song != null && key.equals(WorkKeyUtils.buildKey(song.songID, song.url))) {
                return i;
            }
        }
        return -1;
    }

    /** Sets the upload progress of the work with that key; returns its position, or -1. */
    public int updateProgress(String key, int progress) {
        int index = indexOfKey(key);
        if (index >= 0) {
            // onBindViewHolder shows this value as a percentage only while it is between 1 and 99.
            items.get(index).progress = progress;
            refreshItem(index);
        }
        return index;
    }

    public void setItemStatus(int position, int status) {
        // Unlike getItem, the position must be valid.
        items.get(position).status = status;
        refreshItem(position);
    }

    public void refreshItem(int position) {
        // Redraws only that cell instead of the whole grid.
        notifyItemChanged(position);
    }

    public void release() {
        // Does not notify the grid, so call it only when the grid is being torn down.
        items.clear();
        itemListener = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_work_info, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        WorkInfo work = items.get(position);
        SongSummary song = work.songSummary;
        ImageView cover = (ImageView) holder.itemView.findViewById(R.id.cover);
        // Resets the cover first, so a recycled cell does not show the previous work's image while
        // the new one loads.
        cover.setImageResource(R.drawable.default_song_cover);
        ImageLoader.getInstance().displayImage(song.head, cover, AppApplication.getContext().getImageOptions());
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(song.songName);
        TextView state = (TextView) holder.itemView.findViewById(R.id.state);
        state.setVisibility(work.isLocal ? View.VISIBLE : View.GONE);
        // For example, progress 42 shows "42%", while 0 or 100 shows the not-uploaded text.
        state.setText(work.progress > 0 && work.progress < 100 ? work.progress + "%" : holder.itemView.getContext().getString(R.string.work_not_uploaded));
        holder.itemView.findViewById(R.id.check).setVisibility(isEditMode() && isSelected(position) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the tap happens, because the bound position may be
                // stale; NO_POSITION means the cell is no longer in the data.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (isEditMode()) {
                    toggleSelection(pos);
                    return;
                }
                // The playlist holds every work in grid order, so playback starts at the tapped
                // one and goes on from there. For example, a tap on position 2 of 5 plays the
                // third work, with all five queued.
                List<SongSummary> songs = new ArrayList<>();
                for (WorkInfo item : items) {
                    songs.add(item.songSummary);
                }
                PlayerHelper.playMusic(songs.get(pos), v.getContext(), songs, pos);
            }
        });
        // Every cell gets the same listener; if it is null, long presses are not handled.
        holder.itemView.setOnLongClickListener(itemListener);
    }
}
