/*
 * Hosts the family create flow: it puts either the create page (type 0) or the edit page for an
 * existing family (type 1) into its container, and closes the keyboard when navigating back. Back
 * navigation pops the fragment back stack first, then finishes the activity.
 */
package com.obtalin.family.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.family.utils.KeyboardUtils;

/**
 * 创建族群
 */
public class FamilyCreateActivity extends BaseActivity {
    private int type;
    private int familyId;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_family_create);
        try {
            type = getIntent().getIntExtra("type", 0);
            familyId = getIntent().getIntExtra("family_id", 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The savedInstanceState check stops a second fragment from being added on recreation,
        // because the fragment manager restores the one already there; other type values add
        // nothing.
        if(type == 0 && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container,new FamilyCreateFragment()).commit();
        }else if(type == 1 && savedInstanceState == null){
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container,FamilyEditFragment.newInstance(familyId)).commit();
        }
    }
    public void goBack(){
        KeyboardUtils.hideSoftInput(this);
        // Fragments pushed with addToBackStack, such as the edit page opened from the create page,
        // are popped before the activity closes.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
            return;
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it always goes through goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Extra keys must match those read in onActivityCreate; type 1 also needs a familyId for the
     * edit page.
     */
    public static Intent createIntent(Context context,int type,int familyId) {
        Intent intent = new Intent(context, FamilyCreateActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("family_id",familyId);
        return intent;
    }
}
