/*
 * Builds a tabbed pager whose pages are fragments named in its arguments. onViewCreated reads
 * class names, titles and per-page argument bundles from the Bundle, creates each page by
 * reflection, and hands the pages to a pager adapter tied to the TabLayout. As a page-change
 * listener it keeps the user-visible hint on the selected page and clears it on the previous one,
 * starting with page 0. Subclasses can supply another layout through getLayoutId.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;

public class SmartTabsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    protected TabLayout tabLayout;
    /**
     * Index-aligned with titles; both stay null when the arguments carry no FRAGMENTS array.
     */
    protected BaseFragment[] fragments;
    protected String[] titles;
    /**
     * Last page given a visible hint of true, remembered so the next selection can clear it.
     */
    private BaseFragment currentFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        Bundle bundle = getArguments();
        if(bundle != null) {
            // The three arrays are matched by index: TITLES and ARGUMENTS are optional, but when
            // present they must be at least as long as FRAGMENTS.
            CharSequence[] classNames = bundle.getCharSequenceArray("FRAGMENTS");
            CharSequence[] tmpTitles = bundle.getCharSequenceArray("TITLES");
            Parcelable[] params = bundle.getParcelableArray("ARGUMENTS");
            if(classNames != null) {
                fragments = new BaseFragment[classNames.length];
                titles = new String[classNames.length];
                for(int i = 0; i < classNames.length; i ++) {
                    // A class that fails to load or instantiate, or is not a BaseFragment, is
                    // logged and its slot stays null while the loop goes on.
                    try {
                        Class fragmentClass = Class.forName(classNames[i].toString());
                        if(fragmentClass != null) {
                            BaseFragment fragment = (BaseFragment) fragmentClass.newInstance();
                            if(params != null) {
                                fragment.setArguments((Bundle) params[i]);
                            }
                            fragments[i] = fragment;
                            if(tmpTitles != null) {
                                titles[i] = tmpTitles[i].toString();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        pager.setAdapter(new SimpleFragmentPagerAdapter(getChildFragmentManager(), fragments) {
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(this);
        // Adding the listener does not report the page already shown, so page 0 is marked visible
        // here by hand.
        onPageSelected(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Does nothing until pages exist. Example: moving from page 0 to page 2 sets fragments[2]
        // visible, then fragments[0] hidden.
        if(fragments != null) {
            BaseFragment fragment = fragments[position];
            fragment.setUserVisibleHint(true);
            if(currentFragment != null) {
                currentFragment.setUserVisibleHint(false);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * An overriding layout must still contain the viewPager and tabLayout ids that onViewCreated
     * looks up.
     */
    protected int getLayoutId() {
        return R.layout.fragment_smart_tabs;
    }
}
