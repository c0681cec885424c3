/*
 * Lays children out in a line and hides those that do not fit. Once a child size and gap are set,
 * each measure pass divides the measured width (horizontal) or height (vertical) by size plus gap
 * to get how many children fit. When that count changes, the first that many children are made
 * visible and the rest GONE. Children added later are hidden at insert time if they would push the
 * visible count past the limit.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MaxLinearLayout extends LinearLayout {
	final static private String TAG = MaxLinearLayout.class.getSimpleName();

	private int mMaxChild;
	private int mChildSize;
	private int mGap;//每个子view的padding

	public MaxLinearLayout(Context context) {
		super(context);

	}

	public MaxLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaxLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(mChildSize>0) {
			calculateMaxChild();
		}
	}
	
	/**
	 * Counts slots of size plus gap, then allows one more when the leftover fits a child without
	 * its gap, since the last child needs no trailing gap. Example: length 320, size 100, gap 10
	 * gives 2 slots using 220 with 100 left, which is at least 100, so 3.
	 */
	private void calculateMaxChild() {
		int length;
		if(getOrientation() == HORIZONTAL) {
			length = getMeasuredWidth();
		} else {
			length = getMeasuredHeight();
		}
		int maxChild =  length/(mChildSize+mGap);
		
		int realSize = maxChild*(mChildSize+mGap);
		if((length-realSize) >= mChildSize){
			maxChild++;
		}

		// Visibilities are reapplied only when the count changes, so repeated measure passes at
		// the same size do no work.
		if(maxChild != mMaxChild) {
			mMaxChild = maxChild;
			visibilityChanged();
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// While no limit is computed yet (zero), every added child stays as added. An append
		// (negative index) or an insert at or past the limit hides the new child. An insert inside
		// the visible range instead hides the child it pushed to position mMaxChild.
		if (mMaxChild>0 && getChildCount() > mMaxChild) {
			if (index < 0 || index >= mMaxChild) {
				child.setVisibility(GONE);
			} else {
				getChildAt(mMaxChild).setVisibility(GONE);
			}
		}
	}

	private void visibilityChanged() {
		int childCount = getChildCount();
		int minNum;
		if(mMaxChild < childCount) {
			minNum = mMaxChild;
		} else {
			minNum = childCount;
		}
		for (int i=0;i< minNum;i++) {
			getChildAt(i).setVisibility(VISIBLE);
		}

		//set GONE if child end
		if(mMaxChild < childCount) {
			for (int i = mMaxChild;i<childCount;i++) {
				getChildAt(i).setVisibility(GONE);
			}
		}
	}

	public void setChildSize(int size, int gap) {
		mChildSize = size;
		mGap = gap;
		// A zero measured width means no measure has run yet; the next onMeasure does the count,
		// as long as size is positive.
		if(getMeasuredWidth() > 0) {
			calculateMaxChild();
		}
	}
}
