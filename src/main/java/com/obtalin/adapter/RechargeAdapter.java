/*
 * Each product row is a BaseViewHolder that shows product.info.getCoins() and product.price.
 * bindItemHolder forwards the data position to it, and taps reach the ContentListener of
 * BaseRecyclerAdapter2.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.billingUtil.RechargeProduct;
import com.obtalin.util.BaseViewHolder;

import java.util.List;

/**
 * Recharge products: the coins each one gives and its price.
 */
public class RechargeAdapter extends BaseRecyclerAdapter2<RechargeProduct> {

    public RechargeAdapter(List<RechargeProduct> products) {
        // setData keeps the given list; null gives an empty list.
        setData(products);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge, parent, false)) {
            @Override
            public void bind(int position) {
                // position is the data position, with the header excluded.
                RechargeProduct product = getItem(position);
                ((TextView) findView(R.id.tv_coins)).setText(product.info.getCoins());
                ((TextView) findView(R.id.tv_price)).setText(product.price);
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
