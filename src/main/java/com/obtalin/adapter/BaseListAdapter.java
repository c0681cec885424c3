/*
 * Keeps its own list of beans and reports its size plus one when a header is set. Adapter
 * positions become data positions by subtracting headerCount, both when binding and in the click
 * and long-click listeners attached to each row as it is created. Subclasses give the layout for
 * each view type and fill rows through ViewHolder, which caches each child view it looks up. The
 * helper feeds pages through notifyDataChanged, which replaces the list on refresh and appends to
 * it otherwise.
 */
package com.obtalin.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.template.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of beans: each row is inflated from getItemLayoutId and bound
 * by onBindItem. An optional header view takes adapter position 0; positions handed to onBindItem
 * and to the click callback are data positions. MVCHelper fills it through IDataAdapter.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseListAdapter<T>.ViewHolder>
        implements IDataAdapter<List<T>> {
    /**
     * -1 keeps the header apart from the 0 that getItemViewType gives every data row.
     */
    private static final int TYPE_HEADER = -1;

    private List<T> data = new ArrayList<T>();
    private View headerView;
    private OnItemClickListener itemClickCallback;

    /** fragment: the list's host; rows inflate with the RecyclerView's own context. */
    public BaseListAdapter(Fragment fragment) {
    }

    /**
     * Data rows get viewType 0 from this class's getItemViewType.
     */
    public abstract int getItemLayoutId(int viewType);

    /**
     * position is the data position, with the header excluded.
     */
    public abstract void onBindItem(ViewHolder holder, T bean, int position, int viewType);

    /** A click on a row; a long click is not taken unless overridden. */
    public static abstract class ItemClickCallback implements OnItemClickListener {
        /**
         * Returning false leaves the long press unconsumed.
         */
        @Override
        public boolean onItemLongClick(View view, int position) {
            return false;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are cached by id, so each id is searched once per holder. An id that is not found
         * is cached as null, and it is searched again on every call.
         */
        private final SparseArray<View> views = new SparseArray<View>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public View getView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }

        public View findViewById(int id) {
            return getView(id);
        }

        public View findView(int id) {
            return getView(id);
        }
    }

    /**
     * Only one listener is held, so a later call, including through setOnItemClickListener,
     * replaces it.
     */
    public void setItemClickCallback(OnItemClickListener callback) {
        itemClickCallback = callback;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setItemClickCallback(listener);
    }

    /** Sets (or with null removes) the header row. */
    public void setHeaderView(View view) {
        // The count changes at once, but the caller must notify the adapter; until then the
        // RecyclerView keeps the counts from before.
        headerView = view;
    }

    public void addHeaderView(View view) {
        setHeaderView(view);
    }

    public void addHeader(View view) {
        setHeaderView(view);
    }

    public boolean hasHeaderView() {
        return headerView != null;
    }

    /** Takes a copy of list (null gives an empty list); the rows are not redrawn. */
    public void setData(List<T> list) {
        data = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    @Override
    public List<T> getData() {
        // Returns the live list, so changes made through it skip notification.
        return data;
    }

    public List<T> getItems() {
        return data;
    }

    public T getItem(int position) {
        // Takes a data position; with a header, adapter position 3 is getItem(2).
        return data.get(position);
    }

    public void addItem(T item) {
        // Appends without notifying, unlike removeItem and clear.
        data.add(item);
    }

    public void removeItem(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public void notifyDataChanged(List<T> list, boolean isRefresh) {
        // Example: a refresh with a page of 10 replaces the rows with those 10, and a following
        // load-more page of 10 gives 20 rows. A null page only redraws.
        if (isRefresh) {
            data.clear();
        }
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Example: 5 beans and a header give 6 rows, with the header at 0 and bean 0 at 1.
        return data.size() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? TYPE_HEADER : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header holder wraps the given view itself, so a single header view serves the
            // whole list.
            return new ViewHolder(headerView);
        }
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(getItemLayoutId(viewType), parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so a row that moved since binding
                // reports its current data position. NO_POSITION (-1) gives a negative value and
                // is ignored.
                int position = holder.getAdapterPosition() - headerCount();
                if (itemClickCallback != null && position >= 0) {
                    itemClickCallback.onItemClick(v, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition() - headerCount();
                // With no listener or a negative position, the short circuit returns false and the
                // long press stays unconsumed.
                return itemClickCallback != null && position >= 0 && itemClickCallback.onItemLongClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The header shows a fixed view, so there is nothing to bind.
        if (holder.getItemViewType() == TYPE_HEADER) {
            return;
        }
        int dataPosition = position - headerCount();
        onBindItem(holder, data.get(dataPosition), dataPosition, holder.getItemViewType());
    }
}
