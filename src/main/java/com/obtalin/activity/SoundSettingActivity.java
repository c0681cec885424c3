/*
 * Lets the user toggle two sound settings, red sound and red prompt, by tapping their rows. Each
 * checkbox starts from the value stored in SettingsManager, and a row tap saves the new value
 * before the box is updated.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.SettingsManager;

public class SoundSettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private CheckBox redSoundCheckBox;
    private CheckBox redPromptCheckBox;
    private ProgressBar progressBar;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_setting);
        titleView = (TextView) findViewById(R.id.action_title);
        titleView.setText(getString(R.string.ktv_setting));
        findViewById(R.id.setting_red_prompt_layout).setOnClickListener(this);
        findViewById(R.id.setting_red_sound_layout).setOnClickListener(this);
        // The red sound setting's box has the layout id cbo_auto_exchange.
        redSoundCheckBox = (CheckBox) findViewById(R.id.cbo_auto_exchange);
        redPromptCheckBox = (CheckBox) findViewById(R.id.red_set_cb);
        progressBar = (ProgressBar) findViewById(R.id.pb);

        // The boxes start from the stored values, so they match what SettingsManager reports when
        // the screen opens.
        boolean isChecked = SettingsManager.getInstance().isRedSoundEnabled();
        redSoundCheckBox.setChecked(isChecked);
        redPromptCheckBox.setChecked(SettingsManager.getInstance().isRedPromptEnabled());

    }

    @Override
    public void onClick(View v) {
        boolean isChecked;
        switch (v.getId()) {
            case R.id.setting_red_prompt_layout:
                // The new value is the opposite of what the box shows; it is saved before the box
                // is updated, so a failing save leaves the box unchanged.
                isChecked = !redPromptCheckBox.isChecked();
                SettingsManager.getInstance().setRedPromptEnabled(isChecked);
                redPromptCheckBox.setChecked(isChecked);
                break;
            case R.id.setting_red_sound_layout:
                isChecked = !redSoundCheckBox.isChecked();
                SettingsManager.getInstance().setRedSoundEnabled(isChecked);
                redSoundCheckBox.setChecked(isChecked);
                break;
            default:
                break;
        }
    }

}
