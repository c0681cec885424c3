/*
 * Shows a list of WorkInfo items in a RecyclerView, binding each row from the work's SongSummary.
 * Items only grow through addData, which appends them and redraws the whole list. A tap on a row
 * turns every work into its SongSummary and hands that whole list, with the tapped index, to
 * PlayerHelper.playMusic.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.SongSummary;
import com.obtalin.model.WorkInfo;
import com.obtalin.util.PlayerHelper;
import com.obtalin.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of a user's short works (short audio or short video clips): cover, title and play count;
 * a tap plays the works of the grid from the one tapped.
 */
public class ShortWorkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getDataList returns this list as is, so a caller that changes it must call a notify method
     * itself.
     */
    private final List<WorkInfo> dataList = new ArrayList<>();

    public ShortWorkAdapter(RecyclerView listView, int workType, int userId, boolean hasHeader) {
    }

    public List<WorkInfo> getDataList() {
        return dataList;
    }

    public void addData(List<WorkInfo> list) {
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // item_video_clips rows need no holder fields. An empty anonymous subclass is enough
        // because ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_clips, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SongSummary song = dataList.get(position).songSummary;
        ImageView cover = (ImageView) holder.itemView.findViewById(R.id.cover);
        // The default cover is set first so that a recycled row doesn't show the previous work's
        // image while the new one loads.
        cover.setImageResource(R.drawable.default_song_cover);
        ImageLoader.getInstance().displayImage(song.head, cover, AppApplication.getContext().getImageOptions());
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(song.songName);
        ((TextView) holder.itemView.findViewById(R.id.count)).setText(Util.getNumString(song.playTotal));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The song list is rebuilt at tap time from the current data, so works added after
                // this row was bound are included.
                List<SongSummary> songs = new ArrayList<>();
                for (WorkInfo work : dataList) {
                    songs.add(work.songSummary);
                }
                PlayerHelper.playMusic(songs.get(position), v.getContext(), songs, position);
            }
        });
    }
}
