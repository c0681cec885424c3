/*
 * Shows songs in a three-column grid with an optional header view at adapter position 0, and
 * starts playback when a song is tapped. Data enters through init, append or notifyDataChanged
 * from IDataAdapter. When a header exists, onBindViewHolder shifts the adapter position down by
 * one so it indexes mData. A tap builds a repeating playlist that starts at the tapped song, hands
 * it to PlayerEngine and opens WorkActivity. gc drops the context and the songs.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.manager.ActivityManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.SongSummary;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.PlayerHelper;
import com.obtalin.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌曲列表适配器
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ViewHolder> implements
        IDataAdapter<List<SongSummary>> {
    public static final String TAG = "SongListAdapter";
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;
    /**
     * Fixed row height in pixels, applied to every song cell.
     */
    protected int mItemHeight = 0;
    protected List<SongSummary> mData = new ArrayList<SongSummary>();
    protected Context mContext;

    protected LayoutInflater _layoutInflater;
    protected DisplayImageOptions options;
    private View mHeaderView;
    /**
     * Top margin of each cell: 10dp converted to pixels.
     */
    private int margin;
    private boolean mIsPlayAll;

    public SongListAdapter(Context context, int height) {
        mContext = context;
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        this._layoutInflater = LayoutInflater.from(context);
        margin = Util.dip2px(mContext, 10);
        mItemHeight = height;
    }

    /**
     * Does not redraw by itself; getItemCount and getItemViewType pick up the header on their next
     * call.
     */
    public void setHeader(View view) {
        mHeaderView = view;

    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView != null && position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_NORMAL;
        }
    }

    /**
     * Clears, then appends. append already redraws for non-null input, and the extra notify also
     * covers a null list, which leaves the grid empty.
     */
    public void init(List<SongSummary> song) {
        mData.clear();
        append(song);
        notifyDataSetChanged();
    }

    public void setIsPlayAll(boolean isAll){
        mIsPlayAll = isAll;
    }

    public void append(List<SongSummary> song) {
        if (song != null) {
            mData.addAll(song);
            notifyDataSetChanged();
        }
    }


    @Override
    public SongListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder holder = null;
        // The header view is wrapped as is; its ViewHolder skips the child lookups, so its fields
        // stay null.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            holder = new ViewHolder(mHeaderView);
        } else {
            View convertView = _layoutInflater.inflate(R.layout.song_recomm_item, viewGroup, false);
            holder = new ViewHolder(convertView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SongListAdapter.ViewHolder vh, int position) {
        int type = getItemViewType(position);
        // Header rows have nothing to bind and return before any ViewHolder field is touched.
        if (type == TYPE_HEADER) {
            return;
        }
        // From here, position is a data index: with a header, adapter position 1 maps to mData
        // index 0.
        if (mHeaderView != null) {
            position--;
        }
        final SongSummary summary = mData.get(position);
        if (mContext != null) {
            // The default cover is shown first and the URL stored in the tag, so
            // AnimateFirstDisplayListener can tell whether this view still wants the image when
            // the load finishes.
            vh.singerImg.setImageResource(R.drawable.default_song_cover);
            vh.singerImg.setTag(summary.head);
            ImageLoader.getInstance().loadImage(summary.head, options, new AnimateFirstDisplayListener(vh.singerImg));

            vh.songName.setText(summary.songName);
            vh.singerNick.setText(summary.singerNick);
            vh.playTotal.setText(Util.getNumString(summary.playTotal));
            // Badges are chosen in priority order: chorus, then video, then melodyId 0. A song
            // matching none hides the badge.
            if (summary.isChorus) {
                vh.mvView.setImageResource(R.drawable.ic_tag_coo);
                vh.mvView.setVisibility(View.VISIBLE);
            } else if (summary.isVedio) {
                vh.mvView.setImageResource(R.drawable.ic_tag_mv);
                vh.mvView.setVisibility(View.VISIBLE);
            } else if (summary.melodyId == 0) {
                vh.mvView.setImageResource(R.drawable.ic_tag_cantata);
                vh.mvView.setVisibility(View.VISIBLE);
            } else {
                vh.mvView.setVisibility(View.GONE);
            }

            // Stores the data index so the click handler can rebuild the playlist around it.
            vh.itemView.setTag(position);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback goes ahead only when NetWorkUtil allows it for the current
                    // activity.
                    if(!NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity())){
                        return;
                    }
                    int position = (Integer) v.getTag();

                    Intent intent = new Intent(mContext, WorkActivity.class);
                    // A song that is already playing just reopens WorkActivity without touching
                    // the player.
                    if (PlayerHelper.isSongPlaying(summary.songID, summary)) {
                        mContext.startActivity(intent);
                    } else {
                        Playlist playlist = new Playlist();

                        int size = mData.size();

                        // queue from the clicked song to the end, then wrap around
                        for (int i = position; i < size; ++i) {
                            playlist.addSongSummary(mData.get(i));
                        }

                        // Example: with 5 songs and index 2 tapped, the playlist order is 2, 3, 4,
                        // 0, 1.
                        for (int i = 0; i < position; ++i) {
                            playlist.addSongSummary(mData.get(i));
                        }

                        PlayerEngine player = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
                        player.openPlaylist(playlist);
                        player.setPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);

                        intent.putExtra("info", summary);
                        // For a video, the player is stopped and WorkActivity gets play=true.
                        // Audio starts playing here, before the activity opens.
                        if (summary.isVedio) {
                            player.stop();
                            intent.putExtra("play", true);
                        } else {
                            player.play();
                        }
                        mContext.startActivity(intent);
                    }
                }
            });

            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) vh.itemView.getLayoutParams();
            lp.height = mItemHeight;
            // Margins depend on the column, given by position % 3. Outer cells get 11dp on the
            // screen edge and 3dp on the inner side, and middle cells get 7dp on each side. The
            // data index is used, so a header does not shift columns; for example, index 4 gives
            // 1, a middle cell.
            switch (position % 3) {
                case 0:
                    lp.setMargins(Util.dip2px(mContext, 11), margin, Util.dip2px(mContext, 3), 0);
                    break;
                case 1:
                    lp.setMargins(Util.dip2px(mContext, 7), margin, Util.dip2px(mContext, 7), 0);
                    break;
                case 2:
                    lp.setMargins(Util.dip2px(mContext, 3), margin, Util.dip2px(mContext, 11), 0);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The header, if any, adds one row to the song count.
        int count = (null == mData ? 0 : mData.size());
        if (mHeaderView != null) {
            count++;
        }
        return count;
    }

    /**
     * After this, onBindViewHolder skips filling rows because mContext is null.
     */
    public void gc() {
        mContext = null;
        mData.clear();
    }

    @Override
    public void notifyDataChanged(List<SongSummary> data, boolean isRefresh) {
        if (isRefresh) {
            mData.clear();
        }
        mData.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public List<SongSummary> getData() {
        return mData;
    }

    /**
     * Counts the header too, so a list with a header is never empty.
     */
    @Override
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView singerImg;
        public TextView songName;
        public TextView singerNick;
        public TextView playTotal;
        public ImageView mvView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The header keeps its own layout, so the song view lookups are skipped for it.
            if (itemView == mHeaderView) {
                return;
            }
            singerImg = (ImageView) itemView.findViewById(R.id.singer_img);
            songName = (TextView) itemView.findViewById(R.id.tv_songName);
            singerNick = (TextView) itemView.findViewById(R.id.tv_singer);
            playTotal = (TextView) itemView.findViewById(R.id.tv_playTotal);
            mvView = (ImageView) itemView.findViewById(R.id.mark_mv_iv);
        }
    }

    /**
     * Sets the bitmap only when the ImageView's tag still equals the loaded URL, so a late load
     * cannot overwrite a recycled cell now bound to another song. A null bitmap leaves the default
     * cover in place.
     */
    protected class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        private ImageView imageView;

        public AnimateFirstDisplayListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (null != loadedImage) {
                Object tag = imageView.getTag();
                if (null != tag && (tag instanceof String) && imageUri.equals(tag)) {
                    imageView.setImageBitmap(loadedImage);
                }
            }
        }
    }
}
