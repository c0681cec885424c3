/*
 * Shows the device's chosen-song list in a RecyclerView, or a tip panel with a sing button when
 * the list is empty. The constructor builds the views, registers with the event bus and starts a
 * DwnToViewHelper tied to the list. The adapter is created only on the first checkDowning call,
 * and all later list work goes through it: CHOSEN_SONG_DOWNLOADED events reload it, a tap opens a
 * work or song screen, and a long press offers to delete the row's database record and files. gc
 * frees the adapter and undoes both registrations.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.database.table.MelodyTable;
import com.obtalin.R;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.adapter.DownSongAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.ListDialogFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.model.SongInfo;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.DwnToViewHelper;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;

public class ChosenSongController extends BaseController {

    private static final String TAG = ChosenSongController.class.getSimpleName();

    private RecyclerView mRlView;
    private View mEmptyView;
    private DownSongAdapter mAdapter;
    private DwnToViewHelper mDownHelper;
    private Context mContext;
    private ListDialogFragment mDialogFragment;
    /**
     * Set after any deletion from the long-press dialog and never cleared; callers read it through
     * hasDelete.
     */
    private boolean mHasDelete; // 是否删除过歌曲

    /**
     * initViews must run before the DwnToViewHelper is made, because the helper is handed mRlView,
     * which initViews looks up.
     */
    public ChosenSongController(Activity activity) {
        mContext = activity;
        initViews(activity);
        bus.register(this);
        mDownHelper = new DwnToViewHelper(mRlView, false);
        mDownHelper.register();
    }

    private void initViews(Activity activity) {

        mRlView = (RecyclerView) activity.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext.getApplicationContext());
        mRlView.addItemDecoration(new DividerItemDecoration(mContext, R.drawable.divider_line_drawable));
        mRlView.setLayoutManager(linearLayoutManager);

        // The tip panel lives in the same activity layout as the list; checkEmpty decides which of
        // the two is visible.
        mEmptyView = activity.findViewById(R.id.tips_layout);
        TextView tvInfo = (TextView) mEmptyView.findViewById(R.id.tips_info_tv);
        tvInfo.setText(R.string.tips_no_songs);
        tvInfo.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.tip_no_songs_pic), null, null);
        TextView tvAction = (TextView) mEmptyView.findViewById(R.id.tips_action_tv);
        tvAction.setText(R.string.action_sing);
        tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the sing flow and closes this screen; the cast holds because the
                // constructor only takes an Activity.
                IntentHelper.startToSing();
                ((Activity) mContext).finish();
            }
        });

        intChatListView();
    }

    /**
     * EventBus 处理事件
     *
     * @param event 事件参数
     */
    public void onEventMainThread(ShowEvent event) {

        // Events that arrive before checkDowning has made the adapter are ignored, as there is
        // nothing to requery yet.
        switch (event.type) {
            case ShowEvent.CHOSEN_SONG_DOWNLOADED:
                if (null != mAdapter) {
                    mAdapter.requery();
                    checkEmpty();
                }
                break;
        }
    }

    /**
     * The first call creates and wires the adapter; later calls only redraw the existing one.
     * Either way the empty panel is checked again afterwards, so calling this on every resume
     * keeps the visibility correct.
     */
    public void checkDowning(Activity context) {

        if (mAdapter == null) {
            mAdapter = new DownSongAdapter(context, false);
            mDownHelper.setAdapter(mAdapter);
            mRlView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(new com.obtalin.template.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    SongInfo item = mAdapter.getItem(position);
                    // Chorus items open WorkActivity with the id widened to long; other items pass
                    // the whole SongInfo to SongInfoActivity as an extra.
                    if (item.isChorus) {
                        Intent intent = new Intent(mContext, WorkActivity.class);
                        intent.putExtra("songId", (long) item.id);
                        ActivityManager.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, SongInfoActivity.class);
                        intent.putExtra("songInfo", item);
                        ActivityManager.startActivity(intent);
                    }
                }

                @Override
                public boolean onItemLongClick(View view, final int position) {
                    // One dialog is made lazily and then reused. Later long presses only move its
                    // position, and the delete callback uses the position it is given, not the one
                    // captured when the dialog was first built.
                    if (mDialogFragment == null) {
                        final String[] titles = new String[]{mContext.getResources().getString(R.string.delete)};
                        mDialogFragment = ListDialogFragment.newFragment(titles, position, new ListDialogFragment.OnListItemListener() {
                            @Override
                            public void onClick(View v, int which, int position) {
                                if (mAdapter != null) {
                                    // Rows still downloading are refused with a tip instead of
                                    // being deleted.
                                    if (mAdapter.isDownloadingItem(position)) { // 下载状态 , 不可删除
                                        TipHelper.showShort(R.string.downloading_song_delete_invalid, Gravity.CENTER);
                                    } else {
                                        SongInfo songInfo = mAdapter.getItem(position); // 取出songInfo对象
                                        if (songInfo != null) {
                                            // Deletes the database row by id, then the song's
                                            // files, then reloads the adapter so the row vanishes
                                            // and the empty panel appears if it was the last one.
                                            MelodyTable.delete("_id=?", new String[]{String.valueOf(songInfo.id)});
                                            songInfo.deleteAllFiles();
                                            mAdapter.requery();
                                            checkEmpty();
                                            mHasDelete = true;
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        mDialogFragment.setPosition(position);
                    }
                    // commitAllowingStateLoss lets the dialog open even after the activity has
                    // saved its state; the transaction may then be lost on restore.
                    FragmentTransaction ft = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
                    ft.add(mDialogFragment, "ListDialogFragment");
                    ft.commitAllowingStateLoss();
                    return true;
                }
            });
        }else {
            mAdapter.notifyDataSetChanged();
        }
        checkEmpty();
    }

    /**
     * Needs a non-null adapter; both callers reach it only once the adapter exists.
     */
    private void checkEmpty() {
        if (mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRlView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRlView.setVisibility(View.VISIBLE);
        }
    }

    private void intChatListView() {
    }

    public boolean hasDelete() {
        return mHasDelete;
    }

    /**
     * Releases the adapter and both registrations; mRlView may be null afterwards, so the
     * controller is not used again.
     */
    public void gc() {
        if (mAdapter != null) {
            mRlView = null;
            mAdapter.trash();
        }
        if (null != mDownHelper) {
            mDownHelper.unregister();
        }
        bus.unregister(this);
    }
}
