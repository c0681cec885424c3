/*
 * Runs the home screen: a three-column song grid loaded by BaseGridController with command
 * song._top, a header holding an activity banner and four category buttons, and a music button.
 * onCreateView registers the SongDataMgr banner listener and EventBus. onActivityCreated builds
 * the header and controller and then requests banner data, which comes back through
 * onLoadDataFinish. Pull-to-refresh and B_REFRESH_FRAGMENT events reload the grid, and each
 * refresh start also requests the banner again. onDestroyView undoes both registrations and marks
 * the fragment destroyed.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.flyco.banner.widget.Banner.base.BaseBanner;
import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.BaseGridActivity;
import com.obtalin.activity.FeedBackActivity;
import com.obtalin.activity.RecomFocusActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.component.SimpleImageBanner;
import com.obtalin.component.ultraptr.mvc.IDataAdapter;
import com.obtalin.component.ultraptr.mvc.OnRefreshStateChangeListener;
import com.obtalin.controller.BaseGridController;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.BannerInfo;
import com.obtalin.task.TaskConst;

import de.greenrobot.event.EventBus;

import java.util.List;

public class HomeFragment extends BaseFragment implements SongDataMgr.OnLoadDataListener , View.OnClickListener{
	private BaseGridController mController;
	/**歌曲网格列表*/
	private RecyclerView rcvList;
	private ImageButton mPlayingView;
	private SimpleImageBanner mBanner;
	private boolean mIsDestroyed;
	private View root;
	/**
	 * An empty argument bundle is attached up front so that setPosition always finds one to write
	 * into.
	 */
	public HomeFragment(){
		Bundle args = new Bundle();
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_home, container, false);
		rcvList = (RecyclerView) root.findViewById(R.id.gv_song);

		mPlayingView = (ImageButton)root.findViewById(R.id.music_playing);
		// When pauseMusicIfPlaying returns false the long press is left unconsumed, so the click
		// listener set below also fires on release and opens WorkActivity.
		mPlayingView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return AppApplication.getContext().pauseMusicIfPlaying();
			}
		});

		// Key GET_ACTIVITY_BANNER must match the removal in onDestroyView and the type checked in
		// onLoadDataFinish.
		mIsDestroyed = false;
		SongDataMgr.getInstance().addOnLoadDataListener(this, TaskConst.GET_ACTIVITY_BANNER);

		EventBus.getDefault().register(this);

		root.findViewById(R.id.music_playing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityManager.startActivity(WorkActivity.class);
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initHeader needs root and rcvList from onCreateView, and it runs before loadActivityInfo
		// so that mBanner exists when banner data comes back.
		initHeader();

		SongDataMgr.getInstance().loadActivityInfo();

		//开启好友推荐或首次安装时，打开推荐关注页
		if(Configure.ins().isFriendRecomm() || Configure.ins().isFirstInstall()){
			ActivityManager.startActivity(RecomFocusActivity.class);
		}
	}

	private void initHeader(){
		rcvList.setLayoutManager(new GridLayoutManager(getActivity(),3));
		View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_fragment_home_header,rcvList,false);
		mBanner = (SimpleImageBanner) header.findViewById(R.id.home_banner);
		header.findViewById(R.id.tv_hot_song).setOnClickListener(this);
		header.findViewById(R.id.tv_mv).setOnClickListener(this);
		header.findViewById(R.id.tv_new_star).setOnClickListener(this);
		header.findViewById(R.id.tv_new_song).setOnClickListener(this);

		// The controller owns loading and refreshing of the grid; each refresh start also reloads
		// the banner, while the end callback does nothing.
		mController = new BaseGridController();
		mController.setContext(getActivity());
		mController.setCmd("song._top");
		mController.initViews(root,header);
		mController.setOnRefreshListener(new OnRefreshStateChangeListener(){
			@Override
			public void onStartRefresh(IDataAdapter adapter) {
				SongDataMgr.getInstance().loadActivityInfo();
			}

			@Override
			public void onEndRefresh(IDataAdapter adapter, Object result) {

			}
		});
	}

	@Override
	public void onClick(View view) {
		// This listener is registered only on the four header buttons, and each button maps to a
		// song command passed to BaseGridActivity as the cmd extra.
		String cmd = "";
		switch(view.getId()){
			case R.id.tv_hot_song:
				cmd = "song._recommend";
				break;
			case R.id.tv_mv:
				cmd = "song._mv";
				break;
			case R.id.tv_new_star:
				cmd = "song._newSongOfNewPerson";
				break;
			case R.id.tv_new_song:
				cmd = "song._newSong";
				break;
		}
		Intent i = new Intent(getActivity(),BaseGridActivity.class);
		i.putExtra("cmd",cmd);
		startActivity(i);
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		mIsDestroyed = true;
		SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.GET_ACTIVITY_BANNER);
		super.onDestroyView();
	}

	/**
	 * A view hit is sent each time the fragment starts, so returning to the screen counts again.
	 */
	@Override
	public void onStart() {
		//统计打开页面
		GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.homepage));
		super.onStart();
	}

	public void onFeedback() {
		ActivityManager.startActivity(FeedBackActivity.class);
	}

	/**
	 * B_MUSIC_START loads a new animated drawable each time; B_MUSIC_STOP cancels any view
	 * Animation and lets the static icon replace the drawable.
	 */
	public void onEventMainThread(EventData event){
		switch(event.type){
			case ShowEvent.B_MUSIC_START:{
				AnimationDrawable anim = (AnimationDrawable) getActivity().getResources().getDrawable(R.drawable.music_playing_anim);
				mPlayingView.setImageDrawable(anim);
				anim.start();
				break;
			}
			case ShowEvent.B_MUSIC_STOP:{
				Animation anim = mPlayingView.getAnimation();
				if(anim != null) anim.cancel();
				mPlayingView.setImageResource(R.drawable.cm2_top_icn_playing);
				break;
			}
			case ShowEvent.B_REFRESH_FRAGMENT:{
				String title = this.getClass().getSimpleName();
				// B_REFRESH_FRAGMENT carries a class simple name, and only the fragment whose name
				// matches refreshes.
				if(title.equals(event.data)){
					refresh();
				}
				break;
			}
			default:
				break;
		}
	}

	public void onEventMainThread(ClientEvent event){

	}

	private void setPosition(int pos){
		Bundle args = getArguments();
		if(args != null) {
			args.putInt("position", pos);
		}
	}
	
	/**
	 * mController is created in onActivityCreated, so a refresh requested before then is ignored.
	 */
	public void refresh(){
		if(mController != null){
			mController.refresh();
		}
	}

	@Override
	public void onLoadDataFinish(List<?> list, int type) {
		// Results can arrive after onDestroyView; once mIsDestroyed is set they are dropped,
		// because mBanner belongs to the destroyed layout.
		if(mIsDestroyed) return;
		switch(type){
			case TaskConst.GET_ACTIVITY_BANNER://活动
				addBanner(list);
				break;
		}
	}

	@Override
	public void onError(int type, String code) {

	}

	/**
	 * A null or empty list hides the banner. One item shows with no auto-scroll and no indicator,
	 * while two or more turn both on. The click listener captures this list, so a position indexes
	 * the same items that were set as source, and each item is cast to BannerInfo.
	 */
	private void addBanner(final List list){
		if(list == null || list.size() == 0){
			mBanner.setVisibility(View.GONE);
			return;
		}
		mBanner.setVisibility(View.VISIBLE);
		if(list.size() == 1){//仅仅只有一个活动,不用滚动,不用指示
			mBanner.setAutoScrollEnable(false);
			mBanner.setIndicatorShow(false);
		}else{
			mBanner.setAutoScrollEnable(true);
			mBanner.setIndicatorShow(true);
		}
		mBanner.setSource(list).startScroll();
		mBanner.setOnItemClickL(new BaseBanner.OnItemClickL() {
			@Override
			public void onItemClick(int position)
			{
				BannerInfo info = (BannerInfo) list.get(position);
				Intent i = new Intent(getActivity(), WebViewActivity.class);
				i.putExtra("ACTION_WEBVIEW_URL", info.url);
				i.putExtra("ACTION_WEBVIEW_TITLE",info.title);
				startActivity(i);
			}
		});
	}
}
