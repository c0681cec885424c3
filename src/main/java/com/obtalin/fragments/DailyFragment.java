/*
 * Shows the daily song list for a date passed in the arguments, as a RecyclerView with a loading
 * view. Each onCreateView reuses a cached root view and clears the adapter. It then registers with
 * EventBus, asks SongDataMgr to load that date's data and attaches a DwnToViewHelper.
 * onDestroyView undoes the registrations. The loaded data comes back as a ShowEvent and fills the
 * list only when its tag matches this fragment's date.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.DailyDataInfo;
import com.obtalin.util.DwnToViewHelper;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;

public class DailyFragment extends BaseFragment {
    private static final String TAG = DailyFragment.class.getSimpleName();

    private RecyclerView mListView;

    private TabSongListAdapter mAdapter;
    
    /**
     * Kept across view destruction, so the list, adapter and divider are built once for each
     * fragment instance.
     */
    private View mRootView;

    private DwnToViewHelper mDownHelper;

    private View mLoadingView;
    
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            View view = inflater.inflate(R.layout.loading_listview, container, false);

            mListView = (RecyclerView) view.findViewById(R.id.list);
            mLoadingView = view.findViewById(R.id.loading);
            mRootView = view;

            mAdapter = new TabSongListAdapter(getContext(), false);
            LinearLayoutManager manager = new LinearLayoutManager(AppApplication.getContext());
            mListView.setLayoutManager(manager);
            mListView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider_line_drawable));
            mListView.setAdapter(mAdapter);
        } else {
            // A reused view may still sit in its previous container, and a view can have only one
            // parent, so it is detached before being returned.
            if (mRootView.getParent() != null) {
                ((ViewGroup)mRootView.getParent()).removeView(mRootView);
            }
            
            // Empties the list so old rows are not shown while the new load runs.
            mAdapter.init(null);
        }

        if (getArguments() == null) {
            LogUtils.d(TAG, "getArguments is null");
        }
        Date date = (Date) getArguments().getSerializable("date");

        // 注册网络加载数据返回事件
        EventBus.getDefault().register(this);

        // The loading view stays visible until the DAILY_DATA_OVER result arrives.
        mLoadingView.setVisibility(View.VISIBLE);
        SongDataMgr.getInstance().loadDailyData(date);
        
        // A new helper is made each time; the previous one was unregistered in onDestroyView.
        mDownHelper = new DwnToViewHelper(mListView, false);
        mDownHelper.setAdapter(mAdapter);
        mDownHelper.register();

        return mRootView;
    }

    public static DailyFragment newFragment(Bundle bundle) {
        DailyFragment fragment = new DailyFragment();
        Bundle b = new Bundle();
        // Copying the mappings means keys the caller later adds to or removes from its own bundle
        // do not change these arguments.
        b.putAll(bundle);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * EventBus calls methods with this name on the main thread for each ShowEvent posted while
     * this fragment is registered.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case ShowEvent.DAILY_DATA_OVER:
                // Hidden on any DAILY_DATA_OVER, even one whose tag is for another date.
                mLoadingView.setVisibility(View.GONE);
                DailyDataInfo info = (DailyDataInfo) event.data;
                Date date = (Date) getArguments().getSerializable("date");
                // The tag check drops results loaded for other dates. A result comes through only
                // when it matches the string SongDataMgr makes for this fragment's date.
                if (SongDataMgr.getInstance().getDateString(date).equals(info.tag) && mAdapter != null) {
                    mAdapter.init(info.data);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onCreateView, so the destroyed view gets no more events and
        // the next onCreateView does not register twice.
        EventBus.getDefault().unregister(this);
        
        if (mDownHelper != null) {
            mDownHelper.unregister();
        }
    }
}
