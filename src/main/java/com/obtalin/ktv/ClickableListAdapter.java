package com.obtalin.ktv;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list of room users whose items can be tapped; a tap reports the item's index.
 */
public abstract class ClickableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ClickableListListener {
        void onItemClick(int index, View view);
    }

    private ClickableListListener listener;

    public void setOnItemClickListener(ClickableListListener listener) {
        this.listener = listener;
    }

    /** The number of users (items past it are not users). */
    public abstract int getSize();

    public abstract int getUid(int index);

    /** What the user at index is doing: 0 waiting, 1 singing, 2 listening. */
    public abstract int getType(int index);

    protected void bindClick(final RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) listener.onItemClick(pos, v);
            }
        });
    }
}
