/*
 * Fills ranking rows for singers from SongSummary items, showing nickname, praise count, avatar
 * and rank. The inflater, list, avatar options, RANK_RES backgrounds and click listener it uses
 * are inherited from BaseRankAdapter.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.model.SongSummary;

public class SingerRankAdapter extends BaseRankAdapter<SingerRankAdapter.Holder> {
    public class Holder extends RecyclerView.ViewHolder {
        TextView num;
        TextView name;
        TextView audience;
        AvatarView avatar;

        public Holder(View itemView) {
            super(itemView);
            num = (TextView) itemView.findViewById(R.id.rank_item_num);
            name = (TextView) itemView.findViewById(R.id.rank_item_name);
            audience = (TextView) itemView.findViewById(R.id.rank_item_audience);
            avatar = (AvatarView) itemView.findViewById(R.id.rank_item_icon);
        }
    }

    public SingerRankAdapter(Context context) {
        super(context);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.rank_listview_item, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        SongSummary info = mData.get(position);

        holder.name.setText(info.singerNick);
        holder.audience.setText(String.valueOf(info.praiseCount));

        holder.avatar.setUid(info.singerID);
        holder.avatar.setName(info.singerNick);
        // A missing or empty head URL falls back to loading the avatar by singer id.
        if (info.head == null || info.head.length() == 0) {
            holder.avatar.loadAvatar(info.singerID, true, 0);
        } else {
            holder.avatar.loadAvatar(info.head, mOptions);
        }

        // The first three ranks use RANK_RES images with no text. The rest show the 1-based rank
        // (position 3 shows "4") and clear any background a recycled row may have had.
        if (position < 3) {
            holder.num.setText("");
            holder.num.setBackgroundResource(RANK_RES[position]);
        } else {
            holder.num.setText(String.valueOf(position + 1));
            holder.num.setBackgroundColor(0);
        }

        // The listener is attached only when one was registered, and it passes the position
        // captured at bind time.
        if (mItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, position);
                }
            });
        }
    }
}
