/*
 * Friends feed screen that inflates activity_feed and sets the action-bar title, with no further
 * logic.
 */
package com.obtalin.activity;

import android.os.Bundle;

import com.obtalin.R;

public class FeedActivity extends BaseActivity {
	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
        findTextViewById(R.id.action_title).setText(
                R.string.friends_feed);
	}
}
