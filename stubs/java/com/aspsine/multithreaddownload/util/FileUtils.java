// Stand-in for the multithreaddownload library's FileUtils: the default download folder.
package com.aspsine.multithreaddownload.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    public static File getDefaultDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
    }
}
