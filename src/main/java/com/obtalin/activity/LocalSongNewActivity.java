/*
 * Hosts a two-page local works screen on VPBaseActivity and keeps a separate managing flag for
 * each page, so the right action label reads cancel or manage for whichever page is shown. It
 * talks to other components through EventBus ClientEvents carrying the page index: 1069 when the
 * current page enters managing, 1070 when it leaves it (by the action or by back), 1071 after a
 * successful publish result, and 1072 received to set a page's flag from the event's tag. It
 * registers with EventBus on create and unregisters on destroy.
 */
package com.obtalin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.family.activity.VPBaseActivity;
import com.obtalin.fragments.LocalSongFragment;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * 本地作品页面，包含两个 LocalSongFragment 子页面。
 */
public class LocalSongNewActivity extends VPBaseActivity {
    public static final String TAG = "LocalSongNewActivity";
    private boolean leftManaging = false; //管理状态，第0页
    private boolean rightManaging = false;//管理状态，第1页
    private int currentPosition = 0;  //当前页
    /**
     * Page to open first, taken from the "key_pos" extra that createIntent sets.
     */
    private int initialPosition = 0;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        // If reading the extra throws, initialPosition keeps its default of 0.
        try {
            initialPosition = getIntent().getIntExtra("key_pos", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registration makes onEventMainThread receive ClientEvents; it is undone in
        // onActivityDestroy.
        EventBus.getDefault().register(this);
        this.viewPager.setCurrentItem(initialPosition);

        GoogleAnalyticsManager.getInstance().gaSendEvent("\u6f14\u5531\u6d41\u7a0b\u76f8\u5173",
                "\u5230\u672c\u5730\u4f5c\u54c1\u9875\u9762\u7684\u6b21\u6570");
    }

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.myworks_menu);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.local_record);
    }

    @Override
    protected String getRightText() {
        return getString(R.string.manage);
    }

    @Override
    protected boolean hasRightAction() {
        return true;
    }

    /**
     * Keeping currentPosition current matters because the right action, back handling and every
     * posted event use it to pick the page.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        currentPosition = position;
        updateRightName();
    }

    private void updateRightName() {
        Logger.log(TAG, "rightNameChange" + ":" + currentPosition);
        // Example: on page 1 with rightManaging true the label reads cancel; switching to page 0
        // with leftManaging false makes it read manage.
        if ((currentPosition == 0 ? leftManaging : rightManaging))
            rightActionView.setText(R.string.cancel);
        else
            rightActionView.setText(R.string.manage);
    }

    /**
     * isFromKtv reaches only page 0's fragment; page 1's fragment is always created with false.
     */
    public static Intent createIntent(Context context, int defaultPosition, boolean isFromKtv) {
        Intent intent = new Intent(context, LocalSongNewActivity.class);
        intent.putExtra("key_pos", defaultPosition);
        intent.putExtra("isFromKtv", isFromKtv);
        return intent;
    }

    @Override
    protected Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return LocalSongFragment.newInstance(getIntent().getBooleanExtra("isFromKtv", false),
                        0);
             case 1:
                return LocalSongFragment.newInstance(false, 1);
            default:
                return null;
        }
    }

    @Override
    protected void onActionRightClick(View v) {
        // The action toggles the current page's flag only; turning it on posts 1069 and off posts
        // 1070, each with the page index so listeners can tell which page changed.
        if (currentPosition == 0) {
            leftManaging = !leftManaging;
            if (leftManaging) {
                rightActionView.setText(R.string.cancel);
                EventBus.getDefault().post(new ClientEvent(1069, currentPosition));
            } else {
                leftManaging = false;
                rightActionView.setText(R.string.manage);
                EventBus.getDefault().post(new ClientEvent(1070, currentPosition));
            }
        } else {
            rightManaging = !rightManaging;
            if (rightManaging) {
                rightActionView.setText(R.string.cancel);
                EventBus.getDefault().post(new ClientEvent(1069, currentPosition));
            } else {
                rightManaging = false;
                rightActionView.setText(R.string.manage);
                EventBus.getDefault().post(new ClientEvent(1070, currentPosition));
            }
        }
    }

    @Override
    public boolean onBackAction() {
        if (currentPosition == 1 && rightManaging) {
            rightManaging = false;
            rightActionView.setText(R.string.manage);
            //发出编辑状态改变广播，放弃对列表的编辑
            EventBus.getDefault().post(new ClientEvent(1070, currentPosition));
        } else if (currentPosition == 0 && leftManaging) {
            leftManaging = false;
            rightActionView.setText(R.string.manage);
            //发出编辑状态改变广播，放弃对列表的编辑
            EventBus.getDefault().post(new ClientEvent(1070, currentPosition));
        } else {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for LocalSongActivity.REQUEST_PUBLISH_CODE posts 1071, tagged
        // with the page shown when the result arrives.
        if (resultCode == RESULT_OK) {
            if (requestCode == LocalSongActivity.REQUEST_PUBLISH_CODE) {
                EventBus.getDefault().post(new ClientEvent(1071, currentPosition));
            }
        }
    }

    /**
     * EventBus calls this on the main thread for every ClientEvent; only type 1072 is handled, and
     * it expects an Integer page index in data and a Boolean flag in tag, or the casts fail.
     */
    public void onEventMainThread(ClientEvent event) {
        if (event.type == 1072) {
            int position = (Integer) event.data;
            // Sets cancel at once when the event targets the shown page; updateRightName below
            // then recomputes the label from the flags, so a false tag ends with manage.
            if (position == currentPosition) {
                rightActionView.setText(R.string.cancel);
            }
            Logger.log(TAG, "B_LOCAL_SONG_MANAGE_CHANGED" + ":" + position);
            if (position == 0) {
                leftManaging = (Boolean) event.tag;
            } else {
                rightManaging = (Boolean) event.tag;
            }
            updateRightName();
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Without this the bus keeps a reference to the destroyed activity and keeps delivering
        // events to it.
        EventBus.getDefault().unregister(this);
    }
}
