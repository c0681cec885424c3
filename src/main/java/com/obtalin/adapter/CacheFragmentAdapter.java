/*
 * Makes the fragment for a page by reflection on mClass and gives it the argument bundle at the
 * same index. FragmentPagerAdapter keeps made fragments in the manager, so getItem runs only when
 * the manager holds no fragment for that page.
 */
package com.obtalin.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of one fragment class, one page per argument bundle; made fragments stay in the manager.
 */
public class CacheFragmentAdapter<T extends Fragment> extends FragmentPagerAdapter {
    private final ArrayList<Bundle> mArgs;
    private final Class<T> mClass;

    public CacheFragmentAdapter(FragmentManager fm, ArrayList<Bundle> args, Class<T> clazz) {
        super(fm);
        mArgs = args;
        mClass = clazz;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // newInstance needs an accessible constructor with no arguments; if it fails, getItem
            // throws IllegalStateException carrying the cause.
            T fragment = mClass.newInstance();
            fragment.setArguments(mArgs.get(position));
            return fragment;
        } catch (Exception e) {
            throw new IllegalStateException("cannot make " + mClass.getName(), e);
        }
    }

    @Override
    public int getCount() {
        // The page count follows the size of the argument list.
        return mArgs.size();
    }
}
