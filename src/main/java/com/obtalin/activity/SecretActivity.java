/*
 * Lets the user choose who may reach them, everyone or only followed people, with two check boxes
 * kept mutually exclusive. The state is saved through Configure as receive type 0 for everyone and
 * 1 otherwise. Only the "all" box's listener writes the config; the "focused" box's listener just
 * flips the "all" box, which then saves. Each checked box is disabled so it can only be cleared by
 * choosing the other one.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obtalin.Configure;
import com.obtalin.R;

public class SecretActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox mAllCb;
    private CheckBox mFocusedCb;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // Layout and config access go through overridable methods so a subclass can reuse this
        // screen with other storage.
        setContentView(getLayoutRes());
        initViews();
    }

    protected void initViews() {
        findViewById(R.id.focused_person_layout).setOnClickListener(this);
        findViewById(R.id.all_person_layout).setOnClickListener(this);
        findTextViewById(R.id.action_title).setText(R.string.secret);
        int type = getConfigType();
        mAllCb = findCheckBoxById(R.id.all_person_cb);
        // Checking "all" saves type 0; clearing it saves type 1. Either way the "focused" box is
        // set to the opposite state.
        mAllCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setConfigType(0);
                    mAllCb.setEnabled(false);
                } else {
                    setConfigType(1);
                    mAllCb.setEnabled(true);
                }
                // Changes the other box only when both hold the same value, which stops the two
                // listeners from calling each other forever.
                if (mFocusedCb.isChecked() == isChecked) {
                    mFocusedCb.setChecked(!isChecked);
                }
            }
        });
        mFocusedCb = findCheckBoxById(R.id.focused_person_cb);
        mFocusedCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirrors the change onto "all", whose listener then writes the config; for
                // example, checking "focused" clears "all" and saves type 1.
                if (mAllCb.isChecked() == isChecked) {
                    mAllCb.setChecked(!isChecked);
                }
                // A checked box is disabled so tapping it cannot leave both boxes unchecked.
                if (!isChecked){
                    mFocusedCb.setEnabled(true);
                }else{
                    mFocusedCb.setEnabled(false);
                }
            }
        });
        // Starts disabled. The setChecked call below fires the listeners only if it changes the
        // box from its layout state, and they then set the other box and the config to match.
        mFocusedCb.setEnabled(false);
        if (type == 0) {
            mFocusedCb.setChecked(false);
        } else {
            mAllCb.setChecked(false);
        }
    }

    public int getLayoutRes() {
        return R.layout.activity_secret;
    }

    public int getConfigType() {
        return Configure.ins().getReceiveType();
    }

    public void setConfigType(int type) {
        Configure.ins().setReceiveType(type);
    }


    @Override
    public void onClick(View v) {
        // Tapping a row sets both boxes directly; the listeners already keep them opposite, so the
        // second call changes nothing once the first has run.
        switch (v.getId()) {
            case R.id.all_person_layout:
                mAllCb.setChecked(true);
                mFocusedCb.setChecked(false);
                break;
            case R.id.focused_person_layout:
                mAllCb.setChecked(false);
                mFocusedCb.setChecked(true);
                break;
        }
    }
}
