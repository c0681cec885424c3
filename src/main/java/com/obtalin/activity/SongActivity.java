/*
 * Hosts a song-choosing fragment in R.id.fl_container of activity_song. After a recreate, the
 * fragment manager restores the earlier fragment, which is why the check below skips adding
 * another one.
 */
package com.obtalin.activity;

import android.os.Bundle;

import com.obtalin.R;
import com.obtalin.fragments.SongChooseFragment;

public class SongActivity extends BaseActivity {
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_song);
        // The fragment is added on first creation, with 1 passed to newInstance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, SongChooseFragment.newInstance(1)).commit();
        }
    }
}
