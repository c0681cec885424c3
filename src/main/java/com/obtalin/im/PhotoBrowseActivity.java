/*
 * Shows a list of chat items in a ViewPager through PhotoPagerAdapter, opened at a chosen index.
 * start packs the list under "Data" and the index under "Position" in the intent extras, and
 * onActivityCreate reads them back under the same keys.
 */
package com.obtalin.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.im.adapter.PhotoPagerAdapter;
import com.obtalin.im.model.ChatInfo;

import java.io.Serializable;
import java.util.List;

public class PhotoBrowseActivity extends BaseActivity {

    private ViewPager viewPager;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_browse);


        viewPager = (ViewPager) findViewById(R.id.vp_container);

        Bundle bundle = getIntent().getExtras();
        // Without extras the pager gets no adapter and stays empty; a missing "Position" reads as
        // 0.
        if (bundle != null) {
            int pos = bundle.getInt("Position");
            List<ChatInfo> data = (List<ChatInfo>) bundle.getSerializable("Data");
            PhotoPagerAdapter adapter = new PhotoPagerAdapter(data);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(pos);
        }
    }

    protected int getBackgroundColor() {
        return Color.BLACK;
    }

    public static void start(Context context, List<ChatInfo> chatInfos, int curIdx) {
        Intent intent = new Intent(context, PhotoBrowseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("Position", curIdx);
        // The cast requires the caller's List implementation to be Serializable, such as
        // ArrayList; otherwise it throws ClassCastException.
        bundle.putSerializable("Data", (Serializable) chatInfos);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
