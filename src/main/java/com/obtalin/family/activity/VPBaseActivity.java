/*
 * Base for screens that show a tab strip over a ViewPager. onActivityCreate inserts a custom
 * action bar at the top of the base layout, asks the subclass for tab titles, creates one fragment
 * per title through createFragment, and wires them into a pager adapter that TabLayout mirrors.
 * Subclasses customize the title, an optional right action and tab visibility through overridable
 * hooks, and can react to page changes by overriding the listener methods.
 */
package com.obtalin.family.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.activity.BaseActivity;

/**
 * 可切换tab的页面
 */
public abstract class VPBaseActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    protected LinearLayout baseLayout;
    protected ViewPager viewPager;
    private TabLayout tabLayout;
    protected TextView rightActionView;
    protected Fragment[] fragments;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_base);
        baseLayout = (LinearLayout) findViewById(R.id.ll_base);
        // Index 0 places the action bar above the layout's existing children.
        baseLayout.addView(createActionBar(baseLayout), 0);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.vp_container);
        int size = 0;
        final String[] titles = getTabTitles();
        // With null or empty titles no adapter or fragments are set up, fragments stays null, and
        // only the tab visibility is applied.
        if ((titles != null) && (size = titles.length) > 0) {
            // A limit equal to the tab count keeps every page alive while the user switches tabs;
            // for example, 3 tabs keep all 3 fragments created.
            viewPager.setOffscreenPageLimit(size);
            fragments = new Fragment[size];
            for (int i = 0; i < size; i++) {
                Fragment fragment = createFragment(i);
                fragments[i] = fragment;
            }
            viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager(), fragments){
                @Override
                public CharSequence getPageTitle(int position) {
                    // titles is final so the anonymous adapter can capture it; each position
                    // indexes the same array used to create the fragments.
                    return titles[position];
                }
            });

            tabLayout.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(this);
            // The listener is attached after setup, so the first page is reported by calling
            // onPageSelected(0) directly.
            onPageSelected(0);
        }
        tabLayout.setVisibility(shouldShowTabs() ? View.VISIBLE : View.GONE);
    }

    protected void initData() {
    }

    protected View createActionBar(ViewGroup root) {
        // Inflating with attachToRoot false lets onActivityCreate insert the view at a chosen
        // index.
        View view = getLayoutInflater().inflate(R.layout.custom_actionbar2, root, false);
        TextView tv = (TextView) view.findViewById(R.id.action_title);
        String title = getTitleText();
        if (!TextUtils.isEmpty(title)) {
            tv.setText(title);
        }

        // rightActionView is assigned only when hasRightAction returns true; otherwise it stays
        // null.
        if (hasRightAction()) {
            rightActionView = (TextView)view.findViewById(R.id.action_right);
            rightActionView.setVisibility(View.VISIBLE);
            rightActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionRightClick(v);
                }
            });
            // A null or empty right text keeps the layout's default text.
            if (!TextUtils.isEmpty(getRightText())) {
                rightActionView.setText(getRightText());
            }
        }
        return view;
    }

    protected void onActionRightClick(View v){}

    protected abstract String[] getTabTitles();

    protected abstract Fragment createFragment(int position);

    protected String getTitleText() {
        return null;
    }

    protected String getRightText() {
        return null;
    }

    protected boolean hasRightAction() {
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Read once during onActivityCreate; returning false hides the tab strip while the pager still
     * works.
     */
    protected boolean shouldShowTabs() {
        return true;
    }
}
