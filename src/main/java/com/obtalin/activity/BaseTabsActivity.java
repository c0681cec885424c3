/*
 * Builds a screen with a custom action bar above tab-labelled fragment pages. Subclasses provide
 * the fragments and the titles, which are matched by index. The action bar is inflated from a stub
 * before the pager is set up, and findActionBarView and setTitle search that inflated view.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.fragments.BaseFragment;

/**
 * A screen of fragment pages under tabs, with an action bar inflated into a stub that subclasses
 * can set up further.
 */
public abstract class BaseTabsActivity extends BaseActivity {
    private View actionBar;

    protected abstract BaseFragment[] createFragments();

    protected abstract String[] createTitles();

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tabs);
        // This must run before anything calls findActionBarView or setTitle, because only this
        // step sets actionBar.
        initCustomActionBar((ViewStub) findViewById(R.id.action_bar_stub));
        // Page i is titled titles[i], so createTitles must return at least as many titles as there
        // are fragments.
        final String[] titles = createTitles();
        BaseFragment[] fragments = createFragments();
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments) {
            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Using the page count as the limit keeps every page alive, so swiping back does not
        // recreate fragments or lose their state.
        viewPager.setOffscreenPageLimit(fragments.length);
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
    }

    /**
     * An override should call super; otherwise actionBar is never set and findActionBarView has
     * nothing to search.
     */
    protected void initCustomActionBar(ViewStub actionbar) {
        actionbar.setLayoutResource(R.layout.custom_actionbar);
        actionBar = actionbar.inflate();
    }

    protected View findActionBarView(int id) {
        return actionBar.findViewById(id);
    }

    @Override
    public void setTitle(int titleId) {
        ((TextView) findActionBarView(R.id.action_title)).setText(titleId);
    }
}
