// Stand-in for Google Cloud Messaging (GCM): only the token scope name the code passes to InstanceID.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
