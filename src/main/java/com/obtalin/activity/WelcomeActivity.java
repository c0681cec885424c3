/*
 * Shows an empty ViewPager as the whole content of the welcome screen.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

public class WelcomeActivity extends BaseActivity {

    private ViewPager mViewPager;

	@Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        ViewPager viewPager = new ViewPager(this);

        setContentView(viewPager);
    }
}
