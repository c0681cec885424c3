/*
 * Hosts a KTV live room screen and ties its lifetime to the room, the IM connection, audio focus
 * and a stay-time measurement. On create it sends a user with no stored profile to login;
 * otherwise it requests record-audio permission, starts a 100 ms loop that keeps starting IM until
 * it reports started, takes music audio focus and starts the timing. setSystemStatusBarTintEnabled
 * works out the status-bar inset and passes it to initFragment, which finds or adds the room
 * fragment and connects a new presenter to it. The back key is routed through the fragment's
 * panels, then visible BaseFragments, then a quit confirmation. Teardown stops the loop, releases
 * focus, presenter and room manager, and ends the timing by room type.
 */
package com.obtalin.ktv;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.SettingsManager;
import com.obtalin.activity.BaseActivity;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.GoogleAnalyticsManager;
import com.obtalin.manager.StatusBarHelper;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.im.IMProtoControler;
import com.obtalin.manager.SystemBarTintManager;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.data.source.KtvMicActionHelper;
import com.obtalin.ktv.fragments.KtvLiveFragment;
import com.obtalin.util.DialogUtils;
import com.obtalin.util.DialogUtils2;
import com.obtalin.util.PermissionUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.WindowUtils;
import com.utils.Logger;
import com.utils.SoundPlayer;

import java.util.List;

public class KtvLiveActivity extends BaseActivity {
    private KtvLivePresenter presenter;
    private KtvLiveFragment fragment;
    private AlertDialog quitDialog = null;
    private KtvManager2 roomManager;
    private View rootView;
    /**
     * Read by pulseRunnable. It is cleared on create and set on destroy, so a pulse that is still
     * pending does nothing after teardown.
     */
    private boolean destroyed = false;
    // Starts the IM protocol (which runs its own loop) every 100 ms until it has started
    private Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            IMProtoControler objIMProtoControler = IMProtoControler.getInstance();
            // The loop stops for good once the activity is destroyed or IM has started; neither
            // case reposts.
            if (destroyed || objIMProtoControler.isInited()) {
                return;
            }
            objIMProtoControler.init();
            // With no root view there is nothing to post on, so the loop ends after this try.
            if (rootView != null) {
                rootView.postDelayed(pulseRunnable, 100);
            }
        }
    };

    @Override
    protected Bundle beforeActivityCreate(Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_ktv_live);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without a stored profile for the current user, the room is not set up and the login
        // screen is opened instead.
        if (UserInfoManager.getInstance().getMyInfo() == null) {
            // finish() only schedules teardown, so the return below skips the setup for this instance.
            finish();
            com.obtalin.manager.ActivityManager.getInstance().startLoginActivity();
            logMessage("IM Is Login : " + IMProtoControler.getInstance().isLogined());
            return;
        }

        UserInfoManager.getInstance().updateMyInfo();
        PermissionUtils.setup((Activity) this, (PermissionUtils.PermissionCallback) null);
        PermissionUtils.requestRecordAudio(this, PermissionUtils.getTitle(this, R.string.permission_record_audio),
                PermissionUtils.getMessage(this, R.string.permission_record_audio), null);

        SettingsManager.getInstance().setKtvBroadcastShowTime(0);

        // The returned instance is discarded; only the call itself matters here.
        IMProtoControler.getInstance();

        roomManager = KtvManager2.getInstance();
        destroyed = false;

        rootView = getRootView();
        // The first pulse runs 100 ms after create and then repeats through pulseRunnable itself.
        if (rootView != null) {
            rootView.postDelayed(pulseRunnable, 100);
        }

        Logger.log(TAG, "getIntent:" + getIntent().getParcelableExtra("info"));
        // Focus is kept for the whole stay and given up only in onActivityDestroy.
        requestAudioFocus();
        // The timing started here is ended in onActivityDestroy only when a room id above zero was
        // held.
        GoogleAnalyticsManager.timingBegin("KTV包房停留统计");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KtvRoomInfo newRoom = intent.getParcelableExtra("info");
        // setIntent is never called, so getIntent still holds the intent that created this screen.
        // The screen stays in that room and only shows a toast naming the new room id when the two
        // ids differ and both are present.
        KtvRoomInfo oldRoom = getIntent().getParcelableExtra("info");
        if (newRoom != null && oldRoom != null && newRoom.getId() != oldRoom.getId()) {
            ToastUtils2.show(getString(R.string.enter_another_room, newRoom.getId()));
        }
        Logger.log(TAG, "onNewIntent:" + intent.getParcelableExtra("info"));
    }

    @Override
    public void setSystemStatusBarTintEnabled(boolean makeTranslucent) {
        // Below KitKat the status bar cannot be translucent, so the fragment gets a zero top
        // offset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            initFragment(0);
        } else {
            // A translucent request made before the lifecycle reaches STARTED builds the fragment
            // with offset 0 and leaves the window flags as they are.
            if (makeTranslucent && !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                initFragment(0);
                return;
            }
            // With the flag as its own mask, this sets FLAG_TRANSLUCENT_STATUS when true and
            // clears it when false.
            getWindow().setFlags(makeTranslucent ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(makeTranslucent);
            mTintManager = tintManager;
            if (makeTranslucent) {
                setStatusBarTint(tintManager);
            }
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            // The fragment uses this offset to place its content below a translucent status bar;
            // when not translucent it gets 0.
            initFragment(makeTranslucent ? config.getPixelInsetTop(false) : 0);
        }
    }

    private void initFragment(int top) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already in contentFrame, for example one restored by the FragmentManager, is
        // reused so it is not added twice. A new presenter is still built on every call and
        // replaces the field.
        KtvLiveFragment fg = (KtvLiveFragment) fragmentManager.findFragmentById(R.id.contentFrame);
        if (fg == null) {

            fg = KtvLiveFragment.newInstance(top);
            DialogUtils.addFragment(fragmentManager, fg, R.id.contentFrame);
        }
        // Create the presenter
        presenter = new KtvLivePresenter(this, fg, new KtvMicActionHelper());
        fg.setPresenter(presenter);
        this.fragment = fg;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.setActive(true);
    }

    /**
     * OK dismisses the dialog and finishes the activity; cancel only dismisses. onKeyDown calls
     * this as the last back-key step.
     */
    public void showQuitConfirm() {
        quitDialog = DialogUtils2.showConfirmDialog(this, getString(R.string.title_tip),
                getString(R.string.confirm_to_quit_ktv), getString(R.string.ok), getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQuitDialog();
                        finish();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissQuitDialog();
                    }
                });
    }

    public void dismissQuitDialog() {
        if (quitDialog != null) {
            // dismissAllowingStateLoss also works after instance state has been saved; the field
            // is cleared whether or not a dialog was showing.
            quitDialog.dismissAllowingStateLoss();
        }
        quitDialog = null;
    }

    private void requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Any exception is ignored and the granted result is not checked, so the screen carries on
        // without focus.
        try {
            am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
        }
    }

    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The same listener object passed to requestAudioFocus identifies the request being
        // abandoned. The field is nulled afterwards, so this is meant to run once, from
        // onActivityDestroy.
        am.abandonAudioFocus(audioFocusListener);
        audioFocusListener = null;
    }

    /**
     * Focus changes are ignored; the listener only serves as the key for requesting and abandoning
     * focus.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: input panels, music settings, a visible BaseFragment, then the
        // quit dialog. Every branch returns false without calling super, so back never closes the
        // screen directly; only OK in the quit dialog does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fragment != null && fragment.isInputVisible()) {
                fragment.hideAllInputPanel();
                return false;
            }
            if (fragment != null && fragment.isMusicSettingVisible()) {
                fragment.hideMusicSettingIfShown();
                return false;
            }
            if (isBackHandledByFragment()) return false;
            showQuitConfirm();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isBackHandledByFragment() {
        List<Fragment> fgs = getSupportFragmentManager().getFragments();
        if (fgs != null) {
            // The list is walked from the end, so the most recently added fragment is asked first,
            // and the first visible BaseFragment that consumes back stops the walk.
            for (int i = fgs.size() - 1; i >= 0; i--) {
                Fragment fg = fgs.get(i);
                if (fg.isVisible() && fg instanceof BaseFragment
                        && ((BaseFragment) fg).onBackPressed()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // The flag is set before callbacks are removed, so a pulse already running sees it and
        // does not post again.
        destroyed = true;
        if (rootView != null) {
            rootView.removeCallbacks(pulseRunnable);
        }

        abandonAudioFocus();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }

        int roomId = 0;
        if (roomManager != null) {
            // The id is read before release() is called on the room manager.
            roomId = roomManager.getRoomId();
            roomManager.release();
        }

        SoundPlayer.getInstance(this).stop();

        // Timing ends only when a room id above zero was read. Room type 1, 2 or 3 picks the
        // label, for example type 2 picks the second one; missing room info counts as 0, and that
        // or any other type ends no timing.
        if (roomId > 0) {
            KtvRoomInfo room = getIntent().getParcelableExtra("info");
            switch (room != null ? room.getRoomType() : 0) {
                case 1:
                    GoogleAnalyticsManager.timingEnd("KTV包房停留统计", "KTV包房停留统计", "公共房停留时间", null);
                    break;
                case 2:
                    GoogleAnalyticsManager.timingEnd("KTV包房停留统计", "KTV包房停留统计", "家族房停留时间", null);
                    break;
                case 3:
                    GoogleAnalyticsManager.timingEnd("KTV包房停留统计", "KTV包房停留统计", "私人房停留时间", null);
                    break;
            }
        }
    }

    private void logMessage(String msg) {
    }

}
