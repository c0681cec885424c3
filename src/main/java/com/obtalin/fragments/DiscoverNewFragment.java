/*
 * Shows a pull-to-refresh, two-column grid of KTV rooms and opens a room when a card is tapped.
 * The qty and type arguments configure a RoomListRequest, which MVCUltraHelper uses as its data
 * source. RoomAdapter is first seeded from that request's cache and later receives loaded lists
 * through notifyDataChanged. Before entering a room, a per-room cache entry is checked; if one
 * exists, a dialog says when entry is allowed instead. The fragment registers with EventBus when
 * its view is created, and unregisters and releases the presenter when the view is destroyed.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.Configure;
import com.obtalin.activity.FeedActivity;
import com.obtalin.activity.GiftRankActivity;
import com.obtalin.activity.NearbyPersonActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.component.ultraptr.mvc.OnRefreshStateChangeListener;
import com.obtalin.contract.DiscoverContract;
import com.obtalin.contract.DiscoverPresenter;
import com.obtalin.controller.LoginController;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.helper.DefaultViewFactory;
import com.obtalin.helper.EmptyStateView;
import com.obtalin.im.widget.AlertDialog2;
import com.obtalin.ktv.KtvLiveActivity;
import com.obtalin.ktv.KtvManager;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.model.source.RoomListRequest;
import com.obtalin.util.BaseViewHolder;
import com.obtalin.util.CacheManager;
import com.obtalin.util.ConfigUtils;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.PtrStyleUtils;
import com.utils.RecyclerViewUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新版本的发现
 */
public class DiscoverNewFragment extends BaseFragment implements View.OnClickListener, DiscoverContract.DiscoverView {
    /**
     * Created in onCreate and may be replaced through setPresenter; it is started once the
     * activity exists and released with each view teardown.
     */
    private DiscoverPresenter presenter;
    /**
     * Applied to the room request through setQty before the request becomes the helper's data
     * source.
     */
    private int qty;
    /**
     * Passed to the RoomListRequest constructor along with the endpoint and method name.
     */
    private int type;

    /**
     * Also picks each card's margins in RoomViewHolder.bind, through position % spanCount.
     */
    private final int spanCount = 2;//每行spanCount列

    private MVCUltraHelper<List<KtvRoomInfo>> pullHelper;
    private RecyclerView recyclerView;
    private PtrClassicFrameLayout refreshLayout;
    private RoomListRequest roomRequest;
    private RoomAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for an absent key, and the fields default to 0 without a bundle,
        // so missing arguments give qty 0 and type 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            qty = bundle.getInt("qty");
            type = bundle.getInt("type");
        }
        presenter = new DiscoverPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_discover_new, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        // The cast on the next line assumes initGrid has installed a GridLayoutManager on the
        // list.
        RecyclerViewUtils.initGrid(recyclerView, spanCount);
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();

        //改变item列数
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions inside the adapter's own count take one of the two columns; any
                // position past that count spans the full width. adapter is read here at layout
                // time, after it has been assigned further down in this method.
                if (position < adapter.getItemCount()) {
                    return 1;
                }
                return 2;
            }
        });

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_view);
        PtrStyleUtils.applyStyle(refreshLayout, getContext(), true);

        pullHelper = new MVCUltraHelper<>(refreshLayout, new EmptyStateView(), new DefaultViewFactory());
        pullHelper.setOnStateChangeListener(new OnRefreshStateChangeListener<List<KtvRoomInfo>>() {
            @Override
            public void onEndRefresh(IDataAdapter<List<KtvRoomInfo>> dataSource, List<KtvRoomInfo> data) {

            }

            @Override
            public void onStartRefresh(IDataAdapter<List<KtvRoomInfo>> dataSource) {

            }
        });

        // The request is built with the argument type; qty is set on it before it is handed to the
        // helper.
        roomRequest = new RoomListRequest("http://api.app.example", "room._getAllRoom", type);
        roomRequest.setQty(qty);
        pullHelper.setDataSource(roomRequest);

        adapter = new RoomAdapter();
        // Seeds the grid from the request's cached list so rooms appear before any loaded result;
        // a null or empty cache leaves the adapter with zero rows.
        List<KtvRoomInfo> rooms = roomRequest.readCache(true);
        if (rooms != null && !rooms.isEmpty()) {
            adapter.setRooms(rooms);
        }

        pullHelper.setAdapter(adapter);
        // Paired with unregister in onDestroyView, so onEventMainThread is only called while the
        // view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (presenter != null) {
            // Runs after onViewCreated, so the list, adapter and helper already exist when the
            // presenter starts.
            presenter.start();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the music_playing view opens WorkActivity; any other id is ignored.
        int id = v.getId();
        if (id == R.id.music_playing) {
            ActivityLauncher.launchActivity(WorkActivity.class);
        }
    }

    @Override
    public void setPresenter(DiscoverPresenter presenter) {
        this.presenter = presenter;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops events from redrawing a list whose view is gone; the presenter
        // is released on every view teardown, though it is created only in onCreate.
        EventBus.getDefault().unregister(this);
        if (presenter != null) {
            presenter.release();
        }
    }

    /**
     * EventBus calls this on the main thread. For events of type 2090, the payload must be an
     * Integer position; a position inside the list triggers a full redraw instead of a single-item
     * update, and out-of-range positions are ignored.
     */
    public void onEventMainThread(EventData event) {
        if (event.type == 2090) {
            int pos = (int) event.data;
            if (adapter != null && pos >= 0 && pos < adapter.getItemCount()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves both as the RecyclerView adapter and as the helper's IDataAdapter: it holds the room
     * list, builds room cards, and takes loaded lists through notifyDataChanged.
     */
    public class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IDataAdapter<List<KtvRoomInfo>> {
        /**
         * View type ids checked in onCreateViewHolder; getItemViewType returns only roomViewType.
         */
        private final int headerViewType = 1;
        private final int roomViewType = 2;

        /**
         * Null until first set; appendRooms extends this same list object in place.
         */
        private List<KtvRoomInfo> rooms;

        public RoomAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder viewHolder = null;
            // The header type inflates the menu layout; every other type inflates a room card.
            if (viewType == headerViewType) {
                View view = inflater.inflate(R.layout.item_discover_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.item_ktv_room_info, parent, false);
                viewHolder = new RoomViewHolder(view);
            }

            return viewHolder;
        }

        /**
         * Keeps the given list by reference and passes it to KtvManager before redrawing.
         */
        public void setRooms(final List<KtvRoomInfo> rooms) {
            this.rooms = rooms;
            KtvManager.getInstance().setRoomList(rooms);
            notifyDataSetChanged();
        }

        /**
         * Requires a list to be set already, because addAll runs on the current list;
         * notifyDataChanged sends the no-list case to setRooms instead.
         */
        public void appendRooms(List<KtvRoomInfo> rooms) {
            this.rooms.addAll(rooms);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both holder classes extend BaseViewHolder, so the cast holds and binding is left to
            // the holder.
            BaseViewHolder viewHolder = (BaseViewHolder) holder;
            viewHolder.bind(position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, which also keeps the span lookup and the event
            // bounds check working before any data arrives.
            return rooms == null ? 0 : rooms.size();
        }

        @Override
        public List<KtvRoomInfo> getData() {
            return rooms;
        }

        @Override
        public void notifyDataChanged(List<KtvRoomInfo> rooms, boolean robot) {
            // With robot false and a list already present, results are appended (e.g. 20 shown
            // plus 20 new gives 40 rows). Otherwise, including the first load, the list is
            // replaced.
            if (!robot && this.rooms != null) {
                appendRooms(rooms);
            } else {
                setRooms(rooms);
            }
        }

        @Override
        public boolean isEmpty() {
            // This never reports the list empty.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is a room card, so the column parity used for margins in
            // RoomViewHolder matches the list index.
            return roomViewType;
        }

        /**
         * Holder for the discover menu. Each child of the menu row gets its index as view id, so
         * onClick can tell the entries apart.
         */
        class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {
            public LinearLayout menuLayout;
            public ViewPager viewPager;
            public TextView allRoomsButton;
            public TextView familyRoomsButton;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                viewPager = (ViewPager) itemView.findViewById(R.id.vp_container);
                menuLayout = (LinearLayout) itemView.findViewById(R.id.ll_menu);
                int count = menuLayout.getChildCount();
                for (int idx = 0; idx < count; idx++) {
                    View child = menuLayout.getChildAt(idx);
                    // Overwrites the layout id with the index 0 to count-1, the values matched by
                    // the switch below; a child at index 4 or more would match no case.
                    child.setId(idx);
                    child.setClickable(true);
                    child.setOnClickListener(this);
                }

                allRoomsButton = (TextView) findView(R.id.tv_room_with_all);
                familyRoomsButton = (TextView) findView(R.id.tv_room_with_family);
                allRoomsButton.setOnClickListener(this);
                familyRoomsButton.setOnClickListener(this);
            }

            @Override
            public void bind(int position) {

            }

            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch (id) {
                    // Index 0 opens the feed, sets the feed unread value to -1, and posts
                    // B_FEED_STATUS_CHANGED so registered listeners learn of the change.
                    case 0://动态
                        ActivityLauncher.launchActivity(FeedActivity.class);
                        Configure.ins().setFeedUnread(-1);
                        EventBus.getDefault().post(new EventData(ShowEvent.B_FEED_STATUS_CHANGED, null));
                        break;
                    case 1: {//活动
                        NavigationUtils.openWebPage(getString(R.string.act_album), "http://app.example/app/events/album/index.php");
                        break;
                    }
                    case 2: {
                        Intent intent = new Intent(getContext(), GiftRankActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 3: {//附近
                        ActivityLauncher.launchActivity(NearbyPersonActivity.class);
                        break;
                    }
                    case R.id.tv_room_with_all:
                        break;
                    case R.id.tv_room_with_family:
                        break;
                }
            }
        }

        /**
         * Card for one room: its height is half the screen width, and its click action is set
         * again on every bind.
         */
        class RoomViewHolder extends BaseViewHolder {
            //房间封面
            public ImageView roomCover;
            public TextView roomIdView;
            //房间名字
            public TextView roomNameView;
            //房主名字
            public TextView ownerView;
            //当前房间人数
            public TextView peopleCountView;
            //有红包标志
            public ImageView ownerAvatar;

            private int itemHeight;
            private int margin;


            public RoomViewHolder(View itemView) {
                super(itemView);
                roomCover = (ImageView) itemView.findViewById(R.id.roomCover);
                roomIdView = (TextView) itemView.findViewById(R.id.roomId);
                roomNameView = (TextView) itemView.findViewById(R.id.roomName);
                ownerView = (TextView) itemView.findViewById(R.id.roomOwner);
                peopleCountView = (TextView) itemView.findViewById(R.id.peopleCount);
                ownerAvatar = (ImageView) itemView.findViewById(R.id.img_owner);

                // Height is half the screen width in pixels (e.g. 1080 px wide gives 540 px tall
                // cards); margin is 10 dp converted to pixels.
                int width = itemView.getResources().getDisplayMetrics().widthPixels;
                int leftMargin = DensityUtils.dpToPx(AppApplication.getContext(), 10.0F);
                int rightMargin = DensityUtils.dpToPx(AppApplication.getContext(), 10.0F);
                margin = DensityUtils.dpToPx(AppApplication.getContext(), 10.0F);
                itemHeight = width / 2;
            }

            @Override
            public void bind(int position) {
                // Reads the room at the bound position from the adapter's current list.
                final KtvRoomInfo roomInfo = rooms.get(position);
                // The cover is decoded at 300x300 and center-cropped, and the resized result is
                // cached on disk; a default cover shows while it loads.
                com.bumptech.glide.Glide.with(getContext())
                        .load(roomInfo.getRoomCoverUrl())
                        .placeholder(R.drawable.default_song_cover)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .override(300, 300)
                        .centerCrop()
                        .into(roomCover);

                // ownerAvatar shows the red-envelope icon only for rooms with packets. Both
                // branches set visibility because the view is reused for other rooms.
                if (roomInfo.hasPackets()) {
                    //增加有红包在手标志
                    com.bumptech.glide.Glide.with(getContext())
                            .load(Integer.valueOf(R.drawable.icon_red_envelopes))
                            .centerCrop()
                            .into(ownerAvatar);
                    ownerAvatar.setVisibility(View.VISIBLE);
                } else {
                    ownerAvatar.setVisibility(View.GONE);
                }
                roomIdView.setText(String.format("ID:%d", roomInfo.getId()));
                roomIdView.setVisibility(View.VISIBLE);
                roomNameView.setText(roomInfo.getName());
                ownerView.setText(String.format(getString(R.string.landlord), roomInfo.getRoomOwnerName()));
                // For example, 3 people in a room for 8 shows 3/8.
                peopleCountView.setText(roomInfo.getPeopleCount() + "/" + roomInfo.getMaxPeopleCount());

                // A new listener is set on each bind, replacing the one left by the previous room
                // shown in this reused view.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The guest check runs first; when it returns true, the tap ends here.
                        if (LoginController.getInstance().checkGuestLogin(true)) {

                            return;
                        }

                        // Position is read again at tap time rather than taken from bind, since
                        // items may have moved; NO_POSITION means the holder is no longer in the
                        // list.
                        final int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        final KtvRoomInfo roomInfo = rooms.get(position);
                        CacheManager cacheManager = CacheManager.getInstance(getActivity());
                        // A non-empty cached entry for this room id blocks entry: a dialog is
                        // shown and the method returns without opening the room, whether or not
                        // the JSON parses.
                        String cachedEntry = cacheManager.getString(ConfigUtils.getRoomKey(roomInfo.getId()));
                        if (!TextUtils.isEmpty(cachedEntry)) {
                            try {
                                JSONObject jsonObject = new JSONObject(cachedEntry);
                                // 假如 不能观看, 为拒绝进入房间的时间. 列表: 时间1 + 5分钟 > 当前时间
                                final long time = jsonObject.optLong("time");
                                long now = System.currentTimeMillis();
                                long interval = now - time;

                                String title = String.format(getString(R.string.ktv_now_time_disable), getString(R.string.ktv_join_room_hint));
                                // A negative interval means the stored time is later than now,
                                // shown as a clock-setting error; an interval of 5 minutes or more
                                // keeps the generic disabled title.
                                if (interval < 0) {
                                    // 设置时间不对
                                    title = getString(R.string.time_setting_error);
                                } else if (interval >= 0 && interval < 5 * 60 * 1000) {

                                    // Remaining wait, for example: blocked 2 min 15 s ago gives
                                    // interval 135000, remaining 165000 ms, 165 seconds, shown as
                                    // 2 minutes 45 seconds. Both parts are capped at 59.
                                    interval = 5 * 60 * 1000 - interval;
                                    // 转化为秒
                                    int seconds = (int) interval / 1000;
                                    int minit = seconds / 60;
                                    minit = Math.min(59, minit);
                                    int dx = seconds % 60;
                                    dx = Math.min(59, dx);
                                    title = String.format(
                                            getString(R.string.ktv_now_time_disable_retry_before_time),
                                            getString(R.string.ktv_join_room_hint),
                                            String.valueOf(minit),
                                            String.valueOf(dx));
                                }
                                // A single-button dialog that can't be cancelled; its confirm
                                // button only dismisses it.
                                final AlertDialog2 dialog = AlertDialog2.newInstance(title,
                                        getString(R.string.submit),
                                        null);
                                dialog.setCancelable(false);
                                dialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show(DiscoverNewFragment.this.getFragmentManager(), null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // 进KTV房间
                        Intent roomIntent = new Intent(getActivity(), KtvLiveActivity.class);
                        // The room id, the whole room info and the cover URL go to KtvLiveActivity
                        // as extras.
                        roomIntent.putExtra("RoomId", roomInfo.getId());
                        roomIntent.putExtra("info", roomInfo);
                        roomIntent.putExtra("RoomBg", roomInfo.getRoomCoverUrl());
                        ActivityLauncher.launchIntent(roomIntent);
                    }
                });

                //修改RecyclerView的Item显示为切割式
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
                // Every card gets the precomputed height; the margins depend on which column it
                // falls in.
                layoutParams.height = itemHeight;
                // Column 0 gets the full outer left margin and half on the right, and column 1 the
                // reverse. With 10 dp, the gap between columns is 5 plus 5, or 10 dp, matching the
                // outer edges. The bottom margin is 0, since the next row's top margin spaces the
                // rows.
                switch (position % spanCount) {
                    case 0: {
                        layoutParams.setMargins(margin, margin, margin / 2, 0);
                    }
                    break;
                    case 1: {
                        layoutParams.setMargins(margin / 2, margin, margin, 0);
                    }
                    break;
                }
            }
        }
    }



}
