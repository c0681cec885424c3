/*
 * Extracts each entry of a zip archive in stream order into a target folder, creating folders as
 * needed and stopping with an IOException at the first entry whose resolved path falls outside
 * that folder.
 */
package com.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Zip archives. */
public class ZipUtil {
    /** Extracts the archive into destDir; an entry that would land outside destDir is refused. */
    public static void unzip(File zipFile, String destDir) throws IOException {
        File dest = new File(destDir);
        // The trailing separator keeps a sibling such as "/data/out2/x" from passing the prefix
        // check for "/data/out".
        String destPath = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buf = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(dest, entry.getName());
                // Canonical paths resolve "..", so an entry named "../x" resolves beside destDir
                // and is refused.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Archives may omit directory entries, so a file's parent folders are made here.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // read stops at the end of the current entry, returning -1, so each file
                    // receives only its own bytes.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
