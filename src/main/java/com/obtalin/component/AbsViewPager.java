/*
 * A ViewPager that logs each measure pass with its width and height specs and otherwise keeps the
 * stock measuring and page switching.
 */
package com.obtalin.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.utils.LogUtils;

public class AbsViewPager  extends ViewPager {
    public static final String TAG = "AbsViewPager";

    public AbsViewPager(Context context) {
        super(context);
    }

    public AbsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are logged as raw packed ints, with mode and size together.
        LogUtils.d(TAG, "onMeasure,widthMeasureSpec:%d, heightMeasureSpec:%d", widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
