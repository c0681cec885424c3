/*
 * Settings screen with one check box bound to SettingsManager's auto-exchange flag. The flag is
 * read on creation, and every checked change is written straight back. Each click also hides the
 * box behind a progress bar for 400 ms.
 */
package com.obtalin.singer;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.SettingsManager;

public class StatusSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    private TextView titleView;
    private CheckBox autoExchangeBox;
    private ProgressBar progressBar;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_status_setting);

        titleView = (TextView) findViewById(R.id.action_title);
        titleView.setText(getString(R.string.person_status));

        autoExchangeBox = (CheckBox) findViewById(R.id.cbo_auto_exchange);
        // Registered before the stored value is applied at the end of onActivityCreate. If
        // setChecked changes the box's state there, onCheckedChanged writes that same value back.
        autoExchangeBox.setOnCheckedChangeListener(this);
        autoExchangeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // progressBar is assigned below. This listener reads it only on a click, after
                // onActivityCreate has finished.
                progressBar.setVisibility(View.VISIBLE);
                autoExchangeBox.setVisibility(View.GONE);
                // Only the display changes here: the box reappears after 400 ms, while the setting
                // was already saved by onCheckedChanged.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoExchangeBox.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 400);
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.pb);

        boolean autoExchange = SettingsManager.getInstance().isAutoExchangeEnabled();
        autoExchangeBox.setChecked(autoExchange);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Each change is saved immediately, with no confirmation or batching.
        SettingsManager.getInstance().setAutoExchangeEnabled(checked);
    }
}
