/*
 * A linear layout manager that sizes its RecyclerView to its items. onMeasure measures every
 * adapter item through measureChild, sums the sizes along the orientation and takes the cross size
 * from the first item. When both totals fit inside the given spec sizes it reports them, or the
 * spec size for EXACTLY modes. Otherwise it falls back to normal LinearLayoutManager measuring.
 * childSize is a scratch array that measureChild fills for each item in turn.
 */
package com.obtalin.component;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 包装内容的listView
 */
public class WrapLinearLayoutManager2 extends LinearLayoutManager {

    private int[] childSize = new int[2];

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int wrapContentWidth = View.MeasureSpec.getSize(widthSpec);
        int wrapContentHeight = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler,i,View.MeasureSpec.makeMeasureSpec(i,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i,View.MeasureSpec.UNSPECIFIED),childSize);
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                width = width + childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                height = height + childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }

        // Example: a vertical list of three 100x50 items under AT_MOST 300x400 gives width 100 and
        // height 150, both under the limits, so 100x150 is set. An UNSPECIFIED spec of size 0 can
        // never pass this test, so it always goes to super.
        if (height < wrapContentHeight && width < wrapContentWidth) {
            setMeasuredDimension(widthMode == View.MeasureSpec.EXACTLY ? wrapContentWidth : width, heightMode == View.MeasureSpec.EXACTLY ? wrapContentHeight : height);
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }


    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] size) {
        // Each item view is taken from the recycler, measured, and returned to the recycler with
        // recycleView at the end.
        View view = recycler.getViewForPosition(position);
        // For adding Item Decor Insets to view
        super.measureChildWithMargins(view, 0, 0);

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
        int childWidthSpec = ViewGroup.getChildMeasureSpec(
                widthSpec,
                getPaddingLeft() + getPaddingRight() +
                        getDecoratedLeft(view) + getDecoratedRight(view),
                p.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(
                heightSpec,
                getPaddingTop() + getPaddingBottom() +
                        getPaddingBottom() +
                        getDecoratedBottom(view),
                p.height);
        // The stored sizes include decoration insets plus the layout params margins on both sides.
        view.measure(childWidthSpec, childHeightSpec);

        // Get decorated measurements
        size[0] = getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
        size[1] = getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;

        recycler.recycleView(view);
    }

    protected WrapLinearLayoutManager2() {
        super(null);
    }

}
