/*
 * Binds a list of lyric sentences to a RecyclerView and lets the user mark who sings each line.
 * Text color follows each sentence's type. When editing is allowed, a touch listener records where
 * the finger went down, and the click listener that follows reads that position to pick a type, so
 * the touch must come before the click. Changes are written straight into the shared LyricSentence
 * objects, and setFlags does the same for a range; both redraw the whole list.
 */
package com.obtalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.songlyric.LyricSentence;
import com.obtalin.util.Util;
import com.obtalin.util.ViewFindUtils;

import java.util.List;

/**
 * Shows lyric sentences colored by type (CHORUS, ME or other). When canModify is set, a tap on
 * the left or right half of the screen toggles the sentence between CHORUS and ME or OTHER.
 */
public class SimpleTextViewAdapter extends RecyclerView.Adapter<SimpleTextViewAdapter.ViewHolder> {
    private final static String TAG = SimpleTextViewAdapter.class.getSimpleName();

    private List<LyricSentence> mData;
    private LayoutInflater mInflater;
    /**
     * Half the display width in pixels, fixed at construction. It is compared with the raw screen
     * X, so it splits the screen rather than the row.
     */
    private float mHalfWidth;
    private Context mContext;
    private boolean mCanModify;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) ViewFindUtils.find(itemView, R.id.text);
        }
    }

    public LyricSentence getItem(int position) {
        if (mData == null) return null;
        return mData.get(position);
    }

    public SimpleTextViewAdapter(Activity context, List<LyricSentence> data, boolean canModify) {
        mData = data;
        mInflater = LayoutInflater.from(context);

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a display 1080 pixels wide this is 540.0, so a tap at raw X 540 still counts as the
        // left half.
        mHalfWidth = (float) dm.widthPixels / 2;

        mContext = context;
        mCanModify = canModify;
    }

    @Override
    public SimpleTextViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.lyric_market_item, parent, false);
        return new SimpleTextViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SimpleTextViewAdapter.ViewHolder holder, final int position) {
        final LyricSentence info = mData.get(position);
        String text = info.fulltxt;
        holder.textView.setText(text);

        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // Only the first row gets a 12dp top gap. Other rows reset it to 0 because a recycled
        // holder may carry the first row's margin.
        if (position == 0) {
            param.topMargin = Util.dip2px(mContext, 12);
        } else {
            param.topMargin = 0;
        }

        textColorChange(holder, info, position);

        if (mCanModify) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the raw X from the last ACTION_DOWN; without one, the click is
                    // ignored.
                    Object tag = v.getTag();
                    if (tag == null || !(tag instanceof Float)) {
                        return;
                    }
                    float x = (Float) tag;
                    // left half toggles ME, right half toggles OTHER
                    if (x <= mHalfWidth) {
                        // Tapping the same side twice returns the line to CHORUS: on the left,
                        // OTHER or CHORUS becomes ME and ME becomes CHORUS.
                        if (info.type != LyricSentence.ME) {
                            info.type = LyricSentence.ME;
                        } else {
                            info.type = LyricSentence.CHORUS;
                        }
                    } else {
                        if (info.type != LyricSentence.OTHER) {
                            info.type = LyricSentence.OTHER;
                        } else {
                            info.type = LyricSentence.CHORUS;
                        }
                    }

                    // The whole list is redrawn because only the color binding shows the new type.
                    notifyDataSetChanged();
                }
            });

            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.itemView.setTag(event.getRawX());
                        break;

                    default:
                        break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires.
                    return false;
                }
            });
        }
    }

    /**
     * Returns the type of the sentence before nowPos. The first sentence reports OTHER.
     */
    private int getPreviousType(int nowPos) {
        if (nowPos == 0) return LyricSentence.OTHER;
        else return mData.get(nowPos - 1).type;
    }

    /**
     * Sets the type of every sentence from start to end, both inclusive. A range outside the list,
     * or with end before start, is ignored without a redraw. Example: with 5 sentences,
     * setFlags(1, 3, ME) changes items 1, 2 and 3, while setFlags(2, 5, ME) does nothing.
     */
    public void setFlags(int start, int end, int type) {
        int size = mData.size();
        if (start < 0 || end >= size || end < start) {
            return;
        }

        for (int pos = start; pos <= end; ++pos) {
            mData.get(pos).type = type;
        }

        notifyDataSetChanged();
    }

    private void textColorChange(SimpleTextViewAdapter.ViewHolder holder, final LyricSentence info, int position) {
        // Drops any compound drawables the recycled TextView may carry before the color is
        // applied.
        holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Every type other than CHORUS and ME uses the blue2 color.
        switch (info.type) {
            case LyricSentence.CHORUS:
                holder.textView.setTextColor(mContext.getResources().getColor(R.color.defined_pure_white));
                break;
            case LyricSentence.ME:
                holder.textView.setTextColor(mContext.getResources().getColor(R.color.defined_red));
                break;
            default:
                holder.textView.setTextColor(mContext.getResources().getColor(R.color.defined_blue2));
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (mData == null) return 0;
        else return mData.size();
    }
}
