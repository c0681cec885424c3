/*
 * Helpers for views: toggling visibility, taking a snapshot bitmap, measuring a view's natural
 * size and setting up pull-to-refresh layouts. The initPtrFrameLayout overloads find the layout by
 * R.id.recom_pull_refresh_view in an Activity or a parent view, then pass it to one shared setup.
 * That setup attaches a MaterialHeader, sets the timings and installs a handler that ends each
 * refresh right after it starts. getViewMeasuredHeight and getViewMeasuredWidth run
 * calcViewMeasure first, so the measured size reflects content with no parent limits.
 */
package com.obtalin.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.component.ultraptr.PtrHandler;
import com.obtalin.component.ultraptr.header.MaterialHeader;

public class ViewUtil {

    public static void toggle(final View v) {
        // Both INVISIBLE and GONE count as hidden, so either one becomes VISIBLE.
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    public static Bitmap getBitmap(View view) {
        Bitmap ret;
        view.setDrawingCacheEnabled(true);    //开启图片缓存
        view.buildDrawingCache();    //开始绘制
        Bitmap bit = view.getDrawingCache();
        if (bit == null) {
            ret = null;
        } else {
            // The cache is copied so the returned bitmap stays usable after the drawing cache is
            // turned off.
            ret = Bitmap.createBitmap(bit);
            view.setDrawingCacheEnabled(false);
        }
        return ret;
    }

    public static int getViewMeasuredHeight(View view) {
        calcViewMeasure(view);
        return (view.getMeasuredHeight());
    }

    public static int getViewMeasuredWidth(View view) {
        calcViewMeasure(view);
        return (view.getMeasuredWidth());
    }


    public static void calcViewMeasure(View view) {
        // Width is UNSPECIFIED so the view takes its natural width. The height size uses
        // Integer.MAX_VALUE >> 2 because MeasureSpec keeps the mode in the top two bits and the
        // size in the rest. AT_MOST with that size lets the view report its full content height.
        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int expandSpec = View.MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        view.measure(width, expandSpec);
    }

    public static PtrClassicFrameLayout initPtrFrameLayout(Activity activity) {
        return initPtrFrameLayout(activity, true);
    }

    public static PtrClassicFrameLayout initPtrFrameLayout(Activity activity, boolean autoRefresh) {
        final PtrClassicFrameLayout contentLayout =
                (PtrClassicFrameLayout) activity.findViewById(R.id.recom_pull_refresh_view);
        initPtrFrameLayout(contentLayout, activity, autoRefresh);
        return contentLayout;
    }

    public static PtrClassicFrameLayout initPtrFrameLayout(View roofView, Context context) {
        final PtrClassicFrameLayout contentLayout =
                (PtrClassicFrameLayout) roofView.findViewById(R.id.recom_pull_refresh_view);
        initPtrFrameLayout(contentLayout, context, true);
        return contentLayout;
    }

    public static void initPtrFrameLayout(final PtrClassicFrameLayout contentLayout,
                                   Context context,
                                   boolean autoRefresh) {
        // The header is set as the layout's header view and also added as a UI handler, so it
        // receives pull progress for its animation.
        final MaterialHeader header = new MaterialHeader(context);
        int[] colors = context.getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, Util.dip2px(context, 15), 0, Util.dip2px(context, 10));
        header.setPtrFrameLayout(contentLayout);

        // A refresh stays visible for at least 500 ms, and closing the header takes 1500 ms.
        contentLayout.setLoadingMinTime(500);
        contentLayout.setDurationToCloseHeader(1500);
        contentLayout.setHeaderView(header);
        contentLayout.addPtrUIHandler(header);

        if (autoRefresh) {
            // The automatic refresh is posted 100 ms later instead of being called right away.
            contentLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentLayout.autoRefresh(true);
                }
            }, 100);
        }
        contentLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed at any scroll position of the content.
                return true;
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                long offset = (long)(1000+Math.random()*2000);
                long minTime = 0;
                long delay = Math.max(minTime, offset);
                // 立即结束刷新
                delay = 0;
                // refreshComplete is posted with a delay of 0, so the header starts closing on the
                // next pass of the message queue.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        frame.refreshComplete();
                    }
                }, delay);
            }
        });
    }
}
