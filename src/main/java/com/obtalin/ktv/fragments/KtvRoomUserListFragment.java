/*
 * Shows the room's online users as a list of uids taken from the room context PAGE_SIZE at a time,
 * with names filled in from a per-fragment cache. The cache is loaded by a network lookup for each
 * page or joined uid. When the lookup returns, an EVENT_KTV_USER_INFO_UPDATE event leads
 * onEventMainThread to redraw, which replaces raw uids with nicks. Pulling from the end of the
 * list appends the next page, and join, leave and kick events add or remove single uids. The
 * adapter skips uids it already holds, so overlapping pages or repeated join events add no second
 * row.
 */
package com.obtalin.ktv.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.AbstractListAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshListView;
import com.obtalin.ktv.KtvApiManager;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.utils.LogUtils;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 房间在线用户
 */
public class KtvRoomUserListFragment extends KtvRoomBaseFragment {

    private static final String TAG = KtvRoomUserListFragment.class.getSimpleName();
    /**
     * Page length for the first load and for each pull-up.
     */
    private static final int PAGE_SIZE = 20;

    @ViewInject(id=R.id.pull_to_refresh_layout)
    private PullToRefreshListView mListView;

    private DataAdapter mDataAdapter;
    private Handler mHandler = new Handler();

    /**
     * Maps uid to user info: bindData reads it, the network callback fills it, and onDestroy
     * empties it and sets it to null.
     */
    private SparseArray<SimpleUserInfo> mUserInfoCache;

    public static KtvRoomUserListFragment newInstance() {
        return new KtvRoomUserListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onViewCreated starts the first lookup that writes into it.
        mUserInfoCache = new SparseArray<SimpleUserInfo>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_pull_listview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.bindViewIds(this, view, null);
        init();
    }


    /**
     * Wraps a single uid in a list for the list overload.
     */
    private void loadMoreUserInfoFromNetwork(int uid) {
        List<Integer> uids = new ArrayList<Integer>();
        uids.add(uid);
        loadMoreUserInfoFromNetwork(uids);
    }


    /**
     * An empty list sends no request. On success the results are cached and an
     * EVENT_KTV_USER_INFO_UPDATE triggers a redraw. On failure or null data the cache is left as
     * is, and those rows keep showing the raw uid. Requests carry TAG so onDestroy can cancel them.
     */
    private void loadMoreUserInfoFromNetwork(List<Integer> uids) {
        if(uids.size() == 0) {
            return;
        }

        KtvApiManager.getInstance().getSimpleUserInfoByIds(TAG, uids, new KtvApiManager.OnApiCallBack<List<SimpleUserInfo>>() {
            @Override
            public void onCallback(boolean isSucc, String msg, List<SimpleUserInfo> data) {
                if(isSucc && data != null) {
                    // A later result for the same uid replaces the earlier cache entry.
                    for(SimpleUserInfo info : data) {
                        mUserInfoCache.put(info.getUid(), info);
                    }
                    // The redraw goes out as an event rather than a direct notifyDataSetChanged;
                    // onEventMainThread redraws when it handles that event.
                    EventBus.getDefault().post(new KtvEvent(KtvEvent.EVENT_KTV_USER_INFO_UPDATE));
                }
            }
        });
    }

    private void init() {
        mDataAdapter = new DataAdapter(getActivity());
        mListView.setAdapter(mDataAdapter);
        // Divider settings go on the inner ListView returned by getRefreshableView, not on the
        // pull-to-refresh wrapper.
        ListView listView = mListView.getRefreshableView();
        listView.setDivider(new ColorDrawable(Color.parseColor("#d6d6d6")));
        listView.setDividerHeight(1);
        // Only pulling from the end of the list is enabled.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtils.e(TAG, "onPullDownToRefresh");
                // Resets the rows to the first page without requesting any user info.
                mDataAdapter.setDataList(mKtvRoomContext.getUserList(0, PAGE_SIZE));
                mListView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                LogUtils.e(TAG, "onPullUpToRefresh");

                // The offset is the current row count, so with 20 rows held the call is
                // getUserList(20, 20).
                List<Integer> datas = mKtvRoomContext.getUserList(mDataAdapter.getCount(), PAGE_SIZE);
                // Info is requested for the whole page, including uids that addDatas will skip as
                // already present.
                loadMoreUserInfoFromNetwork(datas);
                mDataAdapter.addDatas(datas);

                // Unlike the pull-down path, completion is posted on mHandler 50 ms later rather
                // than called at once.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.onRefreshComplete();
                    }
                }, 50);
            }
        });

        // First page load; the same list is then sent for user info so that nicks can replace raw
        // uids.
        List<Integer> datas = mKtvRoomContext.getUserList(0, PAGE_SIZE);
        mDataAdapter.setDataList(datas);

        loadMoreUserInfoFromNetwork(datas);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests tagged TAG are cancelled before the cache is cleared and released.
        KtvApiManager.getInstance().cancelByTag(TAG);
        mUserInfoCache.clear();
        mUserInfoCache = null;
    }

    /**
     * EVENT_KTV_USER_LIST_INIT reloads the first page, EVENT_KTV_USER_ADD adds a joined uid and
     * fetches its info, EVENT_KTV_USER_LEAVE and EVENT_KTV_USER_KICK_OFF remove a uid,
     * EVENT_KTV_USER_INFO_UPDATE redraws after user info arrives.
     */
    public void onEventMainThread(KtvEvent ktvEvent) {
        int type = ktvEvent.getEvent();
        switch(type) {
            case KtvEvent.EVENT_KTV_USER_LIST_INIT: {
                // Replaces the rows with the first page; cached user info is kept.
                mDataAdapter.setDataList(mKtvRoomContext.getUserList(0, PAGE_SIZE));
                break;
            }
            case KtvEvent.EVENT_KTV_USER_ADD: {
                // A join for a uid already listed is dropped by the adapter's addData, but the
                // info lookup below still runs.
                mDataAdapter.addData((Integer)ktvEvent.getData());
                mDataAdapter.notifyDataSetChanged();
                loadMoreUserInfoFromNetwork((int) ktvEvent.getData());
                break;
            }
            case KtvEvent.EVENT_KTV_USER_LEAVE:
            case KtvEvent.EVENT_KTV_USER_KICK_OFF: {
                // The leaving uid is passed to removeData as an Integer object.
                mDataAdapter.removeData((Integer)ktvEvent.getData());
                mDataAdapter.notifyDataSetChanged();
                break;
            }
            case KtvEvent.EVENT_KTV_USER_INFO_UPDATE: {
                mDataAdapter.notifyDataSetChanged();
            }
        }
    }

    private class DataAdapter extends AbstractListAdapter<Integer> {
        public DataAdapter(Context context) {
            super(context);
        }

        @Override
        protected ViewHolder createItemHolder(View convertView, int position) {
            DataHolder holder = new DataHolder();
            ViewUtils.bindViewIds(holder, convertView, null);
            return holder;
        }

        @Override
        public void addData(Integer data) {
            if(!mData.contains(data)) {
                super.addData(data);
            }
        }

        @Override
        public void addDatas(List<Integer> datas) {
            if(datas.size() == 0) {
                return;
            }
            for(int uid : datas) {
                addData(uid);
            }
            notifyDataSetChanged();
        }

        @Override
        protected void bindData(Integer uid, int position, View convertView, ViewGroup parent, ViewHolder holder) {

            LogUtils.e(TAG, "bindData position:%d, uid:%d", position, uid);

            DataHolder h = (DataHolder) holder;
            // Until the lookup for this uid returns, the cache has no entry and the row shows the
            // uid as text.
            SimpleUserInfo userInfo = mUserInfoCache.get(uid);
            if(userInfo == null) {
                //要等到从网络拿到数据
                LogUtils.e(TAG, "userInfo=null,uid:" + uid);
                h.name.setText(String.valueOf(uid));
            } else {
                LogUtils.e(TAG, "nick:" + userInfo.getNick());
                h.name.setText(userInfo.getNick());
            }
            h.avatar.loadAvatar(uid);

            // Owner is checked before admin, and every branch sets the role view's visibility so a
            // recycled row never keeps an old tag.
            if(mKtvRoomContext.isOwner(uid)) {
                h.role.setVisibility(View.VISIBLE);
                h.role.setText(R.string.ktv_role_owner);
            } else if(mKtvRoomContext.isAdmin(uid)) {
                h.role.setVisibility(View.VISIBLE);
                h.role.setText(R.string.ktv_role_admin);
            } else {
                h.role.setVisibility(View.GONE);
            }
        }

        @Override
        public View createItemView(Context context, int position) {
            return View.inflate(context, R.layout.item_ktv_room_user, null);
        }

        private class DataHolder extends ViewHolder {
            @ViewInject(id=R.id.headImage)
            public AvatarView avatar;
            @ViewInject(id=R.id.name)
            public TextView name;
            @ViewInject(id=R.id.role)
            public TextView role;
        }
    }


}
