/*
 * Sets up a gallery screen: inflates activity_gallery, sends the send button's clicks to onClick,
 * and gives the list a grid layout through RecyclerViewUtils using 4 and spanCount.
 */
package com.obtalin.im;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.im.gallery.GalleryAdapter;
import com.utils.RecyclerViewUtils;

public class GalleryActivity extends BaseActivity implements View.OnClickListener, GalleryAdapter.OnItemPickListener<GalleryAdapter.Item> {

    private RecyclerView recyclerView;
    /**
     * Passed as the last argument of RecyclerViewUtils.setGridLayout; no other code here reads it.
     */
    private int spanCount = 8;
    private TextView selectedCountView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        selectedCountView = (TextView) findViewById(R.id.tv_selected_count);
        findViewById(R.id.btn_send).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        RecyclerViewUtils.setGridLayout(recyclerView, 4, spanCount);
    }

    @Override
    public void onItemPicked(GalleryAdapter.Item item) {

    }

    @Override
    public void onClick(View v) {

    }
}
