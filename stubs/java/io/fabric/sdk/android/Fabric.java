// Stand-in for Fabric (io.fabric.sdk.android): starts no kit; crash reports are not collected or sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
