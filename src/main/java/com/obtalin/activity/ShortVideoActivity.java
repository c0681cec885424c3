/*
 * Displays the activity_short_video layout as its only content, with no logic of its own.
 */
package com.obtalin.activity;

import android.os.Bundle;

import com.obtalin.R;

public class ShortVideoActivity extends BaseActivity{

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_short_video);
    }
}
