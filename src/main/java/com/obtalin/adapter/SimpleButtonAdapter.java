/*
 * Backs an AdapterView with one Button for each string in the array. The position also serves as
 * the item id, and getView reuses convertView when it is already a Button.
 */
package com.obtalin.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

/**
 * A button for each label.
 */
public class SimpleButtonAdapter extends BaseAdapter {
    private final String[] mLabels;

    public SimpleButtonAdapter(String[] labels) {
        mLabels = labels;
    }

    @Override
    public int getCount() {
        return mLabels.length;
    }

    @Override
    public Object getItem(int position) {
        return mLabels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any other kind of recycled view is ignored and a new Button is created.
        Button button = convertView instanceof Button ? (Button) convertView : new Button(parent.getContext());
        // the grid's item click still gets the touch
        button.setFocusable(false);
        button.setClickable(false);
        button.setText(mLabels[position]);
        return button;
    }
}
