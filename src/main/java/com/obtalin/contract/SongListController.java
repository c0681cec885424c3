package com.obtalin.contract;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.obtalin.R;
import com.obtalin.adapter.SongListAdapter;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.component.ultraptr.mvc.MvcDataBinder;
import com.obtalin.component.ultraptr.mvc.OnRefreshStateChangeListener;
import com.obtalin.component.ultraptr.mvc.RefreshView;
import com.obtalin.model.SongSummary;
import com.obtalin.model.datasource.SongsummarySource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.Util;

import java.util.List;

/**
 * A grid of works loaded pageSize at a time from cmd, as on the home tabs; bound to a parent, it
 * refreshes through the parent's pull-to-refresh frame.
 */
public class SongListController {
    private static final String URL = "http://api.karaoke.example/?param=";
    private final Fragment fragment;
    private final SongsummarySource source;
    private MvcDataBinder binder;
    private MVCHelper<List<SongSummary>> helper;
    private SongListAdapter adapter;
    private RecyclerView list;

    public SongListController(Fragment fragment, String cmd, int pageSize) {
        this.fragment = fragment;
        source = new SongsummarySource(URL, cmd);
        source.setQty(pageSize);
    }

    public void setBinder(MvcDataBinder binder) {
        this.binder = binder;
    }

    /** Hears the start and end of each refresh of the list; set after init. */
    public void setListener(OnRefreshStateChangeListener<List<SongSummary>> listener) {
        helper.setOnStateChangeListener(listener);
    }

    public void init(int style, View root, View header, boolean pullToRefresh) {
        list = (RecyclerView) root.findViewById(R.id.gv_song);
        list.setLayoutManager(new GridLayoutManager(fragment.getContext(), 3));
        helper = binder != null ? binder.<List<SongSummary>>createHelper(new LoadingViewWrapper(), new LoadMoreViewWrapper())
                : new MVCHelper<List<SongSummary>>((RefreshView) root.findViewById(R.id.recom_pull_refresh_view), new LoadingViewWrapper(), new LoadMoreViewWrapper());
        // three cells a row: a square cover as wide as the cell, with the name bar measured below it
        int imgWidth = (fragment.getResources().getDisplayMetrics().widthPixels - Util.dip2px(fragment.getContext(), 44)) / 3;
        View bar = LayoutInflater.from(fragment.getContext()).inflate(R.layout.song_recomm_item, null).findViewById(R.id.singer_item_bar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(imgWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        adapter = new SongListAdapter(fragment.getActivity(), imgWidth + bar.getMeasuredHeight());
        adapter.setHeader(header);
        helper.setDataSource(source);
        helper.setAdapter(adapter);
        helper.refresh();
    }

    /** Loads the list when it comes in view and has nothing yet. */
    public void onResume() {
        if (adapter != null && adapter.getData().isEmpty()) {
            helper.refresh();
        }
    }

    public void onPause() {
    }

    public void refresh() {
        if (list != null) {
            list.scrollToPosition(0);
        }
        reload();
    }

    public void reload() {
        if (helper != null) {
            helper.refresh();
        }
    }

    public void addItem(Object item, int position) {
        if (adapter != null && item instanceof SongSummary) {
            List<SongSummary> data = adapter.getData();
            data.add(Math.max(0, Math.min(position, data.size())), (SongSummary) item);
            adapter.notifyDataSetChanged();
        }
    }

    /** A screen opened from the list that comes back with a result may have changed it. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            reload();
        }
    }

    public void destroy() {
        if (helper != null) {
            helper.destory();
        }
        if (adapter != null) {
            adapter.gc();
        }
    }
}
