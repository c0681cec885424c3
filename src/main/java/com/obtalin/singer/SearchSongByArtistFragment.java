/*
 * Shows one artist's songs in a pull-to-refresh list whose loading, paging and empty state are run
 * by MVCUltraHelper over a SongSearchSource. The artist name comes from the "artist" argument and
 * becomes the search word before the first refresh. setArtist can change the word later and
 * reload, and an exposure tracker watches which rows appear while the view exists.
 */
package com.obtalin.singer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.adapter.ArtistSongAdapter;
import com.obtalin.util.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.mvc.MVCUltraHelper;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.helper.DefaultViewFactory;
import com.obtalin.helper.EmptyStateView;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.model.datasource.SongSearchSource;
import com.obtalin.util.ExposureTracker;
import com.obtalin.util.PtrStyleUtils;

public class SearchSongByArtistFragment extends BaseFragment {
	private PtrClassicFrameLayout ptrLayout;
	private RecyclerView recyclerView;
	private MVCUltraHelper pageController;
	private ArtistSongAdapter songAdapter;
	private SongSearchSource req;
	private ExposureTracker exposureTracker;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		View root = inflater.inflate(R.layout.simple_pull_recylerview, container, false);
		ptrLayout = PtrStyleUtils.setupPtrLayout(root, getContext(), false);
		recyclerView = (RecyclerView) root.findViewById(R.id.list);

		// The empty state shows a no-songs message with an icon above it and hides the retry
		// button; returning true reports that the empty view was handled.
		pageController = new MVCUltraHelper<>(ptrLayout, new EmptyStateView() {
			@Override
			public boolean showEmpty(TextView tvMessage, Button btnRetry) {
				tvMessage.setText(R.string.singer_no_songs);
				tvMessage.setCompoundDrawablesWithIntrinsicBounds(null,
						getContext().getResources().getDrawable(R.drawable.tip_no_msg_pic), null, null);
				btnRetry.setVisibility(View.GONE);
				return true;
			}
		}, new DefaultViewFactory());
		req = new SongSearchSource("http://api.example/?param=", "melody._searchByArtist", false);
		pageController.setDataSource(req);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AppApplication.getContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		DividerItemDecoration decoration = new DividerItemDecoration(getContext(), R.drawable.divider_line_drawable);
		recyclerView.addItemDecoration(decoration);
		int fromType = getArguments().getInt("fromType");
		// fromType is passed through both as a value and as the flag fromType == 0.
		songAdapter = new ArtistSongAdapter(getActivity(), false, fromType == 0,
				fromType, false);
		songAdapter.setSongClickListener(new ArtistSongAdapter.ArtistSongClickListener() {
			@Override
			public void onClick(View viewId) {
				// Each song click only records an analytics event here.
				GoogleAnalyticsManager.getInstance().gaSendEvent("选择歌曲页面相关", "点击歌手并点歌的次数");
			}
		});
		pageController.setAdapter(songAdapter);
		// The search word must be set before refresh so the first load already queries this
		// artist.
		req.setWord(arguments.getString("artist"));
		pageController.refresh();

		// The tracker is started after the adapter is attached, and onDestroyView stops it.
		exposureTracker = new ExposureTracker(recyclerView, false);
		exposureTracker.setAdapter(songAdapter);
		exposureTracker.start();

		return root;
	}


	public static SearchSongByArtistFragment newInstance(int tabPosition, String artistName, int fromType) {
		SearchSongByArtistFragment fragment = new SearchSongByArtistFragment();
		Bundle args = new Bundle();
		args.putInt("page", tabPosition);
		args.putString("artist", artistName);
		args.putInt("fromType", fromType);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Stores the new name in the arguments so a later onCreateView picks it up. The list reloads
	 * at once only when the data source exists, that is, after the view was created.
	 */
	public void setArtist(String artist) {
		Bundle args = getArguments();
		if (args == null) {
			return;
		}

		args.putString("artist", artist);
		if (req != null) {
			req.setWord(artist);
			pageController.refresh();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The tracker and page controller are released with the view, and the adapter only when
		// one was created.
		exposureTracker.stop();
		pageController.destory();
		if (songAdapter != null) {
			songAdapter.release();
		}
	}
}
