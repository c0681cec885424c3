/*
 * Shows a list of medals in a RecyclerView; each row loads the medal's image from its url through
 * the shared ImageLoader and shows its name and an end-time string. addData appends to the current
 * list, while setData replaces it with the caller's list. Both ignore null and refresh the whole
 * list. getItem returns null for a position past the end instead of throwing.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.MedalInfo;
import com.obtalin.util.ViewFindUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MedalAdapter extends RecyclerView.Adapter<MedalAdapter.Holder> {

    private List<MedalInfo> mData = new ArrayList<>();

    private DisplayImageOptions mOptions = AppApplication.getContext().getImageOptions();

    private ImageLoader imageLoader = ImageLoader.getInstance();

    public void addData(List<MedalInfo> data) {
        if (data != null) {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void setData(List<MedalInfo> data) {
        if (data != null) {
            // Keeps the caller's list itself, so later addData calls append to that same list.
            this.mData = data;
            notifyDataSetChanged();
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_honor, parent, false));
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        MedalInfo medalInfo = getItem(position);
        imageLoader.displayImage(medalInfo.url, holder.ivAlbum, mOptions);
        holder.tvName.setText(medalInfo.name);
        // The end time is inserted into the "endtime" format string.
        holder.tvDate.setText(holder.itemView.getResources().getString(R.string.endtime, medalInfo.getEndTime()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public MedalInfo getItem(int position) {
        return mData != null && position < mData.size() ? mData.get(position) : null;
    }

    class Holder extends RecyclerView.ViewHolder {

        View itemView;
        ImageView ivAlbum;
        TextView tvName;
        TextView tvDate;

        public Holder(View view) {
            super(view);
            itemView = view;
            tvName = (TextView) ViewFindUtils.find(view, R.id.tv_name);
            ivAlbum = (ImageView) ViewFindUtils.find(view, R.id.iv_album);
            tvDate = (TextView) ViewFindUtils.find(view, R.id.tv_show_date);
        }

    }

    /**
     * Callback that receives the set of selected item indices.
     */
    public interface onItemSelectListener {
        void onItemSelect(Set<Integer> selected);
    }
}
