/*
 * Tabbed screen for picking material. The base activity takes the tab titles from a string array
 * and asks for one fragment per tab, each a FodderChoiceFragment with a different type. The
 * right-hand action button just closes the screen.
 */
package com.obtalin.videoclips.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.obtalin.R;
import com.obtalin.family.activity.VPBaseActivity;
import com.obtalin.videoclips.fragment.FodderChoiceFragment;

/**
 * 选择素材页面
 */
public class FodderChoiceActivity extends VPBaseActivity {

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.fodder_music_menu);
    }

    @Override
    protected Fragment createFragment(int position) {
        // Tab 1 gets type 0 and every other position, including tab 0, gets type 1, so the first
        // tab shows type 1.
        if (position == 1) {
            return FodderChoiceFragment.newInstance(0);
        }
        return FodderChoiceFragment.newInstance(1);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.short_video_choice_fodder_music_title);
    }

    @Override
    protected String getRightText() {
        return getString(R.string.short_video_action);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void onActionRightClick(View v) {
        finish();
    }

    @Override
    protected boolean hasRightAction() {
        return true;
    }
}
