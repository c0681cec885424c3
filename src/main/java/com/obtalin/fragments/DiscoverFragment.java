/*
 * Shows the discover screen: fixed entry rows that open activities or web pages, a feed row with
 * an unread avatar badge, a plugin list backed by PluginManager, and a music button whose icon
 * animates while music plays. The fragment registers with EventBus in onCreateView and unregisters
 * in onDestroyView. Between those calls, events drive the music icon, the feed badge and plugin
 * reloads. Entry clicks and plugin clicks both first call LoginController.checkGuestLogin(true),
 * and nothing opens when it returns true.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.FeedActivity;
import com.obtalin.activity.NearbyPersonActivity;
import com.obtalin.activity.WebViewActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.adapter.DiscoverPluginListAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.component.WrapLinearLayoutManager;
import com.obtalin.controller.LoginController;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.ktv.KtvHomePageActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.PluginManager;
import com.obtalin.model.DiscoverPluginInfo;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class DiscoverFragment extends BaseFragment implements View.OnClickListener{
	/** 新信息图标 */
	private View mNewFeedView;
	private RecyclerView lv_plugin;
	private DiscoverPluginListAdapter pluginAdapter;
	private AvatarView mAvatarView;
	private ImageButton mPlayingView;
	
	
	@Override
	 public View onCreateView(LayoutInflater inflater,
			 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		
		// The kroom and IM rating rows get listeners here but are set GONE below, so the user
		// cannot tap them.
		view.findViewById(R.id.discover_nearby_layout).setOnClickListener(this);
		view.findViewById(R.id.discover_kroom_layout).setOnClickListener(this);
		view.findViewById(R.id.discover_feed_layout).setOnClickListener(this);
		view.findViewById(R.id.discover_teaching_layout).setOnClickListener(this);
		view.findViewById(R.id.tv_im_judge).setOnClickListener(this);
		view.findViewById(R.id.tv_act_album).setOnClickListener(this);
		
		mNewFeedView= view.findViewById(R.id.discover_new_feed);
		mAvatarView = (AvatarView) view.findViewById(R.id.discover_friends_icon);
		
		mPlayingView = (ImageButton)view.findViewById(R.id.music_playing);
		mPlayingView.setOnClickListener(this);
		// When pauseMusicIfPlaying returns false the long press is not consumed, so Android also
		// delivers the ordinary click on release and onClick opens WorkActivity.
		mPlayingView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return AppApplication.getContext().pauseMusicIfPlaying();
			}
		});
		
		// Registration lasts from here to onDestroyView, so events still arrive while the fragment
		// is stopped; the handlers touch views that exist only in that window.
		EventBus.getDefault().register(this);

		//隐藏KTV包间入口
		view.findViewById(R.id.discover_kroom_layout).setVisibility(View.GONE);

		//隐藏IM评价入口
		view.findViewById(R.id.tv_im_judge).setVisibility(View.GONE);

		lv_plugin = (RecyclerView) view.findViewById(R.id.lv_plugin);
		lv_plugin.setLayoutManager(new WrapLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

		pluginAdapter = new DiscoverPluginListAdapter(getContext());
		lv_plugin.setAdapter(pluginAdapter);

		// The item is looked up by position alone. An item with an empty URL does nothing, and an
		// empty urlTitle falls back to the plugin title.
		pluginAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DiscoverPluginInfo pluginInfo = (DiscoverPluginInfo)pluginAdapter.getItem(position);
				if(pluginInfo != null && !Util.isEmptyStr(pluginInfo.url)) {
					String title = Util.isEmptyStr(pluginInfo.urlTitle) ? pluginInfo.title : pluginInfo.urlTitle;
					startWebViewActivity(title, pluginInfo.url);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		newMsgExist();
	}

	@Override
	public void onStart() {
		super.onStart();
		loadPluginList();
	}

	public void loadPluginList() {
		ArrayList<DiscoverPluginInfo> lsPlugin = PluginManager.getInstance().getDiscoverPluginInfos();
		// Starts a fetch only when no plugins are cached and none is in flight. Event
		// ON_DISCOVER_PLUGIN_LIST reruns this method.
		if((lsPlugin == null || lsPlugin.size() == 0) && !PluginManager.getInstance().isFetching()) {
			PluginManager.getInstance().init();
		}
		// The adapter gets data only while the list shows no rows. Once rows exist the list is
		// just made visible, and later plugin events do not reset its data. With no rows and an
		// empty cache the list stays hidden until ON_DISCOVER_PLUGIN_LIST runs this again.
		if(lv_plugin.getChildCount() == 0) {
			lv_plugin.setVisibility(View.GONE);
			if(lsPlugin != null && lsPlugin.size() > 0) {
				lv_plugin.setVisibility(View.VISIBLE);
				pluginAdapter.setData(lsPlugin);
			}
		} else {
			lv_plugin.setVisibility(View.VISIBLE);
		}
	}

	/** 有新信息 */
	private void newMsgExist(){
		// A positive uid loads that user's avatar and shows the badge, while 0 or the -1 written
		// when the feed row is opened hides it.
		int fuid = Configure.ins().getFeedUnreadUid();
		if(fuid > 0){
			mAvatarView.loadAvatar(fuid);
			mNewFeedView.setVisibility(View.VISIBLE);
		}else{
			mNewFeedView.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(EventData event){
		switch(event.type){
			case ShowEvent.B_MUSIC_START:{
				// A fresh drawable is loaded and started for each B_MUSIC_START event.
				AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.music_playing_anim);
				mPlayingView.setImageDrawable(anim);
				anim.start();
				break;
			}
			case ShowEvent.B_MUSIC_STOP:{
				// Only a view Animation is cancelled here; the frame animation from B_MUSIC_START
				// stops showing once the static icon replaces its drawable.
				Animation anim = mPlayingView.getAnimation();
				if(anim != null) anim.cancel();
				mPlayingView.setImageResource(R.drawable.cm2_top_icn_playing);
				break;
			}
			case ShowEvent.B_FEED_STATUS_CHANGED:
				newMsgExist();
				break;
			case ShowEvent.ON_DISCOVER_PLUGIN_LIST:
				loadPluginList();
				break;
			default:
				break;
		}
	}
	@Override
	public void onClick(View view) {
		//游客登录时不响应点击
		if(LoginController.getInstance().checkGuestLogin(true)){
			return;
		}
		
		// The music button opens WorkActivity, the feed row also clears its unread state, and the
		// teaching and album entries open fixed web pages.
		switch(view.getId()){
			case R.id.music_playing: 
				ActivityManager.startActivity(WorkActivity.class);
				break;
			case R.id.discover_nearby_layout:
				ActivityManager.startActivity(NearbyPersonActivity.class);
				break;
			case R.id.discover_kroom_layout:
				ActivityManager.startActivity(KtvHomePageActivity.class);
				break;
			case R.id.discover_feed_layout:
				ActivityManager.startActivity(FeedActivity.class);
				mNewFeedView.setVisibility(View.GONE);
				// Clears the stored uid and posts B_FEED_STATUS_CHANGED so that every subscriber,
				// this fragment included, reads it again.
				Configure.ins().setFeedUnread(-1);
				EventBus.getDefault().post(new EventData(ShowEvent.B_FEED_STATUS_CHANGED, null));
				break;
			case R.id.discover_teaching_layout: {
				Intent i = new Intent(getActivity(), WebViewActivity.class);
				i.putExtra("ACTION_WEBVIEW_TITLE", getString(R.string.teaching));
				i.putExtra("ACTION_WEBVIEW_URL", "http://music-app.example/app/faq/");
				startActivity(i);
				break;
			}
			case R.id.tv_im_judge:{
				IntentHelper.startEvaluateActivity(1,1);
				break;
			}
			case R.id.tv_act_album:
				IntentHelper.startWebActivity(getString(R.string.act_album), "http://music-app.example/app/events/album/index.php");
				break;
			default:
		}
	}

	@Override
	public void onDestroyView() {
		// Unregistered before the view is torn down so that no event handler runs against views of
		// a destroyed layout.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * Blocks guests in the same way as the fixed entries, and passes title and URL under the same
	 * extra keys that the teaching entry uses.
	 */
	public void startWebViewActivity(String title, String url) {
		if(!LoginController.getInstance().checkGuestLogin(true)) {
			Intent i = new Intent(getContext(), WebViewActivity.class);
			i.putExtra("ACTION_WEBVIEW_URL", url);
			i.putExtra("ACTION_WEBVIEW_TITLE", title);
			startActivity(i);
		}
	}
}
