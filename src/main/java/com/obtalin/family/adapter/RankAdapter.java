package com.obtalin.family.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.util.BaseViewHolder;

/**
 * Adapter of a rank list whose first three entries stand on a podium row: the champion in the
 * middle (rank type 0), the second on the left (1), the third on the right (2). Lists of three or
 * fewer, and every later entry, are plain rows (rank type 3).
 */
public class RankAdapter<T> extends BaseRecyclerAdapter2<T> {
    private boolean header;
    private boolean footer;

    @Override
    public void addHeaderView(View view) {
        header = view != null;
        super.addHeaderView(view);
    }

    @Override
    public void addFooterView(View view) {
        footer = view != null;
        super.addFooterView(view);
    }

    public boolean hasHeader() {
        return header;
    }

    public boolean hasFooter() {
        return footer;
    }

    /**
     * The rank type of a data position: on the podium the left place (0) holds the second entry and
     * the middle place (1) the first.
     */
    public int getRankType(int position) {
        if (getDataCount() > 3 && position < 3) {
            return position == 0 ? 1 : (position == 1 ? 0 : 2);
        }
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);
        return type == 0 ? getRankType(position - (header ? 1 : 0)) : type;
    }

    @Override
    public void bindItemHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder) holder).bind(position);
    }

    /**
     * A row of a rank list: rank, name and score, a medal and a place for the avatar.
     */
    public static class RankViewHolder<T> extends BaseViewHolder {
        protected RankAdapter<T> adapter;
        public TextView rankView;
        public TextView nameView;
        public TextView scoreView;
        public View medalView;
        public ViewGroup avatarContainer;

        public RankViewHolder(View itemView, RankAdapter<T> adapter) {
            super(itemView);
            this.adapter = adapter;
            rankView = (TextView) findView(R.id.tv_rank);
            nameView = (TextView) findView(R.id.tv_name);
            scoreView = (TextView) findView(R.id.tv_score);
            medalView = findView(R.id.img_medal);
            avatarContainer = (ViewGroup) findView(R.id.fl_avatar);
        }

        @Override
        public final void bind(int position) {
            bindData(position);
        }

        /**
         * Shows the rank of the entry this row stands for.
         */
        public void bindData(int position) {
            int type = adapter.getRankType(position);
            rankView.setText(String.valueOf(type < 3 ? type + 1 : position + 1));
        }

        /**
         * The entry this row stands for: podium places show the entry of their rank.
         */
        protected T getRankItem(int position) {
            int type = adapter.getRankType(position);
            return adapter.getItem(type < 3 ? type : position);
        }
    }
}
