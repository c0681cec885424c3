/*
 * Lists recommended friends, each with an avatar, a nick and a follow button. setFocus draws the
 * button from isFan: followed rows show a plain "focused" label, and the others show a blue button
 * whose click asks SongDataMgr to add the focus. getPositionById lets a caller store a new follow
 * state on the matching item and get its position. setFocus(holder, position) then redraws that
 * one row from the stored state.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.RcFriendInfo;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RcFriendsAdapter extends RecyclerView.Adapter<RcFriendsAdapter.ViewHolder>{

    private LayoutInflater mInflater;
    private List<RcFriendInfo> mData;
    private DisplayImageOptions imageOptions;
    private Resources mRes;

    /**
     * Starts with an empty list, so getItemCount is 0 until init fills it.
     */
    public RcFriendsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mRes = context.getResources();
        mData = new ArrayList<>();
        imageOptions = AppApplication.getContext().getAvatarOptions();
    }

    /**
     * Replaces the contents without notifying, so a refresh has to follow before the rows change.
     */
    public void init(List<RcFriendInfo> list){
        mData.clear();
        mData.addAll(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mInflater.inflate(R.layout.recom_rc_friends_item, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final RcFriendInfo info = mData.get(position);

        setFocus(holder, info);

        holder.name.setText(info.platformNick);
        ImageLoader.getInstance().displayImage(info.face, holder.icon, imageOptions);

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();

        // Each row gets a 15 dp right margin, converted to pixels by Util.dip2px with this
        // context's resources.
        lp.rightMargin = Util.dip2px(mRes, 15);
        holder.focus.setGravity(Gravity.CENTER);

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar opens that user's profile with their uid and nick.
                IntentHelper.startUserInfoActivity(info.uid, info.platformNick);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView icon;
        public TextView name;
        public TextView focus;
        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView)itemView.findViewById(R.id.icon);
            name = (TextView)itemView.findViewById(R.id.name);
            focus = (TextView)itemView.findViewById(R.id.focus);
        }
    }


    public void setFocus(ViewHolder holder, int position){
        setFocus(holder, mData.get(position));
    }

    /**
     * Both branches set background, text, colour and click listener, so a recycled view never
     * keeps the other state's look or action.
     */
    private void setFocus(ViewHolder holder, final RcFriendInfo info){
        if(info.isFan){
            holder.focus.setBackground(null);
            holder.focus.setText(R.string.focused);
            holder.focus.setTextColor(mRes.getColor(R.color.defined_light_black));
            holder.focus.setOnClickListener(null);
        }else{
            holder.focus.setBackgroundResource(R.drawable.button_blue_bg);
            holder.focus.setText(R.string.attention);
            holder.focus.setTextColor(mRes.getColor(R.color.defined_blue));
            holder.focus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SongDataMgr.getInstance().addFocus(info.uid);
                }
            });
        }
    }

    /**
     * Finds the first item with this uid, stores isFan on it and returns its index, or returns -1
     * when no item matches. The display is not updated here.
     */
    public int getPositionById(int uid, boolean isFan){
        int len = mData.size();
        for(int i=0;i<len;i++){
            RcFriendInfo info = mData.get(i);
            if(info.uid == uid) {
                info.isFan = isFan;
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
