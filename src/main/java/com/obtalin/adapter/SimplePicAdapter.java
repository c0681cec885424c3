/*
 * Shows PhotoInfo thumbnails in a RecyclerView as image cells whose height is a third of the
 * list's width. A tap starts PictureActivity with the whole photo list under "infos" and the
 * tapped index under "position".
 */
package com.obtalin.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.activity.PictureActivity;
import com.obtalin.model.PhotoInfo;

import java.util.ArrayList;

/**
 * The thumbnails of a photo wall, three to a row; a tap opens the photos in PictureActivity.
 */
public class SimplePicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private final ArrayList<PhotoInfo> mData;

    public SimplePicAdapter(Context context, ArrayList<PhotoInfo> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(mContext);
        // Before the list has been laid out its width is 0, so the height falls back to
        // WRAP_CONTENT. In a 1080 px wide list each cell is 360 px tall.
        int size = parent.getWidth() / 3;
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT));
        // CENTER_CROP fills the fixed-height cell and cuts off whatever overflows.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageLoader.getInstance().displayImage(mData.get(position).thumbnail, (ImageView) holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PictureActivity.class);
                // putParcelableArrayListExtra takes only Parcelable elements, so PhotoInfo must
                // stay Parcelable.
                intent.putParcelableArrayListExtra("infos", mData);
                intent.putExtra("position", position);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
