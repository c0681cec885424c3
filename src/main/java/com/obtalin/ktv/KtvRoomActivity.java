/*
 * Runs a karaoke room screen. It binds views by annotation and builds a three-tab pager for the
 * public screen, user list and mic list, whose tab titles carry live counts. It answers fragment
 * queries through the IKtvRoomContext methods by delegating to a KtvRoomController. Room changes
 * arrive as KtvEvent posts and follow replies as ClientEvent posts on the EventBus. Both are
 * handled on the main thread and update the singer header, tab titles, barrage and follow button.
 * One Handler drives the sing countdown and the timed song-info mask, and onActivityDestroy
 * cancels tagged requests, leaves the room and unregisters before releasing both controllers.
 */
package com.obtalin.ktv;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.component.AvatarView;
import com.obtalin.component.BarrageView;
import com.obtalin.component.SimpleViewPagerIndicator;
import com.obtalin.controller.LoginController;
import com.obtalin.event.ClientEvent;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.KtvMsgInfo;
import com.obtalin.ktv.beans.KtvSongMsg;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.obtalin.ktv.fragments.KtvRoomBaseFragment;
import com.obtalin.ktv.fragments.KtvRoomMicListFragment;
import com.obtalin.ktv.fragments.KtvRoomPublicScreenFragment;
import com.obtalin.ktv.fragments.KtvRoomUserListFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.songlyric.LyricOnelineView;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementing IKtvRoomContext lets the room fragments ask this activity for owner, admin, mic and
 * user data, which it forwards to mKtvRoomController.
 */
public class KtvRoomActivity extends BaseActivity implements View.OnClickListener, KtvRoomBaseFragment.IKtvRoomContext{
    /**
     * Used as the request tag for KtvApiManager calls, so one cancelByTag(TAG) on destroy drops
     * all of them.
     */
    private static final String TAG = KtvRoomActivity.class.getSimpleName();

    /**
     * Indexed by mTimerLeft - 1: with mTimerLeft at 3 the runnable shows index 2 (sing_ready_3s),
     * then index 1, then index 0, so entries must stay in ascending order of seconds.
     */
    private static final int[] TIME_COUNTER = {
            R.drawable.sing_ready_1s,
            R.drawable.sing_ready_2s,
            R.drawable.sing_ready_3s,
    };
    @ViewInject(id = R.id.ktv_time_count_layout)
    private View ktv_time_count_layout;
    @ViewInject(id = R.id.iv_ready_time)
    private ImageView iv_ready_time;
    /**
     * Fields with bindClick = true are the views whose ids onClick switches on.
     */
    @ViewInject(id = R.id.want_to_sing_layout,bindClick = true)
    private View want_to_sing_layout;
    /**
     * Bound to the room_owner_name view: it shows the owner's nick after room init, then each new
     * singer's nick.
     */
    @ViewInject(id = R.id.room_owner_name)
    private TextView current_singer_name;
    @ViewInject(id=R.id.song_name)
    private TextView mSongName;
    @ViewInject(id = R.id.top_title_bg)
    private View mTopTitleBarBg;
    @ViewInject(id = R.id.ktv_room_title_tv)
    private TextView mTopTitle;
    @ViewInject(id = R.id.ktv_loading_progressbar)
    private ProgressBar mKtvLoadingProgressbar;
    @ViewInject(id = R.id.ktv_load_failed)
    private TextView mKtvLoadFailed;

    @ViewInject(id = R.id.viewPager)
    private ViewPager mViewPager;
    @ViewInject(id=R.id.indicator)
    private SimpleViewPagerIndicator mIndicator;
    @ViewInject(id=R.id.room_owner_info_layout)
    private View mRoomOwnerInfoLayout;
	@ViewInject (id=R.id.mLrcView)
	private LyricOnelineView mLrcView;
    /**
     * Like the name field, it first shows the owner and then switches to the current singer's uid
     * on each sing event.
     */
    @ViewInject (id=R.id.room_owner_avatarview)
    private AvatarView room_owner_avatarview;
    /**
     * setFocusView switches this button between a blue follow style and a red private chat style,
     * and onClick reads mFocusedUids to pick the action.
     */
    @ViewInject (id=R.id.room_focus_btn,bindClick = true)
    private TextView room_focus_btn;
    @ViewInject (id=R.id.ktv_room_back,bindClick = true)
    private View ktv_room_back;
    @ViewInject (id = R.id.ktv_cover_bg)
    private ImageView ktv_cover_bg;

    @ViewInject(id = R.id.bottom_views_container)
    private View bottom_views_container;
    @ViewInject(id = R.id.top_views_container,bindClick = true)
    private View mTopViewsContainer;
    /**
     * Hidden 2000 ms after init and again 2000 ms after each tap on the top container.
     */
    @ViewInject(id = R.id.song_info_mask)
    private View song_info_mask;
    @ViewInject(id = R.id.btn_room_info,bindClick = true)
    private View btn_room_info;
    /**
     * Its starting state comes from Configure, and each click toggles the barrage view.
     */
    @ViewInject(id = R.id.word_barrage_switch,bindClick = true)
    private CheckBox word_barrage_switch;
    @ViewInject (id = R.id.btn_ktv_msg,bindClick = true)
    private View btn_ktv_msg;
    @ViewInject(id = R.id.btn_ktv_gift,bindClick = true)
    private View btn_ktv_gift;

    /**
     * Receives the text of each EVENT_KTV_MSG_BARRAGE_ADD message and is trashed on destroy.
     */
    @ViewInject (id = R.id.barrageView)
    private BarrageView mBarrageView;

    private KtvRoomController mKtvRoomController;
    private Handler mHandler;
    /**
     * The fixed order (public screen, users, mics) must match the titles in init and the indexes 1
     * and 2 that the event handler passes to mIndicator.setText.
     */
    private KtvRoomBaseFragment[] fragments = new KtvRoomBaseFragment[3];
    /**
     * Seconds left in the pre-sing countdown. It is set to 3 when the current user's turn starts
     * and is decremented once per timeCounterRunnable run.
     */
    private int mTimerLeft;
    /**
     * Uids known to be followed while this screen lives. A uid is added by a B_CHECK_FOCUS_OVER
     * reply with result 1 or a B_ADD_FOCUS_OVER reply with "focus" true. It decides whether the
     * focus button opens chat or sends a follow.
     */
    private Set<Integer> mFocusedUids = new HashSet<Integer>();
    /**
     * Null until EVENT_KTV_MAIXU_UPDATE brings a non-empty list or EVENT_KTV_ROOM_ON_SING_SONG
     * arrives. The focus button does nothing while it is null.
     */
    private Karaoke.MaixuInfo mCurrentMaixuInfo;
    /**
     * Shares mKtvRoomController with this activity so that chat text goes out through the same
     * room connection.
     */
    private KtvRoomChatController mKtvRoomChatController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_ktv_room2);
        // Fills every @ViewInject field, so it must run before init(), which uses them.
        ViewUtils.bindViewIds(this, BaseActivity.class, null, this);

        init();
    }

    private void init() {
        // Created on the main thread, so every runnable posted here touches views on the UI
        // thread.
        mHandler = new Handler();
        word_barrage_switch.setChecked(Configure.ins().isBarrageSwitchOn());
        mHandler.postDelayed(hideSongInfoMaskRunnable, 2000);
        // Counts start at 0 and are rewritten by the user and mic list events.
        String[] titles = new String[]{
                getString(R.string.ktv_room_tab_public_screen),
                String.format(getString(R.string.ktv_room_tab_people_count), 0),
                String.format(getString(R.string.ktv_room_tab_people_mics), 0)
        };
        // Tab 0 is the public screen, tab 1 the user count and tab 2 the mic count. The KtvEvent
        // handler rewrites tabs 1 and 2 in place.
        mIndicator.setTitles(titles);
        fragments[0] = KtvRoomPublicScreenFragment.newInstance();
        fragments[1] = KtvRoomUserListFragment.newInstance();
        fragments[2] = KtvRoomMicListFragment.newInstance();
        // getItem returns the instances built above instead of new ones, so each page keeps its
        // fragment.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        };
        // With three pages, a limit of 3 keeps every page alive when any tab is shown, so no
        // fragment is torn down while swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Mirrors the swipe offset so the indicator tracks the pager while it moves.
                mIndicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mIndicator.setOnTitleClickListener(new SimpleViewPagerIndicator.OnTitleClickListener() {
            @Override
            public void onTitleClick(View v, int which) {
                // A tap on a tab title selects the matching page, which keeps indicator and pager
                // in step both ways.
                mViewPager.setCurrentItem(which);
            }
        });
        // Makes both onEventMainThread handlers live. The matching unregister is in
        // onActivityDestroy.
        EventBus.getDefault().register(this);
        mKtvRoomController = new KtvRoomController();
        // The chat panel works inside the ktv_room_chat_layout view and sends text through the
        // room controller created on the line above, so the two lines must stay in this order.
        mKtvRoomChatController = new KtvRoomChatController(this, mKtvRoomController, findViewById(R.id.ktv_room_chat_layout));
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Cancels requests issued with TAG, such as the owner nick lookup on
        // EVENT_KTV_ROOM_INIT_SUCCESS.
        KtvApiManager.getInstance().cancelByTag(TAG);
        // Stops the barrage before the room is left, so no new messages are drawn during teardown.
        mBarrageView.trash();
        // The room is left while this activity is still registered; unregister and the
        // controllers' gc follow.
        mKtvRoomController.leaveRoom();
        EventBus.getDefault().unregister(this);
        mKtvRoomController.gc();
        mKtvRoomChatController.gc();
    }

    /**
     * These four context methods hold no state of their own. Each one forwards its arguments to
     * mKtvRoomController unchanged.
     */
    @Override
    public boolean isOwner(int uid) {
        return mKtvRoomController.isOwer(uid);
    }

    @Override
    public boolean isAdmin(int uid) {
        return mKtvRoomController.isAdmin(uid);
    }

    @Override
    public List<Karaoke.MaixuInfo> getMaixuInfos () {
        return mKtvRoomController.getMaixuInfos();
    }

    @Override
    public List<Integer> getUserList(int start, int count) {
        return mKtvRoomController.getUserList(start, count);
    }

    /**
     * The user events (list init, add, leave, kick off, info update) refresh the user count.
     * EVENT_KTV_MAIXU_UPDATE carries the mic list. EVENT_KTV_MSG_BARRAGE_ADD carries a barrage
     * message. EVENT_KTV_ROOM_INIT_SUCCESS marks the room as loaded. EVENT_KTV_ROOM_ON_SING_SONG
     * carries the new singer's MaixuInfo.
     */
    @SuppressWarnings("unchecked")
    public void onEventMainThread(KtvEvent ktvEvent) {
        switch (ktvEvent.getEvent()){
            case KtvEvent.EVENT_KTV_USER_LIST_INIT:
            case KtvEvent.EVENT_KTV_USER_ADD:
            case KtvEvent.EVENT_KTV_USER_LEAVE:
            case KtvEvent.EVENT_KTV_USER_KICK_OFF:
            case KtvEvent.EVENT_KTV_USER_INFO_UPDATE:
                // The count comes from the controller, not from the event data, so all five user
                // events give the same refresh.
                mIndicator.setText(1, String.format(getString(R.string.ktv_room_tab_people_count), mKtvRoomController.getUserCount()));
                break;
            case KtvEvent.EVENT_KTV_MAIXU_UPDATE:
                // The event data must be a List of MaixuInfo.
                List<Karaoke.MaixuInfo> list = (List<Karaoke.MaixuInfo>)ktvEvent.getData();
                mIndicator.setText(2, String.format(getString(R.string.ktv_room_tab_people_mics),list.size()));
                // The first entry becomes the current singer. An empty list leaves
                // mCurrentMaixuInfo as it was, so the follow button keeps its last target.
                if (list.size()>0) {
                    mCurrentMaixuInfo = list.get(0);
                }
                break;
            case KtvEvent.EVENT_KTV_MSG_BARRAGE_ADD:
                KtvMsgInfo msgInfo = (KtvMsgInfo) ktvEvent.getData();
                // Only the message text is passed to the barrage. The sender fields are not used
                // here.
                mBarrageView.addBarrage(msgInfo.getMsg());
                break;
            case KtvEvent.EVENT_KTV_ROOM_INIT_SUCCESS:
                mKtvLoadingProgressbar.setVisibility(View.GONE);
                int ownerId = mKtvRoomController.getOwnerId();
                room_owner_avatarview.loadAvatar(ownerId);
                List<Integer> ids = new ArrayList<Integer>();
                ids.add(ownerId);
                // The nick is looked up by a one-element id list under TAG, so the request is
                // cancelled if the screen closes first.
                KtvApiManager.getInstance().getSimpleUserInfoByIds(TAG, ids, new KtvApiManager.OnApiCallBack<List<SimpleUserInfo>>() {
                    @Override
                    public void onCallback(boolean isSucc, String msg, List<SimpleUserInfo> data) {
                        // On failure or an empty reply the name view keeps whatever it showed
                        // before.
                        if (isSucc && data.size() > 0) {
                            SimpleUserInfo userInfo = data.get(0);
                            current_singer_name.setText(userInfo.getNick());
                        }
                    }
                });
                break;
            case KtvEvent.EVENT_KTV_ROOM_ON_SING_SONG:
                Karaoke.MaixuInfo maixuInfo = (Karaoke.MaixuInfo)ktvEvent.getData();
                mCurrentMaixuInfo = maixuInfo;
                TokenInfo mTokenInfo = AppData.getInstance().tokenInfo;
                // The singer's nick is read from the MaixuInfo info string through KtvSongMsg.
                KtvSongMsg msg = new KtvSongMsg(mCurrentMaixuInfo.info);
                current_singer_name.setText(msg.getNick());
                room_owner_avatarview.loadAvatar(mCurrentMaixuInfo.uid);
                // With no token the header still updates, but the button state and countdown are
                // left untouched.
                if (mTokenInfo != null) {
                    // For the user's own turn the first tick comes 1 s later and shows 3, then 2,
                    // then 1, and at about 4 s the counter is hidden. The follow button stays
                    // disabled meanwhile.
                    if (maixuInfo.uid == mTokenInfo.uid) {
                        room_focus_btn.setEnabled(false);
                        mTimerLeft = 3;
                        mHandler.postDelayed(timeCounterRunnable, 1000);
                    } else {
                        room_focus_btn.setEnabled(true);
                        // Cancels any countdown still running from an earlier turn of the user's
                        // own when someone else starts singing.
                        mHandler.removeCallbacks(timeCounterRunnable);
                        // A cached follow skips the server check for this singer.
                        if (mFocusedUids.contains(maixuInfo.uid)) {
                            setFocusView(true);
                        } else {
                            setFocusView(false);
                            // While the follow state is unknown, the button shows "follow" until a
                            // B_CHECK_FOCUS_OVER reply says otherwise.
                            SongDataMgr.getInstance().checkFocus(maixuInfo.uid);
                        }
                    }
                }
                break;
        }
    }

    private void setFocusView(boolean isFan) {
        // Resources come from the application context. Both branches set all four properties, so
        // the button never keeps part of the other style.
        Resources res = AppApplication.getContext().getResources();
        if (isFan) {
            room_focus_btn.setBackgroundResource(R.drawable.choose_song_button_red_bg);
            room_focus_btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.private_chat_red_icon), null, null, null);
            room_focus_btn.setText(R.string.private_chat);
            room_focus_btn.setTextColor(res.getColor(R.color.defined_red));
        } else {
            room_focus_btn.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.button_blue_plus_icon), null, null, null);
            room_focus_btn.setBackgroundResource(R.drawable.button_blue_bg);
            room_focus_btn.setText(R.string.attention);
            room_focus_btn.setTextColor(res.getColor(R.color.defined_blue));
        }
    }

    /**
     * B_CHECK_FOCUS_OVER answers checkFocus. B_ADD_FOCUS_OVER answers addFocus. In both, event.tag
     * is the uid.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type){
            case ClientEvent.B_CHECK_FOCUS_OVER:
                // The event data must be an Integer. Only 1 counts as followed, and any other
                // value leaves the button and cache as they are.
                int result = (Integer)event.data;
                if (result == 1) {
                    // The reply may be for a singer who has already been replaced, so the button
                    // changes only if the uid still matches, while the cache is updated either
                    // way.
                    if (mCurrentMaixuInfo != null && mCurrentMaixuInfo.uid == (Integer) event.tag) {
                        setFocusView(true);
                    }
                    mFocusedUids.add((Integer)event.tag);
                }
                break;
            case ClientEvent.B_ADD_FOCUS_OVER:
                // Undoes the disable applied in onClick, whatever the result.
                room_focus_btn.setEnabled(true);
                ContentValues cv = (ContentValues)event.data;
                // The ContentValues must hold a "focus" entry, since the Boolean it returns is
                // unboxed here.
                boolean focus = cv.getAsBoolean("focus");
                if (focus) {
                    mFocusedUids.add((Integer) event.tag);
                    setFocusView(focus);
                    TipHelper.showShort(R.string.focus_success, Gravity.CENTER);
                } else {
                    TipHelper.showShort(R.string.focus_failed, Gravity.CENTER);
                }
                break;
        }
    }

    private Runnable timeCounterRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run shows the image for mTimerLeft seconds and posts itself again 1000 ms
            // later. When the count reaches 0, the run hides the layout and stops.
            if (mTimerLeft > 0) {
                ktv_time_count_layout.setVisibility(View.VISIBLE);
                iv_ready_time.setImageResource(TIME_COUNTER[mTimerLeft - 1]);
                mTimerLeft--;
                mHandler.postDelayed(this, 1000);
            } else {
                ktv_time_count_layout.setVisibility(View.GONE);
            }
        }
    };

    private Runnable hideSongInfoMaskRunnable = new Runnable() {
        @Override
        public void run() {
            song_info_mask.setVisibility(View.INVISIBLE);
        }
    };

    private Runnable showSongInfoMaskRunnable = new Runnable() {
        @Override
        public void run() {
            song_info_mask.setVisibility(View.VISIBLE);
            // Removing the pending hide first restarts the 2000 ms window from the latest tap,
            // instead of hiding early on an older timer.
            mHandler.removeCallbacks(hideSongInfoMaskRunnable);
            mHandler.postDelayed(hideSongInfoMaskRunnable, 2000);
        }
    };
    /**
     * Goes up by one on each sing request. The first tap requests id 1, the next id 2, and the
     * same number is used in the song name.
     */
    int songid = 1;
    private void showSongInfoMask() {
        // Posting rather than running directly runs the mask update on the next pass of the main
        // loop.
        mHandler.post(showSongInfoMaskRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ktv_room_back:
                finish();
                break;
            case R.id.word_barrage_switch:
                mBarrageView.switchBarrage();
                break;
            case R.id.btn_ktv_msg:
                // Posts a chat request on the bus. Nothing in this class acts on it directly.
                EventBus.getDefault().post(new KtvEvent(KtvEvent.EVENT_KTV_WANT_TO_CHAT));
                break;
            case R.id.btn_ktv_gift:
                mKtvRoomController.switchTest();
                break;
            case R.id.want_to_sing_layout:
                // Builds a KtvSongMsg from the user's own nick and uid and sends it as text with
                // the song request.
                UserInfo userInfo = UserInfoManager.getInstance().getMyInfo();
                KtvSongMsg ktvSongMsg = new KtvSongMsg();
                ktvSongMsg.setNick(userInfo.getNick());
                ktvSongMsg.setUid(userInfo.getUid());
                ktvSongMsg.setSongName(songid + "个无赖");
                mKtvRoomController.requestSong(songid++, 60, ktvSongMsg.toString());
                break;
            case R.id.top_views_container:
                showSongInfoMask();
                break;
            case R.id.btn_room_info:
                ActivityManager.startActivity(KtvRoomInfoActivity.class);
                break;
            case R.id.room_focus_btn:
                // The rest runs only when checkGuestLogin(true) returns false.
                if (!LoginController.getInstance().checkGuestLogin(true)) {
                    if (mCurrentMaixuInfo != null)  {
                        // When the singer is already followed, the tap opens a private chat with
                        // the singer, passing the song name from the info string. Otherwise it
                        // sends a follow request.
                        if (mFocusedUids.contains(mCurrentMaixuInfo.uid)) {
                            KtvSongMsg msg = new KtvSongMsg(mCurrentMaixuInfo.info);
                            IntentHelper.startChatActivity(mCurrentMaixuInfo.uid, msg.getSongName());
                        } else {
                            // Stays disabled until the B_ADD_FOCUS_OVER reply arrives.
                            room_focus_btn.setEnabled(false);
                            SongDataMgr.getInstance().addFocus(mCurrentMaixuInfo.uid);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void setSystemStatusBarTintEnabled(boolean enable) {
        // Runs only on KitKat or later. Enabling is refused unless mStatusBarTintEnabled, which
        // comes from BaseActivity, is already set.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            if (enable && !mStatusBarTintEnabled) {
                return;
            }
            // The translucent status flag is set when enabling and cleared when disabling, because
            // the mask argument always names that flag.
            getWindow().setFlags(enable ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);

            tintManager.setStatusBarTintEnabled(enable);
            if (enable) {
                setStatusBarTint(tintManager);
            }

            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();

            // Pads the title bar background by the status bar inset when the bar is translucent,
            // and by 0 otherwise, so the title is not drawn under the status bar.
            mTopTitleBarBg.setPadding(0, enable ? config.getPixelInsetTop(false) : 0, 0, 0);

            // The tint alpha of 0 leaves the tint view fully transparent, so the title bar
            // background shows through the status bar.
            tintManager.setTintAlpha(0);
        }
    }
}
