/*
 * Logs each list position the user has seen, once per position. Logging happens on start, whenever
 * scrolling comes to rest, and after the adapter reports a full data change. The set of seen
 * positions persists across calls; only a data change with resetOnChange clears it. setAdapter
 * moves the data observer to the new adapter, and stop removes both the scroll listener and the
 * observer.
 */
package com.obtalin.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the list items the user has seen: while started, each adapter position that comes into
 * view is logged once. With resetOnChange, a data change (new search results) starts the count
 * afresh.
 */
public class ExposureTracker extends RecyclerView.OnScrollListener {
    private static final String TAG = "ExposureTracker";
    private final RecyclerView recyclerView;
    private final boolean resetOnChange;
    private final Set<Integer> seen = new HashSet<Integer>();
    private RecyclerView.Adapter adapter;
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Only the full onChanged notification is handled; range notifications such as item
            // inserts are not overridden here.
            if (resetOnChange) seen.clear();
            // Posted so the visible range is read after the RecyclerView has laid out the new
            // data.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    track();
                }
            });
        }
    };

    public ExposureTracker(RecyclerView recyclerView, boolean resetOnChange) {
        this.recyclerView = recyclerView;
        this.resetOnChange = resetOnChange;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // Unregisters from the previous adapter so that one stops resetting or triggering this
        // tracker.
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
    }

    public void start() {
        recyclerView.addOnScrollListener(this);
        track();
    }

    public void stop() {
        recyclerView.removeOnScrollListener(this);
        // The seen set is kept, so start again only logs positions not seen before.
        setAdapter(null);
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        // Positions passed during a scroll or fling are not counted; only those visible when
        // scrolling stops are.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) track();
    }

    private void track() {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // With no visible items both positions are -1. The max(first, 0) and the loop bound then
        // skip logging entirely.
        int first = manager.findFirstVisibleItemPosition(), last = manager.findLastVisibleItemPosition();
        for (int position = Math.max(first, 0); position <= last; position++) {
            // Set.add returns false for a position already seen. Example: a first run over 3..7
            // logs all five, and a later run over 5..9 logs only 8 and 9.
            if (seen.add(position)) LogUtils.d(TAG, "item shown: " + position);
        }
    }
}
