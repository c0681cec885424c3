/*
 * Lets the user toggle automatic exchange with a checkbox whose changes are written straight to
 * SettingsManager. A click also hides the box behind a progress spinner for 400 ms.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.SettingsManager;

public class WalletSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private TextView titleView;
    private CheckBox autoExchangeCheckBox;
    private ProgressBar progressBar;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_setting);
        titleView = (TextView) findViewById(R.id.action_title);
        titleView.setText(getString(R.string.exchange_setting));
        autoExchangeCheckBox = (CheckBox) findViewById(R.id.cbo_auto_exchange);
        // The listener is set before setChecked, so if the stored value differs from the layout's
        // default, this first setChecked already calls onCheckedChanged and saves that same value
        // back.
        autoExchangeCheckBox.setOnCheckedChangeListener(this);
        autoExchangeCheckBox.setChecked(SettingsManager.getInstance().isAutoExchangeEnabled());
        autoExchangeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // progressBar is assigned below, but it is only read when a click arrives, which
                // happens after onActivityCreate has finished.
                progressBar.setVisibility(View.VISIBLE);
                autoExchangeCheckBox.setVisibility(View.GONE);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoExchangeCheckBox.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 400);
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.pb);

    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Every change to the checked state is saved, whether it comes from a tap or from a
        // setChecked call.
        SettingsManager.getInstance().setAutoExchangeEnabled(checked);

    }
}
