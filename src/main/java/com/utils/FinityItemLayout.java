/*
 * Shows a horizontal, scrollable row of fixed-width item views inside one LinearLayout container.
 * Callers set the visible count, spacing, width and listeners, then call setDataSource. That
 * method rebuilds the child views through a CellAdapter and calls refreshItems to bind data, hide
 * spare views and attach click handlers. Width, spacing and listeners are read only during
 * setDataSource, so later changes take effect on the next call.
 */
package com.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * 横向滚动的item布局，多余的item隐藏
 */
public class FinityItemLayout extends HorizontalScrollView {

    private final String className = FinityItemLayout.class.getName();
    private LinearLayout container;
    private CellAdapter cellAdapter;
    private List<Object> items; // 数据实体容器
    private int childCount; // 每屏显示 item 个数

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private int spacing;
    private int itemWidth;


    public FinityItemLayout(Context context) {
        super(context);
        init();
    }

    public FinityItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The default item width is 50 dp converted to pixels, so with density 2.0 it is 100 px.
        this.itemWidth = (int) (50 * getContext().getResources().getDisplayMetrics().density);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The container is the scroll view's single child, and every item view goes into it rather
        // than into this view.
        addView(container);
        setHorizontalScrollBarEnabled(false);

    }

    public void setGravity(int gravity) {
        // The container is null until init has run.
        if (container != null) {
            container.setGravity(gravity);
        }
    }

    /**
     * 每一个item的宽度
     *
     * @param width 单位：px
     */
    public void setItemWidth(int width) {
        this.itemWidth = width;
    }

    /**
     * 数据源
     *
     * @param fromItems   是否根据items的大小来创建每一项的View
     * @param list        数据
     * @param cellAdapter 回调接口 （创建每一项的View 和 绑定数据）
     */
    public void setDataSource(boolean fromItems, List list, CellAdapter cellAdapter) {

        // setChildCount must be called first with a value above zero, even when fromItems is true.
        if (childCount <= 0) {
            throw new RuntimeException("You must be setChildCount and childCount > zero");
        }
        if (cellAdapter == null) {
            throw new RuntimeException("OnCustomCell must be not null ");
        }

        this.items = list;
        this.cellAdapter = cellAdapter;

        int count = 0;
        if (list == null) {
            count = 0;
        } else {
            count = list.size();
        }
        // An empty or null list keeps the existing children, and refreshItems(0) below then hides
        // all of them.
        if (list == null || list.size() <= 0) {

        } else {
            // With fromItems true, one view is made per list element; otherwise exactly childCount
            // views are made. With childCount 4 and a list of 2, the last two views are hidden; a
            // list of 6 shows only its first 4.
            if (fromItems) {
                container.removeAllViews();
                for (int i = 0; i < count; i++) {
                    View v = cellAdapter.createView(container);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) {
                        // Only items after the first get the left margin, so spacing falls between
                        // items and not before the first one.
                        params.leftMargin = spacing;
                    }
                    container.addView(v, params);
                }

            } else {
                container.removeAllViews();
                for (int i = 0; i < childCount; i++) {
                    View v = cellAdapter.createView(container);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (i > 0) {
                        params.leftMargin = spacing;
                    }
                    container.addView(v, params);
                }
            }
        }
        refreshItems(count);
    }

    /**
     * 每屏显示item 的个数
     *
     * @param childCount 必须大于0
     */
    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    private void refreshItems(int datasourceChildRealCount) {

        // Each child whose index is below the data count is bound to items.get(i) and shown; the
        // rest become GONE so they take no space. The adapter's generic types are not checked
        // here, so the list elements must match what bindView expects.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (i < datasourceChildRealCount) {
                cellAdapter.bindView(i, this.itemWidth, items.get(i), child);
                child.setVisibility(View.VISIBLE);
            } else {
                child.setVisibility(View.GONE);
            }

            if (onItemClickListener != null) {
                // The index is stored as the view's tag and read back in the handler, and the
                // click and long-click branches store the same value. Handlers attach only if the
                // listener was set before setDataSource, and hidden children get them too.
                child.setTag(Integer.valueOf(i));
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = (int) v.getTag();
                        onItemClickListener.onItemClick(v, tag);
                    }
                });
            }
            if (onItemLongClickListener != null) {
                child.setTag(Integer.valueOf(i));
                child.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int tag = (int) v.getTag();
                        // The listener's return value decides whether the long press is consumed.
                        return onItemLongClickListener.onItemLongClick(v, tag);
                    }
                });
            }

        }
    }


    public interface CellAdapter<V extends View, T> {

        /**
         * 创建每个布局项的View
         *
         * @param parent 父容器
         */
        V createView(ViewGroup parent);

        /**
         * 绑定数据
         *
         * @param i     第几个
         * @param width item的宽度
         * @param model 数据
         * @param view  该项的View
         */
        void bindView(int i, int width, T model, V view);
    }


    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View v, int pos);
    }
}
