/*
 * Fragment view of a rank screen in the RankContract pattern: it inflates the gift rank layout,
 * fills the list, empty and loading fields with ViewInjector, and lays the list out as a
 * seven-column grid with the top three entries side by side. The presenter has to be given through
 * setPresenter before onActivityCreated, since that is the only place here that calls
 * presenter.start.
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
import com.obtalin.family.mvp.RankContract;
import com.obtalin.fragments.BaseFragment;
import com.utils.RecyclerViewUtils;
import com.utils.ViewInject;
import com.utils.ViewInjector;

public class RankBaseFragment extends BaseFragment implements View.OnClickListener, RankContract.View {
    @ViewInject(id = R.id.list)
    private RecyclerView list;
    @ViewInject(id = R.id.no_content)
    private View noContent;
    @ViewInject(id = R.id.loading)
    private View loading;
    private RankContract.Presenter presenter;
    /**
     * Seven columns let the top row split as 2, 3 and 2.
     */
    private final int spanCount = 7;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gift_rank, container, false);
        ViewInjector.inject(this, view, this);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerViewUtils.initGridLayout(list, spanCount, 0);
        GridLayoutManager layoutManager = (GridLayoutManager) RecyclerViewUtils.getLayoutManager(list);
        // Example: positions 0 and 2 take 2 columns and position 1 takes 3, so the first three
        // fill one row of 7 with the middle one widest; every later position takes the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0 || position == 2) {
                    return 2;
                } else if (position == 1) {
                    return 3;
                } else {
                    return spanCount;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no presenter set by now, nothing is loaded.
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void setPresenter(RankContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
