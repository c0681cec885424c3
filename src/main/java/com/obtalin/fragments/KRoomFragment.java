/*
 * Shows KTV rooms in a two-column grid with pull-to-refresh, a header view and a load-more footer,
 * acting as the view side of RoomContract. A RoomPresenterImpl made in onCreate supplies the data
 * and calls back into setAdapter, getHeaderView, getFooterView, setLoadMoreState, onLoadFinished
 * and setHeaderData. Views are bound in initView and the presenter is started from
 * onFragmentStart, so the presenter exists before any view does. From registration until
 * onDestroy, EventBus events swap the music button between animated and static icons. A ShowEvent
 * can also close a running KtvLiveActivity, tell the user and cache a room record.
 */
package com.obtalin.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.activity.SearchNewActivity;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.adapter.RoomAdapter;
import com.obtalin.component.KRoomHeaderView;
import com.obtalin.component.LoadMoreView;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.PtrDefaultHandler;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.component.ultraptr.PtrHandler;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.contract.RoomContract;
import com.obtalin.contract.RoomPresenterImpl;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.widget.AlertDialog2;
import com.obtalin.ktv.KtvLiveActivity;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.util.CacheManager;
import com.obtalin.util.ConfigUtils;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.PtrStyleUtils;
import com.utils.RecyclerViewUtils;
import com.utils.ScrollListener;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

/**
 * KTV 主页 列表页
 *
 */
public class KRoomFragment extends BaseLazyFragment implements View.OnClickListener,
        BaseRecyclerAdapter2.ContentListener, RoomContract.RoomView,
        KRoomHeaderView.OnMenuClickListener, ScrollListener.ScrollCallback {

    /**
     * Number of grid columns; the span lookup in initView gives the first and last adapter
     * positions this full width while each room cell takes one span.
     */
    private final int spanCount = 2;

    private PtrClassicFrameLayout refreshLayout;
    /**
     * Created lazily in getFooterView and reused; setLoadMoreState and onLoadMore do nothing while
     * it is still null.
     */
    private LoadMoreView loadMoreView;
    private ScrollListener scrollListener;
    /**
     * Created lazily in getHeaderView; setHeaderData drops its data until then.
     */
    private KRoomHeaderView headerView;

    protected RecyclerView roomList;
    /**
     * Made in onCreate and replaceable through setPresenter; every use below checks for null
     * except onLoadFinished.
     */
    protected RoomPresenterImpl presenter;

    protected TextView titleView;
    protected ImageView backButton;
    protected ImageButton musicPlayingButton;

    /**
     * The presenter is created before any view exists. Bus events are received from here until
     * onDestroy unregisters this instance.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new RoomPresenterImpl(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Stores the top offset under "top_padding" and the lazy flag under "LAZY"; onCreateView reads
     * top_padding from these arguments, so it needs a fragment built through this factory.
     */
    public static KRoomFragment newInstance(int topOffset, boolean lazyLoad) {
        KRoomFragment fragment = new KRoomFragment();
        Bundle args = new Bundle();
        args.putInt("top_padding", topOffset);
        args.putBoolean("LAZY", lazyLoad);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_k_room, container, false);
        View actionBar = rootView.findViewById(R.id.action_bar);
        Bundle bundle = getArguments();
        int topOffset = bundle.getInt("top_padding");
        // Only the top padding takes the offset, for example 48 px, and the action bar's other
        // sides are set to zero.
        actionBar.setPadding(0, topOffset, 0, 0);
        return rootView;
    }

    /**
     * The adapter is not set here but arrives later through setAdapter, which is why getSpanSize
     * looks the adapter up on each layout pass instead of capturing it now.
     */
    @Override
    public void initView(View rootView, @Nullable Bundle savedInstanceState) {
        roomList = (RecyclerView) findViewById(R.id.list);
        RecyclerViewUtils.setupGrid(roomList, spanCount);
        GridLayoutManager manager = (GridLayoutManager) roomList.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 10 items, positions 0 and 9 span both columns and positions 1 to 8 fill
                // four rows of two. The last position is treated as a footer whatever it holds.
                RecyclerView.Adapter adapter = roomList.getAdapter();
                int count = adapter.getItemCount();
                // 限制头或者尾占满一行
                boolean isFillPos = (position == 0 || position + 1 == count);
                return isFillPos ? spanCount : 1;
            }
        });

        refreshLayout = (PtrClassicFrameLayout)findViewById(R.id.pull_refresh_view);
        PtrStyleUtils.applyStyle(refreshLayout, getContext(), true);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when PtrDefaultHandler reports that the content can be pulled
                // down, so a list scrolled away from its top scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The presenter's refresh runs 200 ms after the pull begins; if no presenter is
                // set by then the request is skipped.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter != null) {
                            presenter.refresh();
                        }
                    }
                }, 200L);
            }
        });

        // This fragment is passed in as the ScrollCallback. Every path below that ends a load-more
        // calls finishLoading on this same listener.
        scrollListener = new ScrollListener(this);
        roomList.addOnScrollListener(scrollListener);

        backButton = (ImageView) findViewById(R.id.ibtn_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getTitleText());

        musicPlayingButton = (ImageButton) rootView.findViewById(R.id.music_playing);
        musicPlayingButton.setOnClickListener(this);
        musicPlayingButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The result decides whether the long press is consumed; when it returns false,
                // Android still delivers the ordinary click on release, which opens the music
                // player.
                return AppApplication.getContext().pauseMusicIfPlaying();
            }
        });
    }

    /****
     * 设置presenter
     */
    @Override
    public void setPresenter(RoomContract.RoomPresenter presenter) {
        // The cast means any RoomPresenter that is not a RoomPresenterImpl throws
        // ClassCastException here.
        this.presenter = (RoomPresenterImpl)presenter;
    }

    /***
     * 设置adapter
     */
    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Only a RoomAdapter gets this fragment as its content listener, which is how item taps
        // reach onItemClick.
        if (adapter instanceof RoomAdapter) {
            ((RoomAdapter)adapter).setContentListener(this);
        }
        roomList.setAdapter(adapter);
    }

    @Override
    public void onFragmentStart() {
        // Starts the presenter held at that moment, either the one from onCreate or one passed to
        // setPresenter.
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here, in the fragment's own teardown, keeps this instance off the bus once
        // it is destroyed, and the presenter is destroyed along with it.
        EventBus.getDefault().unregister(this);
        if (presenter != null) {
            presenter.destroy();
        }
    }

    /****
     * 数据加载接口
     */
    @Override
    public void onLoadFinished(boolean refreshSuccess) {
        // true is the pull-to-refresh result and goes to the refresh layout's d(). false ends a
        // load-more: the scroll listener's loading is finished and the presenter receives the
        // "loadMoreCompelete" event.
        if (refreshSuccess) {
            refreshLayout.d();
        } else {
            scrollListener.finishLoading();
            presenter.notifyEvent("loadMoreCompelete");
        }
    }

    @Override
    public void tryToInitView() {

        // The refresh layout's e() is posted to run 50 ms later rather than being called in place.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.e();
            }
        }, 50L);

    }

    @Override
    public View getHeaderView() {
        // Built once, so the same header and its menu listener are returned on later calls.
        if (headerView == null) {
            headerView = new KRoomHeaderView(getContext());
            headerView.setOnMenuClickListener(this);
        }
        return headerView;
    }

    @Override
    public View getFooterView() {
        if (loadMoreView == null) {
            loadMoreView = new LoadMoreView(getContext());
        }
        // Runs on each call, so the text view's click listener is set again every time; tapping
        // that text retries through onLoadMore.
        loadMoreView.setClickable(true);
        View reloadView = loadMoreView.findViewById(R.id.text);
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoadMore(roomList);
            }
        });
        return loadMoreView;
    }

    @Override
    public void setLoadMoreState(int state) {
        // State 1 shows a network error, 2 shows no more data, 3 shows loading, and any other
        // value, such as 0, shows the normal footer.
        if (loadMoreView != null) {
            // 设置按钮模式
            switch (state) {
                case 1:
                    loadMoreView.showNetworkError();
                    break;
                case 2:
                    loadMoreView.showNoMore();
                    break;
                case 3:
                    loadMoreView.showLoading();
                    break;
                default:
                    loadMoreView.showNormal();
                    break;
            }
        }
    }

    @Override
    public void onLoadMore(RecyclerView recyclerView) {
        if (loadMoreView != null) {
            // Loading is shown before the checks, so each early exit has to replace it; with a
            // null presenter the footer stays in the loading state.
            loadMoreView.showLoading();
            // 判断网络情况
            if (!NetworkUtils.hasNetwork(getContext())) {
                // Offline: the presenter is not asked and the scroll listener's loading ends at
                // once.
                loadMoreView.showNetworkError();
                scrollListener.finishLoading();
                return;
            }
            if (presenter != null) {
                // With no more pages the footer shows no-more and loading ends here; otherwise
                // loading stays open until onLoadFinished(false) calls finishLoading.
                if (!presenter.hasMore()) {
                    loadMoreView.showNoMore();
                    scrollListener.finishLoading();
                } else {
                    presenter.loadMore();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The ibtn_back button opens SearchNewActivity instead of leaving the page, and the music
        // button opens the player.
        switch (v.getId()) {
            case R.id.ibtn_back:
                ActivityLauncher.startActivity(SearchNewActivity.class);
                break;

            case R.id.music_playing:
                NavigationUtils.openMusicPlayer();
                break;
        }
    }



    /**
     * Handles only type 2095, and only while the launcher holds a KtvLiveActivity and this
     * fragment's activity is alive. The live activity is finished either way; the dialog and the
     * cache write happen only when this fragment's activity is on top.
     */
    public void onEventMainThread(ShowEvent busEvent) {
        switch (busEvent.type) {

            case 2095: {
                ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
                if (activityLauncher.contains(KtvLiveActivity.class.getName())) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activityLauncher.finishActivity(KtvLiveActivity.class);
                        // 当前页面在最上层时提示用户
                        if (ActivityLauncher.getInstance().getTopActivity() == getActivity()) {
                            // setCancelable(false) blocks back and outside taps, so only the
                            // confirm button, which dismisses it, closes the dialog.
                            final AlertDialog2 dialog = AlertDialog2.newInstance(getString(R.string.ktv_you_join_room_with_now), getString(R.string.submit), null);
                            dialog.setCancelable(false);
                            dialog.setConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show(getFragmentManager(), null);

                            try {
                                // busEvent.data is turned into text and parsed as JSON; a missing
                                // roomId gives 0 through optInt. Any parse or cache failure is
                                // only printed, after the dialog is already showing.
                                JSONObject param = new JSONObject(busEvent.data.toString());
                                int roomId = param.optInt("roomId");
                                // 缓存记录
                                JSONObject cache = new JSONObject();
                                // The record holds the current time in milliseconds, the logged-in
                                // uid and the room id, stored under the key
                                // ConfigUtils.getRoomCacheKey returns for that room.
                                cache.put("time", System.currentTimeMillis());
                                cache.put("uid", AppData.getInstance().tokenInfo.uid);
                                cache.put("roomId", roomId);
                                CacheManager.getInstance(getActivity()).put(ConfigUtils.getRoomCacheKey(roomId), cache.toString(), 3, 5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
                break;
            }
        }
    }

    public void onEventMainThread(EventData e) {
        switch (e.type) {
            // Swaps in the frame animation and starts it. Case B_MUSIC_STOP puts back the static
            // icon.
            case ShowEvent.B_MUSIC_START: {
                // The cast requires music_playing_anim to be an AnimationDrawable; it is set on
                // the button before being started.
                AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.music_playing_anim);
                musicPlayingButton.setImageDrawable(anim);
                anim.start();
            }
            break;

            case ShowEvent.B_MUSIC_STOP: {
                Animation anim = musicPlayingButton.getAnimation();
                if (anim != null) {
                    anim.cancel();
                }
                musicPlayingButton.setImageResource(R.drawable.cm2_top_icn_playing);

            }
            break;
        }
    }

    @Override
    public Context getHostContext() {
        return getContext();
    }

    @Override
    public void onMenuClick(View v, int pos) {
        if (presenter != null) {
            // Menu position 0 selects room type 1 and every other position selects 2, so pos 1 or
            // pos 3 both give 2.
            presenter.switchRoomType(pos == 0 ? 1 : 2);
        }
    }

    /**
     * Protected so a subclass can supply another title; initView reads it once.
     */
    protected String getTitleText() {
        return getString(R.string.k_room);
    }

    @Override
    public void onItemClick(View itemView, int pos) {
        RoomAdapter adapter = (RoomAdapter)roomList.getAdapter();
        // pos is checked against getDataCount rather than getItemCount, so taps outside the room
        // data, such as pos 10 with 10 rooms, are ignored. The room is entered by its getRoomId
        // value.
        if (adapter != null && pos >= 0 && pos < adapter.getDataCount()) {
            KtvRoomInfo info = adapter.getItem(pos);
            if (info != null) {
                ConfigUtils.enterRoom(itemView.getContext(), info.getRoomId());
            }
        }
    }

    @Override
    public boolean isActivityAlive() {
        // Lets the presenter check for a live, not-finishing host activity before it touches the
        // views.
        return getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public <T> void setHeaderData(List<T> data) {
        // Data sent before getHeaderView has built the header is dropped, not kept for later.
        if (headerView != null) {
            headerView.setDataSource(data);
        }
    }

}
