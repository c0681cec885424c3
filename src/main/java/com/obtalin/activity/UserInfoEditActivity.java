/*
 * Shows the signed-in user's profile edit screen and hands the screen's real work to
 * UserInfoEditController, created from the UserInfo passed in the launching intent or restored
 * from saved state. The token's uid and token, along with the UserInfoManager's own profile, are
 * written out on save and read back on recreation, so the shared AppData token and the manager's
 * profile survive process death. Avatar upload results arrive over EventBus: the uploaded file is
 * copied into the image cache, and both the screen's UserInfo and the manager's profile get the
 * new URL. Back presses first pop any fragment the controller is showing.
 */
package com.obtalin.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.controller.UserInfoEditController;
import com.obtalin.event.ClientEvent;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.TokenInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.util.TipHelper;
import com.utils.FileUtils;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;

public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "UserInfoEditActivity";

    //auth
    private static final String TOKEN_KIND_KEY = TAG + "TOKEN_KIND_KEY";
    private static final String TOKEN_UID_KEY = TAG + "TOKEN_UID_KEY";
    private static final String TOKEN_TOKEN_KEY = TAG + "TOKEN_TOKEN_KEY";
    private static final String TOKEN_TYPE_KEY = TAG + "TOKEN_TYPE_KEY";

    private static final String UID_KEY = TAG + "MY_UID";

    /**
     * Bundle key for the manager's profile written in onSaveInstanceState and merged back in
     * onActivityCreate.
     */
    private static final String USERINFO_KEY = TAG + "USERINFO";
    //--controller
    private UserInfoEditController _controller;
    //--进入本界面的状态
    private int mState;

    private View mBackIv;
    private View mBackTv;

    private ImageView mAvatarView;

    private UserInfo mInfo;
    private TokenInfo _tokenInfo;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate," + "savedInstanceState:%s",
                (savedInstanceState == null ? "null" : savedInstanceState.toString()));
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.activity_userinfo_edit);
        
        // The intent extra wins; saved state is consulted only when the extra is absent, as on
        // recreation after the process was killed.
        UserInfo info = getIntent().getParcelableExtra("info");
        LogUtils.d("Pers", "getino"+info);
        _tokenInfo = AppData.getInstance().tokenInfo;
        if (info == null) {
            if (savedInstanceState != null) {
                // Restores into the shared AppData token object, not a local copy, so later
                // requests use the saved credentials.
                _tokenInfo.uid = savedInstanceState.getInt(TOKEN_UID_KEY);
                _tokenInfo.token = savedInstanceState.getString(TOKEN_TOKEN_KEY);

                // If the manager lost its profile, setting the uid first lets getMyInfo return one
                // to merge the saved values into.
                UserInfo user = UserInfoManager.getInstance().getMyInfo();
                if (null == user) {
                    UserInfoManager.getInstance().setMyUid(_tokenInfo.uid);
                    user = UserInfoManager.getInstance().getMyInfo();
                }

                UserInfo saveInfo = savedInstanceState.getParcelable(USERINFO_KEY);

                // The saved profile is merged into the manager's object, and the saved copy itself
                // becomes this screen's info.
                if (null != user) {
                    user.updateFrom(saveInfo);
                }
                info = saveInfo;
            }

            // Nothing to edit without a profile, so the screen closes before registering for
            // events or building the controller.
            if (info == null) {
                finish();
                return;
            }
        }
        mInfo = info;

        // Registered only after a profile is known; the matching unregister is in
        // onActivityDestroy.
        EventBus.getDefault().register(this);

        _controller = new UserInfoEditController(this, info);
        initViews();
    }

    private void initViews() {
        mAvatarView = (ImageView) findViewById(R.id.me_edit_avatar_icon);

        mBackIv = findViewById(R.id.info_action_back_iv);
        mBackTv = findViewById(R.id.info_action_back_tv);

        findViewById(R.id.info_action_back).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt(TOKEN_UID_KEY, _tokenInfo.uid);
        outState.putString(TOKEN_TOKEN_KEY, _tokenInfo.token);

        // Saves the manager's profile rather than mInfo, so that profile is what gets merged back
        // on recreation.
        UserInfo user = UserInfoManager.getInstance().getMyInfo();
        outState.putParcelable(USERINFO_KEY, user);
    }

    /**
     * EventBus delivers onEventMainThread calls on the UI thread, so views can be touched directly
     * here.
     */
    public void onEventMainThread(ClientEvent event) {
        int type = event.type;
        Object o = event.data;
        switch (type) {
            // avatar upload finished
            case ClientEvent.B_UPLOAD_AVATAR_OVER:
                TipHelper.showShort(R.string.upload_success, Gravity.CENTER);
                // For the upload-finished event, data is a ContentValues carrying the remote "url"
                // and the local "path" of the uploaded image.
                ContentValues values = (ContentValues) o;
                String url = values.getAsString("url");
                String path = values.getAsString("path");

                mInfo.setAvatarUrl(url);

                ImageLoader loader = ImageLoader.getInstance();
                // Copying the local file into the loader's disk-cache file for the new URL lets
                // displayImage show it without downloading it again.
                String cachePath = loader.getDiskCache().get(url).getPath();

                File file = new File(cachePath);
                File sourceFile = new File(path);
                FileUtils.copyfile(sourceFile, file, true);
                ImageLoader.getInstance().displayImage(url, mAvatarView, AppApplication.getContext().getAvatarOptions());

                //更新userInfo的头像
                UserInfo info = UserInfoManager.getInstance().getMyInfo();
                // Keeps the shared profile in step with mInfo; the B_MY_INFO_UPDATE post tells
                // other subscribers that profile changed.
                info.setAvatarUrl(url);
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_action_back:
                // An open controller fragment is closed first; only with none showing does back
                // leave the screen.
                if (_controller != null && _controller.isFragmentShow()) {
                    _controller.popFragment();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the hardware back key the same way as the on-screen back button and consumes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_controller != null && _controller.isFragmentShow()) {
                _controller.popFragment();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from activities the controller started, such as image pickers, go to the
        // controller; the null check covers a screen closed early in onActivityCreate.
        if (_controller != null) {
            _controller.onActivityResult(requestCode, resultCode, data);
        }
    }
}
