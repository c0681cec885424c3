/*
 * Shows a two-page gift ranking screen in which a radio group, a row of indicator views and a
 * ViewPager stay in step. Checking a radio button selects the pager page and the indicator at the
 * same index, and swiping the pager checks the radio button at the new page's index. The starting
 * page comes from the intent's "index" extra, defaulting to 0.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.fragments.GiftRankFragment;

public class GiftRankActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener{
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private LinearLayout indicatorLayout;
    private SimpleFragmentPagerAdapter pagerAdapter;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_rank);
        Intent intent = getIntent();
        int position = 0;
        if (intent != null) {
            // The value is later used as a child index of the radio group, so it must be a valid
            // index there (0 or 1 for the two pages built below).
            position = intent.getIntExtra("index", 0);
        }


        TextView textView = (TextView) findViewById(R.id.action_title);
        textView.setText(getString(R.string.gift_rank_list));

        indicatorLayout = (LinearLayout) findViewById(R.id.ll_indicator);
        radioGroup = (RadioGroup) findViewById(R.id.rg_base);
        radioGroup.setOnCheckedChangeListener(this);
        viewPager = (ViewPager) findViewById(R.id.vp_container);

        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(),
                GiftRankFragment.newInstance(2),
                GiftRankFragment.newInstance(1)
        );
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // Checking the button here, after the pager and its listener are set up, fires
        // onCheckedChanged, which moves the pager and the indicator to the starting page; it
        // relies on viewPager already being assigned.
        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(position);
        radioButton.setChecked(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page position is used directly as a radio child index, so the group's buttons must be
        // ordered like the adapter's fragments.
        RadioButton rb = (RadioButton) radioGroup.getChildAt(position);
        rb.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        int position = 0;
        // Any checked id other than rbtn_one maps to page 1, so only two pages are handled.
        if (i == R.id.rbtn_one) position = 0;
        else position = 1;

        // Every indicator child is hidden and only the one at the chosen position is made visible,
        // e.g. checking rbtn_one leaves child 0 visible.
        for (int j = 0; j < indicatorLayout.getChildCount(); j++) {
            indicatorLayout.getChildAt(j).setVisibility(View.INVISIBLE);
            if (j == position) {
                indicatorLayout.getChildAt(j).setVisibility(View.VISIBLE);
            }
        }
        viewPager.setCurrentItem(position);
    }
}
