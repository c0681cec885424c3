/*
 * Adapts a list of SingerItems to a tag flow layout, one text tag per item, and remembers the
 * layout it last filled. Only index entries get a view tag, which tells them apart from singers.
 * scrollToLetter walks the items in order and scrolls the layout child at the same position on
 * screen, relying on children being in item order.
 */
package com.obtalin.singer;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.singer.model.SingerItem;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.ArrayList;

/**
 * Singer tags of one index tab; an index letter is tagged with its position + 1 so that
 * IndexTagFlowLayout puts it on a line of its own.
 */
public class SingerCategoryAdapter extends TagAdapter<SingerItem> {
    private final ArrayList<SingerItem> items;
    private FlowLayout parent;

    public SingerCategoryAdapter(ArrayList<SingerItem> items) {
        super(items);
        this.items = items;
    }

    public ArrayList<SingerItem> getItems() {
        return items;
    }

    @Override
    public View getView(FlowLayout parent, int position, SingerItem item) {
        // Kept for scrollToLetter, which does nothing while it is still null.
        this.parent = parent;
        TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_singer_tag, parent, false);
        view.setText(item.name);
        if (item.state != SingerItem.STATE_SINGER) {
            // The tag is position + 1, e.g. 1 for the item at position 0; singer tags get none.
            view.setTag(position + 1);
        }
        return view;
    }

    /** Scrolls the index letter into view. */
    public void scrollToLetter(char letter) {
        for (int i = 0; parent != null && i < items.size(); i++) {
            SingerItem item = items.get(i);
            // Picks the first index entry whose name starts with the letter, ignoring case, and
            // only if a child exists at that position.
            if (item.state != SingerItem.STATE_SINGER && item.name != null && item.name.length() > 0
                    && Character.toUpperCase(item.name.charAt(0)) == Character.toUpperCase(letter) && i < parent.getChildCount()) {
                View child = parent.getChildAt(i);
                child.requestRectangleOnScreen(new Rect(0, 0, child.getWidth(), child.getHeight()), true);
                return;
            }
        }
    }
}
