// Stand-in for Crashlytics (crash reporting): a Fabric kit that records nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
