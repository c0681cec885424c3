/*
 * Shows discover plugin entries in a RecyclerView, each row with an icon, a title, an optional
 * tail icon and a detail badge. setData replaces the contents and addData appends; both ignore
 * null and refresh the whole list. On binding, a row hides its badge when the MD5 of its detail
 * text matches the hash stored in Configure for that row's id. A click reports the row to the
 * listener, hides the badge and stores the current hash, so the badge stays hidden until the text
 * changes.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.model.DiscoverPluginInfo;
import com.obtalin.util.Util;
import com.utils.Utils;

import java.util.ArrayList;

public class DiscoverPluginListAdapter extends RecyclerView.Adapter<DiscoverPluginListAdapter.ViewHolder> {
    private Context _context;
    private LayoutInflater inflater;
    View	            convertView = null;
    /**
     * A ListView-style listener is reused here, so clicks pass null as the parent view.
     */
    private	AdapterView.OnItemClickListener mItemClickListener = null;
    int itemHeight = 0;
    private ArrayList<DiscoverPluginInfo> plugins;

    public DiscoverPluginListAdapter(Context context) {
        _context = context;
        inflater = LayoutInflater.from(context);
        plugins = new ArrayList<DiscoverPluginInfo>();
    }

    public void addData(ArrayList<DiscoverPluginInfo> data){
        if(data != null) {
            plugins.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void setData(ArrayList<DiscoverPluginInfo> data) {
        if(data != null) {
            plugins.clear();
            plugins.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.discover_plugin_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return plugins.size();
    }

    public Object getItem(int position) {
        return plugins.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the detail hash in Configure is keyed by row index rather
        // than by plugin.
        return position;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        DiscoverPluginInfo info = plugins.get(position);

        holder.id = getItemId(position);
        holder.position = position;

        // The first row has no divider above it.
        holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // An empty URL skips loading; calling length() requires icon and tailIcon to be non-null.
        if(info.icon.length() > 0){
            ImageLoader.getInstance().displayImage(info.icon, holder.iconView);
        }
        holder.textView.setText(info.title);

        if(info.tailIcon.length() > 0){
            ImageLoader.getInstance().displayImage(info.tailIcon, holder.detailIconView);
        }
        holder.detailTextView.setText(info.detail);
        // Hide the detail badge once the current detail text has been seen
        if(!Util.isEmptyStr(info.detail)){
            // Hashes are compared case-insensitively; for example, row 2 with detail "New" shows
            // the badge until a click on row 2 stores md5("New") under id 2.
            String cur_md5 = Utils.md5hash(info.detail);
            String last_md5 = Configure.ins().getLastDetailMD5((int)holder.id);
            if(cur_md5.equalsIgnoreCase(last_md5)){
                holder.ll_detail.setVisibility(View.GONE);
            } else{
                holder.ll_detail.setVisibility(View.VISIBLE);
            }
        }

        // The handler reads the holder from the view's tag instead of the captured position, so it
        // reports the id and position from the holder's latest binding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    DiscoverPluginListAdapter.ViewHolder vholder = (DiscoverPluginListAdapter.ViewHolder)v.getTag();
                    mItemClickListener.onItemClick(null, v, vholder.position, vholder.id);
                    if(vholder.ll_detail != null){
                        vholder.ll_detail.setVisibility(View.GONE);
                    }
                    // This hashes the text shown in the row, which is the same detail compared in
                    // onBindViewHolder.
                    String txt = vholder.detailTextView.getText().toString();
                    if(!Util.isEmptyStr(txt)){
                        Configure.ins().setLastDetailMD5((int)vholder.id, Utils.md5hash(txt));
                    }
                }
            }
        });

    }

    /**
     * Caches the row's subviews, and tags the row view with itself so the click handler can get
     * back to the holder.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public long id;
        public int position;

        /**
         * Holds the same view that is passed to the superclass constructor.
         */
        public View itemView;

        public View divider;
        public ImageView iconView;
        public TextView textView;

        public ImageView detailIconView;
        public TextView detailTextView;
        public View ll_detail;

        public ViewHolder(View itemView_) {
            super(itemView_);

            itemView = itemView_;
            itemView.setTag(this);

            id = 0;
            position = 0;

            divider = itemView.findViewById(R.id.divider);
            iconView = (ImageView)itemView.findViewById(R.id.me_album_iv);
            textView = (TextView)itemView.findViewById(R.id.tv_text);

            detailIconView = (ImageView)itemView.findViewById(R.id.iv_detail);
            detailTextView = (TextView)itemView.findViewById(R.id.tv_detail);
            ll_detail = itemView.findViewById(R.id.ll_detail);
        }

    };

}
