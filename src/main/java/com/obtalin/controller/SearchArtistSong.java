/*
 * Shows the songs of one artist in a fragment placed over the activity's container, and brings the
 * search screen back when that fragment is popped. search() hides the search layout and builds a
 * SimpleFragment whose arguments carry the artist. It then replaces the container content and adds
 * the transaction to the back stack. popFragment() pops the stack and, after a 300 ms delay, shows
 * the search layout again; the isChanged flag lets a search started during that delay keep the
 * container visible. SimpleFragment owns the pull-to-refresh list, its search data source and the
 * download helper, wiring them in onCreateView and releasing them in onDestroyView.
 */
package com.obtalin.controller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.TabSongListAdapter;
import com.obtalin.util.DividerItemDecoration;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.SongInfo;
import com.obtalin.model.datasource.SongSearchSource;
import com.obtalin.template.LoadMoreViewWrapper;
import com.obtalin.template.LoadingViewWrapper;
import com.obtalin.util.DwnToViewHelper;
import com.obtalin.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchArtistSong extends BaseController{
    /**
     * True from search() until the delayed task of popFragment() runs; while it is false
     * popFragment() pops nothing and returns false, so the caller can tell.
     */
    private boolean isAdded ;
    /**
     * Set by search() and cleared by popFragment(); the delayed task hides the container only if
     * no search ran after the pop.
     */
    private boolean isChanged;
    private SimpleFragment mFragment;
    private int mPage;
    private View mLoadingView;
    private View mContainer;
    private View mSearchLayout;
    private TextView mTitleView;
    private String mArtist;
    private String mTitle;
    private static final int DEFAULT_PAGE = 20;
    private Handler mHandler = new Handler();
    private FragmentActivity fragmentActivity;

    public SearchArtistSong(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        mLoadingView = this.fragmentActivity.findViewById(R.id.loading);
        mContainer = this.fragmentActivity.findViewById(R.id.container);
        mTitleView = (TextView) this.fragmentActivity.findViewById(R.id.action_title);
        mSearchLayout = this.fragmentActivity.findViewById(R.id.artist_search_layout);
    }

    public void search(String artist) {
        // Drops any delayed task from an earlier popFragment(), so that task cannot reset isAdded
        // or the layouts after this search.
        mHandler.removeCallbacksAndMessages(null);
        isChanged = true;
        mPage = 0;
        mArtist = artist;
        mSearchLayout.setVisibility(View.GONE);
        mFragment = SimpleFragment.newFragment(mPage,mArtist);
        // Here setArtist only rewrites the arguments, because the new fragment has no data source
        // yet; the actual query starts in onCreateView.
        mFragment.setArtist(artist);
        mContainer.setVisibility(View.VISIBLE);
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out,
                R.anim.slide_left_in, R.anim.slide_right_out);
        ft.replace(R.id.container, mFragment);
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the replace go ahead even after the activity has saved its
        // state, instead of throwing.
        ft.commitAllowingStateLoss();
        isAdded = true;
    }

    public void setTitleName(String name){
        mTitle = name;
    }

    public boolean popFragment() {
        if (isAdded) {
            isChanged = false;
            fragmentActivity.getSupportFragmentManager().popBackStack();
            // Until this runs, isAdded stays true and the container stays shown; afterwards the
            // search layout and the title stored by setTitleName() come back.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isChanged) {
                        mContainer.setVisibility(View.GONE);
                    }
                    isAdded = false;
                    mSearchLayout.setVisibility(View.VISIBLE);
                    mTitleView.setText(mTitle);
                }
            }, 300);
            return true;
        } else {
            return false;
        }
    }

    public void gc() {
        // Only detaches the data-manager listener; the fragment's list, helpers and adapter are
        // released in SimpleFragment.onDestroyView().
        SongDataMgr.getInstance().removeOnLoadDataListener(4044);
    }


    public static class SimpleFragment extends Fragment {
        private TabSongListAdapter mAdapter;
        private SongSearchSource mSource;
        private PtrClassicFrameLayout mPtrFrameLayout;
        private MVCUltraHelper listViewHelper;

        private DwnToViewHelper mDownHelper;
        private View mRoot;
        private RecyclerView mRlView;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            // onDestroyView() sets mRoot to null, so every new view gets a fresh list, adapter and
            // data source.
            if (mRoot == null) {
                mRoot = inflater.inflate(R.layout.simple_pull_recylerview, container, false);
                mPtrFrameLayout = ViewUtil.initPtrFrameLayout(mRoot, getContext());

                mRlView = (RecyclerView) mRoot.findViewById(R.id.list);

                listViewHelper = new MVCUltraHelper(mPtrFrameLayout, new LoadingViewWrapper(){
                    @Override
                    public boolean showEmpty(TextView notifyMsg, Button reloadBtn) {
                        notifyMsg.setText(R.string.singer_no_songs);
                        Drawable noIcon = SimpleFragment.this.getContext().getResources().getDrawable(R.drawable.tip_no_msg_pic);
                        notifyMsg.setCompoundDrawablesWithIntrinsicBounds(null, noIcon, null, null);
                        reloadBtn.setVisibility(View.GONE);
                        return true;
                    }
                }, new LoadMoreViewWrapper());

                mSource = new SongSearchSource("http://api.singapp.example/?param=", "melody._searchByArtist", false);
                listViewHelper.setDataSource(mSource);

                RecyclerView.LayoutManager manager = new LinearLayoutManager(AppApplication.getContext());
                mRlView.setLayoutManager(manager);
                mRlView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.divider_line_drawable));

                mAdapter = new TabSongListAdapter(getActivity(), false);
                listViewHelper.setAdapter(mAdapter);
            }
            // This runs on every view creation, so the artist is read again from the arguments and
            // the list is reloaded.
            mSource.setWord(args.getString("artist"));
            listViewHelper.refresh();

            // A new download helper is registered for each created view and unregistered in
            // onDestroyView(), which keeps the two calls paired.
            mDownHelper = new DwnToViewHelper(mRlView, false);
            mDownHelper.setAdapter(mAdapter);
            mDownHelper.register();
            return mRoot;
        }

        /**
         * The page and artist travel in the arguments bundle, so onCreateView can read the artist
         * before any setter is called.
         */
        public static SimpleFragment newFragment(int page,String artist) {
            SimpleFragment simpleFragment = new SimpleFragment();
            Bundle args = new Bundle();
            args.putInt("page", page);
            args.putString("artist", artist);
            simpleFragment.setArguments(args);
            return simpleFragment;
        }

        public void setPage(int page) {
            Bundle args = getArguments();
            if (args != null) {
                args.putInt("page", page);
            }
        }

        public void setArtist(String artist) {
            Bundle args = getArguments();
            if (args != null) {
                args.putString("artist", artist);
                if (mSource != null) {
                    mSource.setWord(artist);
                    listViewHelper.refresh();
                }
            }
        }

        /**
         * Besides filling an existing adapter, the list is stored under "data" in the arguments;
         * the cast requires an ArrayList or another Parcelable-typed ArrayList.
         */
        public void setData(List<SongInfo> data) {
            if (mAdapter != null) {
                mAdapter.init(data);
            }
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            args.putParcelableArrayList("data", (ArrayList<? extends Parcelable>) data);
        }

        /**
         * Appends only once onCreateView has made the adapter; data passed before that is not
         * kept.
         */
        public void addAll(List<SongInfo> data) {
            if (mAdapter != null) {
                mAdapter.append(data);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mDownHelper.unregister();
            listViewHelper.destory();
            if (mAdapter != null) {
                mAdapter.onDestroy();
            }

            // Clearing the root makes the next onCreateView build a new view tree instead of
            // reusing the detached one.
            mRoot = null;
        }
    }

}
