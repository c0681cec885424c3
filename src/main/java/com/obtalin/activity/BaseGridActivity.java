/*
 * Grid screen for one content list, picked by the "cmd" string extra; without it the screen shows
 * a toast and finishes. cmd picks the header artwork, keys the BaseGridController that loads and
 * refreshes the grid, and keys the last refresh time that Configure stores. A successful refresh
 * stores the current time and shows it under the header. The screen listens on the default
 * EventBus so another part of the app can make this grid reload.
 */
package com.obtalin.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.component.ultraptr.mvc.OnRefreshStateChangeListener;
import com.obtalin.controller.BaseGridController;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.util.TipHelper;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseGridActivity extends BaseActivity {

    private String cmd;
    private TextView tvRefreshTime;
    private SimpleDateFormat mSdf;

    private Configure mConfigure;
    private BaseGridController mController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        // getLayoutId stays 0, so the layout is set here. It must contain box_head, because the
        // tint override pads it after this method returns.
        super.onActivityCreate(savedInstanceState);
        this.setContentView(R.layout.act_grid);
        cmd = getIntent().getStringExtra("cmd");
        mConfigure = Configure.ins();
        // The date pattern comes from a string resource, so the shown refresh time follows the
        // app's resources.
        mSdf = new SimpleDateFormat(getString(R.string.refresh_time_format));
        if (TextUtils.isEmpty(cmd)) {
            TipHelper.showShort(R.string.data_is_empty);
            // Returns before the EventBus registration and controller setup, so mController stays
            // null and onActivityDestroy skips the controller.
            this.finish();
            return;
        }

        View boxHead = findViewById(R.id.box_head);
        ImageView textIv = (ImageView) findViewById(R.id.text_img_iv);
        // cmd is non-empty here, so the string switch cannot meet null; any other value keeps the
        // header from the layout.
        switch (cmd) {
            case "song._recommend":
                boxHead.setBackgroundResource(R.drawable.home_hot_song_head);
                textIv.setImageResource(R.drawable.home_hot_song_head_text);
                break;
            case "song._mv":
                boxHead.setBackgroundResource(R.drawable.home_mv_head);
                textIv.setImageResource(R.drawable.home_mv_head_text);
                break;
            case "song._newSongOfNewPerson":
                boxHead.setBackgroundResource(R.drawable.home_new_star_head);
                textIv.setImageResource(R.drawable.home_new_star_head_text);
                break;
            case "song._newSong":
                boxHead.setBackgroundResource(R.drawable.home_new_song_head);
                textIv.setImageResource(R.drawable.home_new_song_head_text);
                break;
        }
        mController = new BaseGridController(this, cmd);
        mController.initViews(findViewById(R.id.root), null);

        tvRefreshTime = (TextView) findViewById(R.id.tv_refresh_time);
        // A stored time of 0 or less means this list was never refreshed. The label is then hidden
        // with INVISIBLE, so it still keeps its space.
        long time = mConfigure.getUpdateTime(cmd);
        if (time > 0) {
            tvRefreshTime.setText(getString(R.string.refresh_at, mSdf.format(new Date(time))));
        } else {
            tvRefreshTime.setVisibility(View.INVISIBLE);
        }
        mController.setOnRefreshListener(new OnRefreshStateChangeListener() {
            @Override
            public void onStartRefresh(IDataAdapter adapter) {

            }

            @Override
            public void onEndRefresh(IDataAdapter adapter, Object result) {
                // A null result leaves the stored and shown time unchanged. Otherwise, say a
                // refresh at 12:30, the time is saved under cmd and the label shows it, becoming
                // visible if it was hidden.
                if (tvRefreshTime != null && result != null) {
                    if (tvRefreshTime.getVisibility() != View.VISIBLE) {
                        tvRefreshTime.setVisibility(View.VISIBLE);
                    }
                    long time = System.currentTimeMillis();
                    mConfigure.setUpdateTime(cmd, time);
                    tvRefreshTime.setText(getString(R.string.refresh_at, mSdf.format(new Date(time))));
                }
            }
        });
        EventBus.getDefault().register(this);

    }

    /**
     * Unlike the base version, it sets the tint alpha to 0 so the bar shows the header behind it.
     * It pads box_head rather than the root, so the header background runs under the status bar
     * while its contents start below it. mTintManager is not set here.
     */
    @Override
    public void setSystemStatusBarTintEnabled(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!enable || this.mStatusBarTintEnabled) {
                getWindow().setFlags(
                        enable ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                : 0,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                SystemBarTintManager tintManager = new SystemBarTintManager(
                        this);
                tintManager.setStatusBarTintEnabled(enable);
                tintManager.setTintAlpha(0);
                if (enable) {
                    this.setStatusBarTint(tintManager);
                }
                SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
                View boxHead = findViewById(R.id.box_head);
                boxHead.setPadding(0, enable ? config.getPixelInsetTop(false) : 0,
                        0, 0);
            }
        }
    }
    protected void onActivityDestroy() {
        // The controller is released and cleared, so an event arriving later fails the mController
        // null check and does nothing.
        if (mController != null) {
            mController.gc();
            mController = null;
        }
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }

    /**
     * Type B_REFRESH_SUB_FRAGMENT reloads the grid only when its data equals this screen's cmd.
     */
    public void onEventMainThread(EventData eventData){
        switch (eventData.type){
            case ShowEvent.B_REFRESH_SUB_FRAGMENT :
                // eventData.data must be a String equal to cmd, e.g. "song._mv" refreshes only the
                // MV grid; any other value, null included, is ignored.
                if (cmd != null && cmd.equals(eventData.data) && mController != null) {
                    mController.refresh();
                }
                break;
        }
    }
}
