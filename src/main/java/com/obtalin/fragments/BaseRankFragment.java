/*
 * Shows one page of a song's rank list in a RecyclerView, fetched through the shared SongDataMgr
 * and delivered back to this fragment as its OnLoadDataListener. Subclasses supply the adapter,
 * the load request and the task id they listen on. onCreateView calls registerListener before the
 * first load so the result has a receiver, and onDestroyView calls unregisterListener. When the
 * "fromEvent" argument is set, the first load goes through loadEventRankBySong instead of
 * loadRankData, and a result also sets the title of a SongInfoActivity host. A progress bar, an
 * error view with a retry button and an empty view are switched as loads start, fail or finish.
 */
package com.obtalin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.activity.SongInfoActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.adapter.BaseRankAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.BankList;
import com.obtalin.model.SongInfo;
import com.obtalin.model.SongSummary;
import com.obtalin.template.OnItemClickListener;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.PlayerHelper;

import java.util.List;

/**
 * abstract function:
 * 1. register listener to SongDataMgr.
 * 2. unregister listener to SongDataMgr.
 * 3. load rank data.
 * 4. create the adapter.
 */
public abstract class BaseRankFragment extends BaseFragment
        implements SongDataMgr.OnLoadDataListener {
    private RecyclerView mRcView;
    private BaseRankAdapter mAdapter;
    /**
     * Set once an event-rank result arrives; after that the retry button calls loadRankData
     * instead of repeating the event request.
     */
    private boolean mIsEventLoaded;
    private View mErrorView;

    /**
     * Page index sent with every load request; onCreateView resets it to 0 and nothing in this
     * class advances it.
     */
    protected int mPage;
    protected SongDataMgr mDataMgr = SongDataMgr.getInstance();
    private View mEmptyView;

    private ProgressBar mPb;//加载进度条
    /**
     * Page size sent with every rank request, both event and normal.
     */
    public final static int DEFAULT_ONE_PAGE = 20;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_area_rank, container, false);
        mRcView = (RecyclerView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty_layout);
        mIsEventLoaded = false;
        //点击加载内容
        mErrorView = view.findViewById(R.id.error_layout);
        // Retry hides the error view and repeats the event request only while no event result has
        // arrived; otherwise it calls loadRankData. It then shows the progress bar again until
        // onLoadDataFinish or onError hides it.
        mErrorView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongInfo si = (SongInfo) getArguments().getParcelable("songInfo");
                mErrorView.setVisibility(View.GONE);
                if (getArguments().getBoolean("fromEvent") && !mIsEventLoaded) {
                    // The issue defaults to 1 when the arguments hold none.
                    mDataMgr.loadEventRankBySong(getArguments().getInt("issue", 1), si.id, mPage, DEFAULT_ONE_PAGE);
                } else {
                    loadRankData();
                }
                if (mPb != null) {
                    mPb.setVisibility(View.VISIBLE);
                }
            }
        });
        mErrorView.setVisibility(View.GONE);
        mPb = (ProgressBar) view.findViewById(R.id.loading_pb);
        mPb.setVisibility(View.VISIBLE);
        TextView actionTv = ((TextView) mEmptyView.findViewById(R.id.tips_info_tv));
        //填写显示
        actionTv.setText(R.string.rank_is_empty);
        actionTv.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.tips_no_rank), null, null);
        //直接隐藏,隐藏按钮
        ((TextView) mEmptyView.findViewById(R.id.tips_action_tv)).setVisibility(View.GONE);
        // The adapter is kept in mAdapter so the click listener and onLoadDataFinish work on the
        // same instance that the list shows.
        BaseRankAdapter adapter = getAdapter();
        mAdapter = adapter;
        mRcView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        mRcView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider_line_drawable));
        mRcView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clicks are ignored unless NetWorkUtil allows playback. A summary with a null or
                // empty url has nothing to play, so WorkActivity opens with its song id. Otherwise
                // playback starts with the adapter's whole list and the clicked position.
                if (NetWorkUtil.isCanPlay(ActivityManager.getInstance().currentActivity())) {
                    SongSummary model = mAdapter.getItemAtPosition(position);
                    if (model.url == null || model.url.length() == 0) {
                        Context context = ActivityManager.getInstance().currentActivity();
                        Intent intent = new Intent(context, WorkActivity.class);
                        intent.putExtra("songId", model.songID);
                        ActivityManager.startActivity(intent);
                        return;
                    }
                    PlayerHelper.playMusic(model, getActivity(), mAdapter.getData(), position);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                // Returning false leaves long clicks unhandled.
                return false;
            }
        });
        SongInfo si = (SongInfo) getArguments().getParcelable("songInfo");
        mPage = 0;
        // Registering before the first request lets the SongDataMgr result reach onLoadDataFinish.
        registerListener();
        if (getArguments().getBoolean("fromEvent")) {
            mDataMgr.loadEventRankBySong(getArguments().getInt("issue", 1), si.id, mPage, DEFAULT_ONE_PAGE);
        } else {
            loadRankData();
        }
        return view;
    }

    @Override
    public void onError(int errorCode, String msg) {
        // Any error code hides the progress bar and shows the error view, whose button retries the
        // load.
        if (mPb != null) {
            mPb.setVisibility(View.GONE);
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with registerListener in onCreateView, so the listener is registered only while
        // this fragment has a view.
        unregisterListener();
    }


    /**
     * register listener
     */
    public abstract void registerListener();

    /**
     * unregister listener
     */
    public abstract void unregisterListener();

    @Override
    public void onLoadDataFinish(List<?> result, int task) {
        // For event ranks the result is also cast to BankList, and its title and subtitle go to a
        // SongInfoActivity host. mIsEventLoaded is set whatever the host activity is.
        if (result != null && getArguments().getBoolean("fromEvent")) {
            Activity activity = getActivity();
            if (activity instanceof SongInfoActivity) {
                BankList bankList = ((BankList) result);
                ((SongInfoActivity) activity).setMutiTitle(bankList.title, bankList.subTitle);
            }
            mIsEventLoaded = true;
        }
        if (mPb != null) {
            mPb.setVisibility(View.GONE);
        }
        // A null or empty result shows the empty view. Otherwise the rows are appended through
        // addData, not replaced, so every delivered page adds to the list.
        if (result != null && result.size() != 0) {
            if (result != null) {
                mEmptyView.setVisibility(View.GONE);
                List<SongSummary> data = (List<SongSummary>) result;
                if (mAdapter != null) {
                    mAdapter.addData(data);
                }
            }
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public abstract void loadRankData();

    public abstract BaseRankAdapter getAdapter();
}
