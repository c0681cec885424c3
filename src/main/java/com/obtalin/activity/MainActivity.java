/*
 * Runs five tab pages in a ViewPager that stays in step with five radio buttons, and starts
 * app-wide services when the screen is created. onActivityCreate builds the views and registers
 * for EventBus events and headset broadcasts. It also initialises IM and plugins and schedules a
 * dump-file check ten seconds later; onActivityDestroy undoes each of these. onStart logs back
 * into IM with the stored uid and token, and checks for an update once more than 60 minutes have
 * passed since the last check. Selection flows both ways: checking a button moves the pager, and
 * selecting a page checks its button. Bus events refresh the unread-chat and new-feed badges, and
 * a token timeout shows a re-login dialog.
 */
package com.obtalin.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.UpdateDownloader;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.fragments.ContactFragment;
import com.obtalin.fragments.DiscoverFragment;
import com.obtalin.fragments.HomeFragment;
import com.obtalin.fragments.PersonFragment;
import com.obtalin.fragments.SongFragment;
import com.obtalin.im.IMProtoControler;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.DumpManager;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.NoticeDataMgr;
import com.obtalin.manager.PluginManager;
import com.obtalin.util.Alert;
import com.obtalin.util.Util;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	public static final String TAG = MainActivity.class.getSimpleName();

	private ViewPager mViewPager;

	private FragmentPagerAdapter mAdapter;

	private List<Fragment> mDatas;

	private Fragment[] fragments;
	private HomeFragment homeFragment;
	private DiscoverFragment discoverFragment;
	private SongFragment songFragment;
	private ContactFragment contactFragment;
	private PersonFragment personFragment;

	private View mNewMsgIcon;
	private View mDiscoverIcon;

	private static final String CURRENT_PAGE = "current_page";
	private static final String TOKEN = "token";
	/**
	 * Index of the page on screen, 0 to 4 in the order of mDatas. It is set by onPageSelected and
	 * onNewIntent.
	 */
	private int mCurrentPageIndex;

	/**
	 * Posted on the root view 10 seconds after creation; onActivityDestroy removes it so it cannot
	 * run after the screen is gone.
	 */
	public Runnable checkDumpFileRunnable = new Runnable() {
		@Override
		public void run() {
			DumpManager.inst().checkDumpFileList();
		}
	};

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		// Publishes this instance through ActivityManager; onActivityDestroy clears it again.
		ActivityManager.getInstance().mainActivity = this;
		setContentView(R.layout.activity_main);
		// Registration must come before any event is posted, or onEventMainThread misses it; it is
		// paired with unregister in onActivityDestroy.
		EventBus.getDefault().register(this);
		initView();

		registerHeadsetReceiver();
		// 初始化消息中心
		IMProtoControler.getInstance().init();

		// 初始化插件
		PluginManager.getInstance().init();

		// 延时上报dump文件
		getRootView().postDelayed(checkDumpFileRunnable, 1000 * 10);
		// 检测版本是否更新
		String ver = "" + AppData.getInstance().versionInfo.versionCode;
		// The stored name differs only on the first launch after the version code changes, so the
		// update-complete analytics event is sent once per version.
		if (!Util.equals(ver, Configure.ins().getAppVersionName())) {
			Configure.ins().setAppVersionName(ver);
			GoogleAnalyticsManager.getInstance().gaSendEvent("版本更新", "更新完成", ver,
					1);
		}
		// Resetting the last check time to 0 makes the next onStart check for updates: nowTime
		// minus 0 is far above 60.
		Configure.ins().setLastCheckNewVersionTime(0);
		// 更新通知数量
		NoticeDataMgr.updata();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A missing extra gives 0, the home page, and negative values are ignored. A jump to
			// another page fires onPageSelected, which checks the matching tab button.
			int pos = intent.getIntExtra("position", 0);
			if (pos >= 0) {
				mCurrentPageIndex = pos;
				mViewPager.setCurrentItem(pos, false);
			}
		}
	}

	@Override
	protected void onActivityDestroy() {
		LogUtils.d(TAG, "onActivityDestroy");
		EventBus.getDefault().unregister(this);
		unregisterHeadsetReceiver();
		UpdateDownloader.inst().unregisterApkCompleteReceiver();
		// Without this removal, a screen destroyed within the first 10 seconds would still run the
		// dump check.
		getRootView().removeCallbacks(checkDumpFileRunnable);
		ActivityManager.getInstance().mainActivity = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		int uid = Configure.ins().getLastUid();
		String token = Configure.ins().getLastToken();
		// Login is attempted only when a positive uid and a non-empty token were both stored.
		if (uid > 0 && !Util.isEmptyStr(token)) {
			IMProtoControler.getInstance().login(uid, token);
		}
		// 一个小时请求一次检测更新
		long lastTime = Configure.ins().getLastCheckNewVersionTime() / 1000
				/ 60;
		long nowTime = System.currentTimeMillis() / 1000 / 60;
		if (nowTime - lastTime > 60) {
			// 检测是否更新
			UpdateDownloader.inst().checkVersion(AppApplication.getContext());
			Configure.ins().setLastCheckNewVersionTime(
					System.currentTimeMillis());
		}
	}

	protected void initRadioBtns() {
		initRadioBtn(R.id.radio_home);
		initRadioBtn(R.id.radio_discover);
		initRadioBtn(R.id.radio_song);
		initRadioBtn(R.id.radio_contact);
		initRadioBtn(R.id.radio_person);
	}

	/**
	 * The touch listener records in the tag whether the button was checked when the finger went
	 * down. The click listener reads the tag after the click has already checked the button, and
	 * uses it to tell a repeat tap from a tab switch.
	 */
	protected void initRadioBtn(int id) {
		RadioButton btn = (RadioButton) (findViewById(id));
		btn.setOnCheckedChangeListener(this);
		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				RadioButton button = (RadioButton) v;
				if (action == MotionEvent.ACTION_DOWN) {
					button.setTag(button.isChecked());
				}
				// Returning false leaves the touch to the button, so its click and check still
				// happen.
				return false;
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton button = (RadioButton) v;
				Object object = button.getTag();
				boolean flag;
				// 为空直接设置为选中 切换到相应的Fragment
				if (object == null) {
					flag = true;
				} else {
					// A null tag, such as a click with no preceding touch, counts as a repeat tap,
					// so a refresh is posted.
					flag = (Boolean) object;
				}
				// Only a tap on a tab that was already selected posts event B_REFRESH_FRAGMENT, and
				// only for home, song and contact. A tap that just switched tabs posts nothing.
				if (flag) {
					// Discover and person have no case, so name stays null and those tabs post
					// nothing.
					String name = null;
					switch (v.getId()) {
					case R.id.radio_home:
						name = HomeFragment.class.getSimpleName();
						break;
					case R.id.radio_song:
						name = SongFragment.class.getSimpleName();
						break;
					case R.id.radio_contact:
						name = ContactFragment.class.getSimpleName();
						break;
					}
					if (name != null) {
						// 切换到指定Fragment
						EventData data = new EventData(ShowEvent.B_REFRESH_FRAGMENT, name);
						EventBus.getDefault().post(data);
					}
				}
			}
		});
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		initRadioBtns();
		mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
		mNewMsgIcon = findViewById(R.id.msg_new_icon);
		mDiscoverIcon = findViewById(R.id.discover_new_icon);
		// mDatas and fragments hold the same five instances in the same order. That order fixes
		// page indexes 0 to 4, which onPageSelected and onCheckedChanged rely on.
		mDatas = new ArrayList<Fragment>();
		homeFragment = new HomeFragment();
		discoverFragment = new DiscoverFragment();
		songFragment = new SongFragment();
		contactFragment = new ContactFragment();
		personFragment = new PersonFragment();
		personFragment.setArguments(new Bundle());
		contactFragment.setArguments(new Bundle());
		fragments = new Fragment[] { homeFragment, discoverFragment,
				songFragment, contactFragment, personFragment };
		mDatas.add(homeFragment);
		mDatas.add(discoverFragment);
		mDatas.add(songFragment);
		mDatas.add(contactFragment);
		mDatas.add(personFragment);

		// 适配器
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mDatas.size();
			}

			@Override
			public Fragment getItem(int arg0) {
				return mDatas.get(arg0);
			}

		};
		mViewPager.setAdapter(mAdapter);
		// With a limit of 5, every one of the four other pages is kept alive, so swiping never
		// rebuilds a page's fragment.
		mViewPager.setOffscreenPageLimit(5);
		// mCurrentPageIndex is still 0 at this point, so the pager starts on home.
		mViewPager.setCurrentItem(mCurrentPageIndex);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPx) {
				// Runs on every scroll frame, so it logs continuously while a swipe is in
				// progress.
				LogUtils.e("TAG", position + " , " + positionOffset + " , "
						+ positionOffsetPx);
			}

			@Override
			public void onPageSelected(int position) {

				// Checking a button here calls back into onCheckedChanged, which asks the pager
				// for the page it is already on and sends an analytics view hit for a swipe as
				// well.
				switch (position) {
				case 0:
					((RadioButton) findViewById(R.id.radio_home)).setChecked(true);
					break;
				case 1:
					((RadioButton) findViewById(R.id.radio_discover)).setChecked(true);
					break;
				case 2:
					((RadioButton) (findViewById(R.id.radio_song))).setChecked(true);
					break;
				case 3:
					((RadioButton) findViewById(R.id.radio_contact))
							.setChecked(true);
					break;
				case 4:
					((RadioButton) findViewById(R.id.radio_person))
							.setChecked(true);
					break;
				}
				mCurrentPageIndex = position;
			}
		});
		((RadioButton) findViewById(R.id.radio_home)).setChecked(true);
	}

	private void checkIcon() {
		checkMsgIcon();
		checkDiscoverIcon();
	}

	private void checkMsgIcon() {
		if (ChatMsgHelper.getInstance().isChatUnread()) {
			mNewMsgIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's layout space, so the tab bar does not
			// shift.
			mNewMsgIcon.setVisibility(View.INVISIBLE);
		}
	}

	public void checkDiscoverIcon() {
		// A positive stored feed-unread uid means there is unseen feed activity; 0 or a negative
		// value hides the dot.
		int uid = Configure.ins().getFeedUnreadUid();
		if (uid > 0) {
			mDiscoverIcon.setVisibility(View.VISIBLE);
			LogUtils.d(TAG, "mDiscoverIcon VISIBLE");
		} else {
			mDiscoverIcon.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * greenrobot EventBus finds this method by its name and delivers events on the main thread, so
	 * views can be touched directly.
	 */
	public void onEventMainThread(EventData data) {
		// ON_IM_CHAT_CHNAGE, ON_IM_CHAT_MESSAGE: 聊天消息; B_FEED_STATUS_CHANGED: 新动态;
		// ON_TOKEN_TIMEOUT: 身份信息过期
		if (data.type == ShowEvent.ON_IM_CHAT_CHNAGE
				|| data.type == ShowEvent.ON_IM_CHAT_MESSAGE) {
			// 延时刷新
			mNewMsgIcon.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkMsgIcon();
				}
			}, 100);
			LogUtils.d(TAG, "ON_IM_CHAT_MESSAGE");
		} else if (data.type == ShowEvent.B_FEED_STATUS_CHANGED) {
			// 显示点点
			checkDiscoverIcon();
			LogUtils.d(TAG, "B_NEW_FEED");
		}else if(data.type == ShowEvent.ON_TOKEN_TIMEOUT && alertDialog == null){
			// The dialog cannot be cancelled, so its button, which logs out, is the only way out.
			// An ON_TOKEN_TIMEOUT event shows a dialog only while none is already stored.
			alertDialog = Alert.show(getString(R.string.title_tip),getString(R.string.identity_info_timeout),
					getString(R.string.relogin_now), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(alertDialog != null){
								alertDialog.dismiss();
							}
							// Clearing the field lets a later timeout event show the dialog again.
							alertDialog = null;
							AppApplication.getContext().logout();
						}
					});
			alertDialog.setCancelable(false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
		// Each switch also fires this method for the button that becomes unchecked; isCheck is
		// false then, and nothing happens.
		int index = 0;
		if (isCheck) {
			switch (compoundButton.getId()) {
			case R.id.radio_home:
				index = 0;
				GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.homepage));
				break;
			case R.id.radio_discover:
				index = 1;
				GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.discover));
				break;
			case R.id.radio_song:
				index = 2;
				GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.choose_song));
				break;
			case R.id.radio_contact:
				index = 3;
				GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.message));
				break;
			case R.id.radio_person:
				index = 4;
				GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.person));
				break;
			}
			// The pager's onPageSelected then checks this same button, which is already checked,
			// so no further change follows.
			mViewPager.setCurrentItem(index);
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the launcher home screen instead of finishing, so the activity stays in its
		// task.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	@Override
	public void goBack() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both badges are rebuilt from stored state each time the screen returns to the
		// foreground.
		checkIcon();
	}

	private void registerHeadsetReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered once in onActivityCreate and unregistered once in onActivityDestroy.
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so the
		// two calls must stay paired.
		registerReceiver(headsetBroadcastReceiver, filter);
	}

	private void unregisterHeadsetReceiver() {
		unregisterReceiver(headsetBroadcastReceiver);
	}

	/**
	 * The token-timeout dialog while it is shown, otherwise null; a non-null value blocks a second
	 * dialog.
	 */
	AlertDialog alertDialog = null;

	/**
	 * 监听耳机插入广播
	 */
	protected BroadcastReceiver headsetBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts carrying "state" are forwarded; the value is posted as event
			// ON_HEADSET_CONNECTED.
			if (intent.hasExtra("state")) {
				// The default of 0 is never used, because hasExtra was checked first; the state is
				// forwarded unchanged.
				int state = intent.getIntExtra("state", 0);
				// 耳机状态
				EventData data = new EventData(ShowEvent.ON_HEADSET_CONNECTED,
						state);
				EventBus.getDefault().post(data);
			}
		}
	};
}
