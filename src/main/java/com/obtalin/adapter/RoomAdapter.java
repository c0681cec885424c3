/*
 * Shows KTV rooms in a RecyclerView list on top of BaseRecyclerAdapter2, which holds the items and
 * the content listener. createItemHolder inflates item_ktv_room_info into a RoomHolder, and
 * bindItemHolder fills that holder from the KtvRoomInfo at the given position.
 */
package com.obtalin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.R;
import com.obtalin.ktv.beans.KtvRoomInfo;

/**
 * The KTV room list: cover, id, name, owner and number of people of each room.
 */
public class RoomAdapter extends BaseRecyclerAdapter2<KtvRoomInfo> {

    /**
     * Forwards to the base class's setContentListener, so the listener is kept there and not in
     * this class.
     */
    public void setListener(ContentListener listener) {
        setContentListener(listener);
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent to get its layout params but is not attached,
        // since the RecyclerView adds the row itself.
        return new RoomHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ktv_room_info, parent, false));
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder holder, int position) {
        RoomHolder roomHolder = (RoomHolder) holder;
        KtvRoomInfo room = getItem(position);
        ImageLoader.getInstance().displayImage(room.getRoomCoverUrl(), roomHolder.cover);
        // The id gets a prefix, so a room with id 1024 reads "ID:1024".
        roomHolder.id.setText(String.format("ID:%d", room.getId()));
        roomHolder.name.setText(room.getName());
        roomHolder.owner.setText(room.getRoomOwnerName());
        roomHolder.people.setText(String.valueOf(room.getPeopleCount()));
    }

    /**
     * Looks up the five row views once for each inflated row, so binding only has to set their
     * content.
     */
    static class RoomHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView id;
        final TextView name;
        final TextView owner;
        final TextView people;

        RoomHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.roomCover);
            id = (TextView) view.findViewById(R.id.roomId);
            name = (TextView) view.findViewById(R.id.roomName);
            owner = (TextView) view.findViewById(R.id.roomOwner);
            people = (TextView) view.findViewById(R.id.peopleCount);
        }
    }
}
