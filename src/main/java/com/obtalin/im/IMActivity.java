/*
 * Hosts IMFragment in the empty activity layout and opens it on the page index that newIntent
 * stored under "POSITION", or 0 when absent.
 */
package com.obtalin.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.im.fragments.IMFragment;

public class IMActivity extends BaseActivity {

    public static Intent newIntent(Context context, int pageIndex){
        Intent toIM = new Intent();
        toIM.setClass(context, IMActivity.class);
        toIM.putExtra("POSITION", pageIndex);
        return toIM;
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.activity_empty);

        int pageIndex = 0;
        Intent intent = getIntent();
        if(intent != null){
            pageIndex = intent.getIntExtra("POSITION", 0);
        }
        // Only adds the fragment on a fresh start; after recreation the fragment manager restores
        // the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, IMFragment.newInstance(pageIndex, false)).commit();
        }
    }
}
