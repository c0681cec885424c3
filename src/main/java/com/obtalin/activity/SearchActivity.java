/*
 * Hosts a search fragment in R.id.main_content and passes it the key_from_type extra from the
 * launching intent, or 0 when the extra is absent. The back key goes to that fragment first.
 */
package com.obtalin.activity;

import android.os.Bundle;

import com.obtalin.R;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.fragments.SearchFragment;

public class SearchActivity extends BaseActivity {
    private BaseFragment fragment;
    private int fromType = 0;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        if (getIntent() != null) {
            fromType = getIntent().getIntExtra("key_from_type", 0);
        }
        // A fragment already attached to the container is reused, so a restored fragment is kept
        // rather than having a second copy added on top of it.
        fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment == null) {
            fragment = SearchFragment.newInstance(fromType);
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment).commit();
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity handles back only when there is no fragment or the fragment's onBackPressed
        // returns false.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

}
