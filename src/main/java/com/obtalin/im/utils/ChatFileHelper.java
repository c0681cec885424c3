package com.obtalin.im.utils;

import com.obtalin.AppCacheDir;

import java.io.File;

/**
 * Where chat files of the signed-in device are kept.
 */
public class ChatFileHelper {
    private static final ChatFileHelper instance = new ChatFileHelper();

    public static ChatFileHelper getInstance() {
        return instance;
    }

    /** The voice message directory, ending with a separator. */
    public String getVoiceDirectory() {
        File dir = new File(AppCacheDir.getAppHome(), "voice");
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
