/*
 * Runs background music playback as an Android service. It creates a player engine, hands it to
 * the shared MediaStore, and passes engine callbacks on to a listener that MediaStore supplies.
 * Start intents carry an action that, for playback, first syncs the engine's playlist with the
 * store and then drives the engine. A notification with play/pause and next buttons is posted on
 * track changes and on event-bus events. Its play button comes back through a broadcast receiver.
 * Incoming calls pause the engine, and a Wi-Fi lock is taken when a track starts and released when
 * it stops.
 */
package com.obtalin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.EvaluateSongActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.media.PlayerEngineImpl;
import com.obtalin.media.PlayerEngineListener;
import com.obtalin.model.MediaStore;
import com.obtalin.model.Playlist;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.model.SongSummary;
import com.obtalin.player.AdvancedPlayer;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class PlayerService extends Service {
	private static final String TAG = PlayerService.class.getSimpleName();
	
	public static final String ACTION_PLAY = "play";

	public static final String ACTION_NEXT = "next";

	public static final String ACTION_PREV = "prev";

	public static final String ACTION_STOP = "stop";

	public static final String ACTION_BIND_LISTENER = "bind_listener";
	
	/**
	 * Broadcast action used both by the notification's play button and by the receiver registered
	 * in onCreate, so the two must stay equal.
	 */
	public static final String ACTION_BUTTON = "com.notifications.intent.action.ButtonClick";
	
	public static final String INTENT_BUTTONID_TAG = "ButtonId";
	public static final int BUTTON_PLAY_ID = 2;
	/**
	 * One fixed notification id, so each displayNotification call replaces the previous
	 * notification and a single cancel removes it.
	 */
	public static final int PLAYING_NOTIFY_ID = 667667;
	private static final String SIMPLEFM_INTENT = "com.adam.aslfms.notify.playstatechanged";
	private static final String LASTFM_INTENT = "fm.last.android.metachanged";
	
	
	private NotificationManager mNotificationManager = null;
	
	private PlayerEngine mPlayerEngine;
	/**
	 * Taken from MediaStore in onCreate and again on ACTION_BIND_LISTENER, and may be null; every
	 * forward below checks for null first.
	 */
	private PlayerEngineListener mRemoteEngineListener;	//player listener of activity
	/**
	 * Set as the engine's only listener. It adds service-side work (Wi-Fi lock, notification,
	 * network checks) and then forwards each event to the activity listener.
	 */
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {	//player listener of service

		@Override
		public void onTrackPrepare() {
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackPrepare();
		}

		@Override
		public void onTrackPause(boolean pause) {
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackPause(pause);
		}

		@Override
		public void onTrackStop() {
			// The lock is not reference-counted, so this single release undoes however many
			// acquires earlier track starts made.
			mWifiLock.release();
			LogUtils.d(TAG, "onTrackStop");
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackStop();
		}

		@Override
		public void onTrackChanged(PlaylistEntry entry) {
			mPlayerEngine.getPlaylist();
			// A track change always shows the notification in the playing state.
			displayNotification(entry,true);
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackChanged(entry);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlayerService.this);
			// Scrobbling is off unless the preference has been set to true.
			boolean enabled = prefs.getBoolean("scrobbling_enabled", false);
			if (enabled) {
				scrobblerMetaChanged();
			}
		}

		/**
		 * 
		 * @return whether play should continue
		 */
		@Override
		public boolean onTrackStart() {
			mWifiLock.acquire();
			
			// The activity listener can veto playback; then the network rules apply. Example:
			// wifi_only off, on mobile data, roaming_protection at its default true, and the phone
			// is roaming, so allowPlay stays false.
			boolean allowPlay = false;
			if (mRemoteEngineListener == null || mRemoteEngineListener.onTrackStart()) {
				
				boolean wifiOnlyMode = PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("wifi_only", false);
				boolean onWifi = NetWorkUtil.isWifi(PlayerService.this);
				//Disable playback if wifi only mode is on and we aren't on a WiFi network
				if (!wifiOnlyMode || onWifi) {
					boolean roamingProtection = PreferenceManager.getDefaultSharedPreferences(PlayerService.this).getBoolean("roaming_protection", true);
					//Disable playback if we are not on a WiFi network and we are roaming
					if (onWifi || !roamingProtection || !mTelephonyManager.isNetworkRoaming()) {
						allowPlay = true;
					}
				}
			}
			return allowPlay;
		}

		@Override
		public void onTrackBuffering() {
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackBuffering();
		}

		@Override
		public void onTrackStreamError() {
			LogUtils.d(TAG, "onTrackStreamError");
			// On a stream error the service stops itself and removes the notification before the
			// activity is told.
			stopSelf();
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackStreamError();
				
		}

	};
	
	//接受来自notification发来的消息
	private BroadcastReceiver mReceiver=new BroadcastReceiver()
	{
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action=intent.getAction();
	            // The filter registered in onCreate holds only ACTION_BUTTON, so this check passes
	            // for every broadcast received here.
	            if(action.equals(ACTION_BUTTON))
	            {
	                //通过传递过来的ID判断点击的按钮
	                int buttonId=intent.getIntExtra(INTENT_BUTTONID_TAG,0);
	                switch (buttonId)
	                {
	                case BUTTON_PLAY_ID:
						PlaylistEntry entry = getSelectedEntry();
						if(entry!=null){
							AdvancedPlayer localPlayer = AppApplication.getContext().getMediaStore().getCurrentPlayer();
		           			if ( localPlayer != null) {
		           				// Play/pause is toggled on the store's current player rather than
		           				// on the engine, using the engine's isPlaying state to choose the
		           				// direction. A missing button id reads as 0 and matches no case.
		           				if (mPlayerEngine.isPlaying())
		           					localPlayer.setPlayWhenReady(false);
		           				else
	           					localPlayer.setPlayWhenReady(true);
							}
						}

	                		break;
	                }               
	            }
	        }
	}; 

	private WifiManager.WifiLock mWifiLock;

	private WifiManager mWifiManager;
	
	private PhoneStateListener mPhoneStateListener;
	private TelephonyManager mTelephonyManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		LogUtils.i(TAG, "Player Service onCreate");
		
		// The engine exists only for the service's lifetime; onDestroy removes it from MediaStore
		// and sets it to null.
		mPlayerEngine = new PlayerEngineImpl();
		mPlayerEngine.setListener(mLocalEngineListener);
		
		// Pause playback when a call comes in
		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber) {
		    	LogUtils.e(TAG, "onCallStateChanged");
		    	// Ringing and off-hook states both pause; returning to idle does not resume
		    	// playback.
		    	if (state != TelephonyManager.CALL_STATE_IDLE && mPlayerEngine != null) {
		    		mPlayerEngine.pause();
				}
		    }
		};
		mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock(TAG);
		// Without reference counting, one release in onTrackStop frees the lock however many times
		// onTrackStart acquired it.
		mWifiLock.setReferenceCounted(false);
		
		MediaStore store = AppApplication.getContext().getMediaStore();
		store.setConcretePlayerEngine(mPlayerEngine);
		// Publishing the engine to the store and then taking the listener lets activities reach
		// the engine through MediaStore.
		mRemoteEngineListener = store.fetchPlayerEngineListener();
		
		EventBus.getDefault().register(this);
		
		IntentFilter filter=new IntentFilter();
		filter.addAction(ACTION_BUTTON);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// service.
		registerReceiver(mReceiver, filter);
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			LogUtils.i(TAG, "Player Service onStart - " + action);
			
			// A stop request ends the service only if startId is the latest start; a newer start
			// keeps it running.
			if (action.equals(ACTION_STOP)) {
				stopSelfResult(startId);
				LogUtils.i(TAG, "stopSelfResult");
				return;
			}
			else if (action.equals(ACTION_BIND_LISTENER)) {
				// Rebinding only swaps the listener and skips the playlist sync below.
				mRemoteEngineListener = AppApplication.getContext().getMediaStore().fetchPlayerEngineListener();
				LogUtils.d(TAG, "ACTION_BIND_LISTENER+"+mRemoteEngineListener);
				return;
			}
			
			// Every play, next or prev first makes sure the engine holds the store's current
			// playlist.
			updatePlaylist();
			
			if (action.equals(ACTION_PLAY)) {
				mPlayerEngine.play();
			} else if (action.equals(ACTION_NEXT)) {
				// With zero or one track there is nowhere to move, so a short tip is shown and the
				// engine is left untouched.
				if (isNomoreSongs()) {
					TipHelper.showShort(R.string.no_next_song);
					return;
				}
				mPlayerEngine.next();
			} else if (action.equals(ACTION_PREV)) {
				if (isNomoreSongs()) {
					TipHelper.showShort(R.string.no_previous_song);
					return;
				}
				mPlayerEngine.prev();
			}
		}
	}
	
	/**
	 * Example: a playlist of size 1 returns true, and so does a null playlist.
	 */
	public boolean isNomoreSongs(){
		Playlist playlist = mPlayerEngine.getPlaylist();
		if (playlist == null || playlist.size() <= 1) {
			return true;
		}
		return false;
	}
	
	private void updatePlaylist(){
		// The comparison is by reference, so a different playlist object is reopened even if its
		// contents match.
		if (mPlayerEngine.getPlaylist() != AppApplication.getContext().getMediaStore().fetchPlaylist()) {
			mPlayerEngine.openPlaylist(AppApplication.getContext().getMediaStore().fetchPlaylist());
		}
	}

	/**
	 * The EventBus registered in onCreate calls this on the main thread for each posted EventData.
	 */
	public void onEventMainThread(EventData evt){
		switch (evt.type) {
		case ShowEvent.ON_SING_BEGIN:
			stopSelf();
			break;
		case ShowEvent.B_MUSIC_START:
			PlaylistEntry entry = getSelectedEntry();
			if(entry!=null){
				displayNotification(entry,true);
			}
			break;
		case ShowEvent.B_MUSIC_STOP:
			PlaylistEntry entry2 = getSelectedEntry();
			if(entry2!=null){
				AdvancedPlayer localPlayer = AppApplication.getContext().getMediaStore().getCurrentPlayer();
				// When playback stopped, the paused notification is shown only if the current
				// player has not reached its end.
				if (localPlayer != null&&localPlayer.getPlaybackState()!=AdvancedPlayer.STATE_ENDED) {
					displayNotification(entry2,false);
				}
			}
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		LogUtils.i(TAG, "Player Service onDestroy");
		// The store's reference is cleared first so no one reaches the engine while it is being
		// torn down.
		AppApplication.getContext().getMediaStore().setConcretePlayerEngine(null);
		if (mNotificationManager != null)
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
		mPlayerEngine.stop();
		if(mRemoteEngineListener!=null){
			mRemoteEngineListener.onTrackStop();
		}
		// The phone listener checks for null; the engine is dropped before that listener is
		// removed.
		mPlayerEngine = null;
		
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		EventBus.getDefault().unregister(this);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void scrobblerMetaChanged() {
		PlaylistEntry track = mPlayerEngine.getPlaylist().getSelectedTrack();

		if (track != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String app = prefs.getString("scrobbler_app", "");
			assert app.length() > 0;
		}
	}
	
	private void displayNotification(PlaylistEntry entry, boolean isPlaying){
		// No notification is posted while EvaluateSongActivity is in front.
		if(ActivityManager.getInstance().currentActivity() instanceof EvaluateSongActivity){
			return;
		}
		int playListCount = mPlayerEngine.getPlaylist().size();
		// Used only to compare by reference below: the next button is hidden when the entry is the
		// last track in the playlist.
		PlaylistEntry lastEntry = mPlayerEngine.getPlaylist().getTrack(playListCount-1);
		SongSummary songSummary = entry.getSongSummary();
		if(songSummary==null){
			return;
		}
		String url = entry.getSongSummary().url;
		if (url.startsWith("http")) {// only for songs played over http
				RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.notification_play_layout);
				remoteViews.setTextViewText(R.id.title, songSummary.songName);
				remoteViews.setTextViewText(R.id.content, songSummary.singerNick);
				// Example: in a three-track playlist, showing track index 2 hides next, and index
				// 0 or 1 shows it.
				if(lastEntry==entry){
					remoteViews.setViewVisibility(R.id.next_cb, View.GONE);
				}else{
					remoteViews.setViewVisibility(R.id.next_cb, View.VISIBLE);
					Intent next = new Intent(this,PlayerService.class);
					next.setAction(ACTION_NEXT);
					// Request code 3 and FLAG_UPDATE_CURRENT reuse the same PendingIntent each
					// time. A tap sends ACTION_NEXT back to onStart.
					PendingIntent pi_next = PendingIntent.getService(this, 3, next, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.next_cb, pi_next);
				}
				Intent play = new Intent(ACTION_BUTTON);
				play.putExtra(INTENT_BUTTONID_TAG, BUTTON_PLAY_ID);
				// Request code equals the button id. FLAG_UPDATE_CURRENT keeps the extra that the
				// receiver reads.
				PendingIntent intent_play = PendingIntent.getBroadcast(this,BUTTON_PLAY_ID,play, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.play_cb, intent_play);
				// The cover comes from the image loader's disk cache only; if that file is
				// missing, a bundled default cover is shown.
				File file = ImageLoader.getInstance().getDiskCache().get(songSummary.head);
				if (file != null&&file.exists()) {
					Uri uri = Uri.fromFile(file);
					remoteViews.setImageViewUri(R.id.head_image, uri);
				} else {
					remoteViews.setImageViewResource(R.id.head_image, R.drawable.default_song_cover_noti);
				}
				
				if (!isPlaying) {
					remoteViews.setImageViewResource(R.id.play_cb, R.drawable.play_btn_drawable);
				} else {
					remoteViews.setImageViewResource(R.id.play_cb, R.drawable.pause_btn_drawable);
				}
				// Tapping the notification body opens WorkActivity.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, WorkActivity.class), 0);
				int iconId;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					iconId = R.drawable.ic_launcher;
				}else  {
					iconId = R.drawable.mipush_notification;
				}
				Notification notification = new NotificationCompat.Builder(this)
						.setAutoCancel(false)//点击后不取消  
						.setContentIntent(contentIntent)
						.setContent(remoteViews)//设置通知栏中的View  
						.setSmallIcon(iconId)//设置状态栏上面图标
						.setTicker(getResources().getString(R.string.obtalin_is_playing))//设置状态栏上的消息
						.setWhen(System.currentTimeMillis())  
						.setOngoing(false)//不设为正在进行的通知   
						.build();
				mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);
		}
	}
	
	/**
	 * Returns null when the engine has no playlist; otherwise whatever track the playlist reports
	 * as selected, which may also be null.
	 */
	private PlaylistEntry getSelectedEntry(){
		Playlist pl = mPlayerEngine.getPlaylist();
		if (pl == null) {
			return null;
		} 
		return pl.getSelectedTrack();
	}
}
