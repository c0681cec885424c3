/*
 * Shows a singer list screen with three tabs built on BaseTabsActivity, each a SingerListFragment
 * given the same "artist._hotArtist" string and a different third argument (1, 2, 3). Tab titles
 * from createTitles line up with the fragments by index. The "key_from_type" extra, read while the
 * action bar is set up, is passed both to the fragments and to the search opened from the action
 * bar icon.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.obtalin.R;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.fragments.SingerListFragment;
import com.obtalin.util.NavigationUtils;

public class HotSingerActivity extends BaseTabsActivity {
    /**
     * Stays 0 when the intent has no "key_from_type" extra; the fragments see the extra's value
     * only if initCustomActionBar runs before createFragments.
     */
    private int fromType = 0;

    @Override
    protected void initCustomActionBar(ViewStub actionbar) {
        super.initCustomActionBar(actionbar);
        Intent intent = getIntent();
        if (intent != null) {
            fromType = intent.getIntExtra("key_from_type", fromType);
        }
        setTitle(R.string.songs_singer);
        ImageView actionImageView = (ImageView) findActionBarView(R.id.action_menu);
        actionImageView.setImageResource(R.drawable.x_icon_search);
        actionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fromType is read at click time, so the search gets the value loaded from the
                // intent.
                NavigationUtils.openSearch(fromType);
            }
        });
        actionImageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected BaseFragment[] createFragments() {
        // Order must match createTitles: male, female, then orchestra.
        return new BaseFragment[] {
                SingerListFragment.newInstance("artist._hotArtist", fromType, 1, true, true, true),
                SingerListFragment.newInstance("artist._hotArtist", fromType, 2, true, true, true),
                SingerListFragment.newInstance("artist._hotArtist", fromType, 3, true, true, true),
        };
    }

    @Override
    protected String[] createTitles() {
        return new String[] {
                getString(R.string.male_singer),
                getString(R.string.female_singer),
                getString(R.string.orchestra_singer)
        };
    }
}
