/*
 * Hosts the K room list fragment in a FrameLayout with a fixed id of 4, used as the container for
 * it.
 */
package com.obtalin.family.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.obtalin.activity.BaseActivity;

public class FamilyKRoomListActivity extends BaseActivity {
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        final int containerId = 4;
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(containerId);
        setContentView(frameLayout);

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            FamilyKRoomListFragment familyKRoomListFragment = new FamilyKRoomListFragment();
            getSupportFragmentManager().beginTransaction().add(containerId, familyKRoomListFragment).commit();
        }
    }
}
