package com.obtalin.manager;

import com.obtalin.AppCacheDir;

import java.io.File;

/**
 * Where a gift's big animation is kept: gift/&lt;giftId&gt;/data.json (Lottie) and the pictures
 * it uses in gift/&lt;giftId&gt;/images/.
 */
public class GiftResourceManager {
    private static final GiftResourceManager instance = new GiftResourceManager();

    public static GiftResourceManager getInstance() {
        return instance;
    }

    private String giftDir(int giftId) {
        return AppCacheDir.getAppHome() + File.separator + "gift" + File.separator + giftId + File.separator;
    }

    public String getAnimationPath(int giftId) {
        return giftDir(giftId) + "data.json";
    }

    /** Ends with a separator. */
    public String getImageDir(int giftId) {
        return giftDir(giftId) + "images" + File.separator;
    }
}
