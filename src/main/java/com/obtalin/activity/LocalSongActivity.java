/*
 * Lists the user's local recordings. A background thread queries the song table, deletes rows
 * whose files are gone, and hands the remaining list to a main-thread Handler. The Handler either
 * shows the empty view or builds a new adapter. Tapping a video recording opens it in the video
 * player, while other rows are opened through the adapter. A swipe menu offers one delete action
 * per row. A successful publish result reruns the same query.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.database.DbHelper;
import com.database.model.LocalSongInfo;
import com.database.table.LocalSongTable;
import com.obtalin.R;
import com.obtalin.adapter.LocalSongAdapter;
import com.obtalin.component.stickylistheaders.StickyListHeadersListView;
import com.obtalin.component.swipelistview.OnMenuItemClickListener;
import com.obtalin.component.swipelistview.SwipeMenu;
import com.obtalin.component.swipelistview.SwipeMenuCreator;
import com.obtalin.component.swipelistview.SwipeMenuItem;
import com.obtalin.component.swipelistview.SwipeMenuListView;
import com.obtalin.model.SingRecordData;
import com.obtalin.util.IntentHelper;
import com.utils.LogUtils;

import java.io.File;
import java.util.List;

public class LocalSongActivity extends BaseActivity {
    public static final String TAG = LocalSongActivity.class.getSimpleName();
    /**
     * The only message code the Handler reacts to; the query runnable sends it once per run.
     */
    private final static int DATA_LOADED = 1;

    /**
     * Matched in onActivityResult, where a RESULT_OK with this code reloads the list.
     */
    public static final int REQUEST_PUBLISH_CODE = 0x0102;

    private StickyListHeadersListView mListView;
    /**
     * Stays null until a load returns at least one song, which is why the swipe menu handler and
     * onActivityDestroy check it first.
     */
    private LocalSongAdapter mAdapter;
    private View mLoadingView;

    private View mEmptyView;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_local_song);
        initViews();
    }

    private void initViews() {
        mListView = (StickyListHeadersListView) findViewById(R.id.list);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d(TAG, "click:" + position);
                LocalSongInfo song = mAdapter.getItem(position);
                // 低位为 1 表示视频录制
                if ((song.recordModel & SingRecordData.RECORD_MODEL_VIDEO) > 0) {
                    Intent intent = new Intent(LocalSongActivity.this, PlayerVideoActivity.class);
                    intent.setData(Uri.parse(song.path));
                    startActivity(intent);
                } else {
                    mAdapter.setOpenView(view, position);
                }
            }
        });
        // The swipe menu is installed on the list wrapped inside the sticky-header view, so this
        // cast needs that inner list to be a SwipeMenuListView.
        SwipeMenuListView list = (SwipeMenuListView) mListView.getWrappedList();
        initMenuListView(list);

        mLoadingView = findViewById(R.id.loading);
        mEmptyView = findViewById(R.id.tips_layout);
        TextView tvTips = (TextView) mEmptyView.findViewById(R.id.tips_info_tv);
        tvTips.setText(R.string.tips_no_songs);
        // Places the no-songs picture above the tip text.
        tvTips.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.tip_no_songs_pic), null, null);
        TextView btAction = (TextView) mEmptyView.findViewById(R.id.tips_action_tv);
        btAction.setText(R.string.action_sing);
        btAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.startToSing();
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.action_title);
        tvTitle.setText(R.string.local_record);

        // Started only after the loading and empty views are found, because the Handler uses them
        // when the result arrives.
        new Thread(mRunnable).start();
    }

    /**
     * A Handler built without a Looper binds to the thread creating the activity, so handleMessage
     * and its view changes run on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATA_LOADED:
                    // The loading view is hidden whatever the result, including null.
                    mLoadingView.setVisibility(View.GONE);
                    List<LocalSongInfo> list = (List<LocalSongInfo>) msg.obj;

                    // A null result and an empty list both show the empty view. Otherwise a fresh
                    // adapter is built here, so a reload after publishing replaces the earlier one.
                    if (list == null || list.size() == 0)
                        mEmptyView.setVisibility(View.VISIBLE);
                    else {
                        mAdapter = new LocalSongAdapter(list, LocalSongActivity.this);
                        mEmptyView.setVisibility(View.GONE);
                        mListView.setAdapter(mAdapter);
                    }
                    break;
            }
        }
    };

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns null or a list of LocalSongInfo rows; the cast below relies on the class
            // argument.
            List<? extends DbHelper.CursorToObject> result = DbHelper.getInstance().query(LocalSongTable.QUERY_ALL_SQL, null, LocalSongInfo.class);
            if (result != null) {
                List<LocalSongInfo> list = (List<LocalSongInfo>) result;
                int count = list.size();
                // Rows whose file no longer exists on disk are removed from the table and the list.
                for (int i = count - 1; i >= 0; i--) {
                    LocalSongInfo song = list.get(i);
                    File file = new File(song.path);
                    if (!file.exists()) {
                        // The table row is dropped too, so a missing file never comes back on the
                        // next load.
                        LocalSongTable.delete(song.id, song.path);
                        list.remove(i);
                        LogUtils.d(TAG, "delete:" + song.id + "," + song.path);
                    }
                }
            }
            // The same list object is sent, now filtered, and a null result is sent as is for the
            // Handler to treat as empty.
            Message msg = mHandler.obtainMessage(DATA_LOADED);
            msg.obj = result;
            msg.sendToTarget();
        }
    };

    private void initMenuListView(SwipeMenuListView listView) {
        //初始化一个MenuCreator创建器
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each row's menu gets this single item, so it is always at index 0.
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // getDimension returns pixels as a float; the cast truncates the fraction.
                deleteItem.setWidth((int) getResources().getDimension(R.dimen.item_del_width));
                deleteItem.setIcon(R.drawable.delete_icon);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);

        //点击事件监听
        listView.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        if (mAdapter != null) {
                            // What removing a row does beyond the list is left to the adapter.
                            mAdapter.remove(position);
                            // When the last row goes, the list is hidden and the empty view shown;
                            // otherwise the list is kept visible.
                            if (mAdapter.getCount() == 0) {
                                mEmptyView.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            } else {
                                mListView.setVisibility(View.VISIBLE);
                                mEmptyView.setVisibility(View.GONE);
                            }
                        }
                        break;
                }
                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled publish, leaves the current list untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PUBLISH_CODE:
                    // 为了加载最新数据，重新查询一次
                    new Thread(mRunnable).start();
                    break;
            }
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // No adapter exists if every load came back empty, so gc runs only when one was built.
        if (mAdapter != null) {
            mAdapter.gc();
        }
    }
}
