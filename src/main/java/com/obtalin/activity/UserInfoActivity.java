/*
 * Builds on BaseWorkInfoActivity by supplying the layout, the list setup, the user id and title
 * from the intent, and what happens when the list runs out. After the base creation, a
 * UserInfoController is made for the same uid and all six tab views are sent to onClick. The tabs
 * come in pairs with the same meaning. A click shows the photo section, the honor box or the works
 * list, and hides the other two.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtalin.R;
import com.obtalin.component.WrapGridManager;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.controller.UserInfoController;

/**
 * Another user's profile ("uid" and "name" extras): UserInfoController fills the card, photos,
 * honors and actions; the works list comes from BaseWorkInfoActivity. Tabs switch the section.
 */
public class UserInfoActivity extends BaseWorkInfoActivity implements View.OnClickListener {
    private static final int[] TABS = {R.id.rb_photo, R.id.rb_photo2, R.id.rb_production,
            R.id.rb_production2, R.id.rb_honor, R.id.rb_honor2};
    private UserInfoController mController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        mController = new UserInfoController(getUid(), this);
        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_user_info);
    }

    @Override
    protected void initListView() {
        // PullToRefreshRecyclerView gives its list this id.
        mListView = (RecyclerView) findViewById(R.id.recyclerview);
        // A grid of three columns.
        mListView.setLayoutManager(new WrapGridManager(this, 3));
    }

    @Override
    protected int getUid() {
        // Without the extra, the uid is 0.
        return getIntent().getIntExtra("uid", 0);
    }

    @Override
    protected String getTileName() {
        return getIntent().getStringExtra("name");
    }

    @Override
    protected void noMoreData() {
        // DISABLED turns off both pulling down and pulling up once there is nothing more to load.
        mPullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Example: tapping rb_honor2 makes honor true, which shows box_honor and hides the photos
        // and the works list. A tab from the production pair is neither photo nor honor, so it
        // shows only the works list.
        boolean photo = id == R.id.rb_photo || id == R.id.rb_photo2;
        boolean honor = id == R.id.rb_honor || id == R.id.rb_honor2;
        findViewById(R.id.rcv_photo).setVisibility(photo ? View.VISIBLE : View.GONE);
        findViewById(R.id.box_honor).setVisibility(honor ? View.VISIBLE : View.GONE);
        ((View) mPullToRefresh).setVisibility(photo || honor ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Guards the release in case the controller was never made.
        if (mController != null) {
            mController.gc();
        }
    }
}
