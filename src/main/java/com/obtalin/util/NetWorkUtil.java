/*
 * Gates downloads and playback on the network type. When the device is off Wi-Fi and the matching
 * Wi-Fi-only setting in Configure is on, it shows a dialog offering to open FlowSetting and
 * reports false. isWifi is the shared check and showPrompt the shared dialog.
 */
package com.obtalin.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.FlowSetting;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.manager.ActivityManager;

public class NetWorkUtil {
    /**
     * False when there is no active network; only an active network of TYPE_WIFI counts.
     */
    public static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * 是否可下载
     */
    public static boolean isCanDownload(Context context) {
        // True unless the device is off Wi-Fi and Wi-Fi-only download is set. The prompt is shown
        // only when the result is false.
        boolean ret = true;
        if (!isWifi(context) && Configure.ins().isDownloadWifiOnly()) {
            NetWorkUtil.showPrompt(context, R.string.melody_download_only_wifi);
            ret = false;
        }
        return ret;
    }

    /**
     * 是否播放
     */
    public static boolean isCanPlay(Context context) {
        boolean ret = true;
        if (!isWifi(context) && Configure.ins().isPlayWifiOnly()) {
            NetWorkUtil.showPrompt(context, R.string.prompt_play_wifi_only);
            ret = false;
        }
        return ret;
    }

    /**
     * 提示对话框
     */
    public static void showPrompt(final Context context, int contentResId) {
        // The context must be a FragmentActivity, as the cast below requires. The positive button
        // opens FlowSetting and closes the dialog; the negative one only closes it.
        // commitAllowingStateLoss lets the add go through even after the activity's state is
        // saved.
        Resources res = context.getResources();
        final AlertDialog dialog = AlertDialog.newInstance(res.getString(R.string.prompt),
                res.getString(contentResId), res.getString(R.string.go_to_setting), res.getString(R.string.get_it));
        dialog.setPositiveClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityManager.startActivity(FlowSetting.class);
                dialog.dismiss();
            }
        });
        dialog.setNegativeClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "setDialog");
        ft.commitAllowingStateLoss();
    }
}
