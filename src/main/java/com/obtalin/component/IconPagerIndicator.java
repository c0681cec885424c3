/*
 * Keeps a row of icons in step with a ViewPager. setViewPager listens for page selections, builds
 * one icon per page and selects the start page, and select swaps the chosen and normal images. The
 * icon resources should be set before setViewPager, because select reads them when it runs.
 */
package com.obtalin.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One icon per ViewPager page: the chosen icon for the current page, the normal icon for the rest.
 */
public class IconPagerIndicator extends LinearLayout {
    private ViewPager mPager;
    private int mNormalIcon, mChosenIcon;

    public IconPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setNormalIcon(int resId) {
        mNormalIcon = resId;
    }

    public void setChosenIcon(int resId) {
        mChosenIcon = resId;
    }

    /**
     * Must be called before notifyDataSetChanged or setCurrentItem, since both use the pager.
     */
    public void setViewPager(ViewPager pager, int initialPosition) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        notifyDataSetChanged();
        setCurrentItem(initialPosition);
    }

    /** Rebuilds the icons from the pager adapter's page count. */
    public void notifyDataSetChanged() {
        removeAllViews();
        // A pager without an adapter gets no icons.
        int count = mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            addView(icon, lp);
        }
        // New icons have no image until select sets them.
        select(mPager.getCurrentItem());
    }

    public void setCurrentItem(int item) {
        // Moves the pager as well. select is also called directly so the icons change even when
        // the pager fires no onPageSelected, as when the item is already current.
        mPager.setCurrentItem(item);
        select(item);
    }

    private void select(int position) {
        // A position outside the icons marks none of them as chosen.
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position ? mChosenIcon : mNormalIcon);
        }
    }
}
