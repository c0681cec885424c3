package com.obtalin.util;

import android.graphics.Bitmap;

/**
 * ImageUtil's avatar address and bitmap saving under the names the newer screens use.
 */
public class AvatarUrlHelper {

    public static String getAvatarUrl(int uid, boolean refreshCache) {
        return ImageUtil.getAvatarUrlById(uid, refreshCache);
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        ImageUtil.saveBitmap(bitmap, path);
    }
}
