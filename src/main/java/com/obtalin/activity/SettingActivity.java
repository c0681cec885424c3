/*
 * Shows the settings screen and sends each tapped row to another screen or to an action. While the
 * screen is built, a background thread adds up the sizes of the cache directories and posts the
 * total in MB to the UI thread. Clearing the cache runs as a chain: a confirm dialog, then a
 * loading dialog that cannot be cancelled, then deletion of the same directories on a background
 * thread, then a UI update that closes the loading dialog. Logging out also waits for a confirm
 * dialog, and repeated taps on the title bar open a debug screen.
 */
package com.obtalin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.Alert;
import com.obtalin.util.MutilClickCountTracker;
import com.obtalin.util.TipHelper;
import com.utils.FileUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Counts taps on the title bar; the debug screen opens only when its onClick returns true.
     */
    private MutilClickCountTracker mutilClickCountTracker = new MutilClickCountTracker();
    /**
     * Holds the progress dialog shown while clearing. It is set in clearCache and reset to null by
     * dismissLoadingDialog, so a second dismiss does nothing.
     */
    AlertLoadingDialog loadingDialog = null;
    private AlertDialog alertDialog = null;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.action_title)).setText(R.string.setting);
        findViewById(R.id.setting_logout_btn).setOnClickListener(this);
        findViewById(R.id.setting_about_us).setOnClickListener(this);
        findViewById(R.id.setting_clear_cache).setOnClickListener(this);
        findViewById(R.id.setting_feedback).setOnClickListener(this);
        findViewById(R.id.setting_secret).setOnClickListener(this);
        findViewById(R.id.setting_flow).setOnClickListener(this);
        findViewById(R.id.setting_notification).setOnClickListener(this);
        findViewById(R.id.setting_video_cache).setOnClickListener(this);
        findViewById(R.id.setting_other).setOnClickListener(this);

        findViewById(R.id.action_bar).setOnClickListener(this);

        findViewById(R.id.setting_my_account).setOnClickListener(this);

        // Measuring directories is file I/O, so it runs off the main thread. The result goes back
        // through runOnUiThread because views may only be touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                double size = 0;
                // These are the same three sources that clearCache deletes: the image loader disk
                // cache, the avatar directory and each unused directory. Keep the two lists in
                // step so the shown size matches what gets cleared.
                size += FileUtils.getDirSize(ImageLoader.getInstance().getDiskCache().getDirectory());
                //缓存的头像
                size += FileUtils.getDirSize(AppCacheDir.getAvatarCacheDir());
                //不再使用的缓存目录
                String[] dirs = AppCacheDir.getUnUseDirs();
                for(String s : dirs){
                    size += FileUtils.getDirSize(s);
                }
                // The sizes are treated as bytes, and the int cast truncates. For example,
                // 5,767,168 / 1024 / 1024 = 5.5, which shows as "5MB". Anything under 1 MB shows
                // as "0MB".
                final int  cacheSize = (int) (size / 1024 / 1024);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final TextView tvCacheSize = ((TextView)findViewById(R.id.tv_cache_size));
                        tvCacheSize.setText(cacheSize+"MB");
                    }
                });
            }
        }).start();
    }

    /**
     * Runs only from the positive button of the quit dialog built in onClick.
     */
    public void logout() {

        AppApplication.getContext().logout();
    }

    /**
     * Both the loading dialog's own click listener and the end of clearCache call this. The null
     * check plus the reset make whichever runs second a no-op. dismissAllowingStateLoss lets the
     * dismissal go ahead even if the activity state was already saved, for example when clearing
     * ends while the screen is in the background.
     */
    private void dismissLoadingDialog(){
        if (loadingDialog != null){
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    private void clearCache(){
        // The loading dialog is stored before the thread starts so that the UI callback at the end
        // can dismiss it.
        loadingDialog = Alert.showNoCancelableLoading(SettingActivity.this, getString(R.string.clearing),
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        dismissLoadingDialog();
                    }
                });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Deletion runs on a worker thread. The toast, the label change and the dismissal
                // are posted back to the UI thread once every directory has been processed.
                ImageLoader.getInstance().getDiskCache().clear();
                FileUtils.deleteFile(AppCacheDir.getAvatarCacheDir());
                String[] dirs = AppCacheDir.getUnUseDirs();
                for(String s : dirs){
                    FileUtils.deleteFile(s);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipHelper.showShort(R.string.cache_clean_over, Gravity.CENTER);
                        // The size label is hidden rather than recalculated, so it stays gone
                        // until the screen is rebuilt.
                        findViewById(R.id.tv_cache_size).setVisibility(View.GONE);
                        dismissLoadingDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * Same idempotent pattern as dismissLoadingDialog, but for the confirm dialog held in
     * alertDialog.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    public void askToClearCache() {
        // Both buttons close the confirm dialog first. Only the OK button then goes on to
        // clearCache, so the confirm dialog and the loading dialog are never open together.
        alertDialog = Alert.show(R.string.title_tip, R.string.sure_clear_cache,
                R.string.ok, R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAlertDialog();
                        clearCache();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAlertDialog();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Most rows open a screen through ActivityManager. Feedback and debug use startActivity
        // directly, and clear cache and logout show a confirm dialog first.
        switch (v.getId()){
            case R.id.action_bar:
                // 调试的页面进入入口 标题栏连击
                if (mutilClickCountTracker.onClick()){
                    startActivity(new Intent(this, DebugActivity.class));
                }
                break;
            case R.id.setting_my_account:
                ActivityManager.startActivity(MyAccount.class);
                break;
            case R.id.setting_secret:
                ActivityManager.startActivity(SecretActivity.class);
                break;
            case R.id.setting_notification:
                ActivityManager.startActivity(MessageSetting.class);
                break;
            case R.id.setting_flow:
                ActivityManager.startActivity(FlowSetting.class);
                break;
            case R.id.setting_video_cache:
                ActivityManager.startActivity(CacheSetting.class);
                break;
            case R.id.setting_clear_cache:
                askToClearCache();
                break;
            case R.id.setting_feedback:
                startActivity(new Intent(this, FeedBackActivity.class));
                break;
            case R.id.setting_about_us:
                ActivityManager.startActivity(AboutActivity.class);
                break;
            case R.id.setting_other:
                ActivityManager.startActivity(OtherSetting.class);
                break;
            case R.id.setting_logout_btn:
            {
                // A new dialog is built on each tap and kept only in this final local, which both
                // listeners capture so they can dismiss it.
                final AlertDialog dialog = AlertDialog.newInstance(
                        getString(R.string.prompt),
                        getString(R.string.confirm_quit),
                        getString(R.string.ok),
                        getString(R.string.cancel));
                dialog.setPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        logout();
                    }
                });

                dialog.setNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // "confirmQuit" is the tag the dialog is shown under in the support fragment
                // manager.
                dialog.show(this.getSupportFragmentManager(), "confirmQuit");
            }
                break;
            default:
                break;
        }
    }
}
