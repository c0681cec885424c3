/*
 * Feeds an array of fragments to a ViewPager through FragmentPagerAdapter. Page i is fragments[i],
 * and the page count is the length of the array.
 */
package com.obtalin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the given fragments.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] mFragments;

    public SimpleFragmentPagerAdapter(FragmentManager fm, Fragment... fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
