/*
 * Grid adapter that shows one ImageView for each FaceInfo and reuses recycled ImageViews.
 * setChildSize changes the size of every cell and asks the grid to redraw.
 */
package com.obtalin.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obtalin.im.model.FaceInfo;

import java.util.List;

/**
 * The cells of a face page: each face's picture, in cells of the size set by setChildSize.
 */
public class FaceAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<FaceInfo> mFaces;
    /**
     * Cells stay WRAP_CONTENT until setChildSize is called.
     */
    private int mChildWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mChildHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public FaceAdapter(Context context, List<FaceInfo> faces) {
        mContext = context;
        mFaces = faces;
    }

    public void setChildSize(int width, int height) {
        mChildWidth = width;
        mChildHeight = height;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFaces.size();
    }

    @Override
    public Object getItem(int position) {
        return mFaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; otherwise a new one is made.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        view.setLayoutParams(new AbsListView.LayoutParams(mChildWidth, mChildHeight));
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        FaceInfo face = mFaces.get(position);
        // A resource id of 0 means no drawable was found, so the cell is cleared rather than
        // keeping a recycled picture.
        if (face.m_nResId != 0) view.setImageResource(face.m_nResId);
        else view.setImageDrawable(null);
        return view;
    }
}
