/*
 * Shows a room's queue as rows of place number, singer avatar, singer name and song name. Each row
 * takes the singer's uid from the queue list, then looks up the nickname in KtvUserCache and the
 * song in KtvManager by that same uid. The remove button hands the uid to the presenter.
 * ClickableListAdapter gets each row's uid and type through getUid and getType.
 */
package com.obtalin.ktv.adapter;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.ktv.ClickableListAdapter;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.KtvUserCache;
import com.obtalin.ktv.beans.KtvQueueItem;
import com.obtalin.ktv.beans.KtvQueueSong;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.obtalin.ktv.contract.KtvQueueContract;

import org.json.JSONObject;

import java.util.List;

/**
 * A KTV room's sing queue: place, singer and song. The first place is singing, the rest wait.
 * A manager can take a song off the queue.
 */
public class KtvQueueAdapter extends ClickableListAdapter {
    /**
     * Held as given, so changes to the list show only after the caller notifies the adapter.
     */
    private final List<KtvQueueItem> queue;
    private final KtvQueueContract.Presenter presenter;
    private final boolean manager;

    public KtvQueueAdapter(List<KtvQueueItem> queue, KtvQueueContract.Presenter presenter, boolean manager, Fragment fragment) {
        this.queue = queue;
        this.presenter = presenter;
        this.manager = manager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ktv_queue, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so the remove button's listener below can capture it.
        final int uid = getUid(position);
        View item = holder.itemView;
        ((TextView) item.findViewById(R.id.tv_index)).setText(String.valueOf(position + 1));
        AvatarView avatar = (AvatarView) item.findViewById(R.id.avatar);
        avatar.loadAvatar(uid, false, 0);
        avatar.setClickable(false);
        // When the cache has no entry for this user, the uid itself is shown as the name.
        SimpleUserInfo user = KtvUserCache.getInstance().getUser(uid);
        ((TextView) item.findViewById(R.id.tv_name)).setText(user != null ? user.nickname : String.valueOf(uid));
        // The song is looked up by the singer's uid widened to long, not by the row position.
        KtvQueueSong song = KtvManager.getInstance().getSong((long) uid);
        String songName = "";
        // With no song the text stays empty. A songJson that isn't JSON is shown raw, and JSON
        // without "name" gives "" through optString.
        if (song != null) {
            try {
                songName = new JSONObject(song.songJson).optString("name");
            } catch (Exception e) {
                songName = song.songJson;
            }
        }
        ((TextView) item.findViewById(R.id.tv_song)).setText(songName);
        View remove = item.findViewById(R.id.btn_remove);
        // The button is bound on every row but shown only to a manager when a presenter exists, so
        // a hidden button never calls a null presenter.
        remove.setVisibility(manager && presenter != null ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.removeSong(uid);
            }
        });
        bindClick(holder);
    }

    @Override
    public int getItemCount() {
        return getSize();
    }

    @Override
    public int getSize() {
        return queue == null ? 0 : queue.size();
    }

    @Override
    public int getUid(int index) {
        return queue.get(index).uid;
    }

    @Override
    public int getType(int index) {
        // Type 1 marks the first place, the song being sung; every later place is type 0.
        return index == 0 ? 1 : 0;
    }
}
