/*
 * Shows the registration screen by making a bare FrameLayout with id 4 the content view and adding
 * a new RegisterFragment into it.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.obtalin.fragments.RegisterFragment;

/**
 * 注册
 */
public class RegisterNewActivity extends BaseActivity {

    @Override
    protected void onActivityCreate(Bundle bundle) {
        super.onActivityCreate(bundle);
        FrameLayout frameLayout = new FrameLayout(getContext());
        // The fragment transaction below finds its container by this same id 4, so the two values
        // must match.
        frameLayout.setId(4);
        setContentView(frameLayout);
        //设置fragment
        RegisterFragment fragment = new RegisterFragment();
        getSupportFragmentManager().beginTransaction().add(4, fragment).commit();
    }
}
