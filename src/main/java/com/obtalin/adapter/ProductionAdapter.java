/*
 * Shows a user's works in a RecyclerView, where a tap either starts playback or, in delete mode,
 * marks the row. Outside delete mode a tap checks the network and then opens WorkActivity. For a
 * song that is not already playing, it first loads a new PlayerEngine playlist that starts at the
 * tapped work and wraps around the list. Selection is kept as row positions in selectedItems,
 * flipped by toggle and reported to onItemSelectListener. deleteSelected turns those positions
 * into items, drops them and sets publish to 0 for each song in LocalSongTable. isFavorite
 * switches the second text line from praise count to singer nick.
 */
package com.obtalin.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.database.table.LocalSongTable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.WorkActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.obtalin.model.WorkInfo;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.PlayerHelper;
import com.obtalin.util.Util;
import com.obtalin.util.ViewFindUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProductionAdapter extends RecyclerView.Adapter<ProductionAdapter.Holder> {

    private DisplayImageOptions mOptions;
    private ImageLoader imageLoader;
    /**
     * Starts as an empty list; setData may replace it with the caller's list, and addData then
     * appends to whichever list is held.
     */
    private List<WorkInfo> mData = new ArrayList<>();
    private View.OnLongClickListener itemLongClick;
    private boolean isDeleteMode = false;
    private Set<Integer> selectedItems = new HashSet<>();
    private onItemSelectListener listener;
    private boolean isFavorite = false;

    public void addData(List<WorkInfo> data) {
        if (data != null) {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }


    public ProductionAdapter() {
        mOptions = AppApplication.getContext().getImageOptions();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Null is ignored; otherwise the adapter holds the given list itself rather than a copy.
     */
    public void setData(List<WorkInfo> data) {
        if (data != null) {
            mData = data;
            notifyDataSetChanged();
        }
    }


    /**
     * Removes the work at pos, refreshes every row and returns the removed work.
     */
    public WorkInfo deleteItem(int pos) {
        if (mData == null) {
            return null;
        }
        WorkInfo info = mData.remove(pos);
        notifyDataSetChanged();
        return info;
    }

    public ProductionAdapter setItemLongClick(View.OnLongClickListener itemLongClick) {
        this.itemLongClick = itemLongClick;
        return this;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_production, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final SongSummary info = getItem(position).songSummary;
        holder.tvName.setText(info.songName);
        // Favorites show the singer's nick and drop the text's compound drawables; other lists
        // show the praise count formatted by Util.getNumString.
        if (isFavorite) {
            holder.tvPraiseNum.setText(info.singerNick);
            holder.tvPraiseNum.setCompoundDrawables(null, null, null, null);
        } else {
            holder.tvPraiseNum.setText(Util.getNumString(info.praiseCount));
        }

        imageLoader.displayImage(info.singerImg, holder.ivAlbum, mOptions);
        // Only one tag is shown, checked in this order: chorus, then video, then a melodyId of 0.
        // A work that matches none of these hides the tag.
        if (info.isChorus) {
            holder.ivMvTag.setImageResource(R.drawable.ic_tag_coo);
            holder.ivMvTag.setVisibility(View.VISIBLE);
        } else if (info.isVedio) {
            holder.ivMvTag.setImageResource(R.drawable.ic_tag_mv);
            holder.ivMvTag.setVisibility(View.VISIBLE);
        } else if (info.melodyId == 0) {
            holder.ivMvTag.setImageResource(R.drawable.ic_tag_cantata);
            holder.ivMvTag.setVisibility(View.VISIBLE);
        } else {
            holder.ivMvTag.setVisibility(View.GONE);
        }
        // Check marks are rebuilt from selectedItems, so a recycled row matches the current
        // selection.
        holder.ivSelected.setVisibility(selectedItems.contains(position) ? View.VISIBLE : View.GONE);
        // The row's position is stored as the tag and read back on click for toggle.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDeleteMode) {
                    toggle(holder.ivSelected, (Integer) v.getTag());
                } else {

                    // 如果网络不可用，则不播放
                    if (!NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity())) return;

                    // If PlayerHelper reports this song as the one playing, WorkActivity opens
                    // straight away and the playlist is not rebuilt.
                    Context context = holder.itemView.getContext();
                    Intent intent = new Intent(context, WorkActivity.class);
                    if (PlayerHelper.isSongPlaying(info.songID, info)) {
                        context.startActivity(intent);
                    } else {
                        // The current media is cleared before a new playlist is opened.
                        AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
                        Playlist playlist = new Playlist();
                        int length = mData.size();
                        // The playlist is rotated to start at the tapped row: with 5 works and
                        // position 2 the order is 2, 3, 4, 0, 1. REPEAT mode then loops it.
                        for (int i = position; i < length; i++) {
                            playlist.addSongSummary(mData.get(i).songSummary);
                        }
                        for (int i = 0; i < position; i++) {
                            playlist.addSongSummary(mData.get(i).songSummary);
                        }
                        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
                        engine.openPlaylist(playlist);
                        engine.setPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);
                        intent.putExtra("info", info);
                        // For a video work the engine is stopped and WorkActivity is told to play
                        // through the "play" extra; audio starts in the engine right away.
                        if (info.isVedio) {
                            engine.stop();
                            intent.putExtra("play", true);
                        } else {
                            engine.play();
                        }
                        context.startActivity(intent);
                    }
                }
            }
        });
        if (itemLongClick != null) {
            holder.itemView.setOnLongClickListener(itemLongClick);
        }
    }

    /**
     * The check mark's visibility decides the direction. A visible mark is hidden and its position
     * removed from the set; a hidden one is shown and added. The listener gets the whole set after
     * each change.
     */
    public void toggle(View v, int position) {
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
            selectedItems.remove(position);
        } else {
            v.setVisibility(View.VISIBLE);
            selectedItems.add(position);
        }
        if (listener != null) listener.onItemSelect(selectedItems);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public WorkInfo getItem(int position) {
        return mData == null || position >= mData.size() ? null : mData.get(position);
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView tvName;
        ImageView ivMvTag;
        ImageView ivAlbum;
        TextView tvPraiseNum;
        ImageView ivSelected;
        View itemView;

        public Holder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            tvName = ViewFindUtils.find(itemView, R.id.tv_name);
            ivMvTag = ViewFindUtils.find(itemView, R.id.iv_mv_tag);
            ivAlbum = ViewFindUtils.find(itemView, R.id.iv_album);
            tvPraiseNum = ViewFindUtils.find(itemView, R.id.tv_praise_num);
            ivSelected = ViewFindUtils.find(itemView, R.id.iv_selected);
        }
    }

    /**
     * Leaving delete mode clears the selection, reports the empty set and refreshes the rows;
     * entering it only sets the flag.
     */
    public void setIsDeleteMode(boolean isDeleteMode) {
        this.isDeleteMode = isDeleteMode;
        if (!isDeleteMode) {
            selectedItems.clear();
            if (listener != null) {
                listener.onItemSelect(selectedItems);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Integer> getSelectedItems() {
        return selectedItems;
    }

    public void deleteSelected() {
        List<WorkInfo> infos = new ArrayList<>();
        // Items are looked up by position before anything is removed; removing first would shift
        // later positions onto the wrong works.
        for (int i : selectedItems) {
            infos.add(mData.get(i));
        }
        for (WorkInfo info : infos) {
            // Each work is removed by object, then its song row in LocalSongTable is marked with
            // publish 0.
            mData.remove(info);
            ContentValues values = new ContentValues();
            values.put("publish", 0);
            LocalSongTable.updateBySongId(values, info.songSummary.songID);
        }
        // Afterwards the selection is empty and delete mode is off, set directly without calling
        // the listener.
        selectedItems.clear();
        isDeleteMode = false;
        notifyDataSetChanged();

    }

    public void setItemSelectListener(onItemSelectListener listener) {
        this.listener = listener;
    }

    public interface onItemSelectListener {
        void onItemSelect(Set<Integer> selectedItems);
    }
}
