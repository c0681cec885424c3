package com.obtalin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: Robolectric uses this in place of AppApplication (it looks for "Test" + the
 * manifest's application class). An installed app always has a signing certificate, which
 * AppApplication.checkSignature reads, and a mounted shared storage, where the app keeps its home;
 * Robolectric's package and storage have neither, so they are given here.
 */
public class TestAppApplication extends AppApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("3082017e")};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
