package com.utils;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtalin.util.DividerItemDecoration;

/**
 * Gives a RecyclerView its layout: a vertical or horizontal list, optionally with a divider
 * drawable, or a grid of spanCount columns, optionally spaced.
 */
public class RecyclerViewUtils {

    private static void list(RecyclerView view, int orientation, boolean reverse) {
        view.setLayoutManager(new LinearLayoutManager(view.getContext(), orientation, reverse));
    }

    /** A vertical list with dividerRes between items; 0 draws none. */
    private static void dividerList(RecyclerView view, int dividerRes) {
        list(view, LinearLayoutManager.VERTICAL, false);
        if (dividerRes != 0) view.addItemDecoration(new DividerItemDecoration(view.getContext(), dividerRes));
    }

    /** A grid of spanCount columns with spacing pixels between cells. */
    private static void grid(RecyclerView view, int spanCount, final int spacing) {
        view.setLayoutManager(new GridLayoutManager(view.getContext(), spanCount));
        if (spacing > 0) view.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
                outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
            }
        });
    }

    public static void setup(RecyclerView view) {
        list(view, LinearLayoutManager.VERTICAL, false);
    }

    public static void initList(RecyclerView view) {
        setup(view);
    }

    public static void initRecyclerView(RecyclerView view) {
        setup(view);
    }

    public static void setupLayout(RecyclerView view) {
        setup(view);
    }

    public static void setupRecyclerView(RecyclerView view) {
        setup(view);
    }

    public static void setLinearLayout(RecyclerView view) {
        setup(view);
    }

    public static void setLinearLayout(RecyclerView view, boolean reverse) {
        list(view, LinearLayoutManager.VERTICAL, reverse);
    }

    public static void configure(RecyclerView view, boolean reverse) {
        list(view, LinearLayoutManager.VERTICAL, reverse);
    }

    public static void setupHorizontal(RecyclerView view) {
        list(view, LinearLayoutManager.HORIZONTAL, false);
    }

    public static void setNestedScrolling(RecyclerView view, boolean enabled) {
        setup(view);
        view.setNestedScrollingEnabled(enabled);
    }

    public static void setBackgroundRes(RecyclerView view, int backgroundRes) {
        setup(view);
        view.setBackgroundResource(backgroundRes);
    }

    public static void setupVertical(RecyclerView view, int dividerRes) {
        dividerList(view, dividerRes);
    }

    public static void setupWithDivider(RecyclerView view, int dividerRes) {
        dividerList(view, dividerRes);
    }

    public static void initDividerList(RecyclerView view, int dividerRes) {
        dividerList(view, dividerRes);
    }

    public static void setDivider(RecyclerView view, int dividerRes) {
        dividerList(view, dividerRes);
    }

    public static void addDivider(RecyclerView view, int dividerRes) {
        dividerList(view, dividerRes);
    }

    public static void addDividerDecoration(RecyclerView view, int dividerRes) {
        dividerList(view, dividerRes);
    }

    public static void setGridLayout(RecyclerView view, int spanCount) {
        grid(view, spanCount, 0);
    }

    public static void setGridLayout(RecyclerView view, int spanCount, int spacing) {
        grid(view, spanCount, spacing);
    }

    public static void initGridLayout(RecyclerView view, int spanCount, int spacing) {
        grid(view, spanCount, spacing);
    }

    public static void setGridSpacing(RecyclerView view, int spanCount, int spacing) {
        grid(view, spanCount, spacing);
    }

    public static void initGrid(RecyclerView view, int spanCount) {
        grid(view, spanCount, 0);
    }

    public static void initSpanGrid(RecyclerView view, int spanCount) {
        grid(view, spanCount, 0);
    }

    public static void setupGrid(RecyclerView view, int spanCount) {
        grid(view, spanCount, 0);
    }

    public static void setGridSpan(RecyclerView view, int spanCount) {
        grid(view, spanCount, 0);
    }

    public static RecyclerView.LayoutManager getLayoutManager(RecyclerView view) {
        return view.getLayoutManager();
    }

    public static void bindAdapter(RecyclerView view, RecyclerView.Adapter adapter) {
        view.setAdapter(adapter);
    }
}
