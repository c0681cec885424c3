/*
 * Shows the signed-in user's profile header (avatar, name, id, level icon, fan and follow counts)
 * and opens other screens from its rows. onCreateView builds the views and calls initData, which
 * fills them from the arguments bundle or from UserInfoManager, then writes the info and token
 * back into the arguments. The fragment registers with EventBus in onCreateView and unregisters in
 * onDestroyView, so the onEventMainThread handlers run while a view exists. onResume retries
 * initData until one run has found user info, and a B_MY_INFO_UPDATE event reruns it.
 */
package com.obtalin.fragments;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.FansActivity;
import com.obtalin.activity.FavoriteActivity;
import com.obtalin.activity.FocusActivity;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.MyWorksActivity;
import com.obtalin.activity.PhotoActivity;
import com.obtalin.activity.PublishedChorusActivity;
import com.obtalin.activity.SettingActivity;
import com.obtalin.activity.UserInfoEditActivity;
import com.obtalin.activity.WorkActivity;
import com.obtalin.controller.LoginController;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.utils.LogUtils;
import com.utils.Utils;

import de.greenrobot.event.EventBus;

public class PersonFragment extends BaseFragment implements View.OnClickListener {

    private final static String TAG = PersonFragment.class.getSimpleName();

    private ImageView mAvatarView;

    private TextView mNameView;

    private TextView mNoView;

    private ImageView mLevelView;

    private TextView mFanNum;

    private TextView mFocusNum;

    /**
     * False for each new view, set true only once initData has found user info and filled the
     * views; onResume uses it to decide whether to retry.
     */
    private boolean mInited;

    private ImageButton mPlayingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset because a recreated view starts empty even if an earlier view had been filled.
        mInited = false;
        View view = inflater.inflate(R.layout.fragment_person, container, false);
        initViews(view);

        // By this point initViews has assigned every view field that the event handlers write to.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * 初始化视图及事件
     */
    private void initViews(View view) {
        view.findViewById(R.id.me_myworks_layout).setOnClickListener(this);
        view.findViewById(R.id.me_settings_layout).setOnClickListener(this);
        view.findViewById(R.id.me_mine_layout).setOnClickListener(this);
        view.findViewById(R.id.me_album_layout).setOnClickListener(this);
        view.findViewById(R.id.me_myfans_layout).setOnClickListener(this);
        view.findViewById(R.id.me_localsongs_layout).setOnClickListener(this);

        view.findViewById(R.id.me_focus_layout).setOnClickListener(this);
        view.findViewById(R.id.me_mine_layout).setOnClickListener(this);
        view.findViewById(R.id.me_mychorus_layout).setOnClickListener(this);
        view.findViewById(R.id.me_favorite_layout).setOnClickListener(this);

        mPlayingView = (ImageButton)view.findViewById(R.id.music_playing);
        mPlayingView.setOnClickListener(this);
        // The result of pauseMusicIfPlaying becomes the consumed flag, so the long press counts as
        // handled only when that call returns true.
        mPlayingView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 暂停当前播放歌曲
                return AppApplication.getContext().pauseMusicIfPlaying();
            }
        });

        ImageView iv = (ImageView)view.findViewById(R.id.me_avatar_icon);
        TextView tv = (TextView)view.findViewById(R.id.me_name_tv);
        mNoView = (TextView)view.findViewById(R.id.me_no_tv);

        mFanNum = (TextView)view.findViewById(R.id.me_fans_num);
        mFocusNum = (TextView)view.findViewById(R.id.me_focus_num);
        mLevelView = (ImageView)view.findViewById(R.id.me_level_tv);
        mLevelView.setOnClickListener(this);

        mAvatarView = iv;
        mNameView = tv;

        // A uid of 0 is treated as a guest: the guest name and a blank id line. Otherwise the last
        // account name and the uid fill in until initData overwrites them.
        if(AppData.getInstance().tokenInfo.uid == 0) {
            mNameView.setText(R.string.guest);
            mNoView.setText("");
        }else{
            mNameView.setText(Configure.ins().getLastAccount());
            mNoView.setText(getString(R.string.rc_id, AppData.getInstance().tokenInfo.uid));
        }
        // 圣诞期间显示头像装饰框
        if (Util.isChristmas()) {
            view.findViewById(R.id.iv_frame).setVisibility(View.VISIBLE);
        }

        // Runs once during view creation; if no info is found, mInited stays false and onResume
        // tries again.
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once filled, the view is not reloaded on every resume; later changes arrive through
        // B_MY_INFO_UPDATE.
        if (!mInited) {
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Event type B_MY_INFO_UPDATE reloads the displayed data.
     */
    public void onEventMainThread(ClientEvent data) {
        switch (data.type){
            case ClientEvent.B_MY_INFO_UPDATE:
                initData();
                break;
        }
    }

    /**
     * 初始化默认数据
     */
    private void initData() {
        String token = AppData.getInstance().tokenInfo.token;
        // A null token, the literal text "null", or a guest login shows the guest name and returns
        // before mInited is set, so every onResume repeats this check.
        if ( token == null || token.equals("null") || LoginController.getInstance().isLoginByGuest()) {

            mNameView.setText(R.string.guest);
            mNoView.setText("");
            return;
        }

        Bundle bundle = getArguments();
        UserInfo info = null;
        // Arguments take priority. An "info" parcel there is used directly; without one, the
        // manager's own info is used.
        if (bundle != null) {
            UserInfo userInfo = bundle.getParcelable("info");
            if (userInfo != null) {
                info = userInfo;
                // The next statement dereferences getMyInfo right after setMyUid, so it depends on
                // setMyUid leaving an info object in place to copy the parceled data into.
                if (UserInfoManager.getInstance().getMyInfo() == null) {
                    UserInfoManager.getInstance().setMyUid(info.getUid());
                    UserInfoManager.getInstance().getMyInfo().updateFrom(userInfo);
                }
                LogUtils.d("Pers", "userInfo " + userInfo);
            } else {
                info = UserInfoManager.getInstance().getMyInfo();
            }

            // A saved token parcel restores both the token and the uid into AppData, replacing
            // whatever they held.
            TokenInfo tokenInfo = bundle.getParcelable("token");
            if (tokenInfo != null) {
                LogUtils.d("Pers", "tokenInfo " + tokenInfo);
                AppData.getInstance().tokenInfo.token = tokenInfo.token;
                // The old uid is read before it is overwritten. Only a change from a uid of 0 or
                // below posts event B_UPDATE_FRIENDS and refreshes the own info.
                int uid = AppData.getInstance().tokenInfo.uid;
                AppData.getInstance().tokenInfo.uid = tokenInfo.uid;
                // Example: old uid 0 and saved uid 12345 posts the friends event and requests own
                // info; old uid 12345 posts nothing.
                if (uid <= 0) {
                    EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPDATE_FRIENDS, null));
                    UserInfoManager.getInstance().updateMyInfo();
                }
            }
        } else {
            info = UserInfoManager.getInstance().getMyInfo();
        }

        if ( info != null) {
            ImageLoader.getInstance().displayImage(info.getAvatarUrl(), mAvatarView, AppApplication.getContext().getAvatarOptions());
            // Even with info present, a uid of 0 still shows the guest name.
            if (AppData.getInstance().tokenInfo.uid == 0) {
                mNameView.setText(R.string.guest);
            } else {
                // An empty nick shows "loading..." until a later B_MY_INFO_UPDATE reruns this
                // method.
                mNameView.setText(Util.isEmptyStr(info.getNick()) ? "loading..." : info.getNick());
            }
            // 设置等级图标
            if (info.level >= 0) {
                // The level is capped at 20 to build a drawable name: level 7 gives
                // "singer_level7", level 35 gives "singer_level20". A negative level hides the
                // icon instead.
                int level = info.level > 20 ? 20 : info.level;
                // The drawable is looked up by name at run time through Utils.getResId, not by a
                // compiled resource id.
                int resId = Utils.getResId(getActivity(), "singer_level" + level, "drawable");
                mLevelView.setImageResource(resId);
                if (mLevelView.getVisibility() != View.VISIBLE)
                    mLevelView.setVisibility(View.VISIBLE);
            } else {
                // 等级无读取到，不展示等级图标
                mLevelView.setVisibility(View.GONE);
            }
            mNoView.setVisibility(View.VISIBLE);
            mNoView.setText(getString(R.string.rc_id, info.getUid()));
            mFanNum.setText(getString(R.string.many_num, info.getFans()));
            mFocusNum.setText(getString(R.string.many_num, info.getFocus()));
            // This is the only place mInited becomes true.
            mInited = true;

            // The shown info and current token go into the arguments, so a later initData,
            // including one after the fragment is recreated, reads them first.
            if (bundle == null) {
                bundle = new Bundle();
                bundle.putParcelable("info", info);
                bundle.putParcelable("token", AppData.getInstance().tokenInfo);
                setArguments(bundle);
            } else {
                // The existing bundle is updated in place; setArguments is used only when there
                // was no bundle.
                bundle.putParcelable("info", info);
                bundle.putParcelable("token", AppData.getInstance().tokenInfo);
                LogUtils.d("pers", "save,info:" + info.getUid());
            }
        } else {
            // 不展示等级图标
            mLevelView.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(EventData data) {
        switch (data.type){
            // Event type ON_LOGIN_BY_GUEST empties the cached arguments, so the next initData reads
            // from the manager.
            case ShowEvent.ON_LOGIN_BY_GUEST:
                // Clearing keeps the bundle non-null, so initData takes its arguments branch,
                // finds neither parcel, and uses the manager's info without touching AppData.
                Bundle bundle = getArguments();
                if (bundle != null) {
                    bundle.clear();
                }
                break;

            // Event type B_MUSIC_START swaps in the animated playing icon and starts it.
            case ShowEvent.B_MUSIC_START:
                // 设置播放动画
                AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(
                        R.drawable.music_playing_anim);
                // The frame animation is started only after it is attached to the button.
                mPlayingView.setImageDrawable(drawable);
                drawable.start();
                break;

            // Event type B_MUSIC_STOP cancels any view animation and restores the static icon.
            case ShowEvent.B_MUSIC_STOP:
                Animation animation = mPlayingView.getAnimation();
                if (animation != null) {
                    animation.cancel();
                }
                // Setting the static image replaces the frame drawable installed on B_MUSIC_START.
                mPlayingView.setImageResource(R.drawable.cm2_top_icn_playing);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including the playing button and the level icon, goes through the guest
        // check first; when checkGuestLogin(true) returns true, nothing opens.
        if (LoginController.getInstance().checkGuestLogin(true) ) {
            return;
        }

        Intent intent;
        switch (v.getId()) {
            // 播放器
            case R.id.music_playing:
                ActivityManager.startActivity(WorkActivity.class);
                break;
            // 我的
            case R.id.me_mine_layout:
                UserInfo info = UserInfoManager.getInstance().getMyInfo();
                // Without own info, a fetch is started and a centered tip is shown; the user has
                // to tap again once the info has loaded.
                if (info == null) {
                    UserInfoManager.getInstance().updateMyInfo();
                    TipHelper.showShort(R.string.getting_user_info, Gravity.CENTER);
                    break;
                }
                intent = new Intent(this.getActivity(), UserInfoEditActivity.class);
                // UserInfo is passed as a parcel, so the editor starts from the same data this
                // header shows.
                intent.putExtra("info", info);
                startActivity(intent);

                break;
            // 等级
            case R.id.me_level_tv:
                IntentHelper.startLevelActivity();
                break;
            // 相册
            case R.id.me_album_layout:
                intent = new Intent(getActivity(), PhotoActivity.class);
                startActivity(intent);
                break;
            // 本地歌曲
            case R.id.me_localsongs_layout:
                intent = new Intent(getActivity(), LocalSongActivity.class);
                startActivity(intent);
                break;
            // 我的作品
            case R.id.me_myworks_layout:
                intent = new Intent(getActivity(), MyWorksActivity.class);
                startActivity(intent);
                break;

            case R.id.me_mychorus_layout:
                // These rows are started by class through ActivityManager, not with an Intent
                // built from this fragment's activity.
                ActivityManager.startActivity(PublishedChorusActivity.class);
                break;
            case R.id.me_favorite_layout:
                // 我的收藏
                ActivityManager.startActivity(FavoriteActivity.class);
                break;
            // 我的关注
            case R.id.me_focus_layout:
                ActivityManager.startActivity(FocusActivity.class);
                break;
            // 我的粉丝
            case R.id.me_myfans_layout:
                ActivityManager.startActivity(FansActivity.class);
                break;
            // 账号设置
            case R.id.me_settings_layout:
                intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
        }
    }

}
