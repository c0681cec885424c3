/*
 * Shows the first-run guide as a ViewPager of drawables read from guide_array, with the adapter
 * also serving as the page-change listener. Leaving through goBack records in Configure that the
 * guide has been seen.
 */
package com.obtalin.activity;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.adapter.GuidePagerAdapter;

public class GuideActivity extends BaseActivity {
    private GuidePagerAdapter mGuideAdapter;
    private ViewPager vp_container;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Clears the base class's status bar tint flag for this screen.
        mStatusBarTintEnabled= false;
        vp_container = (ViewPager) findViewById(R.id.vp_container);
        mGuideAdapter = new GuidePagerAdapter(buildDrawables());
        vp_container.setAdapter(mGuideAdapter);
        vp_container.addOnPageChangeListener(mGuideAdapter);
    }


    private Drawable[] buildDrawables(){
        // Every drawable is read before recycle, because a TypedArray must not be used after it is
        // recycled.
        TypedArray array = getResources().obtainTypedArray(R.array.guide_array);
        int length = array.length();
        Drawable[] drawables = new Drawable[length];
        for (int i = 0; i < length; i++) {
            drawables[i] = array.getDrawable(i);
        }
        array.recycle();
        return drawables;
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
    }

    @Override
    public void goBack() {
        super.goBack();
        //已看过引导页
        Configure.ins().savefirstInstallCompelete();
    }
}
