/*
 * Base for ranking lists that show the top three entries side by side in one row of a seven-column
 * grid, with every other row full width. onViewCreated is final: it wires the LoadingLayout and
 * the grid, calls the subclass hook onViewReady, shows loading and then calls loadData. Subclasses
 * therefore add setup in onViewReady and fetch in loadData. createAdapter builds a BaseRankAdapter
 * whose spans and view holders can be changed through getHeaderSpan, getFooterSpan, getMiddleSpan
 * and createViewHolder, where -1 or null keeps the adapter's own default.
 */
package com.obtalin.family.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.component.LoadingLayout;
import com.obtalin.family.adapter.BaseRankAdapter;
import com.obtalin.family.adapter.RankAdapter;
import com.obtalin.family.views.TipContentView;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.util.BaseViewHolder;
import com.utils.RecyclerViewUtils;

public abstract class RankFragment<T> extends BaseFragment implements LoadingLayout.ReloadCallback, TipContentView.OnTipButtonClickListener {
    protected LoadingLayout loadingLayout;
    protected RecyclerView recyclerView;
    /**
     * Assigned by subclasses through createAdapter; the span lookup reads it at layout time and
     * treats null as no data.
     */
    protected RankAdapter<T> adapter;
    private final int spanCount = 7;
    protected final int emptyTypeCode = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_family_rank, container, false);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        loadingLayout.setOnReloadCallBack(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        RecyclerViewUtils.initSpanGrid(recyclerView, spanCount);
        GridLayoutManager layoutManager = (GridLayoutManager) RecyclerViewUtils.getLayoutManager(recyclerView);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With no adapter or three entries or fewer, every position takes a full row and
                // the side-by-side layout is not used.
                if (adapter == null || adapter.getDataCount() <= 3) {
                    return spanCount;
                }
                if (adapter.hasHeader() && position == 0) {
                    return spanCount;
                }
                // The footer, when present, is always the last position and takes a full row.
                if (adapter.hasFooter() && position == adapter.getItemCount() - 1) {
                    return spanCount;
                }
                // Positions after the header start the top-three layout
                if (adapter.hasHeader()) {
                    if (position < 1) {
                        return spanCount;
                    } else {
                        // Shifting by one makes the first data item position 0. Example: with a
                        // header and 10 entries, positions 1, 2 and 3 get 2, 3 and 2 columns, and
                        // positions from 4 on get 7.
                        position--;
                    }
                }

                if (position == 0 || position == 2) {
                    return 2;
                } else if (position == 1) {
                    return 3;
                } else {
                    return spanCount;
                }
            }
        });
        // onViewReady runs before loadData, so subclass setup is done before the first request.
        onViewReady(view, savedInstanceState);
        // Loading is shown before loadData so the subclass's response handling can replace it.
        showLoadingState();
        loadData();
    }

    /**
     * Each show helper goes through getLoadingLayout and does nothing on null, so a subclass
     * overriding getLoadingLayout can redirect or suppress these states.
     */
    protected void showLoadingState() {
        LoadingLayout loadingLayout = getLoadingLayout();
        if (loadingLayout != null) {
            loadingLayout.showLoading();
        }
    }

    protected void showEmptyState() {
        LoadingLayout loadingLayout = getLoadingLayout();
        if (loadingLayout != null) {
            loadingLayout.showEmpty();
        }
    }

    protected void showErrorState() {
        LoadingLayout loadingLayout = getLoadingLayout();
        if (loadingLayout != null) {
            loadingLayout.showFailure();
        }
    }

    protected void showContentState() {
        LoadingLayout loadingLayout = getLoadingLayout();
        if (loadingLayout != null) {
            loadingLayout.showContent();
        }
    }


    @Override
    public void onTipButtonClick(View view) {
        // The tip button repeats the first load: loading view, then loadData.
        showLoadingState();
        loadData();
    }

    protected LoadingLayout getLoadingLayout() {
        return loadingLayout;
    }

    abstract protected void loadData();
    protected RankAdapter<T> createAdapter() {
        return new BaseRankAdapter<T>() {
            @Override
            protected int defaultHeaderSpan() {
                // -1 from the hook means keep the adapter's default. Example: a subclass returning
                // 7 from getHeaderSpan makes the header 7 columns wide.
                return RankFragment.this.getHeaderSpan() == -1 ? super.defaultHeaderSpan() : RankFragment.this.getHeaderSpan();
            }

            @Override
            protected int defaultFooterSpan() {
                return RankFragment.this.getFooterSpan() == -1 ? super.defaultFooterSpan() : RankFragment.this.getFooterSpan();
            }

            @Override
            protected int defaultMiddleSpan() {
                return RankFragment.this.getMiddleSpan() == -1 ? super.defaultMiddleSpan() : RankFragment.this.getMiddleSpan();
            }

            @Override
            protected BaseViewHolder createHolder(ViewGroup parent, int viewType, int layoutId) {
                BaseViewHolder holder = RankFragment.this.createViewHolder(parent, viewType, layoutId);
                // A null from createViewHolder falls back to the adapter's own holder.
                return holder == null ? super.createHolder(parent, viewType, layoutId) : holder;
            }
        };
    }

    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType, int layoutId) {
        return null;
    }

    protected int getHeaderSpan() {
        return -1;
    }

    protected int getFooterSpan() {
        return -1;
    }

    protected int getMiddleSpan() {
        return -1;
    }

    abstract protected void onViewReady(View view, @Nullable Bundle savedInstanceState);

}
