/*
 * Binds a ranked list of chorus songs: each row shows the singer's nickname and avatar, how many
 * people sang the chorus with it, and a rank badge. The info button opens SongInfoActivity for
 * that song in chorus mode, started from the current activity. A row click goes to the shared item
 * click listener with the adapter position.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.component.AvatarView;
import com.obtalin.manager.ActivityManager;
import com.obtalin.model.SongSummary;

public class ChorusRecomAdapter extends BaseRankAdapter<ChorusRecomAdapter.Holder> {
    private Resources mRes;

    public ChorusRecomAdapter(Context context) {
        super(context);
        mRes = context.getResources();
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView num;
        TextView name;
        TextView audience;
        AvatarView avatar;
        Button infoBtn;

        public Holder(View itemView) {
            super(itemView);
            num = (TextView) itemView.findViewById(R.id.rank_item_num);
            name = (TextView) itemView.findViewById(R.id.tv_songName);
            audience = (TextView) itemView.findViewById(R.id.tv_sing_total);
            avatar = (AvatarView) itemView.findViewById(R.id.rank_item_icon);
            infoBtn = (Button) itemView.findViewById(R.id.chorus_info_btn);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.chorus_recom_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder viewHolder, final int position) {
        final SongSummary info = mData.get(position);
        viewHolder.name.setText(info.singerNick);
        // The count is formatted into a string resource with one argument.
        viewHolder.audience.setText(mRes.getString(R.string.num_people_chorus_with_it, info.chorusTotal));
        viewHolder.avatar.setUid(info.singerID);
        viewHolder.avatar.setName(info.singerNick);
        // Prefers the avatar URL from the summary; with a null or empty head it loads by singer ID
        // instead.
        if (info.head != null && info.head.length() != 0) {
            viewHolder.avatar.loadAvatar(info.head, mOptions);
        } else {
            viewHolder.avatar.loadAvatar(info.singerID, true, 0);
        }
        // Positions 0 to 2 show the drawable from RANK_RES with no text; later rows show the
        // 1-based rank, e.g. position 3 shows "4", with a transparent background replacing any
        // recycled drawable.
        if (position < 3) {
            viewHolder.num.setText("");
            viewHolder.num.setBackgroundResource(RANK_RES[position]);
        } else {
            viewHolder.num.setText(String.valueOf(position + 1));
            viewHolder.num.setBackgroundColor(0);
        }
        viewHolder.infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the activity that ActivityManager reports as current, not the
                // adapter's context; songID is cast to int for the extra.
                Context context = ActivityManager.getInstance().currentActivity();
                Intent it = new Intent(context, SongInfoActivity.class);
                it.putExtra("songId", (int) info.songID);
                it.putExtra("isChorus", true);
                context.startActivity(it);
            }
        });
        // The listener captures the position from this bind.
        if (mItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(v, position);
                }
            });
        }
    }
}
