/*
 * Arranges children left to right and wraps them into new rows, with horizontal and vertical
 * spacing between them. An optional expand view, found by expandViewId after inflation, is pinned
 * to the top-right corner, and the first row of the other children is narrowed by that view's
 * width. onMeasure works out the total height by the same wrapping rule, treating the expand view
 * like any other child, and onLayout places the views.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;

public class FlowLayout extends ViewGroup {
    /**
     * Spacing is in pixels; from XML the default is 5 px, while the one-argument constructor
     * leaves it at 0.
     */
    private int horizontalSpacing;
    private int verticalSpacing;
    private View expandedView;
    /**
     * Holds -1 when the attribute is missing, or 0 from the one-argument constructor, and both
     * values mean there is no expand view.
     */
    private int expandViewId;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.FlowTagLayout);
        try {
            horizontalSpacing = sa.getDimensionPixelSize(R.styleable.FlowTagLayout_horizontalSpacing, 5);
            verticalSpacing = sa.getDimensionPixelSize(R.styleable.FlowTagLayout_verticalSpacing, 5);
            expandViewId = sa.getResourceId(R.styleable.FlowTagLayout_expandViewId, -1);
        } finally {
            sa.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookup waits until inflation has finished, because before that the children with
        // this id are not attached yet.
        if (expandViewId > 0) {
            expandedView = findViewById(expandViewId);
        }
    }

    /**
     * The setters do not request a layout, so a new spacing only takes effect on the next measure
     * and layout pass.
     */
    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under EXACTLY or AT_MOST this is the size given in the spec; under UNSPECIFIED it is 0.
        int width = resolveSize(0, widthMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int x = paddingLeft;
        int y = paddingTop;
        int rowHeight = 0;

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int aw = child.getMeasuredWidth();
            int ah = child.getMeasuredHeight();
            rowHeight = Math.max(ah, rowHeight);
            // A child wraps when it would cross the right padding. Example: width 300, padding 10
            // on each side, children 100 wide and spacing 5 give x values of 10, then 115, then
            // 220; the third child tests 220+100+10 = 330 > 300 and moves to a new row.
            if (x + aw + paddingRight > width) {
                y += rowHeight + verticalSpacing;
                rowHeight = ah;
                x = paddingLeft;
            }
            x += aw + horizontalSpacing;
        }
        // The height is the top of the last row plus that row's height plus the bottom padding,
        // resolved against the height spec.
        int selfHeight = y + rowHeight + paddingBottom;
        setMeasuredDimension(width, resolveSize(selfHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        // 默认放在右上角
        int rx = parentWidth - paddingRight;
        int ry = paddingTop;
        int rHeight = 0;
        if (expandedView != null && expandedView.getVisibility() != View.GONE) {
            int aw = expandedView.getMeasuredWidth();
            int ah = expandedView.getMeasuredHeight();
            rHeight = Math.max(ah, rHeight);
            // The expand view leaves the top-right corner only when it is wider than the whole
            // inner width; in that case it starts at the left padding.
            if (paddingLeft + aw + paddingRight > parentWidth) {
                //容不下老地方，就换行放
                ry = paddingTop + rHeight + verticalSpacing;
                rHeight = ah;
                rx = paddingLeft;
            } else {
                // Right-aligned against the right padding.
                rx = parentWidth - paddingRight - aw;
            }
            expandedView.layout(rx, ry, rx + aw, ry + ah);
        }

        int count = getChildCount();
        int x = paddingLeft;
        int y = paddingTop;
        // The first row starts with the expand view's height, so that row is at least as tall as
        // the expand view.
        int rowHeight = rHeight;
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child == expandedView) continue;
            int parentSelfWidth = parentWidth;
            //算出可用宽度，老盆友尽量靠右放
            if (y == paddingTop && expandedView != null) {
                parentSelfWidth  -= expandedView.getMeasuredWidth();
            }
            int aw = child.getMeasuredWidth();
            int ah = child.getMeasuredHeight();
            rowHeight = Math.max(ah, rowHeight);
            if (x + aw + paddingRight > parentSelfWidth) {
                y += rowHeight + verticalSpacing;
                rowHeight = ah;
                x = paddingLeft;
            }
            child.layout(x, y, x + aw, y + ah);
            x += aw + horizontalSpacing;
        }
    }
}
