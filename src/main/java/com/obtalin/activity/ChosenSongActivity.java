/*
 * Hosts the chosen-songs screen and leaves the list behaviour to a ChosenSongController tied to
 * the activity lifecycle. onResume calls checkDowning, onPause posts a B_SONG_FILE_DELETE
 * ClientEvent on the default EventBus whenever the controller reports a deletion, and
 * onActivityDestroy calls gc.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.controller.ChosenSongController;
import com.obtalin.event.ClientEvent;

import de.greenrobot.event.EventBus;

public class ChosenSongActivity extends BaseActivity {
	
	private ChosenSongController mController;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_chosen_songs);
		// The controller is created before initViews, and every lifecycle callback below checks it
		// for null before use.
		mController = new ChosenSongController(this);
		initViews();
	}
	
	private void initViews() {
		TextView textTitle = (TextView) findViewById(R.id.action_title);
		textTitle.setText(R.string.chosen_songs);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mController != null && mController.hasDelete()) {
			// Notify listeners that chosen songs were deleted
			EventBus.getDefault().post(new ClientEvent(ClientEvent.B_SONG_FILE_DELETE, null));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        if (null != mController) {
            mController.checkDowning(this);
        }
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		if (null != mController) {
			mController.gc();
		} 		
	}
	
}
