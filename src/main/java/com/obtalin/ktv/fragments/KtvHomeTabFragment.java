/*
 * Shows one tab of KTV rooms, chosen by the TYPE argument as hot, followed or the user's own, as a
 * grid of square room cards inside a pull-to-refresh scroll view. onViewCreated binds the
 * annotated views and then runs init, which wires the pull listeners, the adapter and item clicks
 * before starting the first load. loadData asks KtvApiManager for pages of six rooms under a
 * request tag unique to this instance. Its callback either replaces or appends the adapter data
 * and switches the pull mode so pulling up is offered only while full pages keep arriving.
 * onDestroyView cancels every request carrying that tag.
 */
package com.obtalin.ktv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.AbstractListAdapter;
import com.obtalin.component.NoScrollGridView;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshScrollView;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.ktv.KtvApiManager;
import com.obtalin.ktv.KtvRoomActivity;
import com.obtalin.ktv.KtvRoomInfoActivity;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.Util;
import com.utils.LogUtils;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import java.util.List;

public class KtvHomeTabFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Key for the tab type in the fragment arguments, written by newInstance and read in onCreate.
     */
    private static final String TYPE = "TYPE";
    /**
     * Tab types; any value other than TYPE_HOT or TYPE_FOCUS gets the "mine" empty tips in
     * getEmptyTipsByType.
     */
    public static final int TYPE_HOT = 0;
    public static final int TYPE_FOCUS = 1;
    public static final int TYPE_MINE = 2;

    @ViewInject(id = R.id.pull_to_refresh_scrollview)
    private PullToRefreshScrollView mPullToRefreshScrollView;

    @ViewInject(id = R.id.grid_view)
    private NoScrollGridView mGridView;

    @ViewInject(id = R.id.loading)
    private View mLoadingView;

    @ViewInject(id = R.id.tv_ads)
    private ImageView mAds;

    @ViewInject(bindClick = true, id = R.id.btn_create_room)
    private View btn_create_room;

    @ViewInject(id = R.id.empty_view)
    private View mEmptyView;

    @ViewInject(id = R.id.empty_tips)
    private TextView empty_tips;

    @ViewInject(bindClick = true, id = R.id.btn_create_room_now)
    private View btn_create_room_now;

    private DataAdapter mDataAdapter;

    private static final String TAG = KtvHomeTabFragment.class.getSimpleName();
    /**
     * Class name plus identity hash in hex, for example "KtvHomeTabFragment@1b2c3d", so that two
     * tabs of this class never share a tag.
     */
    private final String mRequestTag = TAG + "@" + Integer.toHexString(System.identityHashCode(this));
    /**
     * Page size sent with each request, and also the test for the last page: a reply shorter than
     * this means there is nothing more to load.
     */
    private static final int DEFAULT_PAGE = 6;

    private int mType = TYPE_HOT;

    /**
     * Stores the type in the arguments Bundle rather than a field, so it is still there when the
     * framework recreates the fragment from its arguments.
     */
    public static KtvHomeTabFragment newInstance(int type) {
        KtvHomeTabFragment f = new KtvHomeTabFragment();

        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Needs arguments to be set, as newInstance does; without them getArguments returns null
        // and this line throws.
        mType = bundle.getInt(TYPE, TYPE_HOT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ktv_home_tabs, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before init, because init uses the injected views; it also registers this
        // fragment as click listener for the two create buttons.
        ViewUtils.bindViewIds(this, view, this);
        init();
    }

    private void init() {
        setupEmptyView();
        mPullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);
        mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Pulling down restarts from page 0 and replaces the list; pulling up requests the
                // next page and appends it.
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                loadData(false);
            }
        });
        // Shown until the first callback, which hides it whether the request succeeded or not.
        mLoadingView.setVisibility(View.VISIBLE);
        mDataAdapter = new DataAdapter(getActivity());
        mGridView.setAdapter(mDataAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KtvRoomInfo roomInfo = (KtvRoomInfo) parent.getItemAtPosition(position);
                // The first cell opens the password dialog for that room's id. This callback
                // counts each entered password as a failure and returns false, so the dialog stays
                // open. Every other cell opens KtvRoomActivity directly.
                if (position == 0) {
                    KtvPasswordDialog.show(getActivity(), String.valueOf(roomInfo.getId()),
                            String.format(getString(R.string.ktv_room_prefix), roomInfo.getName()),
                            new KtvPasswordDialog.OnCallback() {
                                @Override
                                public boolean onCallback(KtvPasswordDialog dialog, String password) {
                                    LogUtils.e(TAG, "KtvPasswordDialog:" + password);
                                    dialog.requestFalure();
                                    return false;
                                }

                            });
                } else {
                    ActivityManager.startActivity(KtvRoomActivity.class);
                }
            }
        });
        loadData(true);
    }

    private void loadData(final boolean isRefresh) {
        // The next page index is the number of pages already loaded, rounded up. For example, 12
        // items gives 12 / 6 = 2, and 13 items gives ceil(2.17) = 3.
        final int page = isRefresh ? 0 : (int)Math.ceil((float)mDataAdapter.getCount() / DEFAULT_PAGE);

        KtvApiManager.getInstance().getHomeTabsData(mRequestTag, mType, page, DEFAULT_PAGE,
                new KtvApiManager.OnApiCallBack<List<KtvRoomInfo>>() {
                    @Override
                    public void onCallback(boolean isSucc, String msg, List<KtvRoomInfo> data) {
                        // These two steps run on failure too; a failed request leaves the list,
                        // the empty view and the pull mode as they were.
                        mLoadingView.setVisibility(View.GONE);
                        mPullToRefreshScrollView.onRefreshComplete();
                        if (isSucc) {
                            if (isRefresh) {
                                mDataAdapter.setDataList(data);
                                // A short page is the last one, so only pull-down stays enabled; a
                                // full page re-enables pulling up as well.
                                if (data.size() < DEFAULT_PAGE) {
                                    mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                                // The empty view is updated only on refresh, because appending can
                                // never empty the list.
                                mEmptyView.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
                            } else if (data.size() > 0) {
                                mDataAdapter.addDatas(data);
                                if (data.size() < DEFAULT_PAGE) {
                                    mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            } else {
                                // An empty follow-up page means the end was reached, so pulling up
                                // is turned off.
                                mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }

                        }
                    }
                });
    }

    /**
     * Returns a pair of resource ids: index 0 is the tip text and index 1 is the picture drawn
     * above it.
     */
    private int[] getEmptyTipsByType() {
        int[] ids = null;
        if (mType == TYPE_HOT) {
            ids = new int[] { R.string.ktv_home_tip_no_hot_data, R.drawable.tip_no_msg_pic };
        } else if (mType == TYPE_FOCUS) {
            ids = new int[] { R.string.ktv_home_tip_no_focus_data, R.drawable.tip_no_msg_pic };
        } else {
            ids = new int[] { R.string.ktv_home_tip_no_mine_data, R.drawable.tip_no_focus_fans };
        }
        return ids;
    }

    private void setupEmptyView() {
        int[] ids = getEmptyTipsByType();
        empty_tips.setText(ids[0]);
        empty_tips.setCompoundDrawablesWithIntrinsicBounds(null, getActivity().getResources().getDrawable(ids[1]), null, null);
        // Both create-room buttons appear only on the TYPE_MINE tab; the two conditions are
        // written differently but give the same result.
        btn_create_room_now.setVisibility(mType == TYPE_MINE ? View.VISIBLE : View.GONE);
        btn_create_room.setVisibility(mType != TYPE_MINE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops in-flight requests so their callbacks do not touch views that no longer exist. The
        // request tag is unique to this instance.
        KtvApiManager.getInstance().cancelByTag(mRequestTag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_room:
            case R.id.btn_create_room_now:
                ActivityManager.startActivity(KtvRoomInfoActivity.class);
                break;
        }
    }

    /**
     * Room grid adapter. createItemView inflates a square cell, createItemHolder binds a Holder to
     * that cell, and bindData fills the holder from one KtvRoomInfo.
     */
    private class DataAdapter extends AbstractListAdapter<KtvRoomInfo> {
        private DisplayImageOptions options;
        private int mItemHeight = 0;
        public DataAdapter(Context context) {
            super(context);
            // Shows the default picture while loading, on failure and for an empty URL, and caches
            // covers in memory and on disk.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_image)
                    .showImageOnFail(R.drawable.default_image)
                    .showImageOnLoading(R.drawable.default_image)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Cell side is half of the screen width after two 10 dp side paddings and one 10 dp
            // gap. For example, on a 1080 px screen at 3x density: (1080 - 30 - 30 - 30) / 2 = 495
            // px. This needs a current BaseActivity when the adapter is built.
            int w = ActivityManager.getInstance().currentBaseActivity().getScreenWidthPx();
            int paddingLeft = Util.dip2px(AppApplication.getContext(), 10);
            int paddingRight = Util.dip2px(AppApplication.getContext(), 10);
            int spacing = Util.dip2px(AppApplication.getContext(), 10);
            mItemHeight = (w - paddingLeft - paddingRight - spacing) / 2;
        }

        @Override
        protected ViewHolder createItemHolder(View convertView, int position) {
            Holder holder = new Holder();
            ViewUtils.bindViewIds(holder, convertView, null);
            return holder;
        }

        @Override
        protected void bindData(KtvRoomInfo data, int position, View convertView, ViewGroup parent, ViewHolder holder) {
            Holder itemHolder = (Holder)holder;
            // The cover loads asynchronously through Universal Image Loader, showing the default
            // picture until it arrives.
            ImageLoader.getInstance().displayImage(data.getRoomCoverUrl(), itemHolder.roomCover, options);
            itemHolder.roomId.setText(String.format("ID:%d", data.getId()));
            itemHolder.roomName.setText(data.getName());
            itemHolder.roomOwner.setText(data.getRoomOwnerName());
            itemHolder.peopleCount.setText(String.valueOf(data.getPeopleCount()));
        }

        @Override
        public View createItemView(Context context, int position) {
            View v = View.inflate(context, R.layout.item_ktv_room_info, null);
            // Width and height are both mItemHeight, which keeps every cell square.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(mItemHeight, mItemHeight);
            v.setLayoutParams(params);
            return v;
        }

        /**
         * Its public fields are filled by ViewUtils.bindViewIds in createItemHolder.
         */
        private class Holder extends ViewHolder {
            @ViewInject(id = R.id.roomCover)
            public ImageView roomCover;

            @ViewInject(id = R.id.roomId)
            public TextView roomId;

            @ViewInject(id = R.id.roomName)
            public TextView roomName;

            @ViewInject(id = R.id.roomOwner)
            public TextView roomOwner;

            @ViewInject(id = R.id.peopleCount)
            public TextView peopleCount;
        }
    }
}
