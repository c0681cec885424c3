/*
 * Feeds a RecyclerView with nearby-person rows from its own list, mData. setData, clear and the
 * IDataAdapter hooks notifyDataChanged, getData and isEmpty replace, empty or append to that list.
 * onBindViewHolder turns each NearByPersonInfo into a nick, signature, avatar, gender icon,
 * relative time and a distance in kilometres or metres. setData, clear and getItemCount lock on
 * the list object itself. Every method that changes the list except addAll then calls
 * notifyDataSetChanged.
 */
package com.obtalin.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.component.AvatarView;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.model.NearByPersonInfo;
import com.obtalin.template.OnItemClickListener;
import com.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class NearByAdapter extends RecyclerView.Adapter<NearByAdapter.Holder> implements IDataAdapter<List<NearByPersonInfo>> {
    private List<NearByPersonInfo> mData;
    private LayoutInflater mInflater;
    private DisplayImageOptions mOptions;
    private OnItemClickListener mListener;
    private Resources res;

    /**
     * A null list is swapped for a new empty one, so the other methods can use mData without a
     * null check.
     */
    public NearByAdapter(List<NearByPersonInfo> data) {
        mInflater = LayoutInflater.from(AppApplication.getContext());
        mData = data;
        if(data == null)
            mData = new ArrayList<NearByPersonInfo>();
        res = AppApplication.getContext().getResources();
        mOptions = AppApplication.getContext().getAvatarOptions();
    }

    public void setData(List<NearByPersonInfo> data){
        // When the caller passes the list the adapter already holds, the rows are only refreshed;
        // clearing first would empty the very list being copied from.
        if(data == mData){
            notifyDataSetChanged();
        }else{
            synchronized(mData){
                mData.clear();
                // Null or empty input leaves the adapter empty but still refreshes, so the old
                // rows disappear from the screen.
                if(data == null || data.size() == 0) {
                    notifyDataSetChanged();
                    return;
                }
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }


    /**
     * Appends without notifying, so the caller has to trigger a refresh before the new rows
     * appear.
     */
    public void addAll(List<NearByPersonInfo> data){
        if(data != null)
            mData.addAll(data);
    }

    public void clear(){
        synchronized(mData){
            mData.clear();
        }
        notifyDataSetChanged();
    }


    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mInflater.inflate(R.layout.nearby_list_item, parent, false);
        return new Holder(convertView);
    }


    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        // Reads straight from mData, so position must be below getItemCount.
        NearByPersonInfo info = mData.get(position);
        holder.name.setText(info.nick);
        holder.text.setText(info.sign);
        holder.icon.setName(info.nick);
        holder.icon.setUid(info.uid);

        holder.icon.loadAvatar(info.icon,mOptions);

        // Distances of 1000 or more are shown in kilometres with two decimals: 1234 becomes 1.234,
        // formatted as "1.23" plus the kilometer string. Below 50 the text is fixed at 50 with the
        // meter_inner string. Values from 50 to 999 are shown as they are with the meter string.
        if(info.distance >= 1000){
            float f = (float)info.distance / 1000;
            String s = String.format("%.2f", f);
            holder.distance.setText(s + res.getString(R.string.kilometer));
        } else if(info.distance < 50){
            holder.distance.setText(50 + res.getString(R.string.meter_inner));
        }else{
            holder.distance.setText(info.distance + res.getString(R.string.meter));
        }
        holder.time.setText(TimeHelper.getTimeBySecond(info.time));
        // A sex of 0 picks the female icon; any other value picks the male one.
        holder.gender.setImageResource(info.sex == 0 ? R.drawable.icon_sex_f : R.drawable.icon_sex_m);
        // The click listener is attached only if one is set at bind time, and it reports the
        // position captured during this bind.
        if(mListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onItemClick(v, position);
                }
            });
        }
    }



    @Override
    public int getItemCount() {
        synchronized(mData) {
            return mData.size();
        }
    }

    public Object getItem(int position){
        return mData.get(position);
    }

    @Override
    public long getItemId(int position){
        // Ids are plain positions, so an item's id changes when rows before it are added or
        // removed.
        return position;
    }

    public static class Holder extends RecyclerView.ViewHolder{
        AvatarView icon;
        TextView name;
        TextView distance;
        TextView time;
        TextView text;
        ImageView gender;
        public Holder(View root){
            super(root);
            icon = (AvatarView)root.findViewById(R.id.nearby_item_icon);
            text = (TextView)root.findViewById(R.id.nearby_item_sign);
            name = (TextView)root.findViewById(R.id.nearby_item_name);
            distance = (TextView)root.findViewById(R.id.nearby_item_distance);
            time = (TextView)root.findViewById(R.id.nearby_item_time);
            gender = (ImageView)root.findViewById(R.id.gender);
        }
    }



    @Override
    public void notifyDataChanged(List<NearByPersonInfo> nearByPersonInfos, boolean isRefresh) {
        // With isRefresh the new page replaces the list; otherwise it is appended after the
        // existing rows, as for loading more.
        if(isRefresh)
            mData.clear();
        mData.addAll(nearByPersonInfos);
        notifyDataSetChanged();
    }

    @Override
    public List<NearByPersonInfo> getData() {
        return mData;
    }

    @Override
    public boolean isEmpty() {
        // Reports true both for a null list and for an empty one.
        return mData == null ? true : mData.isEmpty();
    }
}
