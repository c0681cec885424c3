/*
 * Hosts the friend search screen, delegating its UI to SearchFriendsController and sending an
 * analytics view hit on creation.
 */
package com.obtalin.im;

import android.os.Bundle;
import android.view.KeyEvent;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.im.controller.SearchFriendsController;
import com.obtalin.manager.GoogleAnalyticsManager;

public class SearchFriendsActivity extends BaseActivity {

	private SearchFriendsController mSearchController;
	
	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.im_search_layout);
		mSearchController = new SearchFriendsController(this);
		GoogleAnalyticsManager.getInstance().gaSendViewHit("搜索好友");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is offered to the controller first; only if it declines does the activity handle
		// the key normally.
		if (keyCode == KeyEvent.KEYCODE_BACK 
				&& mSearchController.onBackPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		// Releases the controller built in onActivityCreate after the base teardown.
		mSearchController.gc();
	}
	
}
