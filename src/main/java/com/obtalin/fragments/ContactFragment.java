package com.obtalin.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nineoldandroids.view.ViewHelper;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.WorkActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.IMProtoControler;
import com.obtalin.im.SearchFriendsActivity;
import com.obtalin.im.fragments.AttentionFragment;
import com.obtalin.im.fragments.MessageFragment;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * Hosts two child tabs: messages in container1 and attention in container2. The radio group
 * switches between them by toggling container visibility. The selected tab is kept in the
 * arguments under "position" (0 = messages, anything else = attention), and onResume restores it
 * from there.
 */
public class ContactFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ContactFragment.class.getSimpleName();

    protected AttentionFragment attentionFragment;
    protected MessageFragment messageFragment;
    protected RadioGroup mRadioGroup;
    private View containFri, containMsg, mChatNewIv;
    private View mViewBorder;
    private RadioButton mAttentionRb, mMsgRb;

    private ImageButton mPlayingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The children are built once per fragment instance, so later view recreations reuse the
        // same child objects.
        initChildFragment();
    }

    public void initChildFragment() {
        attentionFragment = new AttentionFragment();
        messageFragment = new MessageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        mRadioGroup = (RadioGroup) view.findViewById(R.id.im_tab_rg);
        containMsg = view.findViewById(R.id.container1);
        containFri = view.findViewById(R.id.container2);
        mChatNewIv = view.findViewById(R.id.im_chat_new_iv);

        mViewBorder = view.findViewById(R.id.home_tab_border);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The underline is half the screen width because there are exactly two tabs. On a 1080 px
        // screen it is 540 px wide.
        int width = dm.widthPixels / 2;
        ViewGroup.LayoutParams borderParams = mViewBorder.getLayoutParams();
        borderParams.width = width;

        mAttentionRb = (RadioButton) view.findViewById(R.id.im_tab_attention);
        mMsgRb = (RadioButton) view.findViewById(R.id.im_tab_msg);

        view.findViewById(R.id.im_friend_add).setOnClickListener(this);

        mPlayingView = (ImageButton) view.findViewById(R.id.music_playing);
        mPlayingView.setOnClickListener(this);
        mPlayingView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // 如果长按暂停正在播放的歌曲
                return AppApplication.getContext().pauseMusicIfPlaying();
            }
        });

        view.findViewById(R.id.ll_relogin).setOnClickListener(this);

        // Both children are added every time the view is created, before the tab listener is
        // attached.
        initViewPager();

        return view;
    }

    private void addMsgFragment() {
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.add(R.id.container1, messageFragment);
        t.commitAllowingStateLoss();
    }

    private void addFriFragment() {
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.add(R.id.container2, attentionFragment);
        t.commitAllowingStateLoss();
    }

    private void initViewPager() {
        addFriFragment();
        addMsgFragment();

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup,
                    final int checkId) {
                // The index mirrors the value passed to setPosition: 0 for messages and 1 for
                // attention.
                int index = 0;
                switch (checkId) {
                case R.id.im_tab_msg:
                    index = 0;
                    setPosition(0);
                    containMsg.setVisibility(View.VISIBLE);
                    containFri.setVisibility(View.GONE);
                    // 显示消息fragment
                    Fragment fragment = getSupportFragmentManager().findFragmentById(
                            R.id.container1);
                    if (fragment == null) {
                        addMsgFragment();
                    }
                        GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.message));
                          break;
                case R.id.im_tab_attention:
                    index = 1;
                    setPosition(1);
                    containMsg.setVisibility(View.GONE);
                    containFri.setVisibility(View.VISIBLE);
                    // 显示关注fragment
                    fragment =
                            getSupportFragmentManager().findFragmentById(
                                    R.id.container2);
                    if (fragment == null) {
                        addFriFragment();
                    }
                        GoogleAnalyticsManager.getInstance().gaSendViewHit(getString(R.string.friends));
                    break;
                }

                final View view = radioGroup.findViewById(checkId);
                int transX = view.getLeft();
                // A left edge of 0 on a tab that is not the first means the buttons are not laid
                // out yet. In that case the left edge is read again after 600 ms, and the border
                // is shown at that point.
                if (transX == 0 && index > 0) {
                    mViewBorder.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mViewBorder.setVisibility(View.VISIBLE);
                            ViewHelper.setTranslationX(mViewBorder, view.getLeft());
                        }
                    }, 600);
                } else {
                    ViewHelper.setTranslationX(mViewBorder, transX);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.im_friend_add:
            // The search page opens only when checkGuestLogin returns false.
            if (!LoginController.getInstance().checkGuestLogin(true)) {
                Intent intent = new Intent(getActivity(), SearchFriendsActivity.class);
                startActivity(intent);
            }
            break;
        case R.id.music_playing:
            ActivityManager.startActivity(WorkActivity.class);
            break;
        case R.id.ll_relogin:
            onReloginClick();
            break;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration here is paired with unregistration in onDestroyView, so there is one
        // registration per view lifetime.
        EventBus.getDefault().register(this);

        // The progress bar shows only while neither the IM login nor the guest login holds.
        int visibility = (IMProtoControler.getInstance().isLogined() || LoginController.getInstance().isLoginByGuest()) ? View.GONE : View.VISIBLE;
        findProgressBarById(R.id.progressBar_im).setVisibility(visibility);
    }

    @Override
    public void onDestroyView() {
    	EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus calls this on the main thread because of the method name, so views can be touched
     * directly.
     */
    public void onEventMainThread(EventData event) {
        if (event.type == ShowEvent.ON_IM_LOGIN_SUCCESS) {
            // 重新刷新一下页面
            findProgressBarById(R.id.progressBar_im).setVisibility(View.GONE);
            findViewById(R.id.ll_relogin).setVisibility(View.GONE);
            
        } else if (event.type == ShowEvent.ON_IM_LOGIN_FAILED
                || event.type == ShowEvent.ON_IM_DISCONNECT) {
            findViewById(R.id.ll_relogin).setVisibility(View.VISIBLE);
            findProgressBarById(R.id.progressBar_im).setVisibility(View.GONE);

        } else if (event.type == ShowEvent.ON_IM_RECONNECTINGD) {
            findViewById(R.id.progressBar_im).setVisibility(View.VISIBLE);
        } else if (event.type == ShowEvent.ON_IM_CHAT_MESSAGE) {
            // Types ON_IM_CHAT_MESSAGE and ON_IM_CHAT_CHNAGE both only re-evaluate the unread
            // badge.
            LogUtils.d(TAG, "ON_IM_CHAT_MESSAGE");
            checkIcon();
        } else if (event.type == ShowEvent.ON_IM_CHAT_CHNAGE) {
            checkIcon();
        } else if (event.type == ShowEvent.B_MUSIC_START) {
            AnimationDrawable rocketAnimation = (AnimationDrawable) getResources()
                    .getDrawable(R.drawable.music_playing_anim);
            mPlayingView.setImageDrawable(rocketAnimation);
            rocketAnimation.start();
        } else if (event.type == ShowEvent.B_MUSIC_STOP) {
            Animation anim = mPlayingView.getAnimation();
            if (anim != null) {
                anim.cancel();
            }

            mPlayingView.setImageResource(R.drawable.cm2_top_icn_playing);

       } else if ( event.type == ShowEvent.B_REFRESH_FRAGMENT ) {
    	   // The B_REFRESH_FRAGMENT event is broadcast to many receivers. This one refreshes only
    	   // when the payload equals its own simple class name.
    	   String tag=this.getClass().getSimpleName();
    	   if(tag.equals(event.data)){
    		   refresh();
    	   }
       }

    }

	public void refresh(){
		Bundle bundle=getArguments();
		if(bundle!=null){
			// The refresh is forwarded to the current tab by posting B_REFRESH_SUB_FRAGMENT with
			// that child's simple class name. Without arguments, nothing is posted.
			int pos=bundle.getInt("position",0);
			if(pos==0){
				EventBus.getDefault().post(new EventData(ShowEvent.B_REFRESH_SUB_FRAGMENT,MessageFragment.class.getSimpleName()));
			}else {
				EventBus.getDefault().post(new EventData(ShowEvent.B_REFRESH_SUB_FRAGMENT,AttentionFragment.class.getSimpleName()));
			}			
		}
	}
   

    public void checkIcon() {
        if (ChatMsgHelper.getInstance().isChatUnread()) {
            mChatNewIv.setVisibility(View.VISIBLE);
            LogUtils.d(TAG, "isChatUnread");
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the tab layout does not
            // shift.
            mChatNewIv.setVisibility(View.INVISIBLE);
            LogUtils.d(TAG, "isChatRead");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkIcon();

        // setChecked fires the group listener only when the checked id actually changes. The
        // border is therefore positioned here as well, in case the listener does not run.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int position = bundle.getInt("position", 0);
            LogUtils.d(TAG, "posiiot:" + position);
            if (position == 0) {
                RadioButton view = (RadioButton) findViewById(R.id.im_tab_msg);
                view.setChecked(true);
                ViewHelper.setTranslationX(mViewBorder, view.getLeft());
            } else {
                RadioButton view =
                        (RadioButton) findViewById(R.id.im_tab_attention);
                view.setChecked(true);
                ViewHelper.setTranslationX(mViewBorder, view.getLeft());
            }
        }
    }

    /**
     * The tab is stored in the arguments bundle so onResume and refresh can read it. Without
     * arguments this does nothing.
     */
    private void setPosition(int position) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putInt("position", position);
        }
    }

    /**
     * The relogin bar is hidden and the progress bar is shown until a later event hides it again.
     */
    public void onReloginClick() {
    	IMProtoControler.getInstance().relogin();
    	findViewById(R.id.ll_relogin).setVisibility(View.GONE);
    	findProgressBarById(R.id.progressBar_im).setVisibility(View.VISIBLE);
    }
    
}
