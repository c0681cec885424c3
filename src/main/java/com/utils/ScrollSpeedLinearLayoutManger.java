/*
 * A LinearLayoutManager whose smoothScrollToPosition runs a LinearSmoothScroller with fixed
 * timing, so scroll time no longer grows with distance.
 */
package com.utils;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

import android.support.v7.widget.LinearLayoutManager;

/**
 * 控制平滑滑动速度的LinearLayoutManager.
 */
public class ScrollSpeedLinearLayoutManger extends LinearLayoutManager {

    // 默认的滑动时长，单位：毫秒
    private final int defaultSpeed = 30;
    // 每次平滑滑动的时长，单位：毫秒
    private int speed = defaultSpeed;

    public ScrollSpeedLinearLayoutManger(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Every timing request gets speed (30 ms) whatever dx is, so a 100 px segment and
                // a 1000 px segment both take 30 ms.
                return speed;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates to the layout manager, so the scroll direction follows its orientation
                // and reverse-layout setting.
                return ScrollSpeedLinearLayoutManger.this.computeScrollVectorForPosition(targetPosition);
            }
        };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
