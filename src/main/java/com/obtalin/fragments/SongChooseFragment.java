/*
 * Song-choosing screen with a banner carousel and shortcut buttons in a collapsing app bar, three
 * tabbed song lists below, and one pull-to-refresh layout over both. fromType, read from the
 * arguments in onCreate, decides which of the back and music buttons shows, hides the cantata
 * button when it is 1, and is passed on to the child lists and most launched screens. initView
 * wires the header, app bar and tabs, then registers a banner request with the shared
 * BannerRequestManager and this fragment with the EventBus; onFragmentDestroyView undoes both.
 * Child lists reach the refresh layout and handler through the two getters, and banner results
 * come back through onSuccess to showBanners.
 */
package com.obtalin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.http.Response;
import com.http.request.HttpError;
import com.http.request.HttpRequest;
import com.obtalin.R;
import com.obtalin.adapter.SimpleFragmentPagerAdapter;
import com.obtalin.adapter.BannerAdapter;
import com.obtalin.activity.ChooseChorusActivity;
import com.obtalin.activity.ChosenSongActivity;
import com.obtalin.activity.HotSingerActivity;
import com.obtalin.activity.SingSongActivity;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.component.ultraptr.PtrClassicFrameLayout;
import com.obtalin.component.ultraptr.PtrFrameLayout;
import com.obtalin.component.ultraptr.PtrHandler;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.BannerInfo;
import com.obtalin.model.SingRecordData;
import com.obtalin.util.Refreshable;
import com.obtalin.util.NavigationUtils;
import com.obtalin.util.RequestCallback;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.PtrStyleUtils;
import com.obtalin.util.BannerRequest;
import com.tmall.ultraviewpager.UltraViewPager;
import com.utils.FixedSpeedScroller;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class SongChooseFragment extends BaseLazyFragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, RequestCallback {
	/**
	 * 0 shows the music-playing button and hides back; any other value does the reverse, and 1
	 * also hides the cantata button.
	 */
	private int fromType = 0;

	private ImageButton musicPlayingButton;
	private AppBarLayout appBarLayout;
	private PtrClassicFrameLayout refreshLayout;
	private UltraViewPager bannerViewPager;
	private TabLayout tabLayout;
	/**
	 * True only while the app bar offset is 0; it stays false until the first offset callback.
	 */
	private boolean appBarExpanded;
	private BannerRequestManager dataManager;
	private BannerRequest requestCallback;
	private BannerAdapter bannerAdapter;

	private BaseFragment[] fragments;
	private String[] titles;

	/**
	 * Shared with child lists through getPullToRefreshHandler. A pull reloads the selected tab's
	 * list and retries the banner request only when nothing has been shown yet.
	 */
	private PtrHandler pullToRefreshHandler = new PtrHandler() {
		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
			// Pulling is refused as soon as the app bar has collapsed by even one pixel, so the
			// gesture first expands the bar.
			return appBarExpanded;
		}

		@Override
		public void onRefreshBegin(PtrFrameLayout frame) {
			int index = tabLayout.getSelectedTabPosition();
			BaseFragment fragment = fragments[index];
			if(fragment != null && fragment instanceof Refreshable) {
				((Refreshable)fragment).tryToInitView();
			}
			// A banner list that loaded earlier is not fetched again on every pull.
			if(bannerAdapter != null && bannerAdapter.getCount() == 0) {
				dataManager.loadPage(1);
			}
		}
	};

	public static SongChooseFragment newInstance(int type) {
		return newInstanceWithPadding(type, 0, false);
	}

	/**
	 * The LAZY key is the same one the list fragments' factories use for their lazy flag.
	 */
	public static SongChooseFragment newInstanceWithPadding(int type, int topPadding, boolean lazyLoad) {
		SongChooseFragment fragment = new SongChooseFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("top_padding", topPadding);
		args.putBoolean("LAZY", lazyLoad);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
            // Read in onCreate so it is set before onCreateView and initView branch on it.
            fromType = args.getInt("type", 0);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_song_choose, null);
		View actionBar = contentView.findViewById(R.id.action_bar);
		// getArguments() is assumed non-null, which holds when the fragment comes from one of the
		// factories. setPadding takes pixels.
		actionBar.setPadding(0, getArguments().getInt("top_padding"), 0, 0);

		View searchButton = contentView.findViewById(R.id.btn_song_search);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchButton.getLayoutParams();
		// The 12dp margin goes on the side whose button is hidden: left when back is gone, right
		// when the music button is gone.
		if(fromType == 0) {
			layoutParams.leftMargin = DensityUtils.dpToPx(getContext(), 12.0f);
			contentView.findViewById(R.id.back).setVisibility(View.GONE);
		}
		else {
			layoutParams.rightMargin = DensityUtils.dpToPx(getContext(), 12.0f);
			contentView.findViewById(R.id.music_playing).setVisibility(View.GONE);
		}
		searchButton.setLayoutParams(layoutParams);

		return contentView;
	}

	@Override
	protected void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// initHeader runs first because it creates bannerAdapter, which the pull handler and
		// showBanners read.
		initHeader(view);
		musicPlayingButton = (ImageButton) findViewById(R.id.music_playing);
		musicPlayingButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_song_search).setOnClickListener(this);
		initAppBar(view);
		initTabs(view);

		// The request is registered with this fragment's BannerRequest as its callback;
		// loadPage(1) starts the first load, and results reach onSuccess.
		dataManager = BannerRequestManager.getInstance();
		HttpRequest request = new HttpRequest();
		request.addCmd("banner.getList");
		requestCallback = new BannerRequest(dataManager, this);
		dataManager.addRequest(requestCallback, request);
		dataManager.loadPage(1);
		// Registration lets the bus call onEventMainThread for music start and stop events.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onFragmentDestroyView() {
		// The listener is removed before super so no banner result reaches a torn-down view.
		dataManager.removeListener(requestCallback);
		super.onFragmentDestroyView();
		EventBus.getDefault().unregister(this);
	}

	private void initHeader(View root) {
		View headerView = root.findViewById(R.id.header_view);

		// Banner
		bannerViewPager = (UltraViewPager) headerView.findViewById(R.id.banner);
		// Must come after bannerViewPager is assigned, since it reaches into that view's inner
		// ViewPager.
		initBannerScroller();
		bannerAdapter = new BannerAdapter(this);
		bannerViewPager.setAdapter(bannerAdapter);

		findViewById(R.id.btn_songs_singer).setOnClickListener(this);
		findViewById(R.id.btn_songs_chorus).setOnClickListener(this);
		findViewById(R.id.btn_songs_history).setOnClickListener(this);
		View cantataButton = findViewById(R.id.btn_songs_cantata);
		cantataButton.setOnClickListener(this);
		if(fromType == 1) {
			cantataButton.setVisibility(View.GONE);
		}
	}

	private void initTabs(View root) {
		ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewPager);
		tabLayout = (TabLayout) root.findViewById(R.id.tabLayout);
		// Three fixed tabs in the same order as titles; each list is lazy and passes false for its
		// own pull-to-refresh, using this fragment's layout through the binder instead.
		fragments = new BaseFragment[3];
		fragments[0] = SongChooseListFragment.newInstance("melody.recommend", fromType, false, true);
		fragments[1] = SongChooseListFragment.newInstance("melody._singRank", fromType, false, true);
		fragments[2] = SongChooseListFragment.newInstance("song._chorusRank", fromType, false, true);

		titles = new String[fragments.length];
		titles[0] = getString(R.string.songs_choose_day_recommend);
		titles[1] = getString(R.string.songs_choose_rank_pick);
		titles[2] = getString(R.string.songs_choose_rank_chorus);
		viewPager.setAdapter(new SimpleFragmentPagerAdapter(getChildFragmentManager(), fragments) {
			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		// A limit equal to the page count keeps every list alive while switching tabs.
		viewPager.setOffscreenPageLimit(fragments.length);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Tapping the already selected tab reloads its list, the same path a pull takes.
				BaseFragment fragment = fragments[tab.getPosition()];
				if(fragment != null && fragment instanceof Refreshable) {
					((Refreshable)fragment).tryToInitView();
				}
			}
		});
	}

	private void initAppBar(View parent) {
		// app bar and refresh view
		appBarLayout = (AppBarLayout) parent.findViewById(R.id.appbar);
		appBarLayout.addOnOffsetChangedListener(this);

		refreshLayout = (PtrClassicFrameLayout) parent.findViewById(R.id.home_pull_refresh_view);
		refreshLayout.setEnabled(true);
		PtrStyleUtils.applyStyle(refreshLayout);
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// AppBarLayout reports 0 when fully expanded and negative values while collapsing.
		appBarExpanded = verticalOffset == 0;
	}

	@Override
	public void onSuccess(String command, Object data, Map<String, String> params) {
		// Only banner.getList results whose position param is "1" are shown; other commands and
		// all errors are ignored.
		if(command.equals("banner.getList") && "1".equals(params.get("position"))) {
			Response resp = new Response(data.toString());
			if(resp.isSuccess()) {
				List<BannerInfo> banners = BannerInfo.parseList(resp.getJSONArrayFromData());
				showBanners(banners);
			}
		}

	}

	@Override
	public void onError(String command, HttpError error, Map<String, String> params) {

	}

	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		switch (v.getId()) {
			case R.id.music_playing:
				NavigationUtils.openMusicPlaying();
				break;
			case R.id.back: {
				Activity activity = getActivity();
				if(activity != null) {
					activity.finish();
				}
				break;
			}
			case R.id.btn_songs_history: {
				Intent intent = new Intent(context, ChosenSongActivity.class);
				intent.putExtra("key_from_type", fromType);
				ActivityLauncher.launch(intent);
				break;
			}
			case R.id.btn_songs_chorus: {
				// The chorus, search, cantata and singer buttons each log an analytics event
				// first; back, music and history do not.
				GoogleAnalyticsManager.getInstance().gaSendEvent("选择歌曲页面相关", "点击合唱次数");
				Intent intent = new Intent(context, ChooseChorusActivity.class);
				intent.putExtra("key_from_type", fromType);
				ActivityLauncher.launch(intent);
				break;
			}
			case R.id.btn_song_search:
				GoogleAnalyticsManager.getInstance().gaSendEvent("选择歌曲页面相关", "点击搜索次数");
				NavigationUtils.openSongSearch(fromType);
				break;
			case R.id.btn_songs_cantata: {
				GoogleAnalyticsManager.getInstance().gaSendEvent("选择歌曲页面相关", "点击清唱次数");
				// Unlike the other launches this one passes no fromType, only a SingRecordData
				// with music id 0 and empty name and path.
				Intent intent = new Intent(context, SingSongActivity.class);
				SingRecordData srd = new SingRecordData();
				srd.musicID = 0;
				srd.musicName = "";
				srd.musicFilePath = "";
				intent.putExtra("SingRecordData", srd);
				ActivityLauncher.launch(intent);
				break;
			}
			case R.id.btn_songs_singer: {
				GoogleAnalyticsManager.getInstance().gaSendEvent("选择歌曲页面相关", "点击熱門歌手次数");
				Intent intent = new Intent(context, HotSingerActivity.class);
				intent.putExtra("key_from_type", fromType);
				ActivityLauncher.launch(intent);
				break;
			}
		}
	}

	/**
	 * B_MUSIC_START swaps in the animated drawable and starts it. B_MUSIC_STOP puts the static icon
	 * back. Other types are ignored.
	 */
	public void onEventMainThread(EventData event) {
		// getActivity() must be non-null here, so this relies on the fragment staying attached
		// while registered.
		switch (event.type) {
			case ShowEvent.B_MUSIC_START: {
				AnimationDrawable anim = (AnimationDrawable) getActivity().getResources()
						.getDrawable(R.drawable.music_playing_anim);
				musicPlayingButton.setImageDrawable(anim);
				anim.start();
				break;
			}
			case ShowEvent.B_MUSIC_STOP:
				Animation animation = musicPlayingButton.getAnimation();
				if (animation != null) {
					animation.cancel();
				}
				// Replacing the image also removes the AnimationDrawable set on start.
				musicPlayingButton.setImageResource(R.drawable.cm2_top_icn_playing);
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces the private mScroller of the banner's inner ViewPager with a FixedSpeedScroller of
	 * duration 1200 and a decelerating interpolator. If the field is missing or not settable, the
	 * error is logged and the default scroller stays.
	 */
	private void initBannerScroller() {
		try {
			Class pagerClass=Class.forName("android.support.v4.view.ViewPager");
			Field field = pagerClass.getDeclaredField("mScroller");
			FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(),new LinearOutSlowInInterpolator());
			scroller.setDuration(1200);
			field.setAccessible(true);
			field.set(bannerViewPager.getViewPager(), scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showBanners(List<BannerInfo> banners) {
		// A null list leaves whatever banners are already shown.
		if(banners == null) {
			return;
		}
		// banner
		if(banners.size() > 1) {
			bannerViewPager.initIndicator()
					.setOrientation(UltraViewPager.Orientation.HORIZONTAL)
					.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
					.setFocusColor(Color.parseColor("#ffffffff"))
					.setNormalColor(Color.parseColor("#88ffffff"))
					.setRadius(DensityUtils.dpToPx(getContext(), 3.0f))
					.setMargin(0, 0, 0, DensityUtils.dpToPx(getContext(), 4.0f))
					.build();
			bannerViewPager.setInfiniteLoop(true);
			bannerViewPager.setAutoScroll(5000);
		}
		bannerAdapter.setBanners(banners);
		bannerViewPager.getViewPager().getAdapter().notifyDataSetChanged();
	}

	/**
	 * Both getters return null before initView; child lists call them from their own initView.
	 */
	public PtrClassicFrameLayout getRefreshLayout() {
		return refreshLayout;
	}

	public PtrHandler getPullToRefreshHandler() {
		return pullToRefreshHandler;
	}
}
