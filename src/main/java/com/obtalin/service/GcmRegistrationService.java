/*
 * Fetches a GCM registration token for this app's instance ID on a background intent. It hands the
 * token to GcmManager to store and send to the backend, then subscribes the token to each topic in
 * TOPICS. Any exception from these steps is caught and logged, and the steps after the failing one
 * are skipped.
 */
package com.obtalin.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obtalin.manager.GcmManager;
import com.utils.LogUtils;

import java.io.IOException;

public class GcmRegistrationService extends IntentService
{
    private GcmManager gcmManager = GcmManager.inst();
    private static final String senderID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GcmRegistrationService";
    
    /**
     * Each name gets the "/topics/" prefix before it is subscribed.
     */
    private static final String[] TOPICS = new String[]{
        "global"
    };

    public GcmRegistrationService() {
        super("GcmRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            LogUtils.i(TAG, "GCM Registration Token: " + token);
            
            // This runs before subscribing, so the backend still gets the token if a subscription
            // fails afterwards.
            sendRegistrationToServer(token);
            
            subscribeTopics(token);
        }
        catch (Exception e) 
        {
        	LogUtils.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(String token)
    {
        gcmManager.setToken(token);
        gcmManager.sendRegistrationIdToBackend();
    }

    private void subscribeTopics(String token) throws IOException
    {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) 
        {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
