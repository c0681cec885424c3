package com.obtalin.adapter;

import android.app.Activity;
import android.view.View;

/**
 * The songs of one artist: the song list rows of TabSongListAdapter, with a listener told of each
 * tap on a row's sing/download button.
 */
public class ArtistSongAdapter extends TabSongListAdapter {

    public interface ArtistSongClickListener {
        void onClick(View view);
    }

    private ArtistSongClickListener songClickListener;

    /**
     * fromType (where song choosing was opened from) and the last flag are not read by these rows.
     */
    public ArtistSongAdapter(Activity activity, boolean isNoScrollView, boolean isInnerClick, int fromType, boolean flag) {
        super(activity, isNoScrollView, isInnerClick);
    }

    public void setSongClickListener(ArtistSongClickListener listener) {
        songClickListener = listener;
    }

    @Override
    public void handleStateButton(int state, int pos, View v) {
        if (songClickListener != null) {
            songClickListener.onClick(v);
        }
        super.handleStateButton(state, pos, v);
    }

    public void release() {
        onDestroy();
    }
}
