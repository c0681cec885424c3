package com.obtalin.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 一个可以用来给RecyclerView配置的Divider
 * 支持水平、垂直列表
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{

    /**
     * Insets applied only to vertical lists, at the left and right ends of each divider.
     * Horizontal dividers ignore them.
     */
    private int paddingStart = 0;
    private int paddingEnd = 0;
    private Drawable divider;
    /**
     * divider的尺寸
     * 如果orientation为水平，那么size为宽；如果是垂直，那么size为高。
     * 如果该值为0，divider的尺寸将使用divider drawable的intrinsic的尺寸。
     */
    private int dividerSize = 0;
    /**
     * Current orientation. Either HORIZONTAL or VERTICAL, -1 if not resolved yet.
     */
    private int orientation = -1;
    /**
     * 是否展示第一个divider, 默认不展示
     */
    private boolean showFirstDivider = false;
    /**
     * 是否展示最后一个divider, 默认不展示
     */
    private boolean showLastDivider = false;
    /**
     * When true, adapter position 0 gets no offset, and every later position is shifted down by
     * one before the first/last checks.
     */
    private boolean hasHeader;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link LinearLayoutManager}.
     *
     * @param context Current context, it will be used to access resources.
     * @param resId   A drawable resource id for the drawable to use as a divider.
     */
    public DividerItemDecoration(Context context, int resId) {
        // dividerSize stays 0 here, so offsets and drawing use the drawable's intrinsic size.
        divider = ContextCompat.getDrawable(context, resId);
    }

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link LinearLayoutManager}.
     *
     * @param context Current context, it will be used to access resources.
     * @param attrs   The inflated attributes XML
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // Reads the theme's listDivider drawable. The TypedArray is recycled right after, so it
        // must not be used again.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
    }

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link LinearLayoutManager}.
     *
     * @param hasHeader  是否布局中有header占位，用来辅助计算divider的offset
     * @param divider    A drawable to be used as a divider
     * @param dividerSize Size of the divider
     */
    public DividerItemDecoration(boolean hasHeader, Drawable divider, int dividerSize,
                                 boolean showFirstDivider, boolean showLastDivider) {
        this.hasHeader = hasHeader;
        this.divider = divider;
        this.dividerSize = dividerSize;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    public DividerItemDecoration(boolean hasHeader, Drawable divider, int paddingStart, int paddingEnd, int dividerSize,
                                 boolean showFirstDivider, boolean showLastDivider) {
        this.hasHeader = hasHeader;
        this.divider = divider;
        this.dividerSize = dividerSize;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // NO_POSITION (-1) comes back for views being removed; the dataIndex < 0 check below skips
        // them.
        int dataIndex = parent.getChildAdapterPosition(view);
        // Example with a header: adapter position 1 becomes dataIndex 0, so it is treated as the
        // first data item.
        if (hasHeader && dataIndex == 0) {
            return;
        }
        if (hasHeader) {
            dataIndex--;
        }
        // The gap is reserved on the leading side (top or left) of each item. The first data item
        // gets none unless showFirstDivider is set.
        if (dataIndex < 0 || (dataIndex == 0 && !showFirstDivider)) {
            return;
        }
        // Resolves once and caches it in the field. Throws IllegalStateException if the layout
        // manager is not a LinearLayoutManager.
        if (orientation == -1) {
            resolveOrientation(parent);
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Example: dividerSize 0 with a drawable 2 px high reserves 2 px above the item.
            outRect.top = dividerSize == 0 ? divider.getIntrinsicHeight() : dividerSize;
            // The last item also reserves a trailing gap of the same size, for the extra divider
            // drawn in onDrawOver.
            if (showLastDivider && dataIndex == state.getItemCount() - (hasHeader ? 2 : 1)) {
                outRect.bottom = outRect.top;
            }
        } else {
            outRect.left = dividerSize == 0 ? divider.getIntrinsicWidth() : dividerSize;
            if (showLastDivider && dataIndex == state.getItemCount() - (hasHeader ? 2 : 1)) {
                outRect.right = outRect.left;
            }
        }
    }

    /**
     * Draws after the children, into the gaps reserved by getItemOffsets. With no divider drawable
     * nothing is drawn.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Check for a resolved orientation, and set it if it hasn't been resolved
        int orientation = this.orientation;
        // The local copy is used for this pass; resolveOrientation also stores the result in the
        // field.
        if (orientation == -1) {
            orientation = resolveOrientation(parent);
        }

        // Initialization needed to avoid compiler warning
        int left = 0, right, top = 0, bottom = 0, size;

        // Only attached children are visited, not every adapter item.
        final int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = dividerSize == 0 ? divider.getIntrinsicHeight() : dividerSize;
            // Vertical dividers span the parent's width inside its padding and the extra insets.
            // Horizontal dividers span the full height inside the padding.
            left = parent.getPaddingLeft() + paddingStart;
            right = parent.getWidth() - parent.getPaddingRight() - paddingEnd;
        } else { // Horizontal
            size = dividerSize == 0 ? divider.getIntrinsicWidth() : dividerSize;
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            right = 0;
        }

        // Each child's adapter position decides whether it has a leading gap, as in
        // getItemOffsets. The first data item gets a leading divider only with showFirstDivider.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int dataIndex = parent.getChildAdapterPosition(child);
            if (hasHeader) {
                dataIndex--;
            }
            if (dataIndex < 0 || (dataIndex == 0 && !showFirstDivider)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider sits just above the child's top margin. Example: top 100, topMargin
                // 4, size 2 gives bounds 94 to 96.
                top = child.getTop() - params.topMargin - size;
                bottom = top + size;
            } else { // Horizontal
                left = child.getLeft() - params.leftMargin;
                right = left + size;
            }
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        // The trailing divider goes just past the last child's bottom or right margin, in the gap
        // reserved for the last item.
        if (showLastDivider && childCount > 0) {
            View lastItemView = parent.getChildAt(childCount - 1);
            int viewPosition = parent.getChildAdapterPosition(lastItemView);
            // 只有最后一个可见的子View是数据的最后一项时才绘制尾部divider
            if (viewPosition == state.getItemCount() - 1) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) lastItemView.getLayoutParams();
                if (orientation == LinearLayoutManager.VERTICAL) {
                    top = lastItemView.getBottom() + params.bottomMargin;
                    bottom = top + size;
                } else { // Horizontal
                    left = lastItemView.getRight() + params.rightMargin;
                    right = left + size;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Once the field is set, it is never re-read from the layout manager, so a later orientation
     * change is not picked up.
     */
    private int resolveOrientation(RecyclerView parent) {
        if (orientation == -1) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                orientation = linearLayoutManager.getOrientation();
            } else {
                throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
            }
        }
        return orientation;
    }
}
