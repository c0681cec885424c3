/*
 * A BaseAdapter that holds its own copy of the suggested songs. Each row is one text view with the
 * song's name, reusing the convert view when one is given. setData replaces the contents and
 * redraws; clear empties them.
 */
package com.obtalin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.model.SongInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs suggested for the words typed in the search box, by name.
 */
public class LenovoAdapter extends BaseAdapter {
    /**
     * Final and filled by copying, so the caller's list is never kept; setData and clear change
     * this list in place.
     */
    private final List<SongInfo> mData = new ArrayList<SongInfo>();

    public void setData(List<SongInfo> data) {
        mData.clear();
        // A null list leaves the suggestions empty.
        if (data != null) mData.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever the data does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no recycled row to reuse.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_simple_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.search_item_text)).setText(mData.get(position).name);
        return convertView;
    }
}
