/*
 * Settings screen with two toggles, one for disabling the original music and one for denoise, plus
 * an entry to the level screen. Each checkbox starts from the value stored in Configure. Tapping
 * its whole row flips the checkbox and writes the new state straight back, so the stored
 * preference always matches what the checkbox shows.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.util.IntentHelper;

public class OtherSetting extends BaseActivity implements View.OnClickListener {
    /**
     * Kept as a field because onClick flips it; the denoise checkbox is looked up again inside its
     * own listener instead.
     */
    CheckBox cb_disabled_original_music;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting);
        initViews();
    }

    private void initViews() {
        cb_disabled_original_music = findCheckBoxById(R.id.cb_disabled_original_music);
        cb_disabled_original_music.setChecked(Configure.ins().isMusicOriginalDisabled());
        findTextViewById(R.id.action_title).setText(R.string.other_setting);
        findViewById(R.id.setting_experience).setOnClickListener(this);
        findViewById(R.id.ll_disabled_original_music).setOnClickListener(this);

        CheckBox cb = findCheckBoxById(R.id.cb_denoise);
        cb.setChecked(Configure.ins().isEnableDenoise());
        findViewById(R.id.layout_denoise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = findCheckBoxById(R.id.cb_denoise);
                cb.setChecked(!cb.isChecked());
                Configure.ins().setEnableDenoise(cb.isChecked());
            }
        });
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.setting_experience:
                IntentHelper.startLevelActivity();
                break;
            case R.id.ll_disabled_original_music:
			// The checkbox is flipped first, and its new checked state is what gets saved.
			cb_disabled_original_music.setChecked(!cb_disabled_original_music.isChecked());
			Configure.ins().setDisabledMusicOriginal(cb_disabled_original_music.isChecked());
                break;
		}
	}
}
