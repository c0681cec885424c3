/*
 * Builds a three-column, pull-to-refresh song grid and the paged loader behind it. initViews wires
 * a PtrClassicFrameLayout, a SongListAdapter with an optional header, a GridLayoutManager and an
 * MVCUltraHelper that pages through a SongsummarySource built from the URL and command. The
 * context and command must be set, through the constructor or the setters, before initViews, and
 * setIsPlayAll only reaches the adapter if it is called before initViews. setOnRefreshListener
 * needs initViews to have run, because it uses the helper that initViews creates. gc tears down
 * the helper, the adapter and pending image loads, then drops the context.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.R;
import com.obtalin.adapter.SongListAdapter;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.component.ultraptr.mvc.OnRefreshStateChangeListener;
import com.obtalin.model.SongSummary;
import com.obtalin.model.datasource.SongsummarySource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.Util;
import com.obtalin.util.ViewUtil;

import java.util.List;

public class BaseGridController extends BaseController{
	private String mUrl = "http://api.karaoke.example/?param=";
	private String mCmd;
	private RecyclerView mRecyclerView;
	private SongListAdapter mAdapter;
	private MVCHelper<List<SongSummary>> listViewHelper;
	protected int mPage;
	public static final int DEFAULT_PAGE = 16;
	private PtrClassicFrameLayout mPtrFrameLayout;
	protected Context mContext;
	/**
	 * Read only inside initViews, so changing it afterwards does not affect an adapter that
	 * already exists.
	 */
	private boolean mIsPlayAll;

	public BaseGridController(Activity activity, String cmd) {
		mContext = activity;
		this.mCmd = cmd;
	}

    /**
     * Leaves context and command null, so setContext and setCmd must fill them before initViews;
     * initViews throws NullPointerException if the command is still null.
     */
    public BaseGridController() {
        this(null, null);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setCmd(String cmd) {
        mCmd = cmd;
    }

    public void setIsPlayAll(boolean playAll) {
        mIsPlayAll = playAll;
    }

	public void initViews(View root, View header) {
		// find ptr layout
		mPtrFrameLayout = ViewUtil.initPtrFrameLayout(root, mContext);
		mPtrFrameLayout.disableWhenHorizontalMove(true);
		// initialize adapter
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		// Takes 44dp off the screen width and splits the rest into three columns. For example,
		// 1080 px wide at density 3 gives (1080 - 132) / 3 = 316 px per cell.
		int imgWidth = (width - Util.dip2px(mContext, 44)) / 3;
		// Inflates an item layout off screen only to measure its bottom bar: the width is forced
		// to the cell width and the height is left unspecified, so the bar reports its natural
		// height for that width.
		View bottomBar = LayoutInflater.from(mContext).inflate(R.layout.song_recomm_item, null).findViewById(R.id.singer_item_bar);
        bottomBar.measure(View.MeasureSpec.makeMeasureSpec(imgWidth,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int barHeight = bottomBar.getMeasuredHeight();
		// The adapter receives the cell width plus the measured bar height as a single size value.
		mAdapter = new SongListAdapter(mContext, imgWidth + barHeight);
        mAdapter.setHeader(header);
        mAdapter.setIsPlayAll(mIsPlayAll);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.gv_song);
		final GridLayoutManager manager = new GridLayoutManager(mContext, 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // A header spans the whole row and a normal item takes one of the three columns. Any
            // position at or beyond the adapter's item count also spans the whole row.
            @Override
            public int getSpanSize(int i) {
                int count = mAdapter.getItemCount();
                if(mAdapter.getItemViewType(i) == SongListAdapter.TYPE_HEADER)
                    return manager.getSpanCount();
                else if(i < count)
                    return 1;
                else
                    return manager.getSpanCount();
            }
        });
		mRecyclerView.setLayoutManager(manager);

		// The helper is created before the null check below, so a missing command fails only after
		// the adapter and layout are already wired.
		listViewHelper = new MVCUltraHelper<>(mPtrFrameLayout, new LoadingViewWrapper(), new LoadMoreViewWrapper());
		if (mUrl == null || mCmd == null)
			throw new NullPointerException("url or cmd cannot be null");

		SongsummarySource dataSource = new SongsummarySource(mUrl, mCmd);
		dataSource.setQty(15);
		// The data source is attached before the adapter; the helper drives loading and fills the
		// adapter with each page of up to 15 summaries.
		listViewHelper.setDataSource(dataSource);
		listViewHelper.setAdapter(mAdapter);
        // Hides the loading placeholder as soon as wiring is done, without waiting for the first
        // page.
        root.findViewById(R.id.loading).setVisibility(View.GONE);
	}

	public void setOnRefreshListener(OnRefreshStateChangeListener listener) {
		listViewHelper.setOnStateChangeListener(listener);
	}

	/**
	 * Scrolls back to the top before reloading, so the first page appears in view. The null checks
	 * make this a no-op before initViews.
	 */
	public void refresh() {
		if (mRecyclerView != null)
			mRecyclerView.scrollToPosition(0);

		if (listViewHelper != null) {
			listViewHelper.refresh();
		}
	}

	/**
	 * Stops the helper, releases the adapter, then cancels pending image loads for the song
	 * holders still attached to the grid. Only children currently attached to the RecyclerView are
	 * covered. Because mContext is cleared at the end, initViews needs a new setContext after gc.
	 */
	public void gc() {
		if (listViewHelper != null) {
			listViewHelper.destory();
        }

		if (mAdapter != null)
			mAdapter.gc();

		if(mRecyclerView != null) {
			int count = mRecyclerView.getChildCount();
			RecyclerView.ViewHolder holder;
			for(int i = 0; i < count; i++) {
				holder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
				if(holder instanceof SongListAdapter.ViewHolder) {
					SongListAdapter.ViewHolder vh = (SongListAdapter.ViewHolder) holder;
					ImageLoader.getInstance().cancelDisplayTask(vh.singerImg);
				}
			}
		}
		mContext = null;
	}
}
