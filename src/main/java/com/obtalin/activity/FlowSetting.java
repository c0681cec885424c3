/*
 * Settings screen with two wifi-only-or-any-network choices, one for downloads and one for
 * playback. Each choice is shown as a pair of check boxes that act like radio buttons. The rows
 * take the clicks, and each click checks one box of its pair, unchecks the other and writes the
 * choice to Configure at once.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;

public class FlowSetting extends BaseActivity implements View.OnClickListener {
    private CheckBox mDownWifiCb;
    private CheckBox mDownAllCb;
    private CheckBox mPlayWifiCb;
    private CheckBox mPlayAllCb;
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_setting);
        initViews();
    }

    /**
     * The row views get the click listener, while the boxes inside them are only updated from
     * code.
     */
    private void initViews(){
        ((TextView)findViewById(R.id.action_title)).setText(R.string.flow_controller);
        findViewById(R.id.setting_download_wifi).setOnClickListener(this);
        findViewById(R.id.setting_download_all).setOnClickListener(this);
        findViewById(R.id.setting_play_wifi).setOnClickListener(this);
        findViewById(R.id.setting_play_all).setOnClickListener(this);
        mDownWifiCb = findCheckBoxById(R.id.setting_download_wifi_cb);
        mDownAllCb = findCheckBoxById(R.id.setting_download_all_cb);
        mPlayWifiCb = findCheckBoxById(R.id.setting_play_wifi_cb);
        mPlayAllCb = findCheckBoxById(R.id.setting_play_all_cb);

        // The boxes mirror the stored flags: when isDownloadWifiOnly is true, the download wifi
        // box is checked and the any-network box unchecked, and the reverse when it is false.
        boolean downWifi =Configure.ins().isDownloadWifiOnly();
        boolean playWifi = Configure.ins().isPlayWifiOnly();
        mDownWifiCb.setChecked(downWifi);
        mDownAllCb.setChecked(!downWifi);
        mPlayWifiCb.setChecked(playWifi);
        mPlayAllCb.setChecked(!playWifi);
    }

    @Override
    public void onClick(View view) {
        // Each case keeps exactly one box of its pair checked and persists the matching flag right
        // away, with no confirm step.
        switch (view.getId()){
            case R.id.setting_download_wifi:
                mDownWifiCb.setChecked(true);
                mDownAllCb.setChecked(false);
                Configure.ins().setDownloadWifiOnly(true);
                break;
            case R.id.setting_download_all:
                mDownWifiCb.setChecked(false);
                mDownAllCb.setChecked(true);
                Configure.ins().setDownloadWifiOnly(false);
                break;
            case R.id.setting_play_wifi:
                mPlayWifiCb.setChecked(true);
                mPlayAllCb.setChecked(false);
                Configure.ins().setPlayWifiOnly(true);
                break;
            case R.id.setting_play_all:
                mPlayWifiCb.setChecked(false);
                mPlayAllCb.setChecked(true);
                Configure.ins().setPlayWifiOnly(false);
                break;
        }
    }
}
