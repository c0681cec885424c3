/*
 * A LinearLayout that shows one child per adapter item as equal-weight cells, with no view
 * recycling. setAdapter registers a DataSetObserver, so every data change reruns
 * invalidateChildren on the current adapter. invalidateChildren offers each existing child back to
 * the adapter as convertView and appends the views the adapter returns new. setOnItemClickListener
 * only wires the children that exist when it is called, so call it after the adapter has filled
 * the layout.
 */
package com.obtalin.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.utils.LogUtils;

/**
 * 简易的Grid View 不具有复用能力,只适合数据比较少的情况下
 */
public class SimpleGridView extends LinearLayout {

    private BaseAdapter mAdapter;

    /**
     * Both the changed and invalidated callbacks rebuild the children from mAdapter.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateChildren(mAdapter);
            LogUtils.d("SimpleGridView", "onChanged" + this);
        }

        @Override
        public void onInvalidated() {
            invalidateChildren(mAdapter);
            LogUtils.d("SimpleGridView", "onInvalidated" + this);
        }
    }; // new DataSetObserver

    private OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(ViewGroup parent, View child, int position, long id);
    } // public interface OnItemClickListener

    public SimpleGridView(Context context) {
        super(context);
    }

    public SimpleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The old adapter is unregistered first so its later changes no longer rebind this view. A
     * null adapter is stored too and leaves the children as they are.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            invalidateChildren(adapter);
        }
    }

    /**
     * Child i is passed as convertView. If the adapter returns a view that already has a parent,
     * only its width and weight are reset. When count is 0, the existing children are left as they
     * are.
     */
    private void invalidateChildren(BaseAdapter adapter) {
        int count = adapter.getCount();
        for (int i=0; i<count; i++) {
            View convertView = null;
            if (getChildCount() > i) {
                convertView = getChildAt(i);
            }
            View v = adapter.getView(i, convertView, this);
            if (v.getParent() == null) {
                // A width of 0 with weight 1 splits the layout's width equally among the cells.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                params.weight = 1;
                addView(v, params);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.width = 0;
                params.weight = 1;
            }
        }
    }

    /**
     * Each click listener captures the child's index as the position. The id reported is the
     * view's own id, not an adapter item id.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        mItemClickListener = listener;
        if (listener != null) {
            for (int i=0; i<getChildCount(); i++) {
                View v = getChildAt(i);
                final int position = i;
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is read when the click happens, so a later non-null listener
                        // replaces this one for the same children.
                        mItemClickListener.onItemClick(
                                SimpleGridView.this, view, position, view.getId());
                    }
                });
            }
        }
    }
}
