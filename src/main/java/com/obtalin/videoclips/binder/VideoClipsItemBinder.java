package com.obtalin.videoclips.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.util.Util;
import com.obtalin.videoclips.model.VideoClipsInfo;
import com.utils.FinityItemLayout;

/**
 * Makes and fills the cell of a short video (cover, title, play count), in a row of cells or in
 * the grid; subclasses add to onBindItem.
 */
public class VideoClipsItemBinder implements FinityItemLayout.CellAdapter<View, VideoClipsInfo> {
    @Override
    public View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_clips, parent, false);
    }

    @Override
    public void bindView(int i, int width, VideoClipsInfo model, View view) {
        onBindItem(i, i, model, view);
    }

    /** parentPos: position in the list holding the cell; pos: position of the clip. */
    public void onBindItem(int parentPos, int pos, VideoClipsInfo entity, View view) {
        ImageView cover = (ImageView) view.findViewById(R.id.cover);
        cover.setImageResource(R.drawable.default_song_cover);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView count = (TextView) view.findViewById(R.id.count);
        if (entity.song != null) {
            ImageLoader.getInstance().displayImage(entity.song.head, cover, AppApplication.getContext().getImageOptions());
            title.setText(entity.song.songName);
            count.setText(Util.getNumString(entity.song.playTotal));
        } else {
            title.setText(entity.title);
            count.setText("");
        }
    }
}
