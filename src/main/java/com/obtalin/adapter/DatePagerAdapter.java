/*
 * Serves a fixed list of DailyTitleFragment pages to a pager, and the first time page 0 is
 * requested it resets that page to day 0 and flags it as the first page. The total-day count is
 * only stored here for callers to set and read back.
 */
package com.obtalin.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obtalin.fragments.DailyTitleFragment;

import java.util.List;

public class DatePagerAdapter extends FragmentPagerAdapter {

    private List<DailyTitleFragment> fragments;
    private boolean mFirst = true;
    private int mTotalDay;

    public DatePagerAdapter(FragmentManager fm, List<DailyTitleFragment> fragments_) {
        super(fm);
        fragments = fragments_;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = fragments.get(position);
        // mFirst is cleared after this first pass, so later requests for page 0 return the
        // fragment unchanged.
        if (position == 0 && mFirst) {
            DailyTitleFragment dailyTitleFragment = (DailyTitleFragment) fragment;
            dailyTitleFragment.onDailyChanged(0);
            dailyTitleFragment.setIsFirst(mFirst);
            mFirst = false;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void setTotalDay(int day) {
        mTotalDay = day;
    }

    public List<DailyTitleFragment> getFragments() {
        return fragments;
    }

    public int getTotalDay() {
        return mTotalDay;
    }

}
