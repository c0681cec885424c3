/*
 * Static helper that fills one song row, looking up each view by id through the BaseListAdapter
 * holder.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.SongSummary;
import com.obtalin.util.Util;

/**
 * Fills a song_recomm_item row of a BaseListAdapter with a song: cover, name, singer, play count
 * and the chorus / video / a cappella badge.
 */
public class SongItemBinder {
    public static void bind(Context context, BaseListAdapter<SongSummary>.ViewHolder holder, SongSummary song, int viewType, int position) {
        ImageView cover = (ImageView) holder.getView(R.id.singer_img);
        // The default cover is set first so that a reused row shows no stale image while the new
        // one loads.
        cover.setImageResource(R.drawable.default_song_cover);
        ImageLoader.getInstance().displayImage(song.head, cover, AppApplication.getContext().getImageOptions());
        ((TextView) holder.getView(R.id.tv_songName)).setText(song.songName);
        ((TextView) holder.getView(R.id.tv_singer)).setText(song.singerNick);
        ((TextView) holder.getView(R.id.tv_playTotal)).setText(Util.getNumString(song.playTotal));
        ImageView badge = (ImageView) holder.getView(R.id.mark_mv_iv);
        // The first matching flag wins: chorus, then video, then melodyId 0 for a cappella,
        // otherwise no badge. A song that is both chorus and video shows the chorus tag.
        int badgeRes = song.isChorus ? R.drawable.ic_tag_coo : song.isVedio ? R.drawable.ic_tag_mv : song.melodyId == 0 ? R.drawable.ic_tag_cantata : 0;
        // With no badge the view is GONE, so it takes no space, and its image is left untouched.
        badge.setVisibility(badgeRes == 0 ? View.GONE : View.VISIBLE);
        if (badgeRes != 0) {
            badge.setImageResource(badgeRes);
        }
    }
}
