/*
 * Placeholder screen shown when no song is playing. It sets the title, shows the tips layout with
 * a message and picture, and turns the action text into a back button that finishes the activity.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;

public class NoSongPlayActivity extends BaseActivity {
	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_no_song_play);

		// The tips layout has to be made visible here before its message is filled in.
		findViewById(R.id.tips_layout).setVisibility(View.VISIBLE);
		findTextViewById(R.id.action_title).setText(R.string.song_play);
		TextView infoTv = (TextView) findViewById(R.id.tips_info_tv);
		infoTv.setText(R.string.tips_no_song_play);
		infoTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_msg_pic), null, null);
		TextView actionTv = (TextView) findViewById(R.id.tips_action_tv);
		actionTv.setText(R.string.back);
		actionTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
