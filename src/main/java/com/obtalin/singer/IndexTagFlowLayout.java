/*
 * Lays out tag views in wrapping rows like its parent TagFlowLayout, except that any tag whose
 * inner view carries an Integer tag above zero takes a row of its own. onMeasure sums row widths
 * and heights to size the layout with the same wrapping and forced-row rules. onLayout rebuilds
 * the inherited per-row lists (views, heights, widths) and then places each row left, centred or
 * right according to childGravity. Both passes skip GONE children.
 */
package com.obtalin.singer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.view.flowlayout.R;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagView;

import java.util.ArrayList;
import java.util.List;

/**
 * 带下标的流式布局，tagView 的 Integer 标签大于 0 时独占一行
 */

public class IndexTagFlowLayout extends TagFlowLayout {

    /**
     * Scratch list reused by onLayout: it collects the row being built, and later points at the
     * row being placed.
     */
    private List<View> currentRowChildren = new ArrayList<>();

    private int childGravity;

    public IndexTagFlowLayout(Context context){
        this(context, null);
    }

    public IndexTagFlowLayout(Context context, AttributeSet attr){
        this(context,attr,0);
    }

    public IndexTagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagFlowLayout);
        // The tag_gravity attribute is read as row alignment, defaulting to -1.
        // onLayout treats -1 as left, 0 as centre and 1 as right.
        childGravity = a.getInt(R.styleable.TagFlowLayout_tag_gravity, -1);
        a.recycle();
    }

    @Override
    public void setAdapter(TagAdapter adapter)
    {
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = 0;

        int lineWidth = 0;
        int lineHeight = 0;

        int cCount = getChildCount();

        // Rows are summed as they close: width keeps the widest row and height adds each closed
        // row's height. The last child also closes the final row.
        for (int i = 0; i < cCount; i++) {
            TagView child = (TagView) getChildAt(i);
            boolean flag = false;
            View tagView = child.getTagView();
            Object object = tagView.getTag();
            if(object != null && object instanceof Integer){
               Integer posTag = (Integer) object;
               // An Integer tag above zero marks a tag that must sit alone on a row.
               if(posTag > 0){
                   flag = true;
               }
            }
            if(child.getVisibility() == GONE || child.getTagView().getVisibility() == GONE) {
                if (i == cCount - 1) {
                    width = Math.max(lineWidth, width);
                    height += lineHeight;
                }
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();

            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A forced child first closes the current row, then its own height is added at once
            // and the line counters reset, so the next child starts a fresh row. For example, at
            // width 300 the children 100, 100, forced 150 and 100 give three rows: 200, 150 and
            // 100 wide.
            if (lineWidth + childWidth > sizeWidth - getPaddingLeft() - getPaddingRight() || flag) {
                width = Math.max(width, lineWidth);
                lineWidth = childWidth;
                height += lineHeight;
                lineHeight = childHeight;
                if(flag){
                    height += childHeight;
                    width = Math.max(width, childWidth);
                    lineWidth = 0;
                    lineHeight = 0;
                }
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            if (i == cCount - 1) {
                width = Math.max(lineWidth, width);
                height += lineHeight;
            }
        }

        // EXACTLY specs keep their given size; otherwise the measured content plus padding is
        // used.
        setMeasuredDimension(
                modeWidth == MeasureSpec.EXACTLY ? sizeWidth : width + getPaddingLeft()
                        + getPaddingRight(),
                modeHeight == MeasureSpec.EXACTLY ? sizeHeight : height + getPaddingTop()
                        + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The inherited row lists are cleared so each layout pass starts from nothing.
        mAllViews.clear();
        mLineHeight.clear();
        mLineWidth.clear();
        currentRowChildren.clear();

        int width = getWidth();
        boolean flag = false;

        int lineWidth = 0;
        int lineHeight = 0;

        int cCount = getChildCount();

        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // A row closes when the child would not fit or when the previous child was forced
            // alone, which flag records.
            if (childWidth + lineWidth + lp.leftMargin + lp.rightMargin > width - getPaddingLeft() - getPaddingRight() || flag) {

                mLineHeight.add(lineHeight);
                mAllViews.add(currentRowChildren);
                mLineWidth.add(lineWidth);

                lineWidth = 0;
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin;
                currentRowChildren = new ArrayList<>();
                flag = false;
            }
            ViewGroup vg = (ViewGroup) child;
            // The child is treated as a wrapper whose first inner view carries the position tag.
            Object object = vg.getChildAt(0).getTag();
            if(object != null && object instanceof Integer){
                Integer posTag = (Integer) object;
                if(posTag > 0){
                    // A forced child closes any row already in progress, so it starts a new row
                    // and flag then closes that row before the next child.
                    if(currentRowChildren.size() > 0) {
                        mLineHeight.add(lineHeight);
                        mAllViews.add(currentRowChildren);
                        mLineWidth.add(lineWidth);
                        lineWidth = 0;
                        lineHeight = childHeight + lp.topMargin + lp.bottomMargin;
                        currentRowChildren = new ArrayList<>();
                    }
                    flag = true;
                }
            }

            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin
                    + lp.bottomMargin);
            currentRowChildren.add(child);

        }

        // The row still open after the loop is stored as the last row.
        mLineHeight.add(lineHeight);
        mLineWidth.add(lineWidth);
        mAllViews.add(currentRowChildren);

        int left = getPaddingLeft();
        int top = getPaddingTop();

        int lineNum = mAllViews.size();
        for (int i = 0; i < lineNum; i++) {
            currentRowChildren = mAllViews.get(i);
            lineHeight = mLineHeight.get(i);
            lineWidth = mLineWidth.get(i);

            // Each row's left edge comes from the gravity read in the constructor. For example,
            // width 300 with a 200-wide row and no padding starts at 50 when centred, and at 100
            // when right-aligned.
            switch (childGravity) {
                case -1:
                    left = getPaddingLeft();
                    break;
                case 0:
                    left = (width - lineWidth) / 2 + getPaddingLeft();
                    break;
                case 1:
                    left = width - lineWidth - getPaddingRight();
                    break;
            }

            for (int j = 0; j < currentRowChildren.size(); j++) {

                View child = currentRowChildren.get(j);
                if(child.getVisibility() == GONE) continue;

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

                // Margins offset each child inside its slot, and left then advances past the full
                // slot.
                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();

                child.layout(lc, tc, rc, bc);

                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }

            // Each row's top follows the previous row's stored height.
            top += lineHeight;
        }

    }
}
