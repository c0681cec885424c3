/*
 * Lists area rows from a Cursor, inflating one item layout per row and reading each row into an
 * Area to show its name. One chosen cursor position shows the indicator view and every other row
 * hides it. Each item view keeps its child lookups in a Holder stored as the view tag, created on
 * first bind.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.database.model.Area;
import com.obtalin.R;

public class AreaAdapter extends CursorAdapter{
    private LayoutInflater mInflater;

    static class Holder {
        public Holder(View root) {
            iv_indicator = root.findViewById(R.id.iv_indicator);
            area_name = (TextView) root.findViewById(R.id.tv_area_name);
        }

        TextView area_name;
        View iv_indicator;
    }
    /**
     * Cursor position whose indicator is shown; -1 matches no row, so nothing is marked until
     * setChecked is called.
     */
    private int checked = -1;
    public AreaAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public Area getItem(int pos){
        // Moves the shared cursor first, so the Area is built from row pos.
        mCursor.moveToPosition(pos);
        return new Area(mCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.item_user_info_area, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = getHolder(view);
        Area area = new Area(cursor);
        holder.area_name.setText(area.getAreaName());
        if(cursor.getPosition() == checked){
            holder.iv_indicator.setVisibility(View.VISIBLE);
        }else{
            holder.iv_indicator.setVisibility(View.GONE);
        }
    }
    private Holder getHolder(View view) {
       Holder holder = (Holder) view.getTag();
        if (holder == null) {
            holder = new Holder(view);
            view.setTag(holder);
        }
        return holder;
    }
 /**
  * Only stores the position; no notify is sent here, so visible rows keep their old indicator
  * until they are bound again.
  */
 public void setChecked(int pos){
     this.checked = pos;
 }
}
