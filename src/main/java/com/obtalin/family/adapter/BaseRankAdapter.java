package com.obtalin.family.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.util.BaseViewHolder;

/**
 * Rank adapter that makes its rows from a layout per rank type (podium or plain row) and, on a grid
 * without its own span lookup, lays them out as header, podium places and full rows.
 */
public class BaseRankAdapter<T> extends RankAdapter<T> {

    protected int defaultHeaderSpan() {
        return 7;
    }

    protected int defaultFooterSpan() {
        return 7;
    }

    /** Span of the middle (champion) place of the podium; the two other places share the rest. */
    protected int defaultMiddleSpan() {
        return 3;
    }

    protected BaseViewHolder createHolder(ViewGroup parent, int viewType, int layoutId) {
        return new RankViewHolder<T>(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false), this);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType, viewType < 3 ? R.layout.item_rank_top : R.layout.item_rank_normal);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (!(manager instanceof GridLayoutManager)) return;
        final GridLayoutManager grid = (GridLayoutManager) manager;
        if (!(grid.getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup)) return;
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getItemViewType(position);
                int full = grid.getSpanCount();
                if (type == 0) return Math.min(defaultMiddleSpan(), full);
                if (type == 1 || type == 2) return Math.max(1, (full - Math.min(defaultMiddleSpan(), full)) / 2);
                if (hasHeader() && position == 0) return Math.min(defaultHeaderSpan(), full);
                if (hasFooter() && position == getItemCount() - 1) return Math.min(defaultFooterSpan(), full);
                return full;
            }
        });
    }
}
