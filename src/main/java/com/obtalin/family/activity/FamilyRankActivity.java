/*
 * Tabbed screen of family rankings built on VPBaseActivity: the tab titles come from a string
 * array, and each tab gets a FamilyRankFragment whose category is mapped from the tab position.
 * The right-hand action opens family creation.
 */
package com.obtalin.family.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obtalin.R;
import com.obtalin.controller.LoginController;
import com.obtalin.manager.ActivityLauncher;

public class FamilyRankActivity extends VPBaseActivity {
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
    }

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.family_rank_menu);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.family_rank);
    }

    @Override
    protected String getRightText() {
        return getString(R.string.family_create);
    }

    @Override
    protected void onActionRightClick(View view) {
        // Creation is launched only when checkGuestLogin returns false.
        if (!LoginController.getInstance().checkGuestLogin(true)) {
            ActivityLauncher.start(FamilyCreateActivity.createIntent(view.getContext(), 0,-1));
        }
    }

    @Override
    protected Fragment createFragment(int position) {
        return FamilyRankFragment.newInstance(mapCategory(position));
    }

    /**
     * Maps a tab position to a rank category: position 0 gives 2, position 1 gives 3 and any other
     * position gives 1.
     */
    private int mapCategory(int position) {
        int category = 1;
        if (position == 0) {
            category = 2;
        } else if (position == 1) {
            category = 3;
        }
        return category;
    }

    @Override
    protected boolean hasRightAction() {
        return true;
    }
}
