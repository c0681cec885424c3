/*
 * Hosts a ShareContactFragment in the root container and passes the activity's intent extras
 * straight to it. commitAllowingStateLoss lets the transaction go ahead even after the activity
 * state has been saved.
 */
package com.obtalin.activity;

import android.os.Bundle;

import com.obtalin.R;
import com.obtalin.fragments.ShareContactFragment;

public class ContactActivity extends BaseActivity {
	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		ShareContactFragment f = ShareContactFragment.newIns(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(R.id.root, f).commitAllowingStateLoss();
	}
}
