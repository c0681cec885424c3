/*
 * Lays rows out as an optional header, then the data, then an optional footer, and works out each
 * position's type from the header count and the data size. Header and footer wrap their given
 * views in a bare ViewHolder and are never bound. Data rows come from createItemHolder and are
 * bound through bindItemHolder with the position minus the header. Setting the data, the header or
 * the footer notifies the whole adapter.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter with an optional header view before and footer view after the data rows.
 * Subclasses make and bind the data rows (createItemHolder, bindItemHolder) or take over the
 * RecyclerView callbacks themselves. A click on a data row goes to the ContentListener with its
 * data position.
 */
public class BaseRecyclerAdapter2<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = -1;
    /**
     * Negative types keep the header and footer apart from the 0 given to data rows.
     */
    private static final int TYPE_FOOTER = -2;

    public interface ContentListener {
        void onItemClick(View view, int position);
    }

    /**
     * Protected so that subclasses can read the list directly.
     */
    protected List<T> data = new ArrayList<T>();
    private View headerView;
    private View footerView;
    private ContentListener contentListener;

    public void setContentListener(ContentListener listener) {
        contentListener = listener;
    }

    public void addHeaderView(View view) {
        headerView = view;
        // Replaces any earlier header; null removes it.
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footerView = view;
        notifyDataSetChanged();
    }

    public void setData(List<T> list) {
        // Keeps the caller's list itself, so later changes to it show at the next redraw; null
        // gives an empty list.
        data = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public int getDataCount() {
        return data.size();
    }

    /** Makes the holder of a data row; subclasses that use the RecyclerView callbacks skip it. */
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // A subclass that overrides neither this nor onCreateViewHolder fails on its first data
        // row.
        throw new UnsupportedOperationException("createItemHolder");
    }

    /**
     * The default binds nothing.
     */
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Example: a header, 4 items and a footer give 6 rows, with the header at 0, data 0 to 3
        // at positions 1 to 4, and the footer at 5.
        return headerCount() + getDataCount() + (footerView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        // Example with a header and 4 items: position 5 gives 5 minus 1, which is 4; that is not
        // less than 4, so the row is the footer.
        return position - headerCount() < getDataCount() ? 0 : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            return new RecyclerView.ViewHolder(viewType == TYPE_HEADER ? headerView : footerView) {
            };
        }
        final RecyclerView.ViewHolder holder = createItemHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the click happens; NO_POSITION gives a negative value, which is
                // ignored.
                int position = holder.getAdapterPosition() - headerCount();
                if (contentListener != null && position >= 0) {
                    contentListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type != TYPE_HEADER && type != TYPE_FOOTER) {
            // bindItemHolder receives a data position.
            bindItemHolder(holder, position - headerCount());
        }
    }
}
