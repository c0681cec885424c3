package com.obtalin.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * The Uri by which the app's own players and the media scanner open a local file.
 */
public class FileProviderUtil {

    public static Uri getUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }
}
