/*
 * Settings screen with one switch for video caching. Its checkbox starts from the value stored in
 * Configure, and a tap on the row flips both the checkbox and the stored value.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.obtalin.Configure;
import com.obtalin.R;

public class CacheSetting extends BaseActivity implements View.OnClickListener {

    private CheckBox mCacheCb;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cache_setting);
        initViews();
    }
    private void initViews(){
        this.findTextViewById(R.id.action_title).setText(R.string.cache_setting);

        this.findViewById(R.id.cache_layout).setOnClickListener(this);

        mCacheCb = this.findCheckBoxById(R.id.cache_cb);
        mCacheCb.setChecked(Configure.ins().isEnableCacheVideo());
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cache_layout:
                // Flipped from the checkbox's own state and then written to both, so the view and
                // the stored setting stay equal.
                boolean checked = !mCacheCb.isChecked();
                mCacheCb.setChecked(checked);
                Configure.ins().setEnableCacheVideo(checked);
                break;
            default:
                break;
        }

    }
}
