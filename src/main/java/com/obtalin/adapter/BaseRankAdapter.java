/*
 * Base for ranked song lists in a RecyclerView, holding the SongSummary rows, an inflater, an item
 * click listener and avatar display options for subclasses such as ChorusRecomAdapter. setData and
 * addData notify the view after changing the list, while clear does not.
 */
package com.obtalin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.model.SongSummary;
import com.obtalin.template.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRankAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Drawables for places 1 to 3, indexed by positions 0 to 2.
     */
    public static final int[] RANK_RES = {R.drawable.rank_1, R.drawable.rank_2,
            R.drawable.rank_3};
    protected List<SongSummary> mData = new ArrayList<>();
    protected LayoutInflater mInflater;
    protected OnItemClickListener mItemClickListener;
    protected DisplayImageOptions mOptions;

    public BaseRankAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mOptions = AppApplication.getContext().getAvatarOptions();
    }

    public void setData(List<SongSummary> list) {
        mData.clear();
        // A null list leaves the data empty and sends no notification.
        addData(list);
    }

    public void addData(List<SongSummary> list) {
        if (list != null) {
            mData.addAll(list);
            notifyDataSetChanged();
        }
    }

    public List<SongSummary> getData() {
        return mData;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Empties the list without notifying, so the view updates only after a later notify call.
     */
    public void clear() {
        mData.clear();
    }

    public SongSummary getItemAtPosition(int position) {
        // Indexes mData directly; there is no range check.
        return mData.get(position);
    }
    @Override
  	public int getItemCount() {
  		return mData.size();
  	}
}
