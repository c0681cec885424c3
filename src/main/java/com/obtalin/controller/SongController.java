/*
 * Drives the song tab of a host fragment: a pull-to-refresh list of recommended songs below a
 * header of navigation buttons, plus an indicator that music is playing. The constructor registers
 * with the default EventBus, init(view) builds the views and the download helper, and gc()
 * releases them and unregisters, so init must run before gc. Bus events animate the playing icon
 * on music start and stop, and refresh the list when the event names SongFragment. After a song
 * file is deleted, they also run a download check that posts a check-done event, which redraws the
 * adapter.
 */
package com.obtalin.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.ChooseChorusActivity;
import com.obtalin.activity.ChosenSongActivity;
import com.obtalin.activity.HotSongActivity;
import com.obtalin.activity.MelodySearch;
import com.obtalin.activity.SingSongActivity;
import com.obtalin.activity.SingerCategory;
import com.obtalin.activity.WorkActivity;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.fragments.SongFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.model.SingRecordData;
import com.obtalin.model.datasource.SongInfoSource;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.DwnToViewHelper;
import com.obtalin.util.ViewUtil;
import com.task.Task;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

public class SongController extends BaseController implements View.OnClickListener {
    private static final int DEFAULT_PAGE = 10;

    private static final String TAG = SongController.class.getSimpleName();
    private PtrClassicFrameLayout mPtrFrameLayout;
    private RecyclerView mRlvView;

    private ImageButton mPlayingView;

    private TabSongListAdapter tabSongListAdapter;
    private EventBus mEvenetBus;
    private BaseFragment mHostFragment;

    private View mSearchView;

    private int mPage;

    private MVCUltraHelper listViewHelper;
    private DwnToViewHelper mDownHelper;

    public SongController(BaseFragment fragment) {
        mHostFragment = fragment;
        mEvenetBus = EventBus.getDefault();
        mEvenetBus.register(this);
    }

    /**
     * Scrolling to the top first means the reloaded list is shown from its start, not at the old
     * scroll offset.
     */
    public void refresh() {
        if (mRlvView != null) {
            mRlvView.scrollToPosition(0);
        }
        if (listViewHelper != null) {
            listViewHelper.refresh();
        }
    }

    public void init(View view) {
        initViews(view);

        mDownHelper = new DwnToViewHelper(mRlvView, true);
        mDownHelper.setAdapter(tabSongListAdapter);
        mDownHelper.register();
    }

    private void initViews(View view) {
        Context context = view.getContext();
        mPtrFrameLayout = ViewUtil.initPtrFrameLayout(view, view.getContext());

        tabSongListAdapter = new TabSongListAdapter(view.getContext(), false);

        // Inflated without a parent, because the adapter takes it as the list's header through
        // setHeaderView below.
        View header = LayoutInflater.from(AppApplication.getContext()).inflate(R.layout.song_layout_header, null);

        mRlvView = (RecyclerView) view.findViewById(R.id.list);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(AppApplication.getContext());
        mRlvView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider_line_drawable));
        mRlvView.setLayoutManager(manager);

        // Null is passed where SearchArtistSong passes a LoadMoreViewWrapper.
        listViewHelper = new MVCUltraHelper(mPtrFrameLayout, new LoadingViewWrapper(), null);
        listViewHelper.setDataSource(new SongInfoSource("http://api.singapp.example/?param=", "melody._hotRecommend"));
        listViewHelper.setAdapter(tabSongListAdapter);


        mPlayingView = (ImageButton) view.findViewById(R.id.music_playing);
        mPlayingView.setOnClickListener(this);
        mPlayingView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press returns what pauseMusicIfPlaying reports, and a true result
                // consumes the press so no click follows.
                return AppApplication.getContext().pauseMusicIfPlaying();
            }
        });

        mSearchView = header.findViewById(R.id.melody_hot_search_layout);
        mSearchView.setOnClickListener(this);

        tabSongListAdapter.setHeaderView(header);
        initView(header);

        header.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts singing with a record that holds music ID 0 and empty file paths, not a
                // song from the list.
                Intent intent = new Intent(mHostFragment.getContext(), SingSongActivity.class);
                SingRecordData data = new SingRecordData();
                data.musicID = 0;
                data.musicFilePath = "";
                data.originaPath = "";
                data.musicLyricPath = "";
                intent.putExtra("SingRecordData", data);
                ActivityManager.startActivity(intent);
            }
        });
    }

    /**
     * Each navigation button sends its clicks to onClick(), which picks the activity to open by
     * view id.
     */
    public void initNavButton(int resId, View searchView) {
        View v = searchView.findViewById(resId);
        v.setOnClickListener(this);
    }

    public void initView(View searchView) {
        initNavButton(R.id.btn_hot_song, searchView);
        initNavButton(R.id.btn_chorus_song, searchView);
        initNavButton(R.id.btn_singer_song, searchView);
        initNavButton(R.id.btn_history_song, searchView);
    }


    /**
     * EventBus delivers events to methods named onEventMainThread on the main thread.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case ClientEvent.B_SONG_FILE_DELETE:
                // A delete that arrives while the check is running does not queue the check a
                // second time.
                if (!mTask.isRunning()) {
                    TaskManager.getInstance().addTask(mTask);
                }
                break;
            // Posted by mTask when its check ends; the redraw happens here on the main thread.
            case ClientEvent.B_CHECK_FILE_OVER:
                invalidateAdapter();
                break;
        }
    }

    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case ShowEvent.B_MUSIC_START:
                // Each start loads a fresh AnimationDrawable from resources and starts it on the
                // button image.
                AnimationDrawable anim = (AnimationDrawable) mHostFragment.getContext().getResources().getDrawable(R.drawable.music_playing_anim);
                mPlayingView.setImageDrawable(anim);
                anim.start();
                break;
            case ShowEvent.B_MUSIC_STOP:
                Animation animation = mPlayingView.getAnimation();
                if (animation != null) {
                    animation.cancel();
                }
                // Setting the static icon replaces the frame animation that was set on start.
                mPlayingView.setImageResource(R.drawable.cm2_top_icn_playing);
                break;
            case ShowEvent.B_REFRESH_FRAGMENT:
                String className = SongFragment.class.getSimpleName();
                // Refreshes only when the event data equals SongFragment's simple class name;
                // requests for other fragments are ignored.
                if (className.equals(event.data))
                    this.refresh();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.music_playing:
                ActivityManager.startActivity(WorkActivity.class);
                break;
            case R.id.melody_hot_search_layout:
                // The search screen is started from the manager's current activity, not from the
                // host fragment's context.
                Context context = ActivityManager.getInstance().currentActivity();
                Intent intent = new Intent(context, MelodySearch.class);
                context.startActivity(intent);
                break;
            case R.id.btn_hot_song:
                ActivityManager.startActivity(HotSongActivity.class);
                break;
            case R.id.btn_chorus_song:
                ActivityManager.startActivity(ChooseChorusActivity.class);
                break;
            case R.id.btn_singer_song:
                ActivityManager.startActivity(SingerCategory.class);
                break;
            case R.id.btn_history_song:
                ActivityManager.startActivity(ChosenSongActivity.class);
                break;
        }
    }

    public void invalidateAdapter() {
        if (tabSongListAdapter != null) {
            tabSongListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The check runs and posts its event only while the adapter exists; the event comes back
     * through onEventMainThread to redraw the list.
     */
    private Task mTask = new Task() {
        @Override
        protected void doTask() {
            if (tabSongListAdapter != null) {
                tabSongListAdapter.checkAllDownload();
                mEvenetBus.post(new ClientEvent(ClientEvent.B_CHECK_FILE_OVER, null));
            }
        }
    };


    public void gc() {
        if (tabSongListAdapter != null) {
            tabSongListAdapter.onDestroy();
        }
        if (listViewHelper != null) {
            listViewHelper.destory();
        }

        // Cancels pending image loads for the attached rows so the loader stops writing into their
        // image views; rows not attached to the list are not visited.
        if (mRlvView != null) {
            int count = mRlvView.getChildCount();
            for (int i = 0; i < count; i++) {
                TabSongListAdapter.ViewHolder viewHolder = (TabSongListAdapter.ViewHolder) mRlvView.getChildViewHolder(mRlvView.getChildAt(i));
                if (viewHolder.singerImg != null) {
                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.singerImg);
                }
            }
        }
        // After unregistering, this controller no longer receives bus events; the download helper
        // is released last.
        mEvenetBus.unregister(this);
        mDownHelper.unregister();
    }
}
