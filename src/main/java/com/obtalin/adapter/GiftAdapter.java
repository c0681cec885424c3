/*
 * Makes each gift row as a BaseViewHolder whose bind reads the gift at the data position, loads
 * its icon with Glide, and sets its name and count. BaseRecyclerAdapter2 calls bindItemHolder,
 * which passes the position on to that bind.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obtalin.R;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;
import com.obtalin.util.BaseViewHolder;

import java.util.List;

/**
 * The gifts a user has received: icon, name and how many.
 */
public class GiftAdapter extends BaseRecyclerAdapter2<KtvGiftInfo> {

    public GiftAdapter(List<KtvGiftInfo> gifts) {
        // setData keeps the given list; null gives an empty list.
        setData(gifts);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The count shows as x followed by the number, for example x3 for a count of 3.
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gift, parent, false)) {
            @Override
            public void bind(int position) {
                KtvGiftInfo gift = getItem(position);
                // The icon field is appended to a fixed image address, and a placeholder drawable
                // shows while the image loads.
                Glide.with(itemView.getContext()).load("http://app-host.example/image/tool/" + gift.icon)
                        .placeholder(R.drawable.shape_retangle_img_loading_bg).into((ImageView) findView(R.id.img_gift));
                ((TextView) findView(R.id.tv_name)).setText(gift.name);
                ((TextView) findView(R.id.tv_count)).setText("x" + gift.count);
            }
        };
    }

    /**
     * The cast holds because createItemHolder makes only BaseViewHolder rows.
     */
    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(position);
    }
}
