/*
 * Forwards each broadcast it receives to a new Google Analytics CampaignTrackingReceiver, and
 * ignores null intents and intents with an empty action. On Android O and later the forwarding
 * always runs on the main thread: directly when MainThreadHelper.isMainThread reports true,
 * otherwise in a Runnable posted through MainThreadHelper.runOnMainThread. Any exception thrown
 * while forwarding is printed and swallowed, so it never leaves onReceive.
 */
package com.obtalin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.obtalin.AppApplication;

/**
 * 处理install referrer事件
 */
public class RcCampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            if (TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O 及以上在主线程中交给CampaignTrackingReceiver处理
                if (MainThreadHelper.isMainThread()) {
                    CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
                    receiver.onReceive(context, intent);
                } else {
                    MainThreadHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
                            // The posted Runnable passes the context from
                            // AppApplication.getContext, not the context the broadcast arrived
                            // with.
                            receiver.onReceive(AppApplication.getContext(), intent);
                        }
                    });
                }
            } else {
                CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
                receiver.onReceive(context, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
