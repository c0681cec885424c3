/*
 * The constructor only creates the data source. init builds the list, the MVCHelper that pages the
 * source into the adapter, and a download helper tied to the same list and adapter, and it loads
 * at once if autoLoadData was set. refresh and handleResult reload only after init, since helper
 * is null before it. handleResult sets the source's type and word and then reloads from the start.
 * destroy releases the download helper, the adapter and the MVCHelper, each only if init created
 * it.
 */
package com.obtalin.contract;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obtalin.R;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.component.ultraptr.mvc.MVCHelper;
import com.obtalin.component.ultraptr.mvc.MvcDataBinder;
import com.obtalin.component.ultraptr.mvc.RefreshView;
import com.obtalin.model.SongInfo;
import com.obtalin.model.datasource.SongSearchSource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.url.URLParam;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.util.DwnToViewHelper;

import java.util.List;

/**
 * One list of songs to sing, loaded page by page from cmd; a search list (cmd "melody._search")
 * loads the songs for the keyword given to handleResult. Bound to a parent, it refreshes through
 * the parent's pull-to-refresh frame.
 */
public class SongChooseController {
    private static final String URL = "http://api.karaoke.example/?param=";
    private final Fragment fragment;
    private final boolean autoLoadData;
    private final SearchSource source;
    /**
     * Must be set before init to take effect; without it, init uses the recom_pull_refresh_view
     * inside root.
     */
    private MvcDataBinder binder;
    private MVCHelper<List<SongInfo>> helper;
    private TabSongListAdapter adapter;
    private DwnToViewHelper downloadHelper;

    public SongChooseController(Fragment fragment, String cmd, int fromType, boolean showSingCount, boolean autoLoadData) {
        this.fragment = fragment;
        this.autoLoadData = autoLoadData;
        source = new SearchSource(cmd);
    }

    public void setBinder(MvcDataBinder binder) {
        this.binder = binder;
    }

    public void init(View root, boolean pullToRefresh) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.gv_song);
        list.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
        list.addItemDecoration(new DividerItemDecoration(fragment.getContext(), R.drawable.divider_line_drawable));
        // The binder is read only here, so calling setBinder after init does not move the list
        // into the parent's frame.
        helper = binder != null ? binder.<List<SongInfo>>createHelper(new LoadingViewWrapper(), new LoadMoreViewWrapper())
                : new MVCHelper<List<SongInfo>>((RefreshView) root.findViewById(R.id.recom_pull_refresh_view), new LoadingViewWrapper(), new LoadMoreViewWrapper());
        adapter = new TabSongListAdapter(fragment.getActivity(), false);
        helper.setDataSource(source);
        helper.setAdapter(adapter);
        // Registered here and unregistered in destroy.
        downloadHelper = new DwnToViewHelper(list, false);
        downloadHelper.setAdapter(adapter);
        downloadHelper.register();
        if (autoLoadData) {
            helper.refresh();
        }
    }

    public void refresh() {
        // Does nothing before init, so a keyword given through handleResult that early is used
        // only by the next load.
        if (helper != null) {
            helper.refresh();
        }
    }

    /** Searches the list for a keyword; type 1 searches chorus songs. */
    public void handleResult(int type, String keyword) {
        source.type = type;
        source.setWord(keyword);
        refresh();
    }

    public void destroy() {
        if (downloadHelper != null) {
            downloadHelper.unregister();
        }
        if (adapter != null) {
            adapter.onDestroy();
        }
        if (helper != null) {
            helper.destory();
        }
    }

    private static class SearchSource extends SongSearchSource {
        /**
         * 0 sends no type; any positive value is added to the request of every page, e.g.
         * handleResult(1, keyword) adds type 1.
         */
        int type;

        SearchSource(String cmd) {
            super(URL, cmd, false);
        }

        @Override
        public URLParam getUrlParam(int page) {
            // The base class builds the paged request, and type is added on top only when it has
            // been set.
            URLParam param = super.getUrlParam(page);
            if (type > 0) {
                param.addParam("type", type);
            }
            return param;
        }
    }
}
