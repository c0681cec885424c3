/*
 * Binds each TrackInfo to a row with the song name and singer from getSongSummary. The row at
 * playingPosition is marked by setting its name view selected. Taps are passed to the listener
 * with the position. The list is a raw List, and each element is cast to TrackInfo when bound.
 * Changing the list or the playing position redraws all rows.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.model.SongSummary;
import com.obtalin.model.TrackInfo;

import java.util.List;

/** The songs of a play list (TrackInfo items), the one playing marked; a tap is passed on. */
public class PlayListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onSongItemClick(View v, int position);
    }

    /**
     * Kept as given, not copied; null gives zero rows.
     */
    private List data;
    /**
     * A value outside the list, such as -1, marks no row.
     */
    private int playingPosition;
    private OnItemClickListener listener;

    public PlayListAdapter(List data, int playingPosition) {
        this.data = data;
        this.playingPosition = playingPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(List data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public List getData() {
        return data;
    }

    public void setPlayingPosition(int position) {
        playingPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_play_list, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SongSummary song = ((TrackInfo) data.get(position)).getSongSummary();
        TextView name = (TextView) holder.itemView.findViewById(R.id.tv_song_name);
        name.setText(song.songName);
        ((TextView) holder.itemView.findViewById(R.id.tv_singer_name)).setText(song.singerNick);
        // Set on every bind, to true or to false, so a recycled row does not keep the mark from an
        // earlier position.
        name.setSelected(position == playingPosition);
        // The listener is made on each bind and holds the position from that bind; both setters
        // redraw all rows, which refreshes it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSongItemClick(v, position);
                }
            }
        });
    }
}
