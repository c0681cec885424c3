// Stand-in for CGE's (android-gpuimage-plus) native filter library: no filter renderer here, so the
// bitmap is left as it is.
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGENativeLibrary {
    public static void filterImage_MultipleEffectsWriteBack(Bitmap bitmap, String config, float intensity) {
    }
}
