/*
 * One tab of the song chooser: a list driven by a SongChooseController for a single request
 * command. Its options arrive through the arguments set by the factories and are read in onCreate.
 * initView creates the controller and, when the parent is a SongChooseFragment, binds it to the
 * parent's pull-to-refresh layout and handler before init. Refresh requests from tab reselection
 * or a pull, and keyword results, go to the controller once it exists.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.contract.SongChooseController;
import com.obtalin.component.ultraptr.mvc.MvcDataBinder;
import com.obtalin.util.Refreshable;
import com.obtalin.util.KeywordListener;

public class SongChooseListFragment extends BaseLazyFragment implements Refreshable, KeywordListener {
    /**
     * These defaults apply only when the fragment has no arguments.
     */
    private boolean pullToRefresh = true;
    private boolean autoLoadData = true;
    private boolean showSingCount =  true;
    private String cmd;
    private SongChooseController listController;
    private int fromType = 0;

    public static SongChooseListFragment newInstance(String cmd, int fromType, boolean pullToRefresh, boolean lazyLoad) {
        // This factory always turns on data auto-loading and sing counts.
        return newInstanceWithOptions(cmd, fromType, pullToRefresh, true, true, lazyLoad);
    }

    public static SongChooseListFragment newInstanceWithOptions(String cmd, int fromType, boolean pullToRefresh, boolean autoLoadData, boolean showSingCount, boolean lazyLoad) {
        SongChooseListFragment fragment = new SongChooseListFragment();
        Bundle args = new Bundle();
        args.putString("cmd", cmd);
        // Stored under key_from_type, not the type key SongChooseFragment uses for itself.
        args.putInt("key_from_type", fromType);
        args.putBoolean("PULL_TO_REFRESH", pullToRefresh);
        args.putBoolean("LAZY", lazyLoad);
        args.putBoolean("AUTO_LOAD_DATA", autoLoadData);
        args.putBoolean("SHOW_SING_COUNT", showSingCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            cmd = args.getString("cmd");
            pullToRefresh = args.getBoolean("PULL_TO_REFRESH", true);
            autoLoadData = args.getBoolean("AUTO_LOAD_DATA", true);
            showSingCount = args.getBoolean("SHOW_SING_COUNT", true);
            fromType = args.getInt("key_from_type", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_choose_list, null);
    }

    @Override
    protected void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // Created only once per fragment instance and reused when the view is created again.
        if(listController == null) {
            listController = new SongChooseController(this, cmd, fromType, showSingCount, autoLoadData);
        }
        Fragment parentFragment = getParentFragment();
        if(parentFragment != null && parentFragment instanceof SongChooseFragment) {
            SongChooseFragment songChooseFragment = (SongChooseFragment) parentFragment;
            // The binder must be set before init so the list uses the parent's refresh layout and
            // handler.
            MvcDataBinder binder = new MvcDataBinder(songChooseFragment.getRefreshLayout(),
                rootView.findViewById(R.id.gv_song), rootView.findViewById(R.id.recom_pull_refresh_view), songChooseFragment.getPullToRefreshHandler());
            listController.setBinder(binder);
        }

        // SongChooseFragment creates these tabs with pullToRefresh false.
        listController.init(rootView, pullToRefresh);
    }

    @Override
    protected void onFragmentDestroyView() {
        listController.destroy();
    }

    @Override
    public void tryToInitView() {
        // Calls that come before initView, such as an early parent refresh, are ignored.
        if(listController != null) {
            listController.refresh();
        }
    }

    @Override
    public void setKeyword(int requestCode, String data) {
        if(listController != null) {
            // requestCode and data pass to the controller unchanged.
            listController.handleResult(requestCode, data);
        }
    }
}
