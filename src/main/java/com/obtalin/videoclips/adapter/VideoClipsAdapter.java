/*
 * With a header, every adapter position is one past its data position, and a footer takes the last
 * position. Titles and clips share one list, told apart by clipType, and only clips with a song
 * enter the play queue built on a tap. The header and footer setters send no change notice.
 */
package com.obtalin.videoclips.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.LoadMoreView;
import com.obtalin.model.SongSummary;
import com.obtalin.util.PlayerHelper;
import com.obtalin.videoclips.binder.VideoClipsItemBinder;
import com.obtalin.videoclips.model.VideoClipsInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of short videos, optionally under a header view and over a footer view. An item of type 1
 * is a section title spanning the row; a tap on a clip plays the clips of the list from it on.
 */
public class VideoClipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * An item's clipType uses 0 and 1 of these; 2 and 3 are only for the header and footer.
     */
    private static final int TYPE_CLIP = 0, TYPE_TAG = 1, TYPE_HEADER = 2, TYPE_FOOTER = 3;
    private final List<VideoClipsInfo> data = new ArrayList<>();
    private final VideoClipsItemBinder binder = new VideoClipsItemBinder();
    private View headerView;
    private View footerView;

    public void setData(List<VideoClipsInfo> list) {
        data.clear();
        // Going through addData gives one notifyDataSetChanged for both the clear and the fill.
        addData(list);
    }

    public void addData(List<VideoClipsInfo> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    public VideoClipsInfo getItem(int position) {
        // Takes a data position; a position out of range gives null instead of throwing.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public void setHeaderView(View view) {
        headerView = view;
    }

    public void setFooterView(LoadMoreView view) {
        footerView = view;
    }

    public boolean hasHeader() {
        return headerView != null;
    }

    public boolean hasFooter() {
        return footerView != null;
    }

    /** Data position of the section title the clip at position falls under, -1 when none. */
    public int getSectionPosition(int position) {
        // Walks back from a data position, which must be below data.size(); a title returns its
        // own position.
        for (int i = position; i >= 0; i--) {
            if (data.get(i).clipType == TYPE_TAG) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return data.size() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader() && position == 0) {
            return TYPE_HEADER;
        }
        // Checked after the header, so an empty list with both views has the header at 0 and the
        // footer at 1.
        if (hasFooter() && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        // Example: with a header, adapter position 3 reads data item 2.
        return data.get(position - (hasHeader() ? 1 : 0)).clipType == TYPE_TAG ? TYPE_TAG : TYPE_CLIP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = headerView;
        } else if (viewType == TYPE_FOOTER) {
            view = footerView;
        } else if (viewType == TYPE_TAG) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_clips_tag, parent, false);
        } else {
            view = binder.createView(parent);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);
        // Header and footer views are shown as supplied, with nothing bound.
        if (type == TYPE_HEADER || type == TYPE_FOOTER) {
            return;
        }
        // The click listener keeps this bind-time position.
        final int dataPos = position - (hasHeader() ? 1 : 0);
        VideoClipsInfo info = data.get(dataPos);
        if (type == TYPE_TAG) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(info.title);
            return;
        }
        // The binder gets both the adapter position and the data position.
        binder.onBindItem(position, dataPos, info, holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<SongSummary> songs = new ArrayList<>();
                int start = -1;
                // Example: for data [title, A, B without song, C], tapping C (dataPos 3) builds
                // the queue [A, C] with start 1.
                for (int i = 0; i < data.size(); i++) {
                    VideoClipsInfo clip = data.get(i);
                    if (clip.clipType == TYPE_CLIP && clip.song != null) {
                        if (i == dataPos) {
                            start = songs.size();
                        }
                        songs.add(clip.song);
                    }
                }
                // A tapped clip without a song is not in the queue, so the tap does nothing.
                if (start < 0) {
                    return;
                }
                PlayerHelper.playMusic(songs.get(start), v.getContext(), songs, start);
            }
        });
    }
}
