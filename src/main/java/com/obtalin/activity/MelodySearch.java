/*
 * Song-search screen whose behaviour lives in MelodySearchController. The activity only inflates
 * the layout, creates the controller, wires the return button to finish and records an analytics
 * view hit. On destroy the controller's gc is called.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.view.View;

import com.obtalin.R;
import com.obtalin.controller.MelodySearchController;
import com.obtalin.manager.GoogleAnalyticsManager;

public class MelodySearch extends BaseActivity {

    private MelodySearchController mController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_melody_search);
        mController = new MelodySearchController(this);
        initViews();
        GoogleAnalyticsManager.getInstance().gaSendViewHit("搜索歌曲");
    }

    private void initViews() {
        findViewById(R.id.actionbar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        if (mController != null) {
            mController.gc();
        }
    }
    
    /* 先交给controller处理返回键 */
    @Override
    public void onBackPressed() {
    	// The default back handling runs only when the controller reports that it did not consume
    	// the key.
    	if(!mController.onHandleBack()){
    		super.onBackPressed();
    	}
    }
}
